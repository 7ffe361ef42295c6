/*
 * Robolectric tests for sending attachments from the chat's grid menu and for playing received
 * voice messages. Each send test presses a grid item, answers the picker Intent that the press
 * started with a hand-made result, then reads the peer's next message and fetches its download_url
 * from the test server to compare bytes. Robolectric gives no recording bytes, video frames, media
 * lengths or proximity readings, so the tests supply them, partly by reflection on fields of app
 * classes. The static helpers press, openChat, file, voiceFrom, bubble and downloaded are also
 * used by ChatMenuTest and ChatFragmentTest.
 */
package com.quaviro.message.view.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.message.view.ChatGridMenu;
import com.quaviro.message.view.ChatVoiceRecorderView;
import com.quaviro.message.view.viewholder.MessageViewHolder;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.VideoSelectorActivity;
import com.quaviro.sled.fragment.Disk2SelectFragment;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.utils.ChatVoicePlayer;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.view.ChatMenuItemView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import standin.server.StandInServer;

/** Sending attachments from the chat's grid menu: the picker's result is uploaded to the file store and sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

    @After
    public void tearDown() throws Exception {
        // Called after every test, whether it passed or failed.
        LinkSupport.stop();
    }

    /** Opens the grid menu and presses the item of that title. */
    static void press(Activity chat, String title) throws Exception {
        // The toggle is clicked only when the grid is not visible; a grid that is already visible
        // is searched as it is.
        ChatGridMenu grid = chat.findViewById(R.id.chat_grid_menu);
        if (grid.getVisibility() != View.VISIBLE)
            chat.findViewById(R.id.chat_btn_toggle_grid_menu_view).performClick();
        // The grid's first child is cast to its ViewPager. Each page is selected without animation
        // and the looper idled, so the page's items are attached before they are searched.
        ViewPager pager = (ViewPager) grid.getChildAt(0);
        for (int page = 0; page < grid.getPageCount(); page++) {
            pager.setCurrentItem(page, false);
            TestApp.idle();
            ChatMenuItemView item = item(pager, title);
            if (item != null) {
                // The item's second child must have a laid-out height, so an item whose title
                // would not show fails here instead of being clicked.
                assertTrue("the title of " + title + " is not laid out", item.getChildAt(1).getHeight() > 0);
                item.performClick();
                TestApp.idle();
                return;
            }
        }
        // No page held a shown item with that title.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search for a shown ChatMenuItemView whose model title equals the text; isShown
     * skips items that are hidden or have a hidden ancestor.
     */
    static ChatMenuItemView item(View view, String title) {
        if (view instanceof ChatMenuItemView && view.isShown() && title.equals(((ChatMenuItemView) view).getModel().title))
            return (ChatMenuItemView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ChatMenuItemView found = item(((ViewGroup) view).getChildAt(i), title);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Opens the one-to-one chat with the LinkSupport peer, as type 1.
     */
    static Activity openChat(MainActivity main) throws Exception {
        return ChatFragmentTest.openChat(main, LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
    }

    /** The bytes the file store keeps under the id. */
    static byte[] stored(String fileId) throws Exception {
        // Reads the file back over HTTP from the test server's getFile address for the id, the
        // same address form that ChatFragmentTest.storedVideo registers.
        try (InputStream in = new URL(StandInServer.get().url() + "store/store/getFile?fileId=" + fileId).openStream()) {
            return com.google.common.io.ByteStreams.toByteArray(in);
        }
    }

    static File file(Activity chat, String name, byte[] bytes) throws Exception {
        // The file lands in the activity's cache directory under the given name, replacing any
        // earlier file of that name.
        File file = new File(chat.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Bob's voice message: his recording is in the file store, the message names it. */
    static String voiceFrom(LinkSupport.Peer bob, Activity context, String words) throws Exception {
        // The recording is the AMR header line followed by the words, uploaded through
        // FileStorageClient. The message content names its file id in download_url, with a length
        // of 1 in time_long. The helper waits until the message is stored and returns its id.
        File amr = file(context, "bob.amr", ("#!AMR\n" + words).getBytes("UTF-8"));
        String fileId = FileStorageClient.getInstance().putFile("bob.amr", amr, null, null, null).getFileId();
        final String id = bob.sendMessage(TestApp.USER_ID, 1, 6,
                new JSONObject().put("download_url", fileId).put("file_name", "bob.amr").put("time_long", 1).toString());
        LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
        return id;
    }

    /** True once the voice message's recording is downloaded. */
    static boolean downloaded(String msgId) {
        // getFile gives the recording's local file, which exists only once the chat has downloaded
        // it.
        return ((VoiceMessageContent) DMessageModel.getById(msgId).getMessageContent()).getFile().exists();
    }

    /** The bubble of the shown voice message: the view taking its taps, or null while it is not shown. */
    static View bubble(Activity chat, String msgId) {
        // Only rows currently attached to the RecyclerView are scanned, so a message that is not
        // bound gives null. From the bubble layout the search climbs to the first ancestor that
        // has a click listener.
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            if (row instanceof MessageViewHolder && msgId.equals(((MessageViewHolder) row).getMsgEntity().getMsgId())) {
                View view = row.itemView.findViewById(R.id.bubble_layout);
                while (!view.hasOnClickListeners())
                    view = (View) view.getParent();
                return view;
            }
        }
        return null;
    }

    @Test
    public void picturesAndFilesAreUploadedAndSent() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            Activity chat = openChat(main);
            // A small PNG kept inline, so the stored upload can be compared byte for byte with it.
            byte[] png = java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP4z8DAwMDAxMDAwMDAAAANHQEDK+mmyAAAAABJRU5ErkJggg==");
            File photo = file(chat, "photo.png", png);

            press(chat, chat.getString(R.string.image));
            ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(com.quaviro.sled.fragment.ImageSelectorFragment.class.getName(),
                    picker.intent.getStringExtra(com.quaviro.sled.activity.NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
            // The picker's result is built in the form the chat reads: a list of FileModel under
            // fileData.
            FileModel picked = new FileModel();
            picked.setFilePath(photo.getAbsolutePath());
            picked.setFileType(1);
            ArrayList<FileModel> files = new ArrayList<FileModel>();
            files.add(picked);
            // the original picture ("imageDefinition" 0) is sent as it is
            shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putExtra("fileData", files).putExtra("imageDefinition", 0));
            JSONObject image = bob.nextMessage();
            // The picture must reach the peer as type 2, with the file name and the stored file id
            // as download_url.
            assertEquals(2, image.getInt("msg_type"));
            JSONObject content = new JSONObject(image.getString("content"));
            assertEquals("photo.png", content.getString("file_name"));
            assertArrayEquals(png, stored(content.getString("download_url")));
            final View root = chat.getWindow().getDecorView();
            // The picture must be bound in the chat and visible.
            LinkSupport.await("picture shown", () -> root.findViewById(R.id.image_view) != null
                    && root.findViewById(R.id.image_view).isShown());

            File doc = file(chat, "notes.txt", "agenda: budget".getBytes("UTF-8"));
            press(chat, chat.getString(R.string.file));
            picker = shadowOf(chat).getNextStartedActivityForResult();
            // The file picker answers with a paths array instead of a FileModel list.
            shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putExtra("paths", new String[]{doc.getAbsolutePath()}));
            JSONObject file = bob.nextMessage();
            // The document must reach the peer as type 3, and its stored bytes must decode back to
            // the same text.
            assertEquals(3, file.getInt("msg_type"));
            content = new JSONObject(file.getString("content"));
            assertEquals("notes.txt", content.getString("file_name"));
            assertEquals("agenda: budget", new String(stored(content.getString("download_url")), "UTF-8"));
            LinkSupport.await("file shown", () -> LinkSupport.shows(root, "notes.txt"));
        }
    }

    @Test
    public void voiceIsRecordedUploadedAndSent() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            Activity chat = openChat(main);
            chat.findViewById(R.id.chat_btn_toggle_voice_view).performClick();
            TestApp.idle();
            View recorder = chat.findViewById(R.id.chat_voice_recorder_view);
            assertTrue(recorder.isShown());
            // A down event on the recorder view starts recording, and the press stays held while
            // looper time passes.
            recorder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // the microphone fills the recording (Robolectric's recorder writes nothing)
            java.lang.reflect.Field field = ChatVoiceRecorderView.class.getDeclaredField("recordFile");
            // The recording file's path is read from the recorder's recordFile field by
            // reflection, so the test can write frames into it.
            field.setAccessible(true);
            byte[] amr = "#!AMR\n-voice-frames-".getBytes("UTF-8");
            Files.write(((File) field.get(recorder)).toPath(), amr);
            // 2500 ms of looper time pass between the down and up events; the sent time_long is
            // then asserted to be 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            // The up event, stamped 2500, ends the press and sends the recording.
            recorder.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 10, 10, 0));

            JSONObject voice = bob.nextMessage();
            assertEquals(6, voice.getInt("msg_type"));
            JSONObject content = new JSONObject(voice.getString("content"));
            // The uploaded bytes must equal exactly what was written into the recording file.
            assertEquals(2, content.getInt("time_long"));
            assertArrayEquals(amr, stored(content.getString("download_url")));
        }
    }

    @Test
    public void shortVideoIsSentWithItsThumbnail() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            Activity chat = openChat(main);
            byte[] mp4 = "....ftypmp42-video-".getBytes("UTF-8");
            // The file's path is the key under which addFrame registers a 4 by 4 bitmap at time 0,
            // so the thumbnail can be made from that frame.
            File video = file(chat, "clip.mp4", mp4);
            // the device's decoder gives the first frame (Robolectric has none)
            ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0,
                    android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));

            press(chat, chat.getString(R.string.small_video));
            ShadowActivity.IntentForResult recorder = shadowOf(chat).getNextStartedActivityForResult();
            // The small-video item starts VideoSelectorActivity directly, so it is checked by
            // component class name rather than by a fragment extra.
            assertEquals(VideoSelectorActivity.class.getName(), recorder.intent.getComponent().getClassName());
            // The recorder's result carries the video file's path in the path extra.
            shadowOf(chat).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().putExtra("path", video.getAbsolutePath()));
            JSONObject message = bob.nextMessage();
            assertEquals(5, message.getInt("msg_type"));
            JSONObject content = new JSONObject(message.getString("content"));
            assertArrayEquals(mp4, stored(content.getString("download_url")));
            // The thumbnail is uploaded as its own file; its stored bytes only need to be
            // non-empty.
            assertTrue(stored(content.getString("thumbnail")).length > 0);
        }
    }

    @Test
    public void diskFileIsSharedIntoTheChat() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            Activity chat = openChat(main);
            // Creates a folder named Plans, then finds its model by name among the first 50
            // entries listed under "/"; if it is not among them, plans stays null.
            DiskSdkClient.getInstance().mkdirs("", TestApp.USER_ID, "Plans", null, null);
            DiskModel plans = null;
            for (DiskModel m : DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50))
                if ("Plans".equals(m.getName()))
                    plans = m;

            press(chat, chat.getString(R.string.disk_text));
            ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(Disk2SelectFragment.class.getName(), picker.intent.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
            // The disk picker returns the chosen DiskModel in the model extra.
            shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("model", plans));
            JSONObject message = bob.nextMessage();
            // The share arrives as type 14 and names the folder in shareName.
            assertEquals(14, message.getInt("msg_type"));
            JSONObject content = new JSONObject(message.getString("content"));
            assertEquals("Plans", content.getString("shareName"));
            boolean listed = false;
            // The message's shareId must be one of the first 15 shares that getShareByMeList
            // returns for the user.
            for (com.quaviro.sled.model.DiskShareModel share : DiskSdkClient.getInstance().getShareByMeList(0, 15))
                listed |= content.getString("shareId").equals(share.getShareId());
            assertTrue("the share is among alice's", listed);
        }
    }

    @Test
    public void receivedVoiceIsPlayedNearTheEarAndTheNextFollows() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        // Sets up the proximity sensor and a fresh player before the voice messages arrive.
        Sensor proximity = proximityAndNewPlayer(main);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            final String first = voiceFrom(bob, main, "one"), second = voiceFrom(bob, main, "two");
            final Activity chat = openChat(main);
            // Waits until the first bubble is bound and both recordings are downloaded, so the
            // second one can play right after the first.
            LinkSupport.await("downloaded", () -> bubble(chat, first) != null && downloaded(first) && downloaded(second));
            // The first voice shows its unplayed mark before it is tapped.
            assertTrue(bubble(chat, first).findViewById(R.id.voice_played_status).isShown());

            bubble(chat, first).performClick();
            assertTrue(DMessageModel.getById(first).isPlayed());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ChatVoicePlayer.getInstance().getVoicePlayer()).getState());
            // Playback starts on the loudspeaker.
            assertTrue(audio.isSpeakerphoneOn());
            // The two proximity readings switch output to the earpiece: the speakerphone is turned
            // off and the mode becomes MODE_IN_COMMUNICATION.
            nearTheEar(main, proximity);
            assertFalse(audio.isSpeakerphoneOn());
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            // once it ends, the next unplayed voice plays by itself
            LinkSupport.await("next played", () -> DMessageModel.getById(second).isPlayed());
            assertFalse(bubble(chat, first).findViewById(R.id.voice_played_status).isShown());
        }
    }

    @Test
    public void voiceStoppedWhileTurningToTheEarpieceLeavesThePlayerWithoutError() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        Sensor proximity = proximityAndNewPlayer(main);
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            final String voice = voiceFrom(bob, main, "one");
            final Activity chat = openChat(main);
            LinkSupport.await("downloaded", () -> bubble(chat, voice) != null && downloaded(voice));
            bubble(chat, voice).performClick();
            // The player is read after the tap, when it exists, and kept so that its state can be
            // checked below.
            final android.media.MediaPlayer device = ChatVoicePlayer.getInstance().getVoicePlayer();
            // as on a phone, a call the player can't take in its state puts it in error
            shadowOf(device).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            nearTheEar(main, proximity);
            // Switching to the earpiece takes the player back to IDLE before it plays again; the
            // tap comes during that gap.
            LinkSupport.await("turning to the earpiece", () -> shadowOf(device).getState() == ShadowMediaPlayer.State.IDLE);
            // stopped by a tap before the earpiece plays it again
            bubble(chat, voice).performClick();
            // The player must still be in IDLE after the tap, not in the error state that EMULATE
            // produces for a call made in the wrong state.
            assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(device).getState());
        }
    }

    /**
     * The phone's proximity sensor, found by the player of a new process (none is left from a test before); the
     * device's decoder makes each recording last a fifth of a second.
     */
    static Sensor proximityAndNewPlayer(MainActivity main) throws Exception {
        // Creates a proximity sensor with a maximum range of 5 and adds it to the SensorManager
        // shadow.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
        // Sets the static instance field of ChatVoicePlayer to null by reflection, so no player
        // from an earlier test is reused.
        java.lang.reflect.Field player = ChatVoicePlayer.class.getDeclaredField("instance");
        player.setAccessible(true);
        player.set(null, null);
        // Every data source gets media info of 200 ms length with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return proximity;
    }

    /** The first reading only sets the baseline; the next one near the ear turns the earpiece on. */
    static void nearTheEar(MainActivity main, Sensor proximity) {
        // Sends two readings of 0, with timestamps 0 and 1, to every registered listener; 0 is
        // below the maximum range of 5 set in proximityAndNewPlayer.
        for (int i = 0; i < 2; i++)
            shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(proximity).setValues(new float[]{0}).setTimestamp(i).build());
    }
}
