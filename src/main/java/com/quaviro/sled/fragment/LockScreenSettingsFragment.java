/*
 * Builds the app lock page from rows backed by the setting API. Turning the gesture switch on, or
 * tapping the change row, opens a dialog in which setPattern asks for a new pattern twice. The
 * digest is stored only when both drawings match, and cancelling puts the switch back to the
 * stored state. Turning the face switch on starts a capture activity and enables the face lock
 * only on RESULT_OK; onResume then brings that switch in line with the stored value. Turning
 * either switch off writes false at once.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

/**
 * App lock settings: gesture lock on/off and its pattern (drawn twice), and the face lock.
 */
public class LockScreenSettingsFragment extends SimplePageFragment {
    /**
     * Kept so the dialog callbacks can set the switch from the stored state after the user
     * answers.
     */
    protected Switch gestureSwitch;
    protected Switch faceSwitch;

    @Override
    protected String getDefaultTitle() {
        return "应用锁";
    }

    /**
     * Looked up on each call rather than cached.
     */
    protected ISettingApi api() {
        return ModuleApiManager.getSettingApi();
    }

    @Override
    protected View createContentView(final Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        gestureSwitch = createSwitchRow(context, list, "手势密码", api().isEnableGestureLock(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                if (on) {
                    // The lock is not enabled here. The switch stays on visually until setPattern
                    // stores a pattern or the dialog's cancel paths reset it.
                    setPattern();
                } else {
                    api().setEnableGestureLock(context, false);
                }
            }
        });
        createRow(context, list, "修改手势密码", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPattern();
            }
        });
        faceSwitch = createSwitchRow(context, list, "人脸解锁", api().isEnableFaceLock(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                if (on) {
                    // the face lock is on once the capture screens have matched the user's face
                    BaseActivity activity = getBaseActivity();
                    // The callback writes through baseActivity, the activity handed to the action,
                    // not through this fragment.
                    activity.startActivityForResult(api().makeFaceCaptureLockIntent(context), new BaseActivity.ActivityResultActionStatic(activity) {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // Any other result leaves the face lock as it was. onResume brings the
                            // switch back in line when the page shows again.
                            if (resultCode == Activity.RESULT_OK)
                                ModuleApiManager.getSettingApi().setEnableFaceLock(baseActivity, true);
                        }
                    });
                } else {
                    api().setEnableFaceLock(context, false);
                }
            }
        });
        return scroll[0];
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both can be null here, for example before createContentView has built the switch.
        if (faceSwitch != null && getActivity2() != null) {
            faceSwitch.setChecked(api().isEnableFaceLock(getActivity2()));
        }
    }

    /**
     * Asks for a new pattern twice; a match stores it and turns the gesture lock on.
     */
    protected void setPattern() {
        final Context context = getActivity2();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView tip = new TextView(context);
        tip.setText("请绘制新的手势密码（至少4个点）");
        tip.setPadding(dp(16), dp(16), dp(16), dp(8));
        layout.addView(tip);
        final GesturePatternView patternView = new GesturePatternView(context);
        layout.addView(patternView, new LinearLayout.LayoutParams(dp(260), dp(260)));
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cancelling stores nothing. The switch returns to the stored gesture
                        // state, which stays on if the user was only changing an existing pattern.
                        gestureSwitch.setChecked(api().isEnableGestureLock(context));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Back or a tap outside the dialog takes the same path as the cancel
                        // button.
                        gestureSwitch.setChecked(api().isEnableGestureLock(context));
                    }
                })
                .create();
        // A one-slot array so the listener can keep the first drawing between strokes. null means
        // the next stroke counts as the first.
        final String[] first = new String[1];
        patternView.setOnPatternListener(new GesturePatternView.OnPatternListener() {
            @Override
            public void onPattern(String pattern) {
                // A pattern under four dots is rejected without touching first[0], so a short
                // second stroke keeps the first drawing and the user can redraw.
                if (pattern.length() < 4) {
                    patternView.setError(true);
                    tip.setText("至少连接4个点，请重新绘制");
                    return;
                }
                if (first[0] == null) {
                    first[0] = pattern;
                    // Clears the first stroke at once so the grid is blank for the confirmation.
                    patternView.clear();
                    tip.setText("请再次绘制手势密码");
                } else if (first[0].equals(pattern)) {
                    // Stores only the digest, which LockScreenFragment compares against.
                    api().setLockScreenPwd(context, GesturePatternView.digest(pattern));
                    api().setEnableGestureLock(context, true);
                    gestureSwitch.setChecked(true);
                    toast("手势密码已设置");
                    dialog.dismiss();
                } else {
                    // On a mismatch the first drawing is discarded, and the next stroke starts
                    // over as a first drawing.
                    first[0] = null;
                    patternView.setError(true);
                    tip.setText("两次绘制不一致，请重新绘制");
                }
            }
        });
        dialog.show();
    }
}
