/*
 * Adapts Weex calls to the static SchedulePluginImpl cores. The page's map becomes a JSONObject,
 * and each JSCallback is wrapped as a Method.Action1 that converts the JSONObject result into a
 * fastjson object before invoking. An exception thrown while starting a call goes to the error
 * callback as its message.
 */
package bingo.weex.module;

import android.app.Activity;

import bingo.touch.link.schedule.CalendarUtil;
import bingo.touch.link.schedule.SchedulePluginImpl;

import com.quaviro.sled.util.Method;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.json.JSONObject;

import java.util.Map;

/**
 * Weex "ScheduleModule": writes schedules into the system calendar through the same cores as the
 * Cordova SchedulePluginImpl (see there for the schedule's fields).
 */
public class ScheduleModule extends WXModule {

    @JSMethod(uiThread = false)
    public void insertOrUpdate(Map<String, Object> schedule, JSCallback success, JSCallback error) {
        try {
            // getActivity casts the instance's context, so a context that is not an Activity
            // throws here and is reported through the error callback.
            SchedulePluginImpl.insertOrUpdateCore(getActivity(), new JSONObject(schedule), toAction(success), toAction(error));
        } catch (Exception e) {
            if (error != null)
                error.invoke(e.getMessage());
        }
    }

    @JSMethod(uiThread = false)
    public void deleteSchedule(Map<String, Object> schedule, JSCallback success, JSCallback error) {
        try {
            SchedulePluginImpl.deleteScheduleCore(getActivity(), new JSONObject(schedule), toAction(success), toAction(error));
        } catch (Exception e) {
            if (error != null)
                error.invoke(e.getMessage());
        }
    }

    @JSMethod
    public void openSystemCalendar() {
        CalendarUtil.openSystemCalendar(mWXSDKInstance.getContext());
    }

    protected Activity getActivity() {
        // Assumes the Weex instance was created with an Activity context.
        return (Activity) mWXSDKInstance.getContext();
    }

    protected static Method.Action1<JSONObject> toAction(final JSCallback callback) {
        return new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject result) {
                if (callback != null)
                    callback.invoke(result == null ? null : com.alibaba.fastjson.JSON.parseObject(result.toString()));
            }
        };
    }
}
