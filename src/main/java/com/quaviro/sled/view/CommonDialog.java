package com.quaviro.sled.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.R;
import com.quaviro.sled.util.Method;

/**
 * A reminder dialog shown in one call: title, message, cancel and OK. OK passes the text of the
 * input box (shown only when asked for, else "") to its action; cancel runs the cancel action.
 * Both close the dialog.
 */
public class CommonDialog extends CommonDialog2 {

    public CommonDialog(Context context) {
        super(context);
    }

    public void showCommonDialog(String title, String message, Method.Action1<String> okAction) {
        showCommonDialog(title, false, message, getContext().getString(R.string.cancel), getContext().getString(R.string.ok), okAction, null);
    }

    /**
     * OK / cancel dialog with the default button texts.
     *
     * @param inputText starting text of the input box (shown when hasInput)
     */
    public void showCommonDialog(String title, boolean hasInput, String message, String inputText,
                                 Method.Action1<String> okAction, Method.Action cancelAction) {
        editText.setText(inputText);
        showCommonDialog(title, hasInput, message, getContext().getString(R.string.cancel), getContext().getString(R.string.ok),
                okAction, cancelAction);
    }

    /**
     * @param cancelable false: back and outside taps do not close the dialog.
     */
    public void showCommonDialog(String title, boolean hasInput, String message, String cancelText, String okText,
                                 Method.Action1<String> okAction, Method.Action cancelAction, boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        showCommonDialog(title, hasInput, message, cancelText, okText, okAction, cancelAction);
    }

    /**
     * @param hasInput true shows an input box whose text goes to okAction.
     */
    public void showCommonDialog(String title, boolean hasInput, String message, String cancelText, String okText,
                                 final Method.Action1<String> okAction, final Method.Action cancelAction) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        editText.setVisibility(hasInput ? View.VISIBLE : View.GONE);
        bind(positiveButton, okText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(okAction != null)
                    okAction.invoke(editText.getVisibility() == View.VISIBLE ? editText.getText().toString() : "");
            }
        });
        bind(negativeButton, cancelText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog(cancelAction);
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(cancelAction != null)
                    cancelAction.invoke();
            }
        });
        try {
            show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void cancelDialog(Method.Action cancelAction) {
        setOnCancelListener(null);
        dismiss();
        if(cancelAction != null)
            cancelAction.invoke();
    }

    protected void bind(android.widget.Button button, String text, View.OnClickListener l) {
        if(text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(l);
    }
}
