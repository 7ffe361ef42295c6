/*
 * Shows a scrolling list of calendar events whose end falls today or later, sorted by start time
 * and followed by a row that opens the system calendar. onCreateView2 builds a status text above
 * an empty list, and onViewCreated starts loadEvents. loadEvents shows a loading text and asks
 * EventUtil for all event entities, with one callback for the result and one for an error.
 * showEvents filters, sorts and rebuilds every row each time it runs. Both callbacks leave the
 * views alone once the fragment is no longer added.
 */
package fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bingo.touch.link.schedule.CalendarUtil;
import bingo.touch.link.schedule.EventUtil;

import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.util.Method;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Schedule screen of the schedule module (ScheduleApi.startScheduleFragment): the coming events
 * of the device calendar, where the app also writes the schedules of accepted invitations
 * (SchedulePluginImpl), from today on and in time order. Tapping an event opens it in the
 * calendar app; the last row opens the calendar app itself.
 */
public class ScheduleFragment extends CMBaseFragment {

    /**
     * Holds the event rows plus the final calendar row; showEvents clears and refills it.
     */
    protected LinearLayout listLayout;
    /**
     * Shows the loading text, the error message or the empty notice; hidden while events are
     * listed.
     */
    protected TextView tipView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.setBackgroundColor(Color.WHITE);
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        tipView = new TextView(inflater.getContext());
        tipView.setGravity(Gravity.CENTER);
        tipView.setPadding(dp(16), dp(24), dp(16), dp(24));
        content.addView(tipView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listLayout = new LinearLayout(inflater.getContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(listLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(content);
        return scrollView;
    }

    protected int dp(int value) {
        // Converts dp to pixels by display density and truncates: 16 dp at density 2.75 is 44 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadEvents();
    }

    protected void loadEvents() {
        tipView.setVisibility(View.VISIBLE);
        tipView.setText("加载中...");
        // The first callback receives the event entities; the second receives a JSON result whose
        // "msg" is shown as the status text.
        EventUtil.getAllEventEntity(getActivity(), new Method.Action1<List<Entity>>() {
            @Override
            public void invoke(List<Entity> entities) {
                showEvents(entities);
            }
        }, new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject result) {
                if (isAdded())
                    tipView.setText(result == null ? "" : result.optString("msg"));
            }
        });
    }

    protected static long getLong(ContentValues values, String key) {
        Long value = values.getAsLong(key);
        // A missing value, or one ContentValues cannot turn into a long, reads as 0.
        return value == null ? 0 : value;
    }

    protected void showEvents(List<Entity> entities) {
        if (!isAdded())
            return;
        // Midnight at the start of today in the default time zone; events that end before it are
        // dropped.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        final long from = today.getTimeInMillis();
        List<ContentValues> events = new ArrayList<ContentValues>();
        if (entities != null) {
            for (Entity entity : entities) {
                ContentValues values = entity.getEntityValues();
                // The end is the later of DTEND and DTSTART, so an event with no DTEND is kept
                // when it starts today or later, and one that began yesterday and ends this
                // morning is kept too.
                long end = Math.max(getLong(values, CalendarContract.Events.DTEND), getLong(values, CalendarContract.Events.DTSTART));
                if (end >= from)
                    events.add(values);
            }
        }
        // Compares instead of subtracting, so a large gap between starts cannot overflow an int;
        // events with equal starts keep their input order because the sort is stable.
        Collections.sort(events, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues a, ContentValues b) {
                long sa = getLong(a, CalendarContract.Events.DTSTART);
                long sb = getLong(b, CalendarContract.Events.DTSTART);
                return sa < sb ? -1 : (sa == sb ? 0 : 1);
            }
        });

        listLayout.removeAllViews();
        // The tip is visible only when no event passed the filter, so setting the empty notice is
        // harmless otherwise.
        tipView.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
        tipView.setText("暂无日程");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // All-day events store their day as UTC midnight, so they are formatted in UTC; in the
        // local zone, a zone west of UTC would show the previous day. Timed events use the default
        // zone.
        dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        for (final ContentValues values : events) {
            long start = getLong(values, CalendarContract.Events.DTSTART);
            long end = getLong(values, CalendarContract.Events.DTEND);
            // Only the string "1" marks an all-day event; a missing or other value is treated as
            // timed.
            boolean allDay = "1".equals(values.getAsString(CalendarContract.Events.ALL_DAY));
            // An all-day event shows its date only; a timed event shows its start date and time,
            // plus " - " and its end, unless the end is missing (0) or not after the start.
            String time = allDay ? dayFormat.format(new Date(start))
                    : timeFormat.format(new Date(start)) + (end > start ? " - " + timeFormat.format(new Date(end)) : "");
            String location = values.getAsString(CalendarContract.Events.EVENT_LOCATION);
            View row = createRow(values.getAsString(CalendarContract.Events.TITLE),
                    TextUtils.isEmpty(location) ? time : time + "  " + location);
            // Captured for the click; a null id makes tapping the row do nothing.
            final Long id = values.getAsLong(CalendarContract.Events._ID);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (id == null)
                        return;
                    try {
                        // Opens the event's content uri in whatever app handles ACTION_VIEW; a
                        // failure, such as no matching app, is only printed.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            listLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Always added last, even when the list is empty, and has no subtitle.
        View openCalendar = createRow("打开系统日历", null);
        openCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CalendarUtil.openSystemCalendar(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listLayout.addView(openCalendar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a vertical, clickable row with a 16 sp dark title and, only when the subtitle is
     * non-empty, a 13 sp grey line below it.
     */
    protected View createRow(String title, String subtitle) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setClickable(true);
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(0xFF333333);
        row.addView(titleView);
        if (!TextUtils.isEmpty(subtitle)) {
            TextView subtitleView = new TextView(getActivity());
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            subtitleView.setTextColor(0xFF999999);
            row.addView(subtitleView);
        }
        return row;
    }
}
