/*
 * Creates, finds, lists and deletes local calendars in the Android calendar provider for
 * CalendarEntity records, keyed by the entity id stored in CAL_SYNC10. Every public method except
 * openSystemCalendar checks calendar runtime permission on API 23 and later. It then runs its
 * underscore-prefixed worker either at once or from a PermissionListener once the user answers; on
 * older versions the worker runs directly. When PermissionUtil already has a request in flight
 * with listeners, the new listener joins that queue instead of starting another request.
 * _initCalendarAccount first calls _isExistAccount to reuse a matching calendar, and it rewrites
 * the shared static ACCOUNT_TYPE that its insert reads.
 */
package bingo.touch.link.schedule;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionListener;
import com.quaviro.sled.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class CalendarUtil {

    /**
     * Account type written into new calendars and their sync-adapter URI; it starts as "link" and
     * is replaced by the non-null account type of any entity passed to _initCalendarAccount, so a
     * later insert for an entity without one reuses the last type set.
     */
    public static String ACCOUNT_TYPE = "link";

    /**
     * 打开系统日历的 view
     */
    public static void openSystemCalendar(Context context ) {
        // makeMainSelectorActivity targets the main activity of whichever app handles the calendar
        // category, letting the system pick among installed calendar apps.
        Intent calendarIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR);
        context.startActivity(calendarIntent);
    }

    /**
     * 删除 日历账号
     */
    public static void deleteCalendarAccount(final Activity activity, final CalendarEntity calendarEntity, final Method.Action1<JSONObject> callback) {
        // Below API 23 calendar permissions are granted at install time, so the worker runs
        // without asking.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            _deleteCalendarAccount(activity, calendarEntity, callback);
        } else {
            // 6.0才用动态权限
            if(ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
                // Runs after the permission dialog; only the WRITE_CALENDAR result decides whether
                // the delete goes ahead, although both read and write are requested.
                PermissionListener requestContacts = new PermissionListener() {
                    @Override
                    public void onComplete(HashMap<String, Boolean> map) {
                        // The worker needs the activity's content resolver, so if the activity was
                        // destroyed while the dialog was up, nothing runs and the callback is not
                        // invoked.
                        if(activity == null || activity.isDestroyed()){
                            return ;
                        }
                        // A null result map or a denied write permission reports isSuccess false
                        // with a message instead of deleting.
                        if (null == map || !map.get(android.Manifest.permission.WRITE_CALENDAR)) {

                            try {
                                JSONObject output = new JSONObject();
                                output.put("isSuccess", false);
                                output.put("msg", "应用没有获取到读写日历权限");
                                callback.invoke(output);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            _deleteCalendarAccount(activity, calendarEntity, callback);
                        }

                    }

                    @Override
                    public void onCancel() {
                        // A cancelled request still answers the callback, with isSuccess true and
                        // no message.
                        try {
                            JSONObject output = new JSONObject();
                            output.put("isSuccess", true);
                            callback.invoke(output);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // If PermissionUtil is already requesting and holds a non-empty listener list,
                // this listener is appended so that request notifies it; otherwise a new request
                // for write and read is started.
                if(PermissionUtil.isRequesting && PermissionUtil.mListener != null
                        && (!PermissionUtil.mListener.get().isEmpty())){
                    PermissionUtil.mListener.get().add( requestContacts );
                }else{
                    PermissionUtil.getInstance().requestPermission( activity , new String[]{android.Manifest.permission.WRITE_CALENDAR,
                            android.Manifest.permission.READ_CALENDAR}, requestContacts );
                }


            }else{
                // Permission already held, so the delete runs immediately on the calling thread.
                _deleteCalendarAccount(activity, calendarEntity, callback);
            }

        }

    }

    /**
     * Deletes calendars whose CAL_SYNC10 equals the entity id or, when the id is empty, whose NAME
     * equals the entity name; with both empty nothing is deleted. A null entity returns before the
     * callback, so the caller gets no answer. Otherwise the callback runs from finally, once,
     * whether the delete returned or threw.
     */
    protected static void _deleteCalendarAccount(Activity activity, CalendarEntity calendarEntity , Method.Action1<JSONObject> callback) {
        if (calendarEntity == null) {
            return;
        }
        JSONObject output = new JSONObject();
        boolean isSuccess = false;
        try {
            String selection = null;
            String[] selectionArgs = null;
            // The id takes precedence: an entity with id "42" and name "Work" deletes by
            // CAL_SYNC10 = 42 only, ignoring the name.
            if(!TextUtils.isEmpty(calendarEntity.getId())) {
                selection = CalendarContract.Calendars.CAL_SYNC10;
                selection += "=?";
                selectionArgs = new String[] { calendarEntity.getId() };
            }else if(!TextUtils.isEmpty(calendarEntity.getName())) {
                selection = CalendarContract.Calendars.NAME;
                selection += "=?";
                selectionArgs = new String[] { calendarEntity.getName() };
            }
            if (selection != null) {
                // Every matching row is removed, not only the first; isSuccess becomes true as
                // soon as delete returns, whatever row count it reports.
                activity.getContentResolver().delete( CalendarContract.Calendars.CONTENT_URI, selection, selectionArgs);
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                // The callback reports isSuccess false when nothing was matched or the delete
                // threw.
                output.put("isSuccess", isSuccess);
                callback.invoke(output);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加 日历账号
     */
    public static void initCalendarAccount(final Activity activity, final CalendarEntity calendarEntity) {
        // Both WRITE and READ are required on API 23 and later because the worker queries for an
        // existing calendar before inserting; the id the worker returns is discarded here.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            _initCalendarAccount(activity, calendarEntity);
        } else {
            //动态权限
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {

                // Once both permissions are granted the calendar is created; on denial or cancel
                // nothing is reported to the caller.
                PermissionListener requestContacts = new PermissionListener() {
                    @Override
                    public void onComplete(HashMap<String, Boolean> map) {
                        if(activity == null || activity.isDestroyed()){
                            return ;
                        }
                        if (null == map || !map.get(android.Manifest.permission.WRITE_CALENDAR)
                                || !map.get(android.Manifest.permission.READ_CALENDAR)) {

                            if (!ActivityCompat.shouldShowRequestPermissionRationale( activity, android.Manifest.permission.WRITE_CALENDAR)) {
                                ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.READ_CONTACTS);
                            }
                        }else{
                            _initCalendarAccount(activity, calendarEntity);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                // Same queueing rule as in deleteCalendarAccount: join a running request rather
                // than start a second one.
                if(PermissionUtil.isRequesting && PermissionUtil.mListener != null
                        && (!PermissionUtil.mListener.get().isEmpty())){
                    PermissionUtil.mListener.get().add( requestContacts );
                }else{
                    PermissionUtil.getInstance().requestPermission( activity , new String[]{android.Manifest.permission.WRITE_CALENDAR,
                            android.Manifest.permission.READ_CALENDAR}, requestContacts );
                }


            }else{
                _initCalendarAccount(activity, calendarEntity);
            }
        }
    }
    /**
     * Returns the _ID of an existing calendar matching the entity, or inserts a new one and
     * returns its row id, or -1 when the returned URI has no numeric last segment. The entity must
     * be non-null, because _isExistAccount reads its id before any check here; its name becomes
     * the calendar name and owner, and, with the account type, the account and display names.
     */
    protected static long _initCalendarAccount(Activity activity, CalendarEntity calendarEntity) {
        long id = _isExistAccount(activity, calendarEntity);
        // Any id of zero or more means a calendar with this CAL_SYNC10 already exists, so it is
        // reused and no duplicate is inserted.
        if(id > -1){
            return id;
        }
        if (calendarEntity != null && calendarEntity.getAccountType() != null) {
            // Writing the static field changes the account type seen by every later call, not only
            // this one.
            ACCOUNT_TYPE = calendarEntity.getAccountType();
        }
        // 获取系统时区
        TimeZone timeZone = TimeZone.getDefault();

        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.NAME, calendarEntity.getName());
        // For name "Team" and type "link", the account and display names both become "Team(link)".
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, calendarEntity.getName() + "(" + ACCOUNT_TYPE + ")");
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarEntity.getName() + "(" + ACCOUNT_TYPE + ")");
        // CAL_SYNC10 keeps the entity id so later lookups and deletes can find this calendar by
        // it.
        value.put(CalendarContract.Calendars.CAL_SYNC10, calendarEntity.getId());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, calendarEntity.getName());
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.DELETED, 0);
        value.put(CalendarContract.Calendars.DIRTY, 0);
        value.put(CalendarContract.Calendars.MAX_REMINDERS, 5);
        value.put(CalendarContract.Calendars.CAN_PARTIALLY_UPDATE, 0);
        // Allowed reminder methods 0 and 1 are the provider's default and alert reminder
        // constants.
        value.put(CalendarContract.Calendars.ALLOWED_REMINDERS, "0,1");
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 1);
        value.put(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // The calendar's time zone is fixed to the device default at creation time.
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        // Inserting into Calendars requires acting as a sync adapter, and the provider checks the
        // account name and type query parameters, which must match the ACCOUNT_NAME and
        // ACCOUNT_TYPE values put above.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, calendarEntity.getName()+ "(" + ACCOUNT_TYPE + ")")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build();

        Uri result = activity.getContentResolver().insert(calendarUri, value);
        //获取新建账户的account_id
        long account_id = -1;
        try {
            // The returned URI ends in the new row id; for example, a URI ending in /calendars/17
            // yields 17.
            account_id =  Long.parseLong(result.getLastPathSegment());
        } catch(  NumberFormatException exc ) {
            account_id = -1;
            exc.printStackTrace();
        }
        return account_id;
    }

    public static void isExistAccount(final Activity activity, final CalendarEntity calendarEntity) {
        if (android.os.Build.VERSION.SDK_INT < 23) {
            _isExistAccount(activity, calendarEntity);
        } else {
            //动态权限
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

                PermissionListener requestContacts = new PermissionListener() {
                    @Override
                    public void onComplete(HashMap<String, Boolean> map) {
                        if(activity == null || activity.isDestroyed()){
                            return ;
                        }
                        if (null == map || !map.get(Manifest.permission.READ_CALENDAR)) {

                            if (!ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.READ_CONTACTS)) {

                            }
                        }else{
                            _isExistAccount(activity, calendarEntity);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                if(PermissionUtil.isRequesting && PermissionUtil.mListener != null
                        && (!PermissionUtil.mListener.get().isEmpty())){
                    PermissionUtil.mListener.get().add( requestContacts );
                }else{
                    PermissionUtil.getInstance().requestPermission( activity , new String[]{android.Manifest.permission.WRITE_CALENDAR,
                            android.Manifest.permission.READ_CALENDAR}, requestContacts );
                }

            }else{
                _isExistAccount(activity, calendarEntity);
            }
        }
    }

    /**
     * Looks up a calendar whose CAL_SYNC10 equals the entity id and returns the _ID of the first
     * row, or -1 when nothing matches, the query throws, or either the id or the name is empty.
     */
    protected static long _isExistAccount(Activity activity, CalendarEntity entity) {
        // Both fields are required, so an entity with an id but no name returns -1 without
        // querying.
        if(TextUtils.isEmpty(entity.getId()) || TextUtils.isEmpty(entity.getName())){
            return -1l;
        }

        final String[] PROJECTION = new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.CAL_SYNC10, };
        String selection = null;
        String[] selectionArgs = null;
        if(!TextUtils.isEmpty(entity.getId())){
            selection = CalendarContract.Calendars.CAL_SYNC10;
            selection += "=?";
            selectionArgs = new String[] { entity.getId() };
        }else{
            if(TextUtils.isEmpty(entity.getName()))
                return -1l;

            selection = CalendarContract.Calendars.NAME;
            selection += "=?";
            selectionArgs = new String[] { entity.getName() };
        }

        EntityIterator iterator = null;
        try {
            // The cursor is wrapped in an EntityIterator so each calendar row arrives as an Entity
            // holding the projected columns; closing the iterator in finally releases the cursor
            // on every path.
            iterator = CalendarContract.CalendarEntity.newEntityIterator(activity.getContentResolver()
                    .query(CalendarContract.Calendars.CONTENT_URI, PROJECTION, selection, selectionArgs, null));
            /**
             * 只取第一个匹配的日历,不需要再去遍历了
             */
            if(iterator.hasNext()){
                Entity ety = iterator.next();
                // The provider returns _ID as a Long, which is unboxed into the result.
                long id = (Long) ety.getEntityValues().get(CalendarContract.Calendars._ID);
                return id;
            }
            return -1l;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (iterator != null) iterator.close();
        }
        // Reached only after an exception was caught and printed.
        return -1l;
    }


    /**
     * 获取已有的日历账户
     */
    public static void getCalendarAccounts(final Activity activity) {


        // Below API 23 the names are gathered directly without a permission check.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            _getCalendarAccounts(activity);
        } else {
            //动态权限
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

                PermissionListener requestContacts = new PermissionListener() {
                    @Override
                    public void onComplete(HashMap<String, Boolean> map) {
                        if(activity == null || activity.isDestroyed()){
                            return ;
                        }
                        if (null == map || !map.get(Manifest.permission.READ_CALENDAR)) {

                            if (!ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.READ_CONTACTS)) {

                            }
                        }else{
                            _getCalendarAccounts(activity);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                // Same queueing rule as the other wrappers: append to a running request's
                // listeners if one is in flight.
                if(PermissionUtil.isRequesting && PermissionUtil.mListener != null
                        && (!PermissionUtil.mListener.get().isEmpty())){
                    PermissionUtil.mListener.get().add( requestContacts );
                }else{
                    PermissionUtil.getInstance().requestPermission( activity , new String[]{android.Manifest.permission.WRITE_CALENDAR,
                            android.Manifest.permission.READ_CALENDAR}, requestContacts );
                }

            }else{
                _getCalendarAccounts(activity);
            }
        }
    }
    /**
     * Collects each distinct calendar NAME in the provider, across all accounts, in query order;
     * calendars named "Work", "Home", "Work" give [Work, Home]. A null NAME is treated like any
     * other value and added once.
     */
    protected static List<String> _getCalendarAccounts(Activity activity){
        List<String> names = new ArrayList<>();

        final String[] PROJECTION = new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, };

        // No selection or sort order is given, so every calendar row the provider returns is read.
        EntityIterator iterator = CalendarContract.CalendarEntity.newEntityIterator(activity.getContentResolver()
                .query(CalendarContract.Calendars.CONTENT_URI, PROJECTION, null, null, null));

        while (iterator.hasNext()) {
            Entity ety = iterator.next();
            String name = (String) ety.getEntityValues().get(CalendarContract.Calendars.NAME);
            // contains is a linear scan, so the deduplication cost grows with the square of the
            // number of names.
            if(names.contains(name)){
                continue;
            }else{
                names.add(name);
            }
        }
        // Closing the iterator closes the cursor it wraps.
        iterator.close();
        return names;
    }
}
