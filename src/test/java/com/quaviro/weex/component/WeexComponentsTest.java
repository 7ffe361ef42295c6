/*
 * Opens Weex pages from inline JSON node trees through WeexPageTest.openPage, looks up components
 * by their ref, and drives the views they host. The events the page receives land in page.events
 * under keys of the form ref:event. Two recursive helpers search a view tree, one by class and one
 * by text. Events are cleared before a step whenever the same name may already be recorded, so a
 * later non-null check proves that step fired it. The web tests share the global CookieManager
 * with the page.
 */
package com.quaviro.weex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaviro.sled.TestApp;
import com.quaviro.weex.R;
import com.quaviro.weex.component.coverflow.ImageCoverSlider;
import com.quaviro.weex.component.web.BGWebComponent;
import com.quaviro.weex.component.web.BGWebView;
import com.quaviro.weex.component.web.JSFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import bingo.weex.WeexPageTest;
import bingo.weex.WeexPageTest.Page;
import bingo.weex.component.LinkBlogItemComponent;

/** The components a Weex page places, made by the engine from the page's node tree. */
@RunWith(RobolectricTestRunner.class)
public class WeexComponentsTest {

    /**
     * Depth-first pre-order search that checks a view before its children and returns the first
     * match of the type, or null. For a leaf that is not a ViewGroup, the loop condition fails at
     * once, which ends the recursion.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Substring match, so "one" matches any text containing it. Children are searched before the
     * view itself, and the first match in child order is returned, or null.
     */
    static TextView findText(View view, String text) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return view instanceof TextView && ((TextView) view).getText().toString().contains(text) ? (TextView) view : null;
    }

    @Test
    public void videoComponentReportsItsPlayerAndGoesFullScreen() throws Exception {
        String src = "http://127.0.0.1:1/clip.mp4";
        // The video-ex node has ref "v", so its events arrive as "v:..."; autoplay is given as the
        // string "false" and must reach the full-screen intent as a boolean false.
        Page page = WeexPageTest.openPage("movie", "{\"type\":\"div\",\"children\":[{\"type\":\"video-ex\",\"ref\":\"v\","
                + "\"attr\":{\"src\":\"" + src + "\",\"autoplay\":\"false\"}}]}");
        VideoComponent video = (VideoComponent) page.instance.getComponent("v");
        assertEquals(src, video.getHostView().videoPath);
        // Setting the playstatus property to "pause" pauses the player through the component,
        // which must report a pause event back to the page.
        video.updateProperties(java.util.Collections.<String, Object>singletonMap("playstatus", "pause"));
        assertNotNull(page.events.get("v:pause"));

        video.getHostView().findViewById(R.id.screen_status_btn).performClick();
        // Full screen is started for a result, and its result is fed back later with
        // receiveResult.
        Intent full = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoLanscapActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(src, full.getStringExtra("url"));
        assertEquals(false, full.getBooleanExtra("autoplay", true));
        VideoLanscapActivity landscape = (VideoLanscapActivity) TestApp.start(full);
        assertEquals(src, landscape.videoView.videoPath);
        landscape.onBackPressed(); // back hands the position to the page's player, which goes on playing
        // Cleared so the start event checked below can only come from the returned result.
        page.events.clear();
        // Delivers the landscape screen's result code and intent to the page's activity, as the
        // system would.
        shadowOf(page.activity).receiveResult(full, shadowOf(landscape).getResultCode(), shadowOf(landscape).getResultIntent());
        // Idling the main looper for a second lets the work posted after the result run before the
        // start event is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(page.events.get("v:start"));

        page.events.clear();
        TestApp.destroy(page.activity); // leaving the page pauses the player
        assertNotNull(page.events.get("v:pause"));
    }

    @Test
    public void aFileAfterAStreamGetsItsSeekBarRange() throws Exception {
        android.app.Activity page = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        BuiVideoPlayer player = new BuiVideoPlayer(page);
        page.setContentView(player);
        BuiVideoView view = find(player, BuiVideoView.class);
        // the device's decoder, prepared for what the view plays
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(90000, 0));
        // The provider above gives every data source a 90 s clip, so this MediaPlayer prepares and
        // can be passed to the view's prepared listener as if the view had prepared it.
        android.media.MediaPlayer decoder = new android.media.MediaPlayer();
        decoder.setDataSource("http://127.0.0.1:1/clip.mp4");
        decoder.prepare();
        // The stream is prepared first, so the file's prepare that follows runs on a player that
        // has already been through a stream.
        player.start("http://127.0.0.1:1/live.m3u8", true);
        shadowOf(view).getOnPreparedListener().onPrepared(decoder);
        // the same player then plays a 90 s file
        player.start("http://127.0.0.1:1/clip.mp4", true);
        // The shadow view's duration is set to 90000 ms before the second prepare, and the seek
        // bar's max must equal that value in milliseconds.
        shadowOf(view).setDuration(90000);
        shadowOf(view).getOnPreparedListener().onPrepared(decoder);
        assertEquals(90000, ((android.widget.SeekBar) player.findViewById(R.id.videoSeekBar)).getMax());
    }

    @Test
    public void sliderAndBlogItemShowThePagesData() throws Exception {
        // Backslash-escaped so that, inside the page JSON, blogModel is a string holding JSON
        // rather than a nested object; updateProperties later passes the same kind of string
        // unescaped.
        String blog = "{\\\"blogInfo\\\":{\\\"blogId\\\":\\\"b1\\\",\\\"content\\\":\\\"Hello from the page\\\",\\\"accountName\\\":\\\"Alice\\\"}}";
        Page page = WeexPageTest.openPage("news", "{\"type\":\"div\",\"children\":["
                + "{\"type\":\"image-slider\",\"ref\":\"s\",\"attr\":{\"items\":[{\"title\":\"one\"},{\"title\":\"two\"}]}},"
                + "{\"type\":\"LinkBlogItem\",\"ref\":\"b\",\"attr\":{\"blogModel\":\"" + blog + "\"}}]}");
        // Lets queued UI work run before the pager adapter and the blog item are read.
        TestApp.idle();
        ImageCoverSlider slider = (ImageCoverSlider) page.instance.getComponent("s");
        ViewPager pager = find(slider.getHostView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        // "one" is item 0's title; its parent holds the image_cover view that takes the tap.
        TextView title = findText(pager, "one");
        ((ViewGroup) title.getParent()).findViewById(R.id.image_cover).performClick();
        // The slider's ref is "s", so the tap arrives as "s:onItemClick" with a zero-based
        // position.
        assertEquals(0, page.events.get("s:onItemClick").get("pos"));

        LinkBlogItemComponent item = (LinkBlogItemComponent) page.instance.getComponent("b");
        assertNotNull(findText(item.getHostView(), "Hello from the page"));
        item.updateProperties(java.util.Collections.<String, Object>singletonMap("blogModel", "{\"blogInfo\":{\"content\":\"Second post\"}}"));
        assertNotNull(findText(item.getHostView(), "Second post"));
        // onFinish carries the item's height, which must be positive after the second post is
        // shown.
        assertTrue((Integer) page.events.get("b:onFinish").get("height") > 0);
    }

    @Test
    public void webComponentFromThePluginListLoadsWithCookiesAndPassesWebData() throws Exception {
        String src = TestApp.server().url() + "blog/help.html";
        Page page = WeexPageTest.openPage("helpdesk", "{\"type\":\"bgweb\",\"ref\":\"w\",\"attr\":{\"src\":\"" + src + "\","
                + "\"checkurls\":[\"127.0.0.1\"],\"cookies\":[{\"name\":\"sid\",\"value\":\"s-1\",\"domain\":\"127.0.0.1\",\"path\":\"/\",\"expiresAt\":\"\"}]}}");
        BGWebComponent web = (BGWebComponent) page.instance.getComponent("w");
        WebView view = find(web.getHostView(), WebView.class);
        ShadowWebView shadow = shadowOf(view);
        // The web view loaded the src exactly, not a rewritten address.
        assertEquals(src, shadow.getLastLoadedUrl());
        // The cookie string is passed as the message so that a failure shows what was set.
        assertTrue(CookieManager.getInstance().getCookie(src), CookieManager.getInstance().getCookie(src).contains("sid=s-1"));

        ((JSFunction) shadow.getJavascriptInterface(BGWebView.JS_INTERFACE_NAME)).sendWebData("form", "{\"ok\":1}");
        // The interface object registered under BGWebView.JS_INTERFACE_NAME was called directly,
        // as page script would call it; idling lets the resulting event reach the page.
        TestApp.idle();
        Map<String, Object> data = page.events.get("w:onWebviewData");
        assertEquals("form", data.get("key"));
        // The data comes back as the same JSON string, not parsed into a map.
        assertEquals("{\"ok\":1}", data.get("data"));

        // A src that is markup rather than a URL is loaded as data, which is why the last
        // loadDataWithBaseURL holds it.
        web.updateProperties(java.util.Collections.<String, Object>singletonMap("src", "<p>inline</p>"));
        assertEquals("<p>inline</p>", shadow.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void cookiesForAPageOutsideTheCheckUrlsLeaveTheSessionCookies() throws Exception {
        String src = TestApp.server().url() + "blog/help.html";
        // The logged-in main screen hosts the page, and a login cookie is set for the same URL
        // before the page opens.
        android.app.Activity main = TestApp.login();
        CookieManager.getInstance().setCookie(src, "login=l-1");
        // checkurls names only example.org, which does not match the page's host, so the page lies
        // outside the list its cookies are tied to.
        WeexPageTest.openPage(main, "helpdesk", "{\"type\":\"bgweb\",\"ref\":\"w\",\"attr\":{\"src\":\"" + src + "\","
                + "\"checkurls\":[\"example.org\"],\"cookies\":[{\"name\":\"sid\",\"value\":\"s-1\",\"domain\":\"127.0.0.1\",\"path\":\"/\",\"expiresAt\":\"\"}]}}");
        // String.valueOf turns a null cookie string into "null" instead of letting contains throw;
        // the login cookie must still be present.
        assertTrue(String.valueOf(CookieManager.getInstance().getCookie(src)).contains("login=l-1"));
    }
}
