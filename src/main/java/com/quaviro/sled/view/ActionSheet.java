/*
 * Builds a fresh Dialog on every show: one 50dp row per visible item, then an optional cancel row,
 * docked full-width at the bottom. Item rows, the cancel row and the dialog's cancel listener all
 * close the sheet through hide before running their action. hideDialogOnly clears the dialog field
 * before dismissing, so isShowing and any later hide see a closed sheet.
 */
package com.quaviro.sled.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.util.Method;

/**
 * A list of choices sliding up from the bottom of the screen, with a cancel row. A tap on a
 * choice hands its index to the callback; cancel, back or a tap outside only closes the sheet.
 * Closing always goes through {@link #hide()}.
 */
public class ActionSheet {

    protected Context context;
    /**
     * Null whenever no sheet is open; each show replaces it.
     */
    protected Dialog dialog;

    public ActionSheet(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void show(String[] items, final Method.Action1<Integer> onItemClick) {
        show(items, null, onItemClick, null, true);
    }

    public void show(String[] items, final Method.Action1<Integer> onItemClick, boolean showCancel) {
        show(items, null, onItemClick, null, showCancel);
    }

    /**
     * @param hides       per item, true leaves that item out (indexes still follow items)
     * @param cancelAction runs when the sheet is closed without a choice
     * @param showCancel  whether the cancel row is shown
     */
    public void show(String[] items, boolean[] hides, final Method.Action1<Integer> onItemClick,
                     final Method.Action cancelAction, boolean showCancel) {
        // Any open sheet is closed first, without its cancel action, so one ActionSheet shows at
        // most one dialog.
        hideDialogOnly();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF2F2F2);
        int h = dp(50);
        if(items != null) {
            for(int i = 0; i < items.length; i++) {
                // A hides array shorter than items leaves the remaining items visible.
                if(hides != null && i < hides.length && hides[i])
                    continue;
                // The callback gets the index in items, not the row's position. With items {A,B,C}
                // and hides {false,true}, the rows A and C report 0 and 2.
                final int index = i;
                TextView tv = createItem(items[i]);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide runs before the callback. A callback that opens another sheet on
                        // this object therefore keeps it open instead of having it closed right
                        // after.
                        hide();
                        if(onItemClick != null)
                            onItemClick.invoke(index);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                // The 1px gap lets the grey root background show as a divider between rows.
                lp.bottomMargin = 1;
                root.addView(tv, lp);
            }
        }
        if(showCancel) {
            TextView cancel = createItem(context.getString(R.string.cancel));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    if(cancelAction != null)
                        cancelAction.invoke();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            // The larger top margin separates the cancel row from the choices.
            lp.topMargin = dp(6);
            root.addView(cancel, lp);
        }
        dialog.setContentView(root);
        // A tap outside or the back key cancels the dialog. The listener then treats that like the
        // cancel row, including cancelAction.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                hide();
                if(cancelAction != null)
                    cancelAction.invoke();
            }
        });
        Window window = dialog.getWindow();
        if(window != null) {
            window.setGravity(Gravity.BOTTOM);
            // A transparent window background and full width let the rows reach the screen edges
            // without the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    protected TextView createItem(String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(0xFF333333);
        tv.setBackgroundColor(Color.WHITE);
        return tv;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void hide() {
        hideDialogOnly();
    }

    /**
     * The field is cleared before dismiss, so a hide that runs again meanwhile finds nothing to
     * close. The listener is removed and any exception from dismiss is dropped.
     */
    protected void hideDialogOnly() {
        if(dialog != null) {
            Dialog d = dialog;
            dialog = null;
            try {
                d.setOnCancelListener(null);
                d.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    protected int dp(float v) {
        // Truncates like AbstractTopMessagesView.dp: the 6dp margin at density 2.75 is 16.5, which
        // becomes 16px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }
}
