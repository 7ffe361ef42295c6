/*
 * Drives the picture browser through three paths: saving a stored picture to the disk through the
 * folder picker, sharing a picture received in a chat to the blog editor, and opening a feed
 * post's picture. Each test first puts a file in the file store and builds the picture, chat
 * message or post from its file id. The operate button opens a dialog menu whose rows are located
 * by their text through click and find. Screens the browser starts are launched by hand, and where
 * a result matters it is fed back with receiveResult.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.view.BaseImageView;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.tweet.MicroblogEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The image browser: a chat picture is saved into a folder of the disk chosen with the folder picker, under its own name. */
@RunWith(RobolectricTestRunner.class)
public class ImageBrowserFragmentTest {

    @Test
    public void chatPictureIsSavedIntoTheDisk() throws Exception {
        MainActivity main = DiskSupport.login();
        File file = new File(main.getCacheDir(), "whiteboard.png");
        // Six bytes are written so the saved disk entry's size can be checked against 6 at the
        // end.
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4});
        String fileId = FileStorageClient.getInstance().putFile("whiteboard.png", file, null, null, null).getFileId();
        FileModel picture = new FileModel();
        picture.setLocatedType(4);
        picture.setFileType(1);
        picture.setDiskId(fileId); // a received picture's disk id: its message's bare download_url
        picture.setFilePath("store://" + fileId);
        picture.setFilename("whiteboard.png");

        NormalFragmentActivity browser = (NormalFragmentActivity) TestApp.start(
                ModuleApiManager.getDiskApi().getPicBrowserIntent(main, Collections.singletonList(picture)));
        // A positive pager height shows the browser has laid out its page before the menu is
        // opened.
        assertTrue(browser.findViewById(R.id.view_pager).getHeight() > 0);
        browser.findViewById(R.id.ic_operate_view).performClick();
        click(ShadowDialog.getLatestDialog(), main.getString(R.string.save_file_to_cloud_storage));

        // The folder picker is the activity the save menu row started; confirming it with ok_view
        // keeps its default folder.
        Intent pickerIntent = shadowOf(browser).getNextStartedActivity();
        NormalFragmentActivity picker = (NormalFragmentActivity) TestApp.start(pickerIntent);
        picker.findViewById(R.id.ok_view).performClick();
        // The picker's result is handed to the browser by hand so the browser's save step runs
        // with the chosen folder.
        shadowOf(browser).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        final DiskModel[] saved = new DiskModel[1];
        // The save completes later, so this polls the first 50 entries of the disk root until one
        // named whiteboard.png shows up and keeps it for the size check.
        DiskSupport.await(() -> {
            for (DiskModel m : DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50))
                if ("whiteboard.png".equals(m.getName()))
                    saved[0] = m;
            return saved[0] != null;
        });
        // 6 is the number of bytes written to the local file, so the disk holds the whole file.
        assertEquals(6, saved[0].getSize());
    }

    /** A picture bob sends in a chat, opened and shared to the blog, shows in the editor and goes to the blog as the stored file. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy mode decodes no picture
    public void receivedPictureIsSharedToTheBlogAsItsStoredFile() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        // The peer lives only for this test; try-with-resources closes it and the finally block
        // stops the link afterwards.
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            String fileId = storedPicture(main);
            // The message's JSON carries the stored file id as its download_url and a file name;
            // the returned id is used to find the stored message.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 2, "{\"download_url\":\"" + fileId + "\",\"file_name\":\"photo.png\"}");
            // Waits until the incoming message has been saved locally, since openMedia needs the
            // stored model.
            LinkSupport.await("received", () -> DMessageModel.getById(id) != null);
            MessageHelper.openMedia(main, DMessageModel.getById(id), null); // as a tap on the picture in the chat does
            NormalFragmentActivity browser = (NormalFragmentActivity) TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 10));
            browser.findViewById(R.id.ic_operate_view).performClick();
            click(ShadowDialog.getLatestDialog(), main.getString(R.string.share_to_blog));
            Intent edit = shadowOf(browser).getNextStartedActivity();
            // The editor's field view holds the attached pictures in a strip as its first child;
            // each attachment is a group whose first child is the thumbnail.
            final ViewGroup strip = (ViewGroup) ((MicroblogEditText) TestApp.start(edit).findViewById(R.id.microblog_edittext)).getFieldView().getChildAt(0);
            // A thumbnail with a drawable shows the picture was decoded, which the native graphics
            // mode makes possible.
            LinkSupport.await("the picture in the editor", () -> strip.getChildCount() > 0
                    && ((ImageView) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getDrawable() != null);
            assertEquals("store://" + fileId, ((BlogResourceModel) edit.getSerializableExtra("blogResourceModel")).getResourceUrl());
        } finally {
            LinkSupport.stop();
        }
    }

    /** A picture of a post in the feed, tapped, opens in the picture browser. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aFeedPictureOpensInTheBrowser() throws Exception {
        MainActivity main = TestApp.login();
        // Another user posts a blog whose only resource, of type 0, points at a freshly stored
        // picture.
        com.quaviro.link.business.MicroblogBusinessTest.asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"the board\",\"resources\":[{\"resourceType\":0,\"resourceUrl\":\"store://" + storedPicture(main) + "\"}]}");
        final RecyclerView list = BlogMainFragmentTest.fragment(TestApp.start(ModuleApiManager.getMicroblogApi().getBlogMainActivityIntent(main)), BlogMainFragment.class).blogListFragment.recyclerView;
        BlogMainFragmentTest.waitFor("the post", 20, () -> BlogMainFragmentTest.itemOf(list, "the board") != null);
        ((ViewGroup) BlogMainFragmentTest.itemOf(list, "the board").findViewById(R.id.media_layout)).getChildAt(0).performClick();
        final View browser = TestApp.start(TestApp.nextStartedActivity(5)).getWindow().getDecorView();
        // Waiting for either a loaded picture or the error layout ends the wait as soon as loading
        // settles, so a failed load shows up in the assertion below instead of as a timeout.
        BlogMainFragmentTest.waitFor("the picture or its error", 20, () -> {
            List<BaseImageView> pages = ViewUtil.findViewsByType(browser, BaseImageView.class);
            return !pages.isEmpty() && (pages.get(0).isLoadSuccess() || pages.get(0).getErrorLayout().isShown());
        });
        assertTrue(ViewUtil.findViewsByType(browser, BaseImageView.class).get(0).isLoadSuccess());
    }

    /** A small picture put in the file store; its file id. */
    static String storedPicture(android.content.Context context) throws Exception {
        // A 2x2 bitmap compressed to PNG makes a small file that decodes as a real picture.
        File file = new File(context.getCacheDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileStorageClient.getInstance().putFile("photo.png", file, null, null, null).getFileId();
    }

    /**
     * Clicks the first view in the dialog whose text equals the given text, failing the test with
     * that text if the menu has none.
     */
    public static void click(Dialog dialog, String text) {
        View found = find(dialog.getWindow().getDecorView(), text);
        if (found == null)
            throw new AssertionError("no " + text + " in the menu");
        found.performClick();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text matches;
     * contentEquals compares the characters, so styled text matches too. A leaf that is no match,
     * or a group with no matching descendant, yields null.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
