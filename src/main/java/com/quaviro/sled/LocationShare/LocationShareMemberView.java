/*
 * Builds a popup list of users entirely in code, with no layout resources. It shows one row per
 * user, each with an avatar loaded through the contact module and the user's name. The list sits
 * in a fixed-width scrollable window centred on a parent view. The instance keeps the window it
 * showed last, so the same object can later close it.
 */
package com.quaviro.sled.LocationShare;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.List;

/**
 * Pop-up list of the people whose markers lie on top of each other on the location share map
 * (avatar and name for each). It closes when touched outside.
 */
public class LocationShareMemberView {
    protected Activity activity;
    /**
     * Replaced on each show call, so dismiss only acts on the most recently shown window.
     */
    protected PopupWindow popupWindow;

    public LocationShareMemberView(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts dip to pixels and truncates the result; at density 2.0, dp(36) gives 72 px.
     */
    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * Shows the members in the middle of the parent view.
     */
    public void show(View parent, List<DUserModel> userModels) {
        // Shows nothing when the activity is finishing or the list is null or empty. Attaching a
        // window to a finishing activity's token can fail.
        if (activity.isFinishing() || parent == null || userModels == null || userModels.isEmpty())
            return;
        LinearLayout listLayout = new LinearLayout(activity);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setBackgroundColor(Color.WHITE);
        listLayout.setPadding(0, dp(8), 0, dp(8));
        for (DUserModel userModel : userModels) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            ImageView avatarView = new ImageView(activity);
            ModuleApiManager.getContactApi().setAvatar(avatarView, 1, userModel.getUserId(), userModel.getName());
            row.addView(avatarView, new LinearLayout.LayoutParams(dp(36), dp(36)));
            TextView nameView = new TextView(activity);
            nameView.setText(userModel.getName());
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.leftMargin = dp(12);
            row.addView(nameView, nameParams);
            listLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Wrapping the rows in a ScrollView lets a long list scroll instead of growing past the
        // screen.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(listLayout);
        // The window is 240 dp wide and as tall as its content. Passing true makes it focusable,
        // so it receives touches and the back key.
        popupWindow = new PopupWindow(scrollView, dp(240), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Setting a background drawable, even a transparent one, is what lets outside touches
        // close the window on older platform versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Safe to call before any show call, or after the window has already closed.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }
}
