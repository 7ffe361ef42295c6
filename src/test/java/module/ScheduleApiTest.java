/*
 * Two Robolectric tests run the schedule module through the app's own entry points. The first
 * opens the schedule screen from a built-in action, then syncs extended schedules to the test
 * server and reads that server's stored state. The second switches the default time zone, installs
 * CalendarOnHost, and has a linked peer send invitation messages; it waits until the matching
 * calendar rows appear and checks what the schedule screen shows. The peer is closed by
 * try-with-resources, and the time zone and link are restored in finally whatever the outcome.
 */
package module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import fragment.ScheduleFragment;

/**
 * The schedule module: its screen opened from the app's built-in action, the extended schedules synced, and the
 * invitations that arrive as messages written into the system calendar (a provider of the test, CalendarOnHost).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleApiTest {

    @Test
    public void scheduleScreenOpensAndSchedulesSync() throws Exception {
        MainActivity main = TestApp.login();
        // no permission request is pending (one an earlier test made never got its screen run)
        com.quaviro.sled.util.PermissionUtil.isRequesting = false;
        // Draining the queue of started activities leaves the next one that nextStartedActivity
        // returns as the one the action launches.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
        // The action text names the built-in key MySchedule; no parameters or callbacks are
        // passed.
        ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=MySchedule", (Map<String, String>) null, null, null);
        Intent intent = TestApp.nextStartedActivity(5);
        assertNotNull("the schedule screen was not opened", intent);
        FragmentActivity screen = (FragmentActivity) TestApp.start(intent);
        boolean shown = false;
        // Any ScheduleFragment among the screen's fragments sets shown, however many other
        // fragments there are.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            shown |= fragment instanceof ScheduleFragment;
        assertTrue("no schedule fragment on the screen", shown);

        // extended schedules go up to the special server, per user; a deleted one is removed there
        JsonArray schedules = new JsonArray();
        JsonObject a = new JsonObject();
        a.addProperty("scheduleId", "s1");
        a.addProperty("scheduleTitle", "例会");
        JsonObject b = new JsonObject();
        b.addProperty("scheduleId", "s2");
        b.addProperty("scheduleTitle", "评审");
        schedules.add(a);
        schedules.add(b);
        // blockingFirst waits for the first answer, so the server holds both schedules before
        // count is read.
        JsonObject answer = ScheduleService.Instance.syncExtendSchedule(schedules).blockingFirst();
        assertEquals(2, answer.get("count").getAsInt());
        JsonArray removal = new JsonArray();
        // b is the same object already uploaded, now carrying deleted=true, so the removal names
        // s2 by its existing id.
        b.addProperty("deleted", true);
        removal.add(b);
        ScheduleService.Instance.syncExtendSchedule(removal).blockingFirst();
        // Server state is keyed by user id and then by scheduleId.
        Map<String, Map<String, JSONObject>> stored = TestApp.server().state("special.schedules", null);
        assertEquals("例会", stored.get(TestApp.USER_ID).get("s1").getString("scheduleTitle"));
        // Only s1 is left for the user once s2's removal has been synced.
        assertEquals(1, stored.get(TestApp.USER_ID).size());

        assertTrue(ScheduleService.Instance.getScheduleRefreshTime().blockingFirst().get("refreshTime").getAsInt() > 0);
    }

    /**
     * A value of -1 for either remind gives no reminder row, as the reminder counts later in the
     * second test show; location is always "3F".
     */
    static JSONObject schedule(String id, String name, long start, long end, boolean allDay, int remind1, int remind2) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("startTime", start).put("endTime", end)
                .put("isAllDay", allDay).put("location", "3F").put("firstRemind", remind1).put("secondRemind", remind2);
    }

    @Test
    public void invitationsAreWrittenIntoTheSystemCalendar() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone whose raw offset is not zero makes the all-day conversion visible in dtstart.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            final CalendarOnHost calendar = CalendarOnHost.install();
            // Calendar permissions are granted before login so the app can reach the calendar
            // provider.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR,
                    android.Manifest.permission.WRITE_CALENDAR);
            MainActivity main = LinkSupport.loginAndConnect();
            // Midnight two days ahead in the default zone. ten is 10:00 that day, and offset is
            // the zone's raw offset without daylight time.
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, 2);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            final long midnight = day.getTimeInMillis(), ten = midnight + 10 * 3600000L, offset = TimeZone.getDefault().getRawOffset();
            try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
                // invited (cmd 0): the event goes into alice's own calendar account, with its reminders
                bob.sendMessage(TestApp.USER_ID, 1, 21, new JSONObject().put("cmd", 0)
                        .put("schedule", schedule("inv-1", "周会", ten, ten + 3600000, false, 15, -1)).toString());
                // Messages are handled asynchronously, so the test waits until the event, matched
                // by its sync_data10 id, and its single reminder exist.
                LinkSupport.await("event", () -> calendar.rows("events", "_id", "sync_data10='inv-1'").size() == 1
                        && calendar.rows("reminders", "minutes", null).size() == 1);
                List<String> calendars = calendar.rows("calendars", "cal_sync10,account_name", null);
                assertEquals(1, calendars.size());
                // The trailing comma makes the match end exactly at the user id, so a longer id
                // that merely starts with it does not pass.
                assertTrue(calendars.get(0), calendars.get(0).startsWith("cal_sync10=" + TestApp.USER_ID + ","));
                assertEquals("[minutes=15]", calendar.rows("reminders", "minutes", null).toString());

                // changed (cmd 2): the same event is updated, its reminders replaced; an all-day one is kept in UTC
                bob.sendMessage(TestApp.USER_ID, 1, 21, new JSONObject().put("cmd", 2)
                        .put("schedule", schedule("inv-1", "周会改期", ten + 3600000, ten + 7200000, false, 30, 5)).toString());
                bob.sendMessage(TestApp.USER_ID, 1, 21, new JSONObject().put("cmd", 0)
                        .put("schedule", schedule("inv-2", "团建", midnight, midnight, true, -1, -1)).toString());
                // All three conditions are waited on together because the change and the new
                // invitation may be handled in either order.
                LinkSupport.await("updated", () -> calendar.rows("events", "_id", "sync_data10='inv-2'").size() == 1
                        && calendar.rows("events", "_id", "title='周会改期'").size() == 1
                        && calendar.rows("reminders", "minutes", null).size() == 2);
                // Still one calendar: the second invitation and the change went into the account's
                // existing calendar.
                assertEquals(1, calendar.rows("calendars", "_id", null).size());
                // The original 15-minute reminder is gone, replaced by 30 and 5; inv-2 added none.
                assertEquals("[minutes=30, minutes=5]", calendar.rows("reminders", "minutes", null).toString());
                // With a raw offset of -28800000, dtstart is midnight minus 8 hours, which is
                // 00:00 UTC of that date outside daylight time. dtend is one day (86400000 ms)
                // later.
                assertEquals("[dtstart=" + (midnight + offset) + ",dtend=" + (midnight + offset + 86400000L) + ",eventTimezone=UTC]",
                        calendar.rows("events", "dtstart,dtend,eventTimezone", "sync_data10='inv-2'").toString());

                // the schedule screen lists them from the calendar, the all-day one on its own date
                ModuleApiManager.getScheduleApi().startScheduleFragment(main);
                // The screen is started from the NormalFragmentActivity launch it waits for.
                android.app.Activity screen = TestApp.start(TestApp.waitFor(com.quaviro.sled.activity.NormalFragmentActivity.class, 5));
                android.view.View root = screen.getWindow().getDecorView();
                assertTrue(LinkSupport.shows(root, "周会改期"));
                // The all-day event's date is formatted in the default zone and followed by two
                // spaces and the location.
                assertTrue(LinkSupport.shows(root, new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "  3F"));

                // cancelled (cmd 1): both are deleted from the calendar
                bob.sendMessage(TestApp.USER_ID, 1, 21, new JSONObject().put("cmd", 1).put("scheduleIds", "inv-1,inv-2").toString());
                // Deleting both ids leaves no event row at all.
                LinkSupport.await("deleted", () -> calendar.rows("events", "_id", null).isEmpty());
            }
        } finally {
            TimeZone.setDefault(zone);
            LinkSupport.stop();
        }
    }
}
