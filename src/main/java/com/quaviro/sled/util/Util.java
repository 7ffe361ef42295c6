/*
 * Static helpers for converting loosely typed values to map entries, booleans, dates, integers,
 * longs and numbers, each with a fallback default, plus small formatting, process and phone-call
 * helpers. The get converters swallow parse errors and return the default. safeNumber instead
 * throws for anything that is not a Number.
 */
package com.quaviro.sled.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored|Convert2Diamond")
public class Util {


    /**
     * Cached name of this process; it stays null if no running process matches, so the lookup
     * repeats on the next call.
     */
    static protected String curProcessName = null;
    @SuppressWarnings("unchecked")
    public static <V> V  getMapValue(Map map, Object key, V defVal){
        if(map == null){
            return defVal;
        }
        // containsKey is checked instead of testing the result for null, so a key mapped to null
        // returns null, not defVal.
        if(map.containsKey(key)){
            return (V) map.get(key);
        }
        return defVal;
    }

    public static String toString(Object obj){
        // JSONObject.NULL, org.json's placeholder for a JSON null, is treated like null and gives
        // "".
        if(obj == null || obj == JSONObject.NULL){
            return "";
        }
        return obj.toString();
    }

    public static <T> T def(T obj, T defVal){
        if(obj == null){
            return defVal;
        }
        return obj;
    }

    public static <T> void incursive(T root, Method.Func1<T, Boolean> judgeFunc, Method.Func1<T, T> handler){

        T tmpT = root;
        // Applies handler repeatedly while the current value is non-null and judgeFunc accepts it;
        // the final value is discarded, so only the handler's side effects matter.
        while (tmpT != null && judgeFunc.invoke(tmpT)){
            tmpT = handler.invoke(tmpT);
        }
    }

