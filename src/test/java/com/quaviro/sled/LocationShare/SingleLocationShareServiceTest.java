/*
 * Tests SingleLocationShareService in a one-to-one chat of type 1: starting, updating, leaving and
 * switching partner, the shared-map screen, and a peer's share announced in the chat. Server-side
 * sessions are read from TestApp.server().state("location.sessions"), a map from session id to
 * user id to that member's JSON. Local state is checked through DLocationShareSessionModel under
 * the id createLocalSessionId derives from the partner. The later tests connect the link through
 * LinkSupport and a Peer that sends and receives messages as the other member, and tearDown stops
 * the link after each test. gps() and simulateFix() enable the provider and feed fixes to the
 * shadow LocationManager.
 */
package com.quaviro.sled.LocationShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.model.DLocationShareSessionModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

/** Real-time location sharing in a one-to-one chat: start, move, leave, against the location-share stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleLocationShareServiceTest {

    @org.junit.After
    public void tearDown() throws Exception {
        LinkSupport.stop();
    }

    /**
     * Polls up to 200 times, idling the app and sleeping 25 ms each round, about 5 seconds; it
     * never fails on timeout, so the assertion after each call is what reports a condition that
     * did not come true.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            TestApp.idle();
            Thread.sleep(25);
        }
    }

    /** GPS on, and the app allowed to use it. */
    static android.location.LocationManager gps() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Grants the permission on the shadow app, then enables the GPS provider on the shadow
        // LocationManager handed back for simulateFix.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** A GPS fix at 23.13, 113.26, taken now. */
    static void simulateFix(android.location.LocationManager lm) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        // 23.13 is the latitude twoMembersSharingSeeEachOther later expects in the message the
        // peer receives.
        fix.setLatitude(23.13);
        fix.setLongitude(113.26);
        fix.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(fix);
    }

    @Test
    public void shareStartsMovesAndEnds() throws Exception {
        TestApp.login();
        // The lambdas below query this map on every poll, so they rely on it reflecting later
        // server changes.
        final Map<String, Map<String, JSONObject>> shares = TestApp.server().state("location.sessions", null);
        // getInstance gives the service used throughout; initParams sets chat type 1 and the
        // partner and returns it.
        final SingleLocationShareService share = SingleLocationShareService.getInstance().initParams(1, "u-bob", "bob", "");
        share.sendStartEmbMessage();
        waitFor(() -> share.getLocationShareId() != null);
        final String sessionId = share.getLocationShareId();
        assertNotNull("the share did not start", sessionId);
        assertTrue(shares.get(sessionId).containsKey(TestApp.USER_ID));
        // the share is remembered for this chat
        String local = SingleLocationShareService.createLocalSessionId("u-bob");
        assertTrue(DLocationShareSessionModel.isJoin(1, local));
        assertTrue(DLocationShareSessionModel.isRunning(1, local));

        share.sendUpdateEmbMessage(23.12, 113.28);
        // Exact double comparison works because 23.12 is sent and read back as the same decimal
        // value; the longitude is then checked within 1e-9.
        waitFor(() -> shares.get(sessionId).get(TestApp.USER_ID).getDouble("latitude") == 23.12);
        assertEquals(113.28, shares.get(sessionId).get(TestApp.USER_ID).getDouble("longitude"), 1e-9);

        share.sendExitEmbMessage();
        waitFor(() -> share.getLocationShareId() == null);
        assertNull(share.getLocationShareId());
        // Leaving removes the whole session from the server map, not only this user's entry, and
        // clears the local joined mark.
        assertFalse(shares.containsKey(sessionId));
        assertFalse(DLocationShareSessionModel.isJoin(1, local));
    }

    /** Turning to another partner while sharing leaves the old share: that chat's share is no longer marked joined. */
    @Test
    public void switchingPartnerLeavesTheOldShare() throws Exception {
        TestApp.login();
        final Map<String, Map<String, JSONObject>> shares = TestApp.server().state("location.sessions", null);
        final SingleLocationShareService share = SingleLocationShareService.getInstance().initParams(1, "u-bob", "bob", "");
        share.sendStartEmbMessage();
        waitFor(() -> share.getLocationShareId() != null);
        final String sessionId = share.getLocationShareId();
        final String bob = SingleLocationShareService.createLocalSessionId("u-bob");
        assertTrue(DLocationShareSessionModel.isJoin(1, bob));

        // Calling initParams with another partner while a share runs is what must end the old one.
        share.initParams(1, "u-carol", "carol", "");
        waitFor(() -> !shares.containsKey(sessionId) && !DLocationShareSessionModel.isJoin(1, bob));
        assertFalse(shares.containsKey(sessionId));
        assertFalse(DLocationShareSessionModel.isJoin(1, bob));
    }

    /** Opening the shared map starts the share at the first fix and puts one's own marker on the map. */
    @Test
    public void mapScreenStartsTheShareWithOwnMarker() throws Exception {
        com.quaviro.sled.activity.MainActivity main = TestApp.login();
        android.location.LocationManager lm = gps();
        SingleLocationShareService.startLocationShareFragment(main, false, 1, "u-bob", "", "bob");
        Activity map = TestApp.start(TestApp.nextStartedActivity(10));
        final com.baidu.mapapi.map.BaiduMap baiduMap = ((com.baidu.mapapi.map.MapView) map.findViewById(R.id.map_view_real_time_location_sharing)).getMap();
        // A fix is simulated on every poll and the main looper run 100 ms ahead, so a fix sent
        // before the screen listens for location is not the only one.
        waitFor(() -> {
            simulateFix(lm);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return !baiduMap.getOverlays().isEmpty();
        });
        // Exactly one overlay: the user's own marker, with no partner on the map yet.
        assertEquals(1, baiduMap.getOverlays().size());
        assertTrue(map.findViewById(R.id.map_view_real_time_location_sharing).getHeight() > 0);
        assertNotNull(SingleLocationShareService.getInstance().getLocationShareId());
        // The share is left and the screen destroyed so neither outlives this test.
        SingleLocationShareService.getInstance().sendExitEmbMessage();
        TestApp.destroy(map);
    }

    /** Two members sharing see each other: the link tells bob where alice is, and bob's join puts his marker on alice's map. */
    @Test
    public void twoMembersSharingSeeEachOther() throws Exception {
        com.quaviro.sled.activity.MainActivity main = LinkSupport.loginAndConnect();
        // try-with-resources closes the peer's connection even when an assertion fails.
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            android.location.LocationManager lm = gps();
            SingleLocationShareService.startLocationShareFragment(main, false, 1, LinkSupport.PEER_ID, "", LinkSupport.PEER_NAME);
            Activity map = TestApp.start(TestApp.nextStartedActivity(10));
            final com.baidu.mapapi.map.BaiduMap baiduMap = ((com.baidu.mapapi.map.MapView) map.findViewById(R.id.map_view_real_time_location_sharing)).getMap();
            LinkSupport.await("alice shares", () -> {
                simulateFix(lm);
                return SingleLocationShareService.getInstance().getLocationShareId() != null;
            });
            // The first message the peer receives must be type 20 from the user, its content JSON
            // carrying the current session id and the latitude simulateFix sent.
            JSONObject told = bob.nextMessage();
            assertEquals(20, told.getInt("msg_type"));
            assertEquals(TestApp.USER_ID, told.getString("from_id"));
            JSONObject content = new JSONObject(told.getString("content"));
            assertEquals(SingleLocationShareService.getInstance().getLocationShareId(), content.getString("loc_share_id"));
            assertEquals(23.13, content.getDouble("latitude"), 1e-9);

            // bob joins from his phone: he gets alice, by name, and she gets his marker
            java.net.HttpURLConnection join = (java.net.HttpURLConnection) new java.net.URL(TestApp.server().url() + "location/v1/locationshare/start").openConnection();
            join.setRequestProperty("Authorization", "Bearer " + TestApp.server().issueToken(LinkSupport.PEER_ID, 60000));
            join.setRequestProperty("Content-Type", "application/json");
            join.setDoOutput(true);
            join.getOutputStream().write(new JSONObject().put("toId", TestApp.USER_ID).put("toType", 1).put("latitude", 23.2).put("longitude", 113.3).toString().getBytes("UTF-8"));
            try (java.util.Scanner in = new java.util.Scanner(join.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                // The response must include the user's display name.
                assertTrue(in.next().contains("\"name\":\"Alice Chen\""));
            }
            // A second overlay appears once the peer's join reaches the user's map.
            LinkSupport.await("bob on alice's map", () -> baiduMap.getOverlays().size() == 2);
            SingleLocationShareService.getInstance().sendExitEmbMessage();
            TestApp.destroy(map);
        }
    }

    @Test
    public void peersShareIsAnnouncedInTheChatAndOpensTheMapUntilItEnds() throws Exception {
        com.quaviro.sled.activity.MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // cmd 1 with a session id is the peer's share message; sendMessage returns the message
            // id used to wait until it is stored.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 20, new JSONObject().put("cmd", 1).put("loc_share_id", "s-bob").toString());
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
            ModuleApiManager.getMsgCenterApi().goToActivityChat(main, "quaviro.test", LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
            Activity chat = TestApp.start(TestApp.nextStartedActivity(10));
            final View root = chat.getWindow().getDecorView();
            // bob's line: the text after his icon, in the colour of others' messages while the share runs
            final String text = " " + chat.getString(R.string.who_start_location_sharing);
            LinkSupport.await("announced", () -> LinkSupport.find(root, TextView.class, text) != null);
            TextView line = (TextView) LinkSupport.find(root, TextView.class, text);
            assertEquals(ATCompileUtil.ATMessageCenter.CHAT_OTHER_TEXT_COLOR, line.getCurrentTextColor());
            // a tap asks to join; yes opens the shared map
            line.performClick();
            // The dialog the tap opened; its OK button is found by its label.
            Dialog ask = ShadowDialog.getLatestDialog();
            LinkSupport.find(ask.getWindow().getDecorView(), Button.class, chat.getString(R.string.ok)).performClick();
            Intent map = TestApp.nextStartedActivity(5);
            assertEquals(RealTimeLocationSharingFragment.class.getName(), map.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
            assertEquals(LinkSupport.PEER_ID, map.getStringExtra("talk_with_id_intent_flag"));

            // bob ends it: the line greys and a tap does nothing
            bob.sendMessage(TestApp.USER_ID, 1, 20, new JSONObject().put("cmd", 5).put("loc_share_id", "s-bob").toString());
            final String local = SingleLocationShareService.createLocalSessionId(LinkSupport.PEER_ID);
            LinkSupport.await("ended", () -> !DLocationShareSessionModel.isRunning(1, local));
            // The chat is opened again so the line is rendered anew in its ended state.
            ModuleApiManager.getMsgCenterApi().goToActivityChat(main, "quaviro.test", LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
            final View again = TestApp.start(TestApp.nextStartedActivity(10)).getWindow().getDecorView();
            LinkSupport.await("shown again", () -> LinkSupport.find(again, TextView.class, text) != null);
            line = (TextView) LinkSupport.find(again, TextView.class, text);
            assertEquals(0xFF7A7A7A, line.getCurrentTextColor());
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            // Drains every activity start recorded so far, so the check after the tap sees only
            // starts the tap caused.
            while (org.robolectric.Shadows.shadowOf(app).getNextStartedActivity() != null)
                ;
            line.performClick();
            assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
            // The latest dialog is still the earlier one, so the tap opened no new dialog either.
            assertEquals(ask, ShadowDialog.getLatestDialog());
        }
    }
}
