/*
 * Schedule module entry points: opening the schedule screen and passing schedule records to
 * SchedulePluginImpl. Deletion splits a comma-separated id list and calls the plugin once per id.
 * Insert or update maps an invitation JSON onto the plugin's field names and adds the logged-in
 * account from the auth API. Both need a live activity and swallow failures, and the plugin
 * callbacks only log, so callers get no result.
 */
package module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import bingo.touch.link.schedule.SchedulePluginImpl;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.module.IScheduleApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

import fragment.ScheduleFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleApi extends EmptyApi implements IScheduleApi {

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "Schedule";
    }

    @Override
    public void startScheduleFragment(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, ScheduleFragment.class);
        intent.putExtra("headBarLayout", true);
        context.startActivity(intent);
    }

    @Override
    public void submitNaturalSchedules(Activity activity) {
    }

    @Override
    public void deleteNaturalSchedules(Activity activity, String ids) {
        // Skips silently for a null or destroyed activity and for a null or empty id string.
        if(activity != null && !activity.isDestroyed() && !TextUtils.isEmpty(ids)){
            // Each piece is sent as it is, untrimmed: "a, b" deletes "a" and " b", and "a,,b" also
            // sends an empty id between them.
            String[] arr = ids.split(",");
            for (String id : arr) {
                // The try sits inside the loop, so a failure for one id is printed and the
                // remaining ids are still attempted.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("scheduleId", id);
                    // Both the success and the failure callback only log, so the outcome of each
                    // delete is not returned to the caller.
                    SchedulePluginImpl.deleteScheduleCore(activity, jsonObject, new Method.Action1<JSONObject>() {
                        @Override
                        public void invoke(JSONObject jsonObject) {
                            LogPrint.debug("");
                        }
                    }, new Method.Action1<JSONObject>() {
                        @Override
                        public void invoke(JSONObject jsonObject) {
                            LogPrint.debug("");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void insertOrUpdateNaturalSchedules(Activity activity, JSONObject information) {
        // Does nothing for a null or destroyed activity or a null information. Any exception,
        // including a missing login info, is printed and swallowed, so nothing is saved.
        if (activity != null && !activity.isDestroyed() && information != null) {
            //邀约信息转为日程对象
            try {
                JSONObject info = new JSONObject();
                // Account id and name come from the current login, not from the invitation.
                info.put("accountId", ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                info.put("accountName", ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
                // The opt getters return defaults for absent keys: an empty string for text, 0 for
                // times and false for isAllDay. A missing field is therefore stored with that
                // default rather than rejected.
                info.put("scheduleId", information.optString("id"));
                info.put("scheduleStartTime", information.optLong("startTime"));
                info.put("scheduleEndTime", information.optLong("endTime"));
                info.put("scheduleTitle", information.optString("name"));
                info.put("scheduleDescription", information.optString("remark"));
                info.put("scheduleLocation", information.optString("location"));
                info.put("scheduleAllDay", information.optBoolean("isAllDay"));
                // optInt yields 0 for a missing key, and 0 passes the >= 0 tests below, so only
                // negative values are dropped. For example, firstRemind -1 and secondRemind 15
                // give [15], and neither key present gives [0, 0].
                int firstRemind = information.optInt("firstRemind");
                int secondRemind = information.optInt("secondRemind");
                JSONArray reminds = new JSONArray();
                if (firstRemind >= 0)
                    reminds.put(firstRemind);
                if (secondRemind >= 0)
                    reminds.put(secondRemind);
                info.put("reminders", reminds);

                // As with deletion, both callbacks only log, so success or failure is not reported
                // back.
                SchedulePluginImpl.insertOrUpdateCore(activity, info, new Method.Action1<JSONObject>() {
                    @Override
                    public void invoke(JSONObject jsonObject) {
                        LogPrint.debug("");
                    }
                }, new Method.Action1<JSONObject>() {
                    @Override
                    public void invoke(JSONObject jsonObject) {
                        LogPrint.debug("");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
