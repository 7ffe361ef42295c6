/*
 * Builds a dialog entirely in code: a vertical column of title, message, input box, custom-view
 * frame and a row of three equal-width buttons, all hidden until used. Builder collects texts, a
 * custom view, the input flag, cancelability and one listener, and create() makes visible only
 * what was set, wiring each named button to report its which constant and then dismiss. showDialog
 * is a shortcut that builds a message dialog, maps positive and negative presses to two actions
 * and shows it only while the activity is not finishing. The views are protected so subclasses
 * such as CommonDialog fill and bind them directly.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.util.Method;

/**
 * The app's confirm dialog: title, message, an optional input box (id edit_text) or custom view,
 * and up to three buttons (positive, negative, neutral). Built by {@link Builder}; a button press goes to the
 * {@link OnButtonItemClickListener} with DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE, then
 * the dialog closes.
 */
public class CommonDialog2 extends Dialog {

    /**
     * bindButton calls this before dismissing, so the listener can still read the input box; which
     * is one of the DialogInterface.BUTTON_* constants.
     */
    public interface OnButtonItemClickListener {
        void onClick(DialogInterface dialog, View view, int which);
    }

    protected TextView titleView;
    protected TextView messageView;
    protected EditText editText;
    protected FrameLayout customLayout;
    protected Button positiveButton;
    protected Button negativeButton;
    protected Button neutralButton;

    public CommonDialog2(Context context) {
        super(context);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is half the others, for example 16dp around and 8dp under the
        // buttons.
        root.setPadding(pad, pad, pad, pad / 2);
        root.setMinimumWidth(dp(280));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        messageView.setVisibility(View.GONE);
        root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        // The fixed id lets callers find the input box with findViewById as well as through
        // getEditText.
        editText.setId(R.id.edit_text);
        editText.setVisibility(View.GONE);
        root.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        customLayout = new FrameLayout(context);
        customLayout.setVisibility(View.GONE);
        // a custom view taller than the screen (the date picker's calendar) gives way, so the buttons stay
        root.addView(customLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = new Button(context);
        negativeButton.setVisibility(View.GONE);
        positiveButton = new Button(context);
        positiveButton.setVisibility(View.GONE);
        neutralButton = new Button(context);
        neutralButton.setVisibility(View.GONE);
        // Left to right the row holds neutral, negative, positive; each has weight 1 and hidden
        // buttons are GONE, so the visible ones share the width equally, two buttons taking half
        // each.
        buttons.addView(neutralButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(negativeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getContext().getResources().getDisplayMetrics());
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * A message dialog with one or two buttons; each runs its action (may be null) and closes the
     * dialog. A null negative text leaves the dialog with the positive button only.
     */
    public static CommonDialog2 showDialog(Activity activity, boolean cancelable, boolean canceledOnTouchOutside,
                                           String message, String positiveText, final Method.Action positiveAction,
                                           String negativeText, final Method.Action negativeAction) {
        // When both texts are null the listener is set with no button named, so create() falls
        // back to the default OK and cancel pair.
        Builder builder = new Builder(activity);
        builder.setMessage(message).setCancelable(cancelable);
        builder.setPositiveButton(positiveText);
        if(negativeText != null)
            builder.setNegativeButton(negativeText);
        builder.setOnClickListener(new OnButtonItemClickListener() {
            @Override
            public void onClick(DialogInterface dialog, View view, int which) {
                dialog.dismiss();
                // The which constant picks the action; a neutral press cannot arrive here because
                // no neutral text is set.
                if(which == DialogInterface.BUTTON_POSITIVE && positiveAction != null)
                    positiveAction.invoke();
                else if(which == DialogInterface.BUTTON_NEGATIVE && negativeAction != null)
                    negativeAction.invoke();
            }
        });
        CommonDialog2 dialog = builder.create();
        // The Builder has no touch-outside field, so this is set on the created dialog; cancelable
        // came through the Builder.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // For a finishing activity the dialog is built but not shown, and it is still returned.
        if(activity != null && !activity.isFinishing())
            dialog.show();
        return dialog;
    }

    public static class Builder {
        protected Context context;
        protected CharSequence title;
        protected CharSequence message;
        protected String positiveText;
        protected String negativeText;
        protected String neutralText;
        protected View view;
        protected boolean edit;
        /**
         * Dialogs can be cancelled with back unless setCancelable(false) is called.
         */
        protected boolean cancelable = true;
        protected OnButtonItemClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Each int overload resolves the string from the builder's context at call time and
         * delegates to the text setter.
         */
        public Builder setTitle(int resId) {
            return setTitle(context.getString(resId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(context.getString(resId));
        }

        public Builder setPositiveButton(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setPositiveButton(int resId) {
            return setPositiveButton(context.getString(resId));
        }

        public Builder setNegativeButton(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setNegativeButton(int resId) {
            return setNegativeButton(context.getString(resId));
        }

        public Builder setNeutralButton(String text) {
            this.neutralText = text;
            return this;
        }

        public Builder setNeutralButton(int resId) {
            return setNeutralButton(context.getString(resId));
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Shows an input box (id edit_text) under the message. */
        public Builder isEdit(boolean edit) {
            this.edit = edit;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnClickListener(OnButtonItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public CommonDialog2 create() {
            final CommonDialog2 dialog = new CommonDialog2(context);
            // TextUtils.isEmpty treats null and "" alike, so an empty title leaves the view hidden
            // as the constructor set it.
            if(!TextUtils.isEmpty(title)) {
                dialog.titleView.setText(title);
                dialog.titleView.setVisibility(View.VISIBLE);
            }
            if(!TextUtils.isEmpty(message)) {
                dialog.messageView.setText(message);
                dialog.messageView.setVisibility(View.VISIBLE);
            }
            dialog.editText.setVisibility(edit ? View.VISIBLE : View.GONE);
            if(view != null) {
                // A view still attached elsewhere is detached first, since adding a view that
                // already has a parent throws IllegalStateException.
                if(view.getParent() instanceof ViewGroup)
                    ((ViewGroup) view.getParent()).removeView(view);
                dialog.customLayout.addView(view);
                dialog.customLayout.setVisibility(View.VISIBLE);
            }
            // a dialog with a listener but no button named gets the usual pair, confirm and cancel
            if(listener != null && positiveText == null && negativeText == null && neutralText == null) {
                // For example, a builder with only a listener gets OK as positive and cancel as
                // negative, while naming just a neutral button keeps these defaults out.
                positiveText = context.getString(R.string.ok);
                negativeText = context.getString(R.string.cancel);
            }
            bindButton(dialog, dialog.positiveButton, positiveText, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, dialog.negativeButton, negativeText, DialogInterface.BUTTON_NEGATIVE);
            bindButton(dialog, dialog.neutralButton, neutralText, DialogInterface.BUTTON_NEUTRAL);
            dialog.setCancelable(cancelable);
            return dialog;
        }

        /**
         * A null text hides the button without a click listener. The listener is read from the
         * builder field at click time, so a later setOnClickListener on the same builder also
         * reaches dialogs already created.
         */
        protected void bindButton(final CommonDialog2 dialog, Button button, String text, final int which) {
            if(text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null)
                        listener.onClick(dialog, v, which);
                    dialog.dismiss();
                }
            });
        }
    }
}
