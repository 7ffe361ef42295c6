package com.quaviro.videocomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The full-screen player: it goes on playing what the page played and hands the playback state back when closed; and
 * the live pusher of a page, signed for the push server, turned full screen with its settings panel.
 */
@RunWith(RobolectricTestRunner.class)
public class WxVideoActivityTest {

    @Test
    public void playsFullScreenAndHandsTheStateBack() {
        String url = "http://127.0.0.1:1/vod/clip.mp4";
        // the device's media player knows this clip: 60 s long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = WxVideoActivity.getIntent(RuntimeEnvironment.getApplication(), url, WxVideoConstant.STATE_PLAYING, false, 0, "vod");
        WxVideoActivity activity = Robolectric.buildActivity(WxVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.finish();

        Intent result = WxVideoActivity.getReasult();
        assertNotNull(result);
        assertEquals(url, result.getStringExtra(WxVideoActivity.URL));
        assertEquals(WxVideoConstant.STATE_PLAYING, result.getIntExtra(WxVideoActivity.STATE, 0));
        assertTrue(result.getBooleanExtra(WxVideoActivity.PLAYING, false));
        // read once
        assertNull(WxVideoActivity.getReasult());
    }

    @Test
    public void livePushIsSignedAndGoesFullScreen() throws Exception {
        android.app.Activity page = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // as the page's video component holds a pusher
        com.quaviro.videocomponent.view.WxVideoViewContainer container = new com.quaviro.videocomponent.view.WxVideoViewContainer(page);
        page.setContentView(container);
        String url = "rtmp://127.0.0.1:1/live/room1?bizid=8";
        container.setSrc(url);
        container.setType("wxlivepush");
        container.setLvbKey("k1");
        container.start();
        com.quaviro.videocomponent.widght.WxVideoPusher pusher = (com.quaviro.videocomponent.widght.WxVideoPusher) container.getChildAt(0);
        assertEquals(759, pusher.getState());

        // the push address carries a secret over key, stream name and an expiry a day on, in hex seconds
        String txTime = Long.toHexString((1000000000L + 86400000L) / 1000L);
        assertEquals(url + "&txSecret=" + MD5.md5("k1room1" + txTime) + "&txTime=" + txTime, pusher.encrypt(url, "k1", 1000000000L));
        assertEquals("rtmp://h/live/abc.flv?txSecret=" + MD5.md5("k1abc" + txTime) + "&txTime=" + txTime,
                pusher.encrypt("rtmp://h/live/abc.flv", "k1", 1000000000L));
        assertNull(pusher.encrypt(url, null, 1000000000L));

        // full screen: the pusher's own screen goes on pushing the same stream
        pusher.findViewById(R.id.seekbar_rotato).performClick();
        Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WxVideoPusherActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(url, full.getStringExtra(WxVideoPusherActivity.URL));
        WxVideoPusherActivity screen = Robolectric.buildActivity(WxVideoPusherActivity.class, full).setup().get();
        com.quaviro.videocomponent.widght.WxVideoPusher big = screen.findViewById(R.id.wx_video_pusher);
        assertEquals(759, big.getState());
        assertEquals(url, big.getSrc());

        // the settings panel: hardware acceleration on, the flash refused by this camera
        screen.findViewById(R.id.live_push_settings_actionbar).performClick();
        screen.findViewById(R.id.window_setting_hardware_acceleration_swith).performClick();
        assertEquals("已开启硬件加速", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.flash_view).performClick();
        assertEquals("前摄像头不支持打开闪光灯", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPausedPushIsResumedNotStartedAgain() {
        android.app.Activity page = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.quaviro.videocomponent.widght.WxVideoPlayer player = new com.quaviro.videocomponent.widght.WxVideoPlayer(page);
        page.setContentView(player);
        player.setType("wxlivepush");
        player.setSrc("rtmp://127.0.0.1:1/live/room1");
        player.start();
        shadowOf(Looper.getMainLooper()).idle();
        player.pause();
        player.start();
        // resumed: no new push was asked for
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(WxVideoConstant.STATE_PLAYING, player.getState());
    }

    @Test
    public void wxVideoPlaysWhenItsPlayButtonIsTapped() {
        String url = "http://127.0.0.1:1/vod/short.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        android.app.Activity page = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.quaviro.videocomponent.widght.WxVideo video = new com.quaviro.videocomponent.widght.WxVideo(page);
        page.setContentView(video);
        video.setUrl(url);
        video.findViewById(R.id.seekbar_bigPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the player's progress reaches the controller: its bar spans the clip's 60 s
        assertEquals(60, ((android.widget.SeekBar) video.findViewById(R.id.seekbar_progress_bar)).getMax());
    }
}
