package com.quaviro.sled.view;

import android.content.Context;

import com.quaviro.sled.R;
import com.quaviro.sled.util.Method;

/**
 * A reminder dialog with a single OK button; it cannot be cancelled otherwise.
 */
public class CommonDialogSingle extends CommonDialog {

    public CommonDialogSingle(Context context) {
        super(context);
    }

    @Override
    public void showCommonDialog(String title, String message, Method.Action1<String> okAction) {
        setCancelable(false);
        showCommonDialog(title, false, message, null, getContext().getString(R.string.ok), okAction, null);
    }
}
