/*
 * Shows native wheel pickers in a dialog for Cordova calls and sends the chosen value back through
 * the callback of the call that opened the dialog. execute reads the arguments for the actions
 * "oneSelect", "date" and "time" and hands them to ShowOneWheel, showDate or showTime on the UI
 * thread. Each of those builds WheelView columns and a CommonDialog2. Wheel change listeners write
 * the picks into shared fields, and the positive-button handler reads those fields to build the
 * JSON reply. The negative button only dismisses the dialog and sends no reply.
 */
package bingo.touch.newcore.plugins.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bingo.touch.newcore.R;

import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WheelSelectPlugin extends CordovaPlugin {
	private static String TAG = "WheelSelectPlugin";

	/**
	 * Refreshed from cordova.getActivity() on every execute call before any dialog is built.
	 */
	private Activity activity;
	// 月份的显示值
	private String[] months = new String[12];
	// 当前的年的最小值，实际的年 = minYear + CurrentSelectYearIndex
	private int minYear;
	// 当前的序号
	private int currentIndex;
	/**
	 * Picks written by the wheel listeners and seeded before each dialog is shown. selectedYear is
	 * a wheel index to add to minYear, selectedMonth is an index into months, selectedDay is the
	 * 1-based day, and hour and minute hold their plain values.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	private int selectedHour;
	private int selectedMin;
	/**
	 * Each show method copies this field into a local as it starts, so its dialog answers the call
	 * that opened it even if a later call replaces the field.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// Every call replaces this field. Each dialog keeps the callback of the call that opened it.
		this.callbackContext = callbackContext;
		final CallbackContext cb = callbackContext;
		activity = cordova.getActivity();
		if (action.equals("oneSelect")) {
			final JSONArray data = args.getJSONArray(0);
			final String selectedKey = args.getString(1);
			final String title = args.getString(2);
			final JSONObject buttons = args.getJSONObject(3);
			// The wheels and dialog are views, so they are built on the UI thread. Errors there
			// are logged and sent to the error callback.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set again on the UI thread so that ShowOneWheel reads this call's callback
					// even if another execute call changed the field before this Runnable ran.
					WheelSelectPlugin.this.callbackContext = cb;
					try {
						ShowOneWheel(data, selectedKey, title, buttons);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						cb.error(e.getMessage());
					}
				}
			});           
		} else if(action.equals("date")){
			
			// The date arguments are the default {year, month, day}, the format name and an
			// optional {minYear, maxYear} range.
			final JSONObject defaultValue = args.getJSONObject(0);
			final String format = args.getString(1);
			final JSONObject range;
			// With no range argument the year wheel spans 120 years back to 20 years ahead of the
			// current year, e.g. 1905 to 2045 when the current year is 2025.
			if (args.length() < 3) {
				range = new JSONObject();
				Calendar calendar = Calendar.getInstance();
				int minYear = calendar.get(Calendar.YEAR) - 120;
				int maxYear = calendar.get(Calendar.YEAR) + 20;
				range.put("minYear", minYear);
				range.put("maxYear", maxYear);
			}
			else {
				range = args.getJSONObject(2);
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WheelSelectPlugin.this.callbackContext = cb;
					try {
						showDate(defaultValue, format, range);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						cb.error(e.getMessage());
					}
				}
			});
		} else if (action.equals("time")) {
			
			// The time arguments are the default {hour, minute} and the format name. showTime
			// handles its own JSON errors, so this action never reaches cb.error.
			final JSONObject defaultValue = args.getJSONObject(0);
			final String format = args.getString(1);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WheelSelectPlugin.this.callbackContext = cb;
					showTime(defaultValue, format);
				}
			});
		} else {
			return false;
		}
		// Unknown actions return false, so Cordova reports them as invalid.
		return true;
	}
	
	/**
	 * Each entry in data must have a "key" string for matching selectedKey and a "value" string
	 * that OneWheelAdapter shows. Confirming returns the whole entry object.
	 */
	private void ShowOneWheel(final JSONArray data,String selectedKey,String title,final JSONObject buttons) throws JSONException {
		final CallbackContext callbackContext = this.callbackContext;
		WheelView view = new WheelView(activity);
		view.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				currentIndex = newValue;
			}
		});
		view.setViewAdapter(new OneWheelAdapter(activity, data));
		// Lists with more than four entries show six rows, and shorter lists show four.
		int num = data.length() > 4 ? 6 : 4;
		view.setVisibleItems(num);
		// If several entries share the key, the last one wins. If none match, the first entry
		// is selected.
		currentIndex = 0;
		for(int i=0; i< data.length(); i++){
			if(selectedKey.equals(data.getJSONObject(i).getString("key"))){
				currentIndex = i;
			}
		}
		view.setCurrentItem(currentIndex);
		
		CommonDialog2.Builder builder = new CommonDialog2.Builder(activity);
		builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
			@Override
			public void onClick(DialogInterface dialog, View view, int which) {
				dialog.dismiss();
				// Only the positive button replies. If the chosen entry cannot be read, the error
				// is printed and no reply is sent.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					try {
						//获取选中的数据项
						JSONObject response = data.getJSONObject(currentIndex);
						callbackContext.success(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		builder.setPositiveButton(buttons.getString("sureBtn")).setNegativeButton(buttons.getString("cancelBtn")).setView(view).setTitle(title).create().show();
	}
	/**
	 * 时间显示处理
	 */
	private void showTime(final JSONObject defaultValue, final String format) {
		final CallbackContext callbackContext = this.callbackContext;
		final WheelView hours = new WheelView(activity);
		hours.setViewAdapter(new NumericWheelAdapter(activity, 0, 23));
		hours.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedHour = newValue;
			}
		});
		final WheelView mins = new WheelView(activity);

		mins.setViewAdapter(new NumericWheelAdapter(activity, 0, 59, "%02d"));
		mins.setCyclic(true);
		mins.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedMin = newValue;
			}
		});
		
		hours.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		mins.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setGravity(Gravity.CENTER);
		layout.addView(hours);
		layout.addView(mins);
		
		// A missing "hour" or "minute" stops both assignments at that point, so each wheel keeps
		// the item it had, and the reply then uses that item.
		try {
			hours.setCurrentItem(defaultValue.getInt("hour"));
			mins.setCurrentItem(defaultValue.getInt("minute"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Seeding from the wheels means that confirming without scrolling returns the defaults.
		selectedHour = hours.getCurrentItem();
		selectedMin = mins.getCurrentItem();
		CommonDialog2.Builder builder = new CommonDialog2.Builder(activity);
		builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
			@Override
			public void onClick(DialogInterface dialog, View view, int which) {
				dialog.dismiss();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					JSONObject response = new JSONObject();
					try {
						response.put("hour", selectedHour);
						response.put("minute", selectedMin);
						if (format.equalsIgnoreCase("hh:mm")) {
							// The numbers are joined without padding, so 9 hours and 5 minutes
							// give "9:5" even though the minute wheel shows "05". Formats other
							// than the two listed get no "full" key.
							response.put("full", selectedHour + ":" + selectedMin);
						}
						else if (format.equalsIgnoreCase("hh-mm")) {
							response.put("full", selectedHour + "-" + selectedMin);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callbackContext.success(response);
				}
			}
		});
		builder.setPositiveButton(UITools.getLocaleTextResource(R.string.ok)).
		setNegativeButton(UITools.getLocaleTextResource(R.string.cancel)).
		setView(layout).
		setTitle(UITools.getLocaleTextResource(R.string.time_select)).
		create().show();
	}
	
	/**
	 * 处理日期选择
	 */
	protected void showDate(JSONObject defaultValue, final String format, JSONObject range) throws JSONException {
		final CallbackContext callbackContext = this.callbackContext;
		// months[i] holds the text of i + 1, so wheel index 0 shows and returns "1" and index 11
		// returns "12".
		for(int i=0; i<months.length; i++){
			months[i] = String.valueOf(i+1);
		}
		
		minYear = range.getInt("minYear");
		int maxYear = range.getInt("maxYear");
		
		int curMonth = defaultValue.getInt("month");
		int curYear = defaultValue.getInt("year");
		int curDay = defaultValue.getInt("day");
		
		// Stored as an index, e.g. minYear 1905 and year 2000 give index 95, and the reply adds
		// minYear back to get 2000.
		selectedYear = curYear - minYear;
		selectedMonth = curMonth;
		selectedDay = curDay;
		
		
		final WheelView month = new WheelView(activity);
		final WheelView year = new WheelView(activity);
		final WheelView day = new WheelView(activity);
		year.setLayoutParams(new ViewGroup.LayoutParams(260, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		month.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		day.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The default "month" is used directly as the zero-based wheel index, so 0 selects "1".
		int curMonthIndex = curMonth;
		
		month.setViewAdapter(new DateArrayAdapter(activity, months, curMonthIndex));
		month.setCurrentItem(curMonthIndex);
		month.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// updateDays reads the current items of the year and month wheels, so the day
				// wheel is rebuilt to fit the newly chosen month.
				updateDays(year, month, day);
				selectedMonth = newValue;
			}
		});
		
		year.setViewAdapter(new DateNumericAdapter(activity, minYear, maxYear, curYear - minYear));
		year.setCurrentItem(curYear - minYear);
		year.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(year, month, day);
				selectedYear = newValue;
			}
		});
		
		// Runs after the year and month wheels have their items, so the first day count matches
		// the default month. It must come before the day wheel's setCurrentItem, which needs the
		// adapter it installs.
		updateDays(year, month, day);
		// The day wheel is zero-based, so day 15 is index 14.
		day.setCurrentItem(curDay-1);
		day.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Converts the zero-based index back to a day of the month.
				selectedDay = newValue+1;
			}
		});
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setGravity(Gravity.CENTER);
		layout.addView(year);
		layout.addView(month);
		layout.addView(day);
		
		CommonDialog2.Builder builder = new CommonDialog2.Builder(activity);
		builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
			@Override
			public void onClick(DialogInterface dialog, View view, int which) {
				dialog.dismiss();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					JSONObject response = new JSONObject();
					try {
						// With no "full" key for unknown formats, the reply still carries year,
						// the month text from months, and day.
						response.put("year", minYear + selectedYear);
						response.put("month", months[selectedMonth]);
						response.put("day", selectedDay);
						if (format.equalsIgnoreCase("yyyy-mm-dd")) {
							response.put("full", (minYear + selectedYear) + "-" + months[selectedMonth] + "-" + selectedDay);
						} 
						else if(format.equalsIgnoreCase("yyyy:mm:dd")){
							response.put("full", (minYear + selectedYear) + ":" + months[selectedMonth] + ":" + selectedDay);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callbackContext.success(response);
				}
			}
		});
		builder.setPositiveButton(UITools.getLocaleTextResource(R.string.ok)).
		setNegativeButton(UITools.getLocaleTextResource(R.string.cancel)).
		setView(layout).
		setTitle(UITools.getLocaleTextResource(R.string.date_select)).
		create().show();
	}
	
	
	/**
	 * getItem stores the index it is asked for, so that configureTextView, when it runs for that
	 * view, can compare it with currentValue and colour only the matching row blue. All rows use
	 * text size 15.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
	    int currentItem;
	    int currentValue;
	    public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
	        super(context, minValue, maxValue);
	        this.currentValue = current;
	    }
	    @Override
	    protected void configureTextView(TextView view) {
	        super.configureTextView(view);
	        if (currentItem == currentValue) {
	            view.setTextColor(0xFF0000F0);
	        }
	        view.setTextSize(15);
	    }
	    @Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
	        currentItem = index;
	        return super.getItem(index, cachedView, parent);
	    }
	}
	/**
	 * Works like DateNumericAdapter but over string items. On the month wheel it marks the row at
	 * the default month index.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
	    int currentItem;
	    int currentValue;
	    public DateArrayAdapter(Context context, String[] items, int current) {
	        super(context, items);
	        this.currentValue = current;
	    }
	    @Override
	    protected void configureTextView(TextView view) {
	        super.configureTextView(view);
	        if (currentItem == currentValue) {
	            view.setTextColor(0xFF0000F0);
	        }
	        view.setTextSize(15);
	    }
	    @Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
	        currentItem = index;
	        return super.getItem(index, cachedView, parent);
	    }
	}
	/**
     * Updates day wheel. Sets max days according to month and year
     */
    private void updateDays(WheelView year, WheelView month, WheelView day) {
        // Only the day of the month is taken from today, and it is used to choose which day row is
        // highlighted.
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // 先置为1号，避免切换到较短的月份时日期溢出到下个月
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Year and month come from the wheel indices, e.g. minYear 1905, year index 95 and month
        // index 1 give February 2000.
        calendar.set(Calendar.YEAR, minYear + year.getCurrentItem());
        calendar.set(Calendar.MONTH, month.getCurrentItem());
 
        // For February 2000 this is 29, and for February 2001 it is 28.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A new adapter for days 1..maxDays replaces the old one on every call. today - 1 marks
        // the row of today's day number.
        day.setViewAdapter(new DateNumericAdapter((Context) cordova, 1, maxDays, today - 1));
        
        // Keeps the chosen day inside the new month, e.g. day 31 (index 30) moved to April becomes
        // min(30, 31) = 30, which is index 29.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
    }


	/**
	 * 适配器用于显示单列适配器
	 */
	static public class OneWheelAdapter extends AbstractWheelTextAdapter {
		// 数据集合
		private List<String> dataItems = new ArrayList<String>();

		/**
		 * Copies only each entry's "value" string, in array order, so wheel index i matches data
		 * entry i. An entry without "value" throws JSONException, which ShowOneWheel passes on to
		 * the error callback.
		 */
		public OneWheelAdapter(Context context, JSONArray data) throws JSONException {
			super(context, R.layout.onewheel, R.id.oneWheelText);
			for (int i = 0; i < data.length(); i++) {
				String v = data.getJSONObject(i).getString("value");
				dataItems.add(v);
			}
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
		@Override
		public int getItemsCount() {
			// Sets the wheel length to the number of copied values.
			return dataItems.size();
		}
		@Override
		protected CharSequence getItemText(int index) {
			return dataItems.get(index);
		}
	}
}
