/*
 * Builds three masked password fields and a confirm button. submit() checks the input on the UI
 * thread and sends the change through HttpRequestClient on a worker thread. It then reports back
 * on the UI thread and closes the page only on success. The submitting flag covers that whole
 * round trip.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quaviro.sled.httpclient.HttpRequestClient;

import org.json.JSONObject;

/**
 * Changes the sign-in password (old password, new password twice) on the UAM server. Opened with
 * "is_first_forward" when the user must change it before going on.
 */
public class ChangePwdFragment extends SimplePageFragment {
    protected EditText oldView;
    protected EditText newView;
    protected EditText confirmView;
    protected boolean submitting;

    @Override
    protected String getDefaultTitle() {
        return "修改密码";
    }

    /**
     * Adds one single-line field to the list. The password variation masks what is typed, and the
     * 1-pixel bottom margin leaves a thin gap between stacked fields.
     */
    protected EditText passwordField(Context context, LinearLayout list, String hint) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setBackgroundColor(0xFFFFFFFF);
        editText.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 1;
        list.addView(editText, lp);
        return editText;
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        oldView = passwordField(context, list, "原密码");
        newView = passwordField(context, list, "新密码");
        confirmView = passwordField(context, list, "确认新密码");
        createButton(context, list, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return scroll[0];
    }

    protected void submit() {
        // Ignores taps while a request is in flight; the flag is cleared only in the UI-thread
        // callback.
        if (submitting) return;
        final String oldPwd = oldView.getText().toString();
        final String newPwd = newView.getText().toString();
        String confirm = confirmView.getText().toString();
        // The checks run in this order: a missing old or new password, then a confirmation
        // mismatch, then an unchanged password. For example, old "a1", new "b2" and confirm ""
        // passes the first check and fails the second, because an empty confirmation counts only
        // as a mismatch.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            toast("请输入密码");
            return;
        }
        if (!newPwd.equals(confirm)) {
            toast("两次输入的新密码不一致");
            return;
        }
        if (newPwd.equals(oldPwd)) {
            toast("新密码不能与原密码相同");
            return;
        }
        submitting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    JSONObject result = HttpRequestClient.updatePwdPost(oldPwd, newPwd);
                    // Only an "error" key marks failure; a null result, or one without that key,
                    // counts as success.
                    if (result != null && result.has("error")) {
                        error = result.optString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception without a message still yields a non-null error, so the page
                    // stays open and shows it.
                    error = TextUtils.isEmpty(e.getMessage()) ? "修改失败" : e.getMessage();
                }
                final String finalError = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitting = false;
                        if (finalError == null) {
                            toast("密码已修改");
                            finish();
                        } else {
                            toast(finalError);
                        }
                    }
                });
            }
        }).start();
    }
}
