/*
 * Stacks a DatePicker and, when time is wanted, a 24-hour TimePicker, both started from a given
 * date. getSelectedDate rebuilds a Date from the wheels with seconds and milliseconds at zero, and
 * with the time at midnight when there is no time wheel.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date (and, when the format has hours or minutes, time) wheels for a dialog; the picked moment
 * is read with {@link #getSelectedDate()}.
 */
public class DatetimePickerView extends LinearLayout {

    protected DatePicker datePicker;
    protected TimePicker timePicker;
    protected boolean withTime;

    public DatetimePickerView(Context context) {
        // Today, date only: "yyyy-MM-dd" has no H, h or lowercase m.
        this(context, new Date(), new SimpleDateFormat("yyyy-MM-dd"));
    }

    public DatetimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(new Date(), false);
    }

    public DatetimePickerView(Context context, Date date, SimpleDateFormat format) {
        super(context);
        String pattern = format == null ? "" : format.toPattern();
        // The format only decides whether time is shown. The check is case-sensitive, so "MM"
        // months do not count while "yyyy-MM-dd HH:mm" adds the time wheel. A null format means
        // date only, and a null date means now.
        initialize(date == null ? new Date() : date, pattern.contains("H") || pattern.contains("h") || pattern.contains("m"));
    }

    protected void initialize(Date date, boolean withTime) {
        this.withTime = withTime;
        setOrientation(VERTICAL);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        datePicker = new DatePicker(getContext());
        datePicker.setCalendarViewShown(false);
        // No change listener is set; the wheels are read when getSelectedDate is called.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        addView(datePicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if(withTime) {
            timePicker = new TimePicker(getContext());
            timePicker.setIs24HourView(true);
            timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(c.get(Calendar.MINUTE));
            addView(timePicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public Date getSelectedDate() {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes every field, so seconds and milliseconds are not taken from the
        // current time.
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if(timePicker != null) {
            // HOUR_OF_DAY matches the 24-hour wheel set up in initialize.
            c.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            c.set(Calendar.MINUTE, timePicker.getMinute());
        }
        return c.getTime();
    }
}