    public static String FormatFileSize(float flow){
        // Thresholds are powers of 1024: 1536 gives "1.50 K", 3145728 gives "3.00 M" and 500 gives
        // "500.00 b".
        if(flow>=1073741824){
            return String.format("%.2f G", (flow/1073741824.0));
        }else if(flow>=1048576){
            return String.format("%.2f M", (flow/1048576.0));
        }else  if(flow>=1024){
            return String.format("%.2f K", (flow/1024.0));
        }else {
            return String.format("%.2f b", (flow));
        }

    }
    public static String getCurProcessName(Context context) {
        if (curProcessName == null) {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    curProcessName = appProcess.processName;
                    break;
                }
            }
        }
        if(curProcessName == null){
            return "";
        }
        return curProcessName;
    }

    public static int getProgress(long progress, long total){
        // The percentage is truncated toward zero and capped at 100: 250 of 1000 gives 25, and
        // 1200 of 1000 gives 100. With a total of 0, the double division gives infinity, which is
        // capped to 100, or NaN for 0 of 0, which casts to 0.
        int p = (int) (progress * 100.0 / total);
        if(p > 100){
            p = 100;
        }
        return p;
    }

    public static Boolean getBoolean(Object o){
        return getBoolean(o, false);
    }
    public static Boolean getBoolean(Object o, Boolean defVal){
        Boolean value = defVal;
		if(o != null){
			try {
				// A non-Boolean fails the cast and falls through to text matching, so Integer 1,
				// "1", "TRUE" and "true" give true, and any other text gives false rather than
				// defVal.
				value = (Boolean)o;
			}catch (Exception ex){
				String tmp = o.toString().toLowerCase();
				value = tmp.equals("1") || tmp.equals("true");
            }
		}
		return value;
    }

    public static Date getDate(Object o){
        return getDate(o, null);
    }
    public static Date getDate(Object o, Date defVal){
        Date date = defVal;
		if(o != null){
            if(o instanceof Date){
                date = (Date)o;
            }else if(o instanceof Long){
                try {
                    date = new Date((Long)o);
                } catch (Exception e) {
                }
            }else if(o instanceof String){
                String tmpVal = (String)o;
                try {
                    // A string is first tried as epoch milliseconds, then against the AppGlobal
                    // formats sdf1, sdfGMT, sdf3, sdf2 and sdf4 in that order; the first that
                    // parses wins, and if none does, defVal is returned.
                    date = new Date(Long.parseLong(tmpVal));
                } catch (Exception ex){
                    try {
                        date = AppGlobal.sdf1.parse(tmpVal);
                    } catch (Exception e) {
                        try {
                            date = AppGlobal.sdfGMT.parse(tmpVal);
                        }catch (Exception e2){
                            try {
                                date = AppGlobal.sdf3.parse(tmpVal);
                            }catch (Exception e3){
                                try {
                                    date = AppGlobal.sdf2.parse(tmpVal);
                                }catch (Exception e4){
                                    try {
                                        date = AppGlobal.sdf4.parse(tmpVal);
                                    }catch (Exception e5){

                                    }
                                }
                            }
                        }
                    }
                }
            }
		}
		return date;
    }

    public static Integer getInteger(Object o){
        return getInteger(o, null);
    }
    public static Integer getInteger(Object o, Integer defVal){
        Integer value = defVal;
		if(o instanceof Integer){
			value = (Integer)o;
		}else {
            try {
                // A null argument throws inside the try and yields defVal; "12" gives 12, Long 5
                // gives 5 via its text, and "12.5" or an out-of-range value gives defVal.
                String tmp = o.toString();
                value = Integer.parseInt(tmp);
            } catch (Exception e) {

            }
		}
		return value;
    }

    public static Long getLong(Object o){
        return getLong(o, null);
    }
    public static Long getLong(Object o, Long defVal){
        Long value = defVal;
		if(o instanceof Long){
			value = (Long)o;
		}else {
            try {
                // Same rules as getInteger: null or unparsable text gives defVal.
                String tmp = o.toString();
                value = Long.parseLong(tmp);
            } catch (Exception e) {

            }
		}
		return value;
    }

    public static void callPhone(final Context context, String tel) {
        try {
            // Adds the tel: scheme unless it is already present in any case, so "TEL:123" is kept
            // as is and "123" becomes "tel:123".
            final String finalTel = tel.toLowerCase().startsWith("tel:")?tel:"tel:"+tel;
            // The call starts only from the success callback once CALL_PHONE is granted; a
            // SecurityException raised while setting this up shows a toast instead.
            new PermissionDetector(context).setSuccessCallback(new Method.Action() {
                @Override
                public void invoke() {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(finalTel));
                    context.startActivity(callIntent);
                }
            }).requestEach(android.Manifest.permission.CALL_PHONE);
        } catch (SecurityException ex) {
            ThrowableExtension.printStackTrace(ex);
            Toast.makeText(
                    context,
                    UITools.getLocaleTextResource(R.string.get_execute_permission_fail),
                    Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isProcessRunning(String packageName){
        ActivityManager myActivityManager  = (ActivityManager) BaseApplication.Instance.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks up to 500 running tasks and matches on each task's base activity package.
        List<ActivityManager.RunningTaskInfo> info = myActivityManager.getRunningTasks(500);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : info) {
            if(packageName.equals(runningTaskInfo.baseActivity.getPackageName())) {
                return true;
            }

        }
        return false;
    }

    public static boolean equals(Object a, Object b) {
        // Null-safe equality: two nulls are equal, while null and non-null are not.
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        // The hash is order-sensitive, so hash(a, b) and hash(b, a) usually differ.
        return Arrays.hashCode(values);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Number> T safeNumber(Object value, Class<T> returnCls){
        // Null and non-numbers are rejected with an unchecked exception whose message names the
        // value.
        if(!(value instanceof Number)){
            throw new RuntimeException(String.format("%s is not number", value));
        }
        Number value2 = (Number)value;
        // A value already of the requested type is returned as is; otherwise it is converted with
        // the matching xxxValue call, which truncates or wraps, so 3.7 requested as Integer gives
        // 3.
        if(returnCls.isInstance(value2)){
            return (T)value2;
        }
        if(returnCls.isAssignableFrom(Short.class)){
            return (T)(Short)value2.shortValue();
        }
        if(returnCls.isAssignableFrom(Byte.class)){
            return (T)(Byte)value2.byteValue();
        }
        if(returnCls.isAssignableFrom(Integer.class)){
            return (T)(Integer)value2.intValue();
        }
        if(returnCls.isAssignableFrom(Long.class)){
            return (T)(Long)value2.longValue();
        }
        if(returnCls.isAssignableFrom(Float.class)){
            return (T)(Float)value2.floatValue();
        }
        if(returnCls.isAssignableFrom(Double.class)){
            return (T)(Double)value2.doubleValue();
        }
        // Reached for a Number subclass not listed above; the cast is unchecked, so a type
        // mismatch only surfaces at the caller.
        return (T)value2;
    }
}
