/*
 * Shows a gesture grid and checks each drawn pattern against the lock password held by the setting
 * API. A match sets RESULT_OK and finishes the hosting activity. A miss increments the count,
 * marks the grid red and says how many tries remain. After MAX_FAIL_COUNT misses the gesture lock
 * is turned off and the user is signed out through the auth API. The "canBack" intent extra
 * decides both whether the back arrow is visible and what the back key does.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Asks for the gesture password before the app can be used. A correct pattern closes the page
 * with RESULT_OK; without "canBack" the back key only sends the app to the background.
 */
public class LockScreenFragment extends SimplePageFragment {
    public static final int MAX_FAIL_COUNT = 5;

    protected TextView tipView;
    protected GesturePatternView patternView;
    protected boolean canBack;
    protected int failCount;

    @Override
    protected String getDefaultTitle() {
        return "解锁";
    }

    @Override
    protected View createContentView(Context context) {
        // Defaults to false when the intent or the extra is absent, so back leaves the page only
        // when the caller allows it.
        canBack = getIntent() != null && getIntent().getBooleanExtra("canBack", false);
        if (!canBack) backView.setVisibility(View.INVISIBLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        tipView = new TextView(context);
        tipView.setText("请绘制手势密码");
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tipView.setTextColor(0xFF333333);
        tipView.setGravity(Gravity.CENTER);
        tipView.setPadding(0, dp(40), 0, dp(20));
        layout.addView(tipView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        patternView = new GesturePatternView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(280), dp(280));
        layout.addView(patternView, lp);
        patternView.setOnPatternListener(new GesturePatternView.OnPatternListener() {
            @Override
            public void onPattern(String pattern) {
                check(pattern);
            }
        });
        return layout;
    }

    protected void check(String pattern) {
        ISettingApi api = ModuleApiManager.getSettingApi();
        String stored = api.getLockScreenPwd(getActivity2());
        // The stored value is accepted either as the digest of the pattern or as the pattern
        // itself. A null stored value fails every try.
        if (stored != null && (stored.equals(GesturePatternView.digest(pattern)) || stored.equals(pattern))) {
            Activity activity = getActivity2();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
            return;
        }
        // The count lives in this fragment instance and starts at zero each time the page is
        // created.
        failCount++;
        patternView.setError(true);
        tipView.setTextColor(0xFFF43530);
        // With MAX_FAIL_COUNT 5, the third miss shows 2 tries left, and the fifth shows the
        // sign-in message instead.
        tipView.setText(failCount >= MAX_FAIL_COUNT ? "多次输入错误，请重新登录后再设置" : "密码错误，还可以再试" + (MAX_FAIL_COUNT - failCount) + "次");
        if (failCount >= MAX_FAIL_COUNT) {
            // Too many wrong patterns: the lock is removed by signing out (the sign-in password
            // is then needed again).
            api.setEnableGestureLock(getActivity2(), false);
            // Turning the lock off comes before signing out, so the lock is already disabled when
            // the sign-out takes effect.
            ModuleApiManager.getAuthApi().cancellation(getActivity2());
        }
    }

    @Override
    public boolean onBackPressedIntercept() {
        // false lets the normal back handling run.
        if (canBack) return false;
        Activity activity = getActivity2();
        if (activity != null) activity.moveTaskToBack(true);
        // Returning true consumes the key. The task goes to the background with this page still on
        // top.
        return true;
    }
}
