/*
 * Exposes date and time pickers to Weex JavaScript, all running on the UI thread. pickDate and
 * pickTime read optional string options, fill in defaults, build a TimePickerDialog and show it
 * through the activity's support FragmentManager. When the user confirms, the picked millis are
 * formatted back into a string and passed to the JS callback together with result "success". pick
 * hands its arguments to a WXPickersModule that shares this module's instance. stringToDate turns
 * incoming strings into Dates for both dialog builders.
 */
package com.jzxiang.pickerview;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.pickers.WXPickersModule;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PickerModule extends WXModule {
    /**
     * Used when the options carry no color. It must be a string that Color.parseColor accepts,
     * because no parse error is caught.
     */
    String defaultThemeColor = "#F2F2F2";
    String defaultToolTvColor = "#4CA4FE";
    /**
     * Lower bound for pickDate only. pickTime sets no minimum.
     */
    String minDate = "2000-01-01 00:00";

    @JSMethod(uiThread = true)
    public void pickDate(final HashMap<String,String> options, final JSCallback callback){
        String format = options.get("format");
        String value = options.get("value");
        String color = options.get("color");
        String title = options.get("title");

        if (format == null){
            format = "yyyy-MM-dd";
        }
        final String dateFormat = format;
        Type type = Type.YEAR_MONTH_DAY;
        String tag = "year_month_day";
        // Only these three patterns change the picker type. Any other format string keeps the
        // year-month-day picker, but that same string is still used to parse value and to format
        // the result.
        switch (format){
            case "yyyy-MM":{
                tag = "year_month";
                type = Type.YEAR_MONTH;
                break;
            }
            case "yyyy-MM-dd":{
                tag = "year_month_day";
                type = Type.YEAR_MONTH_DAY;
                break;
            }case "yyyy-MM-dd HH:mm":{
                tag = "all";
                type = Type.ALL;
                break;
            }
        }
        if (color == null)
            color = defaultThemeColor;
          if (title == null)
            title = "选择日期";
        final String finalTag = tag;
        Date date = new Date();
        // A missing or empty value opens the picker at the current time. A value that does not
        // match format also ends up as now, because stringToDate falls back to it.
        if (value != null && value.length()>0){
            date = stringToDate(value,format);
        }
        // The constant is parsed with its own pattern, so any caller's format keeps 2000-01-01 as
        // the minimum.
        Date minDate = stringToDate(this.minDate,"yyyy-MM-dd HH:mm");

        this.mDialogYearMonthDay = new TimePickerDialog.Builder()
                .setType(type)
                .setTitleStringId(title)
                .setCurrentMillseconds(date.getTime())
                .setMinMillseconds(minDate.getTime())
                .setThemeColor(Color.parseColor(color))
                .setToolBarTextColor(Color.parseColor(defaultToolTvColor))
                .setCallBack(new OnDateSetListener() {
                    @Override
                    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                        Map<String, String> objectObjectHashMap = new HashMap<String, String>();
                        objectObjectHashMap.put("result", "success");
                        // dateFormat is captured as final so the listener formats with the
                        // caller's own pattern. For example, yyyy-MM returns only the year and
                        // month of the picked millis.
                        objectObjectHashMap.put("data",new SimpleDateFormat(dateFormat).format(new Date(millseconds)));
                        callback.invoke(objectObjectHashMap);
                    }
                }).build();
        // The cast requires the Weex context to be an AppCompatActivity; any other context throws
        // ClassCastException before a dialog is shown.
        FragmentManager supportFragmentManager = ((AppCompatActivity) mWXSDKInstance.getContext()).getSupportFragmentManager();
        // The tag names the dialog fragment, so each picker type is shown under its own tag.
        this.mDialogYearMonthDay.show(supportFragmentManager,finalTag);
    }

    @JSMethod(uiThread = true)
    public void pickTime(Map<String, String> param, final JSCallback callback) {
        String value = param.get("value");
        String color = param.get("color");
        String title = param.get("title");

        if (color == null)
            color = defaultThemeColor;
        Date date = new Date();
        if (value != null && value.length()>0) {
            // Parsing with HH:mm alone leaves the calendar date at SimpleDateFormat's default base
            // day. Only the hour and minute come from value.
            date = stringToDate(value, "HH:mm");
        }
        if (title == null)
            title = "选择时间";

        this.mDialogHourMinute = new TimePickerDialog.Builder()
                .setType(Type.HOURS_MINS)
                .setTitleStringId(title)
                .setCurrentMillseconds(date.getTime())
                .setThemeColor(Color.parseColor(color))
                .setToolBarTextColor(Color.parseColor(defaultToolTvColor))
                .setCallBack(new OnDateSetListener() {
                    @Override
                    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                        Map<String, String> objectObjectHashMap = new HashMap<String, String>();
                        objectObjectHashMap.put("result", "success");
                        objectObjectHashMap.put("data",new SimpleDateFormat("HH:mm").format(new Date(millseconds)));
                        callback.invoke(objectObjectHashMap);
                    }
                }).build();
        FragmentManager supportFragmentManager = ((AppCompatActivity) mWXSDKInstance.getContext()).getSupportFragmentManager();
        this.mDialogHourMinute.show(supportFragmentManager,"hour_min");
    }

    @JSMethod(uiThread = true)
    public void pick(Map<String,Object> map, final JSCallback callback) {
        // A new WXPickersModule is created on each call. It borrows this module's instance so it
        // reaches the same context, and the map and callback pass through unchanged.
        WXPickersModule module = new WXPickersModule();
        module.mWXSDKInstance = this.mWXSDKInstance;
        module.pick(map,callback);

    }

    /**
     * Each call replaces the stored dialog, so these fields hold only the most recently built
     * dialog of each kind.
     */
    TimePickerDialog mDialogYearMonthDay;
    TimePickerDialog mDialogHourMinute;
    /**
     * Creates a new formatter in the default locale on every call. On ParseException it prints the
     * trace and returns the current time rather than null.
     */
    private Date stringToDate(String strTime,String formatType) {
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        Date date = new Date();
        try {
            date = formatter.parse(strTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

}
