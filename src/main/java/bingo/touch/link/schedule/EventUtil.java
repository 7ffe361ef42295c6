/*
 * Reads, upserts and deletes events in the Android calendar provider. Each event it writes is
 * tagged with the caller's own ID, stored in the sync column chosen by getAdditionalFields, so
 * later lookups can find it. getEventEntity, insertEventEntity and deleteEvent each check calendar
 * permissions on API 23 and above. They then either run their underscored worker at once or defer
 * it to a PermissionListener, which joins PermissionUtil's shared listener list or starts a new
 * request. Workers report through Method.Action1 callbacks, using JSON objects that carry
 * isSuccess and, on refusal, msg. All-day times are shifted by the local raw offset on write and
 * shifted back on read.
 */
package bingo.touch.link.schedule;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.quaviro.push.SystemInfo;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionListener;
import com.quaviro.sled.util.PermissionUtil;
import com.quaviro.sled.util.UITools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Holds only static helpers; the two synchronized workers lock on EventUtil.class, so an insert
 * and a delete never run at the same time.
 */
public class EventUtil {

    /**
     * 获取日历中的所有事件，不区分日历账号
     */
    public static void getAllEventEntity(final Activity activity, final Method.Action1<List<Entity>> callBack, final Method.Action1<JSONObject> failCallback) {
        // A null eventId makes _getEventEntity skip the ID filter and apply only the per-system
        // exclusions.
        getEventEntity(activity, null, callBack, failCallback);
    }

