/*
 * Tests the collections screen against the test server. keep() stores items through
 * UamApiService.addUnityCollection for the logged-in user and waits for the server's answer. Each
 * test then opens UnityCollectionFragment inside a NormalFragmentActivity, waits with waitFor
 * until the fragment's dataList holds the expected number of models, and checks keywords, row
 * types and the intents rows start. row() gives a bound view holder even for positions the
 * RecyclerView has not laid out. choose() picks items from the detail screen's option dialog.
 * Items are addressed from adapter position 1, which is the newest item.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.fragment.ChatFragmentTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.activity.TargetScrollToTopActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.HrefCollectionContent;
import com.quaviro.sled.model.collection.ImageCollectionContent;
import com.quaviro.sled.model.collection.TextCollectionContent;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.UnityCollectionHrefViewHolder;
import com.quaviro.sled.view.UnityCollectionImageViewHolder;
import com.quaviro.sled.view.UnityCollectionTextViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The collections (favourites) screen. */
@RunWith(RobolectricTestRunner.class)
public class UnityCollectionFragmentTest {

    /**
     * Kept items are listed newest first, each kind in its own row: a link row opens the page, an
     * image row the picture browser, a text row the detail, whose menu shares (to a picked contact), copies and deletes
     * the item (the row goes, and after a refresh too). The search bar, once tapped, opens the search
     * page, which finds by keyword.
     */
    @Test
    public void keptItemsDetailAndSearch() throws Throwable {
        // The items are kept oldest first: text, then image, then link, so the list is expected in
        // the reverse order.
        MainActivity main = DiskSupport.login();
        keep(1, "minutes of the nine o'clock meeting");
        keep(3, "whiteboard.jpg");
        keep(5, "staff handbook");
        NormalFragmentActivity screen = (NormalFragmentActivity) TestApp.start(
                NormalFragmentActivity.makeIntent(main, UnityCollectionFragment.class));
        final UnityCollectionFragment fragment = (UnityCollectionFragment) screen.getFragment();
        // Waits until all three kept models have loaded.
        waitFor(fragment, 3);
        // Drains every intent started so far; none may be the search page, which must open only
        // when its bar is tapped.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; )
            assertNotEquals("no search page before the bar is tapped", TargetScrollToTopActivity.class.getName(), started.getComponent().getClassName());
        // The keywords of the models in dataList, in display order, newest first.
        assertEquals("[staff handbook, whiteboard.jpg, minutes of the nine o'clock meeting]", texts(fragment).toString());

        // Positions 1 to 3 hold the link, the image and the text, matching the newest-first order.
        RecyclerView.ViewHolder href = row(fragment, 1), image = row(fragment, 2), text = row(fragment, 3);
        assertTrue(href instanceof UnityCollectionHrefViewHolder);
        assertTrue(image instanceof UnityCollectionImageViewHolder);
        assertTrue(text instanceof UnityCollectionTextViewHolder);
        href.itemView.performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(LinkWebviewActivity.class.getName(), page.getComponent().getClassName());
        // The link keeps the URL that keep() gave it, the server's address plus "handbook".
        assertEquals(TestApp.server().url() + "handbook", page.getStringExtra("url"));
        image.itemView.performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        // The picture browser is reached through an intent that names ImageBrowserFragment in its
        // fragmentClass extra.
        assertEquals(ImageBrowserFragment.class.getName(), browser.getStringExtra("fragmentClass"));
        // isView defaults to false here, so this passes only if the intent sets it to true.
        assertTrue(browser.getBooleanExtra("isView", false));

        text.itemView.performClick();
        // The detail is started for a result, which is handed back to the list later on.
        Intent detailIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        NormalFragmentActivity detail = (NormalFragmentActivity) TestApp.start(detailIntent);
        assertEquals("minutes of the nine o'clock meeting", ((TextView) detail.findViewById(R.id.content_view)).getText().toString());
        choose(detail, R.string.share_to_chat);
        // Permission request screens may be started before the picker, so they are skipped until
        // the picker's intent appears.
        Intent picker = shadowOf(detail).getNextStartedActivity();
        while (picker != null && picker.getComponent().getClassName().endsWith("PermissionRequestActivity"))
            picker = shadowOf(detail).getNextStartedActivity();
        assertEquals("the contact picker of the share", UITools.getLocaleTextResource(R.string.select_contact), picker.getStringExtra("title"));
        choose(detail, R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the item's text on the clipboard as the first item of the primary clip.
        assertEquals("minutes of the nine o'clock meeting", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        choose(detail, R.string.delete);
        // Delete closes the detail screen.
        assertTrue(detail.isFinishing());
        // Robolectric does not deliver activity results by itself, so the detail's result code and
        // intent are passed back to the list screen, which then drops the row.
        shadowOf(screen).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(DiskSupport.await(() -> texts(fragment).size() == 2));
        Thread.sleep(300);
        // Refreshing empties dataList at once, before anything reloads; waitFor then shows that
        // the deleted item stays gone after loading from the server again.
        fragment.onRefresh();
        assertEquals(0, texts(fragment).size());
        waitFor(fragment, 2);
        assertEquals("[staff handbook, whiteboard.jpg]", texts(fragment).toString());

        // Tapping the search bar's text box starts the search page instead of searching in place.
        fragment.searchBarView.getTextboxView().performClick();
        Intent searchIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TargetScrollToTopActivity.class.getName(), searchIntent.getComponent().getClassName());
        final UnityCollectionSearchFragment search = (UnityCollectionSearchFragment)
                ((NormalFragmentActivity) TestApp.start(searchIntent)).getFragment();
        search.searchView.setText("white");
        // "white" matches only the image's keyword.
        assertTrue(DiskSupport.await(() -> search.results.size() == 1));
        assertEquals("whiteboard.jpg", search.results.get(0).getKeyword());
        search.searchView.setText("nine");
        // "nine" matched only the deleted text item, so the search ends on this no-result tip
        // text.
        assertTrue(DiskSupport.await(() -> "没有相关内容".contentEquals(search.tipView.getText())));
        assertEquals("the deleted item is not found", 0, search.results.size());
    }

    /** With nothing kept, the page says there is no content. */
    @Test
    public void nothingKeptShowsNoContent() throws Throwable {
        // Opens the screen and checks the empty-state view without keeping anything first.
        MainActivity main = DiskSupport.login();
        NormalFragmentActivity screen = (NormalFragmentActivity) TestApp.start(
                NormalFragmentActivity.makeIntent(main, UnityCollectionFragment.class));
        final UnityCollectionFragment fragment = (UnityCollectionFragment) screen.getFragment();
        // Waits until the error view is shown, then checks that it carries the no_related_content
        // text.
        assertTrue(DiskSupport.await(() -> fragment.errorView.getVisibility() == View.VISIBLE));
        assertEquals(UITools.getLocaleTextResource(R.string.no_related_content), fragment.errorView.getText().toString());
    }

    /** A picture, a file and a disk share kept from a chat, whose content is the message's own JSON, show; the picture draws and shares to the blog with its file. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy mode decodes no picture
    public void keptChatPictureAndFileShowAndShareToTheBlog() throws Throwable {
        MainActivity main = TestApp.login("bob", "bob123"); // his own favourites, apart from the other test's
        // Stores a picture and uses its id as the kept item's download_url, so the row can load a
        // real image.
        String picId = ImageBrowserFragmentTest.storedPicture(main);
        // Content types 3, 6 and 7 are kept with raw JSON content, so their keywords come from
        // that JSON; newest first, they list as plans.pdf, report.pdf and photo.png.
        keep(3, null, "{\"download_url\":\"" + picId + "\",\"file_name\":\"photo.png\",\"size\":75}");
        keep(6, null, "{\"download_url\":\"doc-id\",\"file_name\":\"report.pdf\",\"size\":1024}");
        keep(7, null, "{\"shareId\":\"sh-1\",\"shareName\":\"plans.pdf\",\"type\":\"F\",\"size\":2048}");
        NormalFragmentActivity screen = (NormalFragmentActivity) TestApp.start(
                NormalFragmentActivity.makeIntent(main, UnityCollectionFragment.class));
        final UnityCollectionFragment fragment = (UnityCollectionFragment) screen.getFragment();
        waitFor(fragment, 3);
        assertEquals("[plans.pdf, report.pdf, photo.png]", texts(fragment).toString());
        // The disk share and file rows must be visible, not hidden.
        assertEquals(View.VISIBLE, row(fragment, 1).itemView.getVisibility());
        assertEquals(View.VISIBLE, row(fragment, 2).itemView.getVisibility());
        // the row draws the 2 px picture, not its 8 px placeholder
        final android.widget.ImageView picture = row(fragment, 3).itemView.findViewById(com.quaviro.sled.R.id.image_view);
        // Waits until the stored 2 px picture has replaced the placeholder in the row's image
        // view.
        assertTrue(DiskSupport.await(() -> picture.getDrawable().getIntrinsicWidth() == 2));
        // A long press opens a popup; its share_to_blog entry is found in the application's latest
        // popup window.
        row(fragment, 3).itemView.performLongClick();
        ImageBrowserFragmentTest.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                UITools.getLocaleTextResource(R.string.share_to_blog)).performClick();
        Intent editor = shadowOf(screen).getNextStartedActivity();
        // Skips started intents until one carries a blogResourceModel extra; if none does, editor
        // becomes null and this throws.
        while (!editor.hasExtra("blogResourceModel"))
            editor = shadowOf(screen).getNextStartedActivity();
        assertEquals("store://" + picId, ((BlogResourceModel) editor.getSerializableExtra("blogResourceModel")).getResourceUrl());
    }

    /** A video kept from a chat (its message's own JSON) keeps its name, and its row opens it on the video page, where it plays. */
    @Test
    public void keptChatVideoOpensAndPlays() throws Throwable {
        MainActivity main = TestApp.login("carol", "carol123"); // her own favourites, apart from the other tests'
        // Keeps a stored video as type 4 with raw JSON content, as a chat message's holder does.
        keep(4, null, "{\"download_url\":\"" + ChatFragmentTest.storedVideo(main) + "\",\"file_name\":\"clip.mp4\",\"size\":19,\"extension\":\"mp4\"}");
        NormalFragmentActivity screen = (NormalFragmentActivity) TestApp.start(
                NormalFragmentActivity.makeIntent(main, UnityCollectionFragment.class));
        UnityCollectionFragment fragment = (UnityCollectionFragment) screen.getFragment();
        // Waits until the single kept video has loaded.
        waitFor(fragment, 1);
        assertEquals("[clip.mp4]", texts(fragment).toString());
        row(fragment, 1).itemView.performClick();
        // Opens the activity the row started and checks there that the clip plays.
        ChatFragmentTest.assertPlays(TestApp.start(shadowOf(screen).getNextStartedActivity()));
    }

    /** Keeps an item of the content type (1 text, 3 image, 5 link) named by keyword, the way chat and the browser do. */
    static void keep(int type, String keyword) throws Exception {
        // With no content, the item is filled from the keyword according to its type.
        keep(type, keyword, null);
    }

    /** With content, the item keeps it as given, as a chat message's holder keeps the message's JSON. */
    static void keep(int type, String keyword, String content) throws Exception {
        // Source type 1 and the test user's id as the source.
        UnityCollectionModel model = new UnityCollectionModel();
        model.setSourceType(1);
        model.setSourceId(TestApp.USER_ID);
        // The content type is set before getCollectionContent is used, because the casts below
        // expect the content object to match this type.
        model.setContentType(type);
        // Given content is stored as it is and the keyword is ignored. Otherwise type 1 fills
        // text, type 3 fills an image with the download URL "board-key", and any other type is
        // filled as a link with the server's "handbook" URL.
        if (content != null) {
            model.setContent(content);
        } else if (type == 1) {
            ((TextCollectionContent) model.getCollectionContent()).setText(keyword);
        } else if (type == 3) {
            ((ImageCollectionContent) model.getCollectionContent()).setFileName(keyword);
            ((ImageCollectionContent) model.getCollectionContent()).setDownloadUrl("board-key");
        } else {
            ((HrefCollectionContent) model.getCollectionContent()).setBrief(keyword);
            ((HrefCollectionContent) model.getCollectionContent()).setUrl(TestApp.server().url() + "handbook");
        }
        // Counted down in the callback once the server has answered the add.
        final CountDownLatch added = new CountDownLatch(1);
        UamApiService.addUnityCollection(model, new EmptyNextAction<DataResult2<Object>>() {
            @Override
            public void accept(DataResult2<Object> value) throws Exception {
                added.countDown();
            }
        });
        // Waits for the add to finish before the next item is kept, so the items are added in call
        // order.
        DiskSupport.await(() -> added.getCount() == 0);
    }

    /** Picks the item of the detail's option sheet. */
    static void choose(NormalFragmentActivity detail, int item) {
        // Opens the option sheet, and the idle lets its dialog show.
        detail.findViewById(R.id.option_view).performClick();
        TestApp.idle();
        // Finds the localized item text in the latest dialog and clicks it.
        ImageBrowserFragmentTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                UITools.getLocaleTextResource(item)).performClick();
        // Idles again so that the chosen action runs before the caller checks its effects.
        TestApp.idle();
    }

    static RecyclerView.ViewHolder row(UnityCollectionFragment fragment, int position) {
        // Returns null for positions that are not laid out, for example rows below the visible
        // area.
        RecyclerView.ViewHolder holder = fragment.recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // Creates and binds a holder of the same view type through the adapter. It is not
            // attached to the RecyclerView, but clicks on it still run the listeners set when it
            // was bound.
            holder = fragment.adapter.createViewHolder(fragment.recyclerView, fragment.adapter.getItemViewType(position));
            fragment.adapter.bindViewHolder(holder, position);
        }
        return holder;
    }

    static void waitFor(UnityCollectionFragment fragment, int count) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s; on timeout it returns without failing, and the
        // caller's next assertion reports the mismatch.
        for (int i = 0; i < 200 && texts(fragment).size() != count; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
    }

    static List<String> texts(UnityCollectionFragment fragment) {
        List<String> texts = new ArrayList<String>();
        // Entries in dataList that are not models are skipped, so the list counts kept items only.
        for (Object o : fragment.dataList)
            if (o instanceof UnityCollectionModel)
                texts.add(((UnityCollectionModel) o).getCollectionContent().getKeyword());
        return texts;
    }
}
