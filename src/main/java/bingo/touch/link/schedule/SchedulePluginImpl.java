/*
 * Turns a Cordova call into a calendar operation: execute wraps the CallbackContext in success and
 * fail callbacks, converts the first JSON argument into a CalendarEntity and an EventEntity, and
 * hands them to EventUtil. dispatch routes EventUtil's single result callback to success or fail
 * by the result's isSuccess flag. The cores are static and take plain callbacks, so they can run
 * without a CallbackContext.
 */
package bingo.touch.link.schedule;

import android.app.Activity;

import com.quaviro.sled.util.Method;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Schedule" plugin: writes the app's schedules into the system calendar, under one calendar account
 * per user. The cores are shared with the Weex ScheduleModule and the schedule module API. A schedule is
 * {accountId, accountName, scheduleId, scheduleStartTime, scheduleEndTime, scheduleTitle,
 * scheduleDescription, scheduleLocation, scheduleAllDay, reminders:[minutes]}; results are
 * {isSuccess, msg}.
 */
public class SchedulePluginImpl extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Both callbacks pass the result object through unchanged, so the page receives the same
        // {isSuccess, msg} on either path.
        Method.Action1<JSONObject> success = new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject result) {
                callbackContext.success(result);
            }
        };
        Method.Action1<JSONObject> fail = new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject result) {
                callbackContext.error(result);
            }
        };
        // Each handled action returns true at once, before the calendar work reports back; the
        // outcome reaches the page later through the callbacks. Any other action returns false, so
        // Cordova treats it as unknown.
        if ("insertOrUpdate".equals(action)) {
            // args.getJSONObject(0) throws JSONException when the first argument is missing or is
            // not an object, and that exception leaves execute.
            insertOrUpdateCore(cordova.getActivity(), args.getJSONObject(0), success, fail);
            return true;
        } else if ("deleteSchedule".equals(action)) {
            deleteScheduleCore(cordova.getActivity(), args.getJSONObject(0), success, fail);
            return true;
        } else if ("openSystemCalendar".equals(action)) {
            // Answers success right away with no result object.
            CalendarUtil.openSystemCalendar(cordova.getActivity());
            callbackContext.success();
            return true;
        }
        return false;
    }

    public static CalendarEntity toCalendarEntity(JSONObject info) {
        // optString yields "" for a missing accountId or accountName, never null.
        return new CalendarEntity(info.optString("accountId"), info.optString("accountName"));
    }

    public static EventEntity toEventEntity(JSONObject info) {
        EventEntity event = new EventEntity();
        // The null fallback keeps a missing scheduleId null instead of "": {"scheduleId":"a1"}
        // gives "a1", {} gives null.
        event.setId(info.optString("scheduleId", null));
        event.setNaturalId(info.optString("naturalId", null));
        event.setTitle(info.optString("scheduleTitle"));
        event.setDescription(info.optString("scheduleDescription"));
        event.setEventLocation(info.optString("scheduleLocation"));
        // A missing scheduleAllDay reads as false, and missing start or end times read as 0.
        event.setAllDay(info.optBoolean("scheduleAllDay"));
        event.setDtstart(info.optLong("scheduleStartTime"));
        event.setDtend(info.optLong("scheduleEndTime"));
        JSONArray reminders = info.optJSONArray("reminders");
        if (reminders != null) {
            // optLong(i) parses numeric text and turns anything else into 0, so ["15","x"] yields
            // reminders 15 and 0.
            for (int i = 0; i < reminders.length(); i++) {
                event.getReminders().add(reminders.optLong(i));
            }
        }
        return event;
    }

    /** Creates or updates the event of info.scheduleId in the calendar account of info.accountId. */
    public static void insertOrUpdateCore(Activity activity, JSONObject info, final Method.Action1<JSONObject> success,
                                          final Method.Action1<JSONObject> fail) {
        EventUtil.insertEventEntity(activity, toCalendarEntity(info), toEventEntity(info), dispatch(success, fail));
    }

    /** Deletes the event of info.scheduleId. */
    public static void deleteScheduleCore(Activity activity, JSONObject info, final Method.Action1<JSONObject> success,
                                          final Method.Action1<JSONObject> fail) {
        EventUtil.deleteEvent(activity, toEventEntity(info), dispatch(success, fail));
    }

    private static Method.Action1<JSONObject> dispatch(final Method.Action1<JSONObject> success, final Method.Action1<JSONObject> fail) {
        return new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject result) {
                // A null result, or one without isSuccess true, counts as failure; a null success
                // or fail callback is simply skipped, so callers may pass either as null.
                if (result != null && result.optBoolean("isSuccess")) {
                    if (success != null)
                        success.invoke(result);
                } else if (fail != null) {
                    fail.invoke(result);
                }
            }
        };
    }
}