    /**
     * 按事件ID获取日历事件，事件ID为空时获取全部事件
     */
    public static void getEventEntity(final Activity activity, final String eventId, final Method.Action1<List<Entity>> callBack, final Method.Action1<JSONObject> failCallback) {
        // Below API 23 calendar permissions are granted at install time, so the query runs
        // immediately; failCallback is never used on this path.
        if (Build.VERSION.SDK_INT < 23) {
            _getEventEntity(activity, eventId, callBack);
        } else {
            // Only READ_CALENDAR is checked here, but the request below asks for both calendar
            // permissions.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                PermissionListener permissionListener = new PermissionListener() {
                    @Override
                    public void onComplete(HashMap<String, Boolean> map) {
                        // The result may arrive after the activity is destroyed; neither callBack
                        // nor failCallback fires then.
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }
                        // Only READ_CALENDAR's entry decides; the write result in the map is
                        // ignored.
                        if (map != null && map.get(Manifest.permission.READ_CALENDAR)) {
                            _getEventEntity(activity, eventId, callBack);
                        } else {
                            try {
                                JSONObject result = new JSONObject();
                                result.put("isSuccess", false);
                                result.put("msg", UITools.getLocaleTextResource(R.string.not_permission_access_calendar));//"无权访问日历"
                                // failCallback must be non-null here, since it is invoked without
                                // a check; it gets isSuccess false and the localized msg.
                                failCallback.invoke(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("isSuccess", false);
                            result.put("msg", UITools.getLocaleTextResource(R.string.not_permission_access_calendar));//"无权访问日历"
                            failCallback.invoke(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // If a permission request is already running and its shared listener list is
                // non-empty, this listener joins that list and gets the same outcome, instead of
                // issuing a second request.
                if (PermissionUtil.isRequesting && PermissionUtil.mListener != null && !PermissionUtil.mListener.get().isEmpty()) {
                    PermissionUtil.mListener.get().add(permissionListener);
                } else {
                    PermissionUtil.getInstance().requestPermission(activity, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, permissionListener);
                }
            } else {
                _getEventEntity(activity, eventId, callBack);
            }
        }
    }

    /**
     * Returns the column name that holds the caller's own event ID. The query, upsert and delete
     * paths all use it, so events written under one column are not found by lookups using the
     * other.
     */
    public static String getAdditionalFields() {
        if ("sys_flyme".equals(SystemInfo.getSystem())) {//魅族系统使用sync_data6保存事件ID
            return CalendarContract.Events.SYNC_DATA6;
        } else {
            return CalendarContract.Events.SYNC_DATA10;
        }
    }

    /**
     * Runs the query synchronously on the calling thread and hands the whole list to callBack
     * once. With no rows, the callback still gets an empty list.
     */
    protected static void _getEventEntity(Activity context, String eventId, Method.Action1<List<Entity>> callBack) {
        List<Entity> list = new ArrayList<>();
        String where = null;
        String[] args = null;
        String sysInfo = SystemInfo.getSystem();
        // A non-empty eventId matches only on the ID column. Otherwise the where clause excludes
        // rows per system; on any other system, where and args stay null and every event is
        // returned.
        if (!TextUtils.isEmpty(eventId)) {
            where = getAdditionalFields() + "=?";
            args = new String[]{eventId};
        } else {
            if ("sys_flyme".equals(sysInfo)) {//魅族系统过滤cal_sync5非空的事件
                where = "cal_sync5 is null";
            } else if ("samsung".equals(Build.MANUFACTURER)) {
                where = "organizer <>? AND organizer <>? AND deleted=?";
                // Keeps rows whose organizer is neither of these two strings and that are not
                // marked deleted.
                args = new String[]{"local", "订阅日历", "0"};
            }
        }
        // EventsEntity rows carry their sub-values, which newEntityIterator groups into one Entity
        // per event.
        final Cursor cursor = context.getContentResolver().query(CalendarContract.EventsEntity.CONTENT_URI, null, where, args, null);
        EntityIterator it = CalendarContract.EventsEntity.newEntityIterator(cursor, context.getContentResolver());
        while (it.hasNext()) {
            Entity entity = it.next();
            // The same exclusions are applied again per entity, so they also hold when an eventId
            // query bypassed the where clause above.
            if ("sys_flyme".equals(SystemInfo.getSystem())) {//魅族系统过滤cal_sync5非空的事件
                Object cal_sync5 = entity.getEntityValues().get("cal_sync5");
                if (cal_sync5 != null) {
                    continue;
                }
            } else if ("samsung".equals(Build.MANUFACTURER)) {
                Object organizer = entity.getEntityValues().get("organizer");
                if ("订阅日历".equals(organizer)) {
                    continue;
                }
            }
            // getRawOffset ignores daylight saving, so the shift is the zone's standard offset,
            // e.g. 28800000 ms for UTC+8.
            long offset = TimeZone.getDefault().getRawOffset();
            Object eventTimezone = entity.getEntityValues().get("eventTimezone");
            Object allDay = entity.getEntityValues().get("allDay");
            // Only all-day events stored in UTC are shifted back. The shift is written into the
            // entity's own ContentValues that callers receive.
            if ("1".equals(allDay) && "UTC".equals(eventTimezone)) {//全天的处理
                Long dtstart = (Long) entity.getEntityValues().get("dtstart");
                // A missing dtend falls back to dtstart before the same shift is applied.
                Long dtend = dtstart;
                if (entity.getEntityValues().get("dtend") != null) {
                    dtend = (Long) entity.getEntityValues().get("dtend");
                }
                entity.getEntityValues().put("dtstart", dtstart - offset);//减去本地时区偏移
                // Undoes the write path. A stored exclusive end of D+86400000 becomes D-offset,
                // the local midnight of the last day, so the end comes back inclusive. For UTC+8
                // and D = 0 the result is -28800000.
                entity.getEntityValues().put("dtend", dtend - offset - 86400000);//减去本地时区偏移和一天
            }
            list.add(entity);
            LogPrint.debug("CalendarsEntity", entity + "\t\n");
        }
        // Close failures are swallowed so the callback below is still reached.
        try {
            it.close();
        } catch (Exception e) {
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        if (callBack != null) {
            try {
                // Exceptions thrown by the callback are caught and printed, not passed to the
                // caller.
                callBack.invoke(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both permissions must be granted to skip the prompt, since the worker queries for an
     * existing row before writing.
     */
    public static void insertEventEntity(final Activity activity, final CalendarEntity calendarEntity, final EventEntity eventEntity, final Method.Action1<JSONObject> function) {
        if (Build.VERSION.SDK_INT < 23) {
            _insertEventEntity(activity, calendarEntity, eventEntity, function);
        } else {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                PermissionListener listener = new PermissionListener() {
                    @Override
                    public void onComplete(HashMap<String, Boolean> map) {
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }
                        // The worker runs only when both map entries are true. Otherwise a failure
                        // result is sent only when shouldShowRequestPermissionRationale is true
                        // for one of the two permissions tested below; when neither is, function
                        // is not called.
                        if (map != null && map.get(Manifest.permission.WRITE_CALENDAR) && map.get(Manifest.permission.READ_CALENDAR)) {
                            _insertEventEntity(activity, calendarEntity, eventEntity, function);
                        } else {
                            //需要向用户说明权限时返回失败
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                                if (function != null) {
                                    try {
                                        JSONObject result = new JSONObject();
                                        result.put("isSuccess", false);
                                        result.put("msg", UITools.getLocaleTextResource(R.string.not_permission_access_calendar));//"无权访问日历"
                                        function.invoke(result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR)) {
                                if (function != null) {
                                    try {
                                        JSONObject result = new JSONObject();
                                        result.put("isSuccess", false);
                                        result.put("msg", UITools.getLocaleTextResource(R.string.not_permission_access_calendar));//"无权访问日历"
                                        function.invoke(result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled request reports isSuccess true without writing anything.
                        if (function != null) {
                            try {
                                JSONObject result = new JSONObject();
                                result.put("isSuccess", true);
                                function.invoke(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                if (PermissionUtil.isRequesting && PermissionUtil.mListener != null && !PermissionUtil.mListener.get().isEmpty()) {
                    PermissionUtil.mListener.get().add(listener);
                } else {
                    PermissionUtil.getInstance().requestPermission(activity, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, listener);
                }
            } else {
                _insertEventEntity(activity, calendarEntity, eventEntity, function);
            }
        }
    }

    /**
     * Upserts one event keyed by eventEntity.getId() in the ID column, then syncs its reminders
     * and reports isSuccess true. Provider exceptions propagate before function is called.
     */
    protected static synchronized void _insertEventEntity(Activity activity, CalendarEntity calendarEntity, EventEntity eventEntity, Method.Action1<JSONObject> function) {
        // Makes sure the target calendar account exists and records its ID on calendarEntity
        // before the event values reference it.
        long calendarId = CalendarUtil._initCalendarAccount(activity, calendarEntity);
        calendarEntity.setCalendarId(calendarId);
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarEntity.getCalendarId());
        event.put(CalendarContract.Events.EVENT_LOCATION, eventEntity.getEventLocation());//地点
        event.put(CalendarContract.Events.DESCRIPTION, eventEntity.getDescription());
        event.put(CalendarContract.Events.TITLE, eventEntity.getTitle());
        event.put(CalendarContract.Events.ALL_DAY, eventEntity.isAllDay() ? 1 : 0);
        // All-day events are stored in UTC. A local-midnight start T in UTC+8 becomes T+28800000,
        // the UTC midnight of that date. The end gets one more day, so it is the exclusive next
        // midnight; _getEventEntity reverses both shifts.
        if (eventEntity.isAllDay()) {
            long offset = TimeZone.getDefault().getRawOffset();//本地时区距零时区的时长
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            if ("samsung".equals(Build.MANUFACTURER)) {
                // On the manufacturer matched here, the start is pushed a further 43200000 ms
                // (half a day) into the date; the end is the same as on other systems.
                event.put(CalendarContract.Events.DTSTART, eventEntity.getDtstart() + offset + 86400000 / 2);//加上时区偏移和12小时
                event.put(CalendarContract.Events.DTEND, eventEntity.getDtend() + offset + 86400000);//加上时区偏移和一天
            } else {
                event.put(CalendarContract.Events.DTSTART, eventEntity.getDtstart() + offset);//加上时区偏移
                event.put(CalendarContract.Events.DTEND, eventEntity.getDtend() + offset + 86400000);//加上时区偏移和一天
            }
        } else {
            // Timed events keep the caller's epoch values and are tagged with the device's default
            // zone ID.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            event.put(CalendarContract.Events.DTEND, eventEntity.getDtend());
            event.put(CalendarContract.Events.DTSTART, eventEntity.getDtstart());
        }
        event.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);//空闲
        event.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);//空闲
        // Storing the caller's ID in the sync column is what lets the lookup below, and later
        // reads and deletes, find this event.
        event.put(getAdditionalFields(), eventEntity.getId());

        String[] projection = {CalendarContract.Events._ID};
        String where = getAdditionalFields() + "=?";
        String[] args = {eventEntity.getId()};
        // Fetches every row already carrying this ID. With duplicates, the first row is updated
        // and the rest are deleted, leaving one row.
        Cursor cursor = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, where, args, null);
        long eventID = 0l;
        if (cursor.moveToFirst()) {//若有多个，更新第一项并删除多余项
            boolean isCheck = false;
            do {
                // Every row after the first is deleted. In a do-while, continue still goes to the
                // moveToNext condition, so the loop advances.
                if (isCheck) {
                    long deleteEventID = cursor.getInt(cursor.getColumnIndex("_id"));
                    activity.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "_id=?", new String[]{deleteEventID + ""});
                    continue;
                }
                eventID = cursor.getInt(cursor.getColumnIndex("_id"));
                Uri updateUri = CalendarContract.Events.CONTENT_URI;
                // The caller_is_syncadapter flag makes this a sync-adapter write, and the provider
                // then needs both account parameters. The account name is the calendar name
                // followed by the account type in brackets, e.g. Work(T) for name Work and type T.
                updateUri = updateUri.buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, calendarEntity.getName()
                                + "(" + CalendarUtil.ACCOUNT_TYPE + ")").
                                appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarUtil.ACCOUNT_TYPE)
                        .build();
                where = CalendarContract.Events._ID + "=?";
                args = new String[]{String.valueOf(eventID)};
                activity.getContentResolver().update(updateUri, event, where, args);
                isCheck = true;
            } while (cursor.moveToNext());
        } else {
            Uri insertUri = CalendarContract.Events.CONTENT_URI;
            insertUri = insertUri.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, calendarEntity.getName()
                            + "(" + CalendarUtil.ACCOUNT_TYPE + ")").
                            appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarUtil.ACCOUNT_TYPE).build();
            // The new row's ID is parsed from the last path segment of the returned URI.
            Uri uri = activity.getContentResolver().insert(insertUri, event);
            eventID = Long.parseLong(uri.getLastPathSegment());
        }
        cursor.close();
        //提醒项
        String selection2 = "event_id=?";
        String[] selectionArgs2 = new String[]{eventID + ""};
        // Reads the event's existing reminder minutes so unchanged reminders are not rewritten.
        Cursor cursor2 = activity.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, selection2, selectionArgs2, null);
        cursor2.moveToFirst();
        List<Long> reminderMinutes = new ArrayList<>();
        if (cursor2.moveToFirst()) {
            do {
                long minutes = cursor2.getLong(cursor2.getColumnIndex(CalendarContract.Reminders.MINUTES));
                reminderMinutes.add(minutes);
            } while (cursor2.moveToNext());
        }
        cursor2.close();
        // Sorts in descending order, e.g. [10, 30, 15] becomes [30, 15, 10].
        Comparator<Long> longComparator = new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                if (o1 == o2)
                    return 0;
                return o1 > o2 ? -1 : 1;
            }
        };
        // Both lists are sorted the same way, so the positional comparison below ignores input
        // order.
        Collections.sort(reminderMinutes, longComparator);
        List<Long> insertReminders = eventEntity.getReminders();
        boolean isDelReminder = false;
        // If reminders exist and none are passed, all existing ones are deleted. If neither list
        // has entries, nothing changes.
        if (!reminderMinutes.isEmpty() && (insertReminders == null || insertReminders.isEmpty())) {
            isDelReminder = true;//原有提醒项，并传入无提醒的更新提醒
        } else if (insertReminders == null || insertReminders.isEmpty()) {
        } else {
            // Sorts the list returned by getReminders in place. Existing [30, 10] and incoming
            // [10, 30] both become [30, 10] and match, so nothing is rewritten. Incoming [15]
            // differs in size, so all reminders are replaced.
            Collections.sort(insertReminders, longComparator);
            //比较现有项与传入是否相等,数组排序后按位对比更新提醒
            if (reminderMinutes.isEmpty()) {
                isDelReminder = true;
            } else {
                if (insertReminders.size() == reminderMinutes.size()) {
                    for (int i = 0; i < insertReminders.size(); i++) {
                        if (!insertReminders.get(i).equals(reminderMinutes.get(i))) {
                            isDelReminder = true;
                            break;
                        }
                    }
                } else {
                    isDelReminder = true;
                }
            }
        }
        if (isDelReminder) {
            // Replacement deletes every reminder of the event, then inserts one alert reminder per
            // incoming minute value; duplicate values yield duplicate rows.
            activity.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, "event_id=?", new String[]{eventID + ""});
            ContentValues reminder;
            if (insertReminders != null && !insertReminders.isEmpty()) {
                for (int i = 0; i < insertReminders.size(); i++) {
                    reminder = new ContentValues();
                    reminder.put(CalendarContract.Reminders.EVENT_ID, eventID);
                    reminder.put(CalendarContract.Reminders.MINUTES, eventEntity.getReminders().get(i));
                    reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    activity.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
                }
            }
        }
        if (function != null) {
            try {
                JSONObject result = new JSONObject();
                result.put("isSuccess", true);
                function.invoke(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only WRITE_CALENDAR must be granted to skip the prompt, though the request asks for both.
     */
    public static void deleteEvent(final Activity activity, final EventEntity eventEntity, final Method.Action1<JSONObject> function) {
        if (Build.VERSION.SDK_INT < 23) {
            _deleteEvent(activity, eventEntity, function);
        } else {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                PermissionListener listener = new PermissionListener() {
                    @Override
                    public void onComplete(HashMap<String, Boolean> map) {
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }
                        // On refusal, failure is reported only when a rationale should be shown
                        // for WRITE_CALENDAR; otherwise function is not called.
                        if (map != null && map.get(Manifest.permission.WRITE_CALENDAR)) {
                            _deleteEvent(activity, eventEntity, function);
                        } else {
                            //需要向用户说明权限时返回失败
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR)) {
                                if (function != null) {
                                    try {
                                        JSONObject result = new JSONObject();
                                        result.put("isSuccess", false);
                                        result.put("msg", UITools.getLocaleTextResource(R.string.not_permission_access_calendar));//"无权访问日历"
                                        function.invoke(result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled request reports isSuccess true and deletes nothing.
                        if (function != null) {
                            try {
                                JSONObject result = new JSONObject();
                                result.put("isSuccess", true);
                                function.invoke(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                if (PermissionUtil.isRequesting && PermissionUtil.mListener != null && !PermissionUtil.mListener.get().isEmpty()) {
                    PermissionUtil.mListener.get().add(listener);
                } else {
                    PermissionUtil.getInstance().requestPermission(activity, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, listener);
                }
            } else {
                _deleteEvent(activity, eventEntity, function);
            }
        }
    }

    /**
     * Deletes by the caller's ID in the sync column when present, otherwise by the provider row ID
     * held in naturalId. A null entity or two empty IDs deletes nothing. Every return reports
     * isSuccess true, whether or not any row matched.
     */
    protected static synchronized void _deleteEvent(Activity activity, EventEntity eventEntity, Method.Action1<JSONObject> function) {
        if (eventEntity == null || (TextUtils.isEmpty(eventEntity.getId()) && TextUtils.isEmpty(eventEntity.getNaturalId()))) {
            if (function != null) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("isSuccess", true);
                    function.invoke(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        String where = null;
        String[] args = null;
        // getId takes precedence: when both IDs are set, naturalId is ignored.
        if (!TextUtils.isEmpty(eventEntity.getId())) {
            where = getAdditionalFields() + "=?";
            args = new String[]{eventEntity.getId()};
        } else if (!TextUtils.isEmpty(eventEntity.getNaturalId())) {
            where = CalendarContract.Events._ID + "=?";
            args = new String[]{eventEntity.getNaturalId()};
        } else if (TextUtils.isEmpty(eventEntity.getNaturalId()) && TextUtils.isEmpty(eventEntity.getId())) {
            if (function != null) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("isSuccess", true);
                    function.invoke(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Removes all rows matching the ID, so duplicates left by earlier writes are removed too.
        activity.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, where, args);
        if (function != null) {
            try {
                JSONObject result = new JSONObject();
                result.put("isSuccess", true);
                function.invoke(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
