/*
 * Collects the password from the reset mail plus a new password, checks them on the UI thread,
 * then on a background thread signs out, signs in as "name" with the mailed password, posts the
 * change and signs out again in a finally block. The thread hands back an error string, or null on
 * success, to onSubmitted on the UI thread. onSubmitted re-enables the button and either shows the
 * error or opens the login activity and closes this screen. initListeners relies on submitBtn
 * already having been built by createView.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bingo.sso.client.android.Credentials;

import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ProgressDialog;

/**
 * Second step of "forgot password": the reset mail for the "name"/"email" extras was sent. The
 * user enters the password from the mail and a new one; the app signs in with the mailed password,
 * changes it to the new one, signs out again and returns to the login screen.
 */
public class SubmitPwdActivity extends CMBaseActivity {
    /**
     * Both come from intent extras and may be null: a null name is rejected in submit, and a null
     * email is shown as empty text.
     */
    protected String name;
    protected String email;
    protected EditText mailPwdEt;
    protected EditText newPwdEt;
    protected EditText confirmPwdEt;
    protected Button submitBtn;
    /**
     * Created on the first submit and reused on later ones.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name = getIntent().getStringExtra("name");
        email = getIntent().getStringExtra("email");
        setContentView(createView());
    }

    protected View createView() {
        // Converts 24dp to pixels for the current screen; at a density of 2.0 this gives 48px on
        // every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(padding, padding, padding, padding);

        TextView tipTv = new TextView(this);
        // A null email becomes an empty string, so the text never shows the word "null".
        tipTv.setText("A password reset mail was sent to " + (email == null ? "" : email)
                + ". Enter the password from the mail and choose a new one.");
        layout.addView(tipTv, matchWrap());

        mailPwdEt = passwordField("Password from the mail", "mail_password");
        layout.addView(mailPwdEt, matchWrap());
        newPwdEt = passwordField("New password", "new_password");
        layout.addView(newPwdEt, matchWrap());
        confirmPwdEt = passwordField("Repeat the new password", "confirm_password");
        layout.addView(confirmPwdEt, matchWrap());

        submitBtn = new Button(this);
        submitBtn.setTag("submit_button");
        submitBtn.setText("Submit");
        submitBtn.setTextColor(Color.WHITE);
        submitBtn.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
        layout.addView(submitBtn, matchWrap());
        return layout;
    }

    protected EditText passwordField(String hint, String tag) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTag(tag);
        et.setSingleLine();
        // The text class is combined with the password variation so the typed characters are
        // masked.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return et;
    }

    /**
     * A new instance is returned on each call, so every child view gets its own layout params.
     */
    protected static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * The checks run in order: name, mailed password, the rules in LoginInfo.validPassword, then
     * whether the two new passwords match. The first one that fails shows a toast and returns, so
     * nothing is sent.
     */
    protected void submit() {
        final String mailPwd = mailPwdEt.getText().toString();
        final String newPwd = newPwdEt.getText().toString();
        String confirmPwd = confirmPwdEt.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, UITools.getLocaleTextResource(R.string.username_not_null), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mailPwd)) {
            Toast.makeText(this, "Please enter the password from the mail", Toast.LENGTH_SHORT).show();
            return;
        }
        // Works as an out parameter: validPassword puts its message here when it returns false.
        OObject<String> errorMsg = new OObject<>();
        if (!LoginInfo.validPassword(newPwd, errorMsg)) {
            Toast.makeText(this, errorMsg.get(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPwd.equals(confirmPwd)) {
            Toast.makeText(this, "The two new passwords differ", Toast.LENGTH_SHORT).show();
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // The dialog cannot be cancelled, so it stays up until onSubmitted dismisses it.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.being_loading_data));
        progressDialog.show();
        // Disabling the button stops a second tap from starting a second thread; onSubmitted
        // enables it again.
        submitBtn.setEnabled(false);
        new Thread("SubmitPwd") {
            @Override
            public void run() {
                String error = null;
                try {
                    // Ends any current session first, so the login below runs as "name" with the
                    // mailed password.
                    HttpRequestClient.logout();
                    // A false login result is turned into an exception, so it takes the same error
                    // path as a network failure.
                    if (!HttpRequestClient.login(name, mailPwd, Credentials.LoginMode.manual, ATCompileUtil.AuthType.DEFAULT, false))
                        throw new Exception(UITools.getLocaleTextResource(R.string.login_fail));
                    // Runs inside the session opened by the login just above.
                    HttpRequestClient.updatePwdPost(mailPwd, newPwd);
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.submit_fail));
                } finally {
                    // Runs after both success and failure, so the session opened with the mailed
                    // password does not stay signed in.
                    HttpRequestClient.logout();
                }
                final String finalError = error;
                // Toasts and views may only be touched on the UI thread, so the result is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSubmitted(finalError);
                    }
                });
            }
        }.start();
    }

    /**
     * A null error means the password was changed.
     */
    protected void onSubmitted(String error) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        submitBtn.setEnabled(true);
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, UITools.getLocaleTextResource(R.string.modify_success), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, ModuleApiManager.getAuthApi().getLoginActivityClass());
        // CLEAR_TOP removes the activities above an existing login activity, so it comes back to
        // the front instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
