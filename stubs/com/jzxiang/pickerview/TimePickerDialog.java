/* Stand-in for the jzxiang pickerview library (not served): a bottom dialog with number wheels
 * for the fields of the chosen Type, a title bar with cancel and sure; sure reports the time. */
package com.jzxiang.pickerview;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {

    protected Type type = Type.ALL;
    protected String title = "";
    protected long currentMillis = System.currentTimeMillis();
    protected long minMillis = 0;
    protected long maxMillis = 0;
    protected int themeColor = 0xFFF2F2F2;
    protected int toolBarTextColor = 0xFF4CA4FE;
    protected OnDateSetListener callBack;

    protected final Calendar calendar = Calendar.getInstance();
    protected NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;

    public static class Builder {
        protected final TimePickerDialog dialog = new TimePickerDialog();

        public Builder setType(Type type) {
            dialog.type = type;
            return this;
        }

        public Builder setTitleStringId(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setCurrentMillseconds(long millis) {
            dialog.currentMillis = millis;
            return this;
        }

        public Builder setMinMillseconds(long millis) {
            dialog.minMillis = millis;
            return this;
        }

        public Builder setMaxMillseconds(long millis) {
            dialog.maxMillis = millis;
            return this;
        }

        public Builder setThemeColor(int color) {
            dialog.themeColor = color;
            return this;
        }

        public Builder setToolBarTextColor(int color) {
            dialog.toolBarTextColor = color;
            return this;
        }

        public Builder setCallBack(OnDateSetListener listener) {
            dialog.callBack = listener;
            return this;
        }

        public TimePickerDialog build() {
            return dialog;
        }
    }

    public long getCurrentMillSeconds() {
        if(yearPicker == null)
            return currentMillis;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentMillis);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if(yearPicker.getVisibility() == View.VISIBLE) c.set(Calendar.YEAR, yearPicker.getValue());
        if(monthPicker.getVisibility() == View.VISIBLE) c.set(Calendar.MONTH, monthPicker.getValue() - 1);
        // The day wheel always spans 1 to 31, whatever month is picked. The library's day wheel
        // follows the length of the chosen month.
        if(dayPicker.getVisibility() == View.VISIBLE)
            c.set(Calendar.DAY_OF_MONTH, Math.min(dayPicker.getValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if(hourPicker.getVisibility() == View.VISIBLE) c.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        if(minutePicker.getVisibility() == View.VISIBLE) c.set(Calendar.MINUTE, minutePicker.getValue());
        long t = c.getTimeInMillis();
        // The minimum and maximum only clamp the picked time here, and the year wheel stays at
        // 1900 to 2100. The library limits the wheels themselves to that range.
        if(minMillis > 0 && t < minMillis) t = minMillis;
        if(maxMillis > 0 && t > maxMillis) t = maxMillis;
        return t;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        calendar.setTimeInMillis(currentMillis);
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(getActivity());
        bar.setBackgroundColor(themeColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = barText("Cancel", d);
        TextView titleView = barText(title, d);
        titleView.setGravity(Gravity.CENTER);
        TextView sure = barText("Sure", d);
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(sure);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * d)));

        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.setGravity(Gravity.CENTER);
        yearPicker = picker(wheels, 1900, 2100, calendar.get(Calendar.YEAR));
        monthPicker = picker(wheels, 1, 12, calendar.get(Calendar.MONTH) + 1);
        dayPicker = picker(wheels, 1, 31, calendar.get(Calendar.DAY_OF_MONTH));
        hourPicker = picker(wheels, 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker = picker(wheels, 0, 59, calendar.get(Calendar.MINUTE));
        boolean y = type == Type.ALL || type == Type.YEAR_MONTH_DAY || type == Type.YEAR_MONTH || type == Type.YEAR;
        boolean m = type == Type.ALL || type == Type.YEAR_MONTH_DAY || type == Type.YEAR_MONTH || type == Type.MONTH_DAY_HOUR_MIN;
        boolean dd = type == Type.ALL || type == Type.YEAR_MONTH_DAY || type == Type.MONTH_DAY_HOUR_MIN;
        boolean hm = type == Type.ALL || type == Type.HOURS_MINS || type == Type.MONTH_DAY_HOUR_MIN;
        yearPicker.setVisibility(y ? View.VISIBLE : View.GONE);
        monthPicker.setVisibility(m ? View.VISIBLE : View.GONE);
        dayPicker.setVisibility(dd ? View.VISIBLE : View.GONE);
        hourPicker.setVisibility(hm ? View.VISIBLE : View.GONE);
        minutePicker.setVisibility(hm ? View.VISIBLE : View.GONE);
        root.addView(wheels);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long t = getCurrentMillSeconds();
                dismiss();
                if(callBack != null)
                    callBack.onDateSet(TimePickerDialog.this, t);
            }
        });
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if(w != null) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    protected TextView barText(String text, float d) {
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        tv.setTextColor(toolBarTextColor);
        tv.setPadding((int) (16 * d), 0, (int) (16 * d), 0);
        return tv;
    }

    protected NumberPicker picker(LinearLayout parent, int min, int max, int value) {
        NumberPicker p = new NumberPicker(getActivity());
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(Math.max(min, Math.min(max, value)));
        p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        parent.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return p;
    }
}
