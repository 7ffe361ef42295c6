/*
 * Tests install this provider under the calendar authority with install(), and the app's
 * content-resolver calls then reach query, insert, update and delete. Each of these maps the URI's
 * first path segment to a table through table(), and insert and update pass checkWrite before
 * touching the database. The single SQLite handle opened in onCreate is shared by all of these
 * calls and by rows(), which tests use to read back what the app wrote without going through any
 * URI rule. A fresh install therefore starts with three empty tables.
 */
package module;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * Test helper: the system calendar provider (authority com.android.calendar), which Robolectric does not have, over an
 * in-memory SQLite database, as far as the app's calls go: calendars, events (and the event_entities view), reminders;
 * attendees and extended properties are always empty. As on a device, only a sync adapter naming its account may add a
 * calendar or write an event's sync columns.
 */
public class CalendarOnHost extends ContentProvider {
    /**
     * Null until onCreate runs; every provider call and rows() use this same handle.
     */
    SQLiteDatabase db;

    public static CalendarOnHost install() {
        return Robolectric.setupContentProvider(CalendarOnHost.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null cursor factory gives a memory-backed database, so nothing outlives the provider
        // instance.
        db = SQLiteDatabase.create(null);
        // Only the columns the app writes are declared, and most have no type, so values are kept
        // as given; insertOrThrow fails on any column not listed here.
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type, name,"
                + " calendar_displayName, cal_sync10, ownerAccount, visible, deleted, dirty, maxReminders, canPartiallyUpdate,"
                + " allowedReminders, canOrganizerRespond, canModifyTimeZone, calendar_color, calendar_access_level,"
                + " sync_events, calendar_timezone)");
        // Deleted starts at 0, so a row inserted without that column reads as live.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title, description,"
                + " eventLocation, dtstart INTEGER, dtend INTEGER, eventTimezone, allDay INTEGER, availability, sync_data6,"
                + " sync_data10, deleted INTEGER DEFAULT 0, organizer)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
        return true;
    }

    static String table(Uri uri) {
        String name = uri.getPathSegments().get(0);
        return "event_entities".equals(name) ? "events" : name;
    }

    static boolean syncAdapter(Uri uri) {
        // Only the exact string "true" marks a sync adapter; a missing parameter or any other
        // value does not.
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    static void checkWrite(Uri uri, ContentValues values) {
        String table = table(uri);
        // Writing either sync column (sync_data10 or sync_data6) counts as a sync write, whichever
        // table the URI names.
        boolean syncColumns = values.containsKey(CalendarContract.Events.SYNC_DATA10) || values.containsKey(CalendarContract.Events.SYNC_DATA6);
        if (("calendars".equals(table) || syncColumns) && !syncAdapter(uri))
            throw new IllegalArgumentException("only a sync adapter may write " + uri);
        // Applies to every sync-adapter write, so a calendar insert reaching the next check always
        // has both account parameters.
        if (syncAdapter(uri) && (uri.getQueryParameter("account_name") == null || uri.getQueryParameter("account_type") == null))
            throw new IllegalArgumentException("a sync adapter must name its account");
        // The account in the values must equal the one in the URI. A missing account_name in the
        // values compares unequal and is rejected.
        if ("calendars".equals(table) && !(uri.getQueryParameter("account_name").equals(values.getAsString("account_name"))
                && uri.getQueryParameter("account_type").equals(values.getAsString("account_type"))))
            throw new IllegalArgumentException("a calendar of another account");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Attendees, extended properties and any other path get an empty cursor whose columns are
        // the requested projection, or just _id when none is asked for.
        if (!table.equals("calendars") && !table.equals("events") && !table.equals("reminders"))
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        // No grouping or having clause; the selection and sort order go straight to SQLite.
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkWrite(uri, values);
        // insertOrThrow raises an SQLException instead of returning -1, so a bad insert fails the
        // caller's call.
        long id = db.insertOrThrow(table(uri), null, values);
        // The query is cleared so the returned URI carries no sync-adapter flags: for example,
        // .../events?caller_is_syncadapter=true&account_name=a with new id 7 becomes .../events/7.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkWrite(uri, values);
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes skip checkWrite, so any caller may delete. Rows are removed outright, not marked
        // deleted.
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The rows of a table that match the selection, as "column=value" strings of the given columns. */
    public java.util.List<String> rows(String table, String columns, String selection, String... args) {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        // Columns, table and selection are pasted into the SQL text; only ? placeholders in the
        // selection are bound from args.
        Cursor cursor = db.rawQuery("SELECT " + columns + " FROM " + table + (selection == null ? "" : " WHERE " + selection), args);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.append(i == 0 ? "" : ",").append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }
}
