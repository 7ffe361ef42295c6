/*
 * Password login screen. createView builds the form in code; initViews prefills the name and, if
 * allowed, the stored password; initListeners wires the button and the forgot-password link. login
 * validates the input and starts a LoginThread whose callbacks post their UI work to the UI
 * thread. On success, onLoginSuccess runs the logged listeners and picks the next screen. The two
 * static notice fields are process-wide: other code sets them, and showPendingNotices reads and
 * clears them on each onResume. The remember-password choice lives in a private preferences file
 * and is written only after a successful login.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import bingo.sso.client.android.Credentials;

import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginThread;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ProgressDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The password login screen. It runs the login through LoginThread (token, device check, user
 * sync); on success the contact base data is synced first if this device has none for the user
 * (SyncDataActivity), then the main screen opens. It also shows why the user was logged out: a
 * login on another device (forceLogoutInfo) or a dialog queued by the auth API
 * (alertBuilderCreator).
 */
public class LoginActivity extends CMBaseActivity {

    /** A login on another device ended this session; set by the single-device receiver. */
    public static class ForceLogoutInfo {
        /**
         * Both fields may be null; a null field is simply left out of the notice text.
         */
        public String device;
        public Date time;
    }

    /**
     * The name of the private preferences file that holds only the remember-password flag.
     */
    protected static final String PREFS_NAME = "LoginActivity";
    /** Whether the password field is filled in with the stored password next time. */
    protected static final String KEY_REMEMBER_PWD = "rememberPwd";

    /**
     * Read and cleared by showPendingNotices, so each forced-logout notice appears once.
     */
    public static ForceLogoutInfo forceLogoutInfo;
    /** A dialog to show once on the login screen (for example the reason of a forced logout). */
    public static Method.Func1<Context, AlertDialog> alertBuilderCreator;

    protected EditText loginNameEt;
    protected EditText passwordEt;
    protected CheckBox rememberPwdCb;
    protected Button loginBtn;
    protected TextView forgetPwdTv;
    protected ProgressDialog progressDialog;
    /**
     * Only the latest login attempt is kept; an older one is disposed before it is replaced.
     */
    protected LoginThread loginThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createView());
    }

    /**
     * fillViewport lets the form fill a tall screen yet still scroll when the keyboard shrinks the
     * window.
     */
    protected View createView() {
        int dp16 = dp(16);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.WHITE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(32), dp(64), dp(32), dp16);
        // A ScrollView holds a single child, so the whole form sits in this one column.
        scrollView.addView(layout, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleTv = new TextView(this);
        titleTv.setText(getApplicationInfo().loadLabel(getPackageManager()));
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        titleTv.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
        titleTv.setGravity(Gravity.CENTER);
        layout.addView(titleTv, matchWrap(0, dp(40)));

        loginNameEt = new EditText(this);
        loginNameEt.setTag("login_name");
        loginNameEt.setHint("Account");
        loginNameEt.setSingleLine();
        loginNameEt.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(loginNameEt, matchWrap(0, dp(8)));

        passwordEt = new EditText(this);
        passwordEt.setTag("login_password");
        passwordEt.setHint("Password");
        passwordEt.setSingleLine();
        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordEt, matchWrap(0, dp(8)));

        rememberPwdCb = new CheckBox(this);
        rememberPwdCb.setText("Remember password");
        // The checkbox is hidden when the build does not allow saving passwords; the code below
        // then also ignores its state.
        rememberPwdCb.setVisibility(ATCompileUtil.ATLogin.IS_ALLOW_SAVE_PWD ? View.VISIBLE : View.GONE);
        layout.addView(rememberPwdCb, matchWrap(0, dp(8)));

        loginBtn = new Button(this);
        loginBtn.setTag("login_button");
        loginBtn.setText(UITools.getLocaleTextResource(R.string.login));
        loginBtn.setTextColor(Color.WHITE);
        loginBtn.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
        layout.addView(loginBtn, matchWrap(dp16, dp16));

        forgetPwdTv = new TextView(this);
        forgetPwdTv.setText("Forgot password?");
        forgetPwdTv.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
        forgetPwdTv.setGravity(Gravity.END);
        forgetPwdTv.setPadding(0, dp(8), 0, dp(8));
        layout.addView(forgetPwdTv, matchWrap(0, 0));
        return scrollView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The last login name is used first, then the stored login name. The password is filled in
        // only when saving is allowed, the user ticked the box at the last successful login, and a
        // stored password exists.
        SharedPrefManager spm = SharedPrefManager.getInstance(this);
        String lastName = spm.getLastLoginName();
        if (TextUtils.isEmpty(lastName)) lastName = spm.getLoginName();
        if (!TextUtils.isEmpty(lastName)) {
            loginNameEt.setText(lastName);
            if (ATCompileUtil.ATLogin.IS_ALLOW_SAVE_PWD
                    && getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_REMEMBER_PWD, false)) {
                String pwd = spm.getLoginPwd();
                if (!TextUtils.isEmpty(pwd)) {
                    passwordEt.setText(pwd);
                    rememberPwdCb.setChecked(true);
                }
            }
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        forgetPwdTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgetting the password is left entirely to the auth API.
                ModuleApiManager.getAuthApi().forgetPwd(LoginActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs in onResume so notices queued while the screen is hidden still show when the user
        // comes back.
        showPendingNotices();
    }

    /** Shows, once, why the last session ended. */
    protected void showPendingNotices() {
        // Each field is read and then cleared before use, so a notice is consumed even if showing
        // it throws.
        Method.Func1<Context, AlertDialog> creator = alertBuilderCreator;
        alertBuilderCreator = null;
        if (creator != null) {
            try {
                AlertDialog dialog = creator.invoke(this);
                if (dialog != null) dialog.show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        ForceLogoutInfo info = forceLogoutInfo;
        forceLogoutInfo = null;
        if (info != null) {
            // The device is added in parentheses and the time as "yyyy-MM-dd HH:mm" in the default
            // locale, each only when present.
            StringBuilder message = new StringBuilder("Your account was signed in on another device");
            if (!TextUtils.isEmpty(info.device)) message.append(" (").append(info.device).append(")");
            if (info.time != null)
                message.append(" at ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(info.time));
            message.append(". If this was not you, change your password.");
            new AlertDialog.Builder(this)
                    .setTitle(UITools.getLocaleTextResource(R.string.reminder))
                    .setMessage(message.toString())
                    .setPositiveButton(UITools.getLocaleTextResource(R.string.ok), null)
                    .show();
        }
    }

    protected void login() {
        // The name is trimmed but the password is not, so spaces inside a password count.
        String loginName = loginNameEt.getText().toString().trim();
        final String password = passwordEt.getText().toString();
        if (TextUtils.isEmpty(loginName)) {
            Toast.makeText(this, UITools.getLocaleTextResource(R.string.username_not_null), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "Please enter the password", Toast.LENGTH_SHORT).show();
            return;
        }
        // Captured now, because the checkbox may change while the login runs. It is applied only
        // on success.
        final boolean rememberPwd = ATCompileUtil.ATLogin.IS_ALLOW_SAVE_PWD && rememberPwdCb.isChecked();

        // The dialog is created once and reused. Cancelling it cancels the login and unlocks the
        // form again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(android.content.DialogInterface dialog) {
                    LoginThread.cancel();
                    setLoginEnabled(true);
                }
            });
        }
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.in_the_login));
        progressDialog.show();
        setLoginEnabled(false);

        if (loginThread != null) loginThread.dispose();
        loginThread = new LoginThread(this, loginName, password, true, Credentials.LoginMode.manual) {
            @Override
            protected void onSuccess(int loginNum, final DUserModel userModel) {
                // Saved only on success, so a failed attempt keeps the previous remember choice.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_REMEMBER_PWD, rememberPwd).apply();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        onLoginSuccess(userModel);
                    }
                });
            }

            @Override
            protected void onError(Throwable e, final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        setLoginEnabled(true);
                        String msg = TextUtils.isEmpty(errorMsg) ? UITools.getLocaleTextResource(R.string.login_fail) : errorMsg;
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            protected void onCancel(Throwable e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        setLoginEnabled(true);
                    }
                });
            }
        };
        loginThread.setCheckTimeOut(true);
        loginThread.start();
    }

    /**
     * After login: the logged listeners run, then either the data sync screen (no contact base
     * data on this device yet) or the main screen opens. A pending "appCode" goes back through the
     * welcome screen, which opens that app.
     */
    protected void onLoginSuccess(DUserModel userModel) {
        // The listeners are iterated over a copy, so a listener that changes the list does not
        // break the loop. An exception in one listener does not stop the others.
        IAuthApi authApi = ModuleApiManager.getAuthApi();
        List<Method.Action1<Activity>> listeners = authApi.getLoggedListenerList();
        if (listeners != null) {
            for (Method.Action1<Activity> listener : new java.util.ArrayList<>(listeners)) {
                try {
                    listener.invoke(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        // Falls back to the auth API's login info when the thread delivers no user.
        String userId = userModel != null ? userModel.getUserId() : authApi.getLoginInfo().getUserId();
        Bundle extras = getIntent().getExtras();
        Intent intent;
        // The sync screen opens only when the contact module is enabled and has no base data for
        // this user. The incoming extras are forwarded either way, so a pending appCode reaches
        // the next screen.
        if (SyncDataActivity.isModuleEnabled(ModuleApiManager.getContactApi()) && !ModuleApiManager.getContactApi().hasBaseData(userId)) {
            intent = authApi.makeSyncDataActivityIntent(this, userId);
            if (extras != null) intent.putExtras(extras);
            intent.putExtra("userId", userId);
        } else {
            intent = SyncDataActivity.makeNextIntent(this, extras);
        }
        startActivity(intent);
        // Finishing removes the login screen, so Back from the next screen does not return here.
        finish();
    }

    /**
     * The fields are locked while a login runs, so the input cannot change under it.
     */
    protected void setLoginEnabled(boolean enabled) {
        loginBtn.setEnabled(enabled);
        loginNameEt.setEnabled(enabled);
        passwordEt.setEnabled(enabled);
    }

    /**
     * Dismiss is guarded because the window may already be gone when a late callback arrives.
     */
    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the window. The thread is disposed so it
        // cannot call back into a destroyed screen.
        dismissProgress();
        if (loginThread != null) loginThread.dispose();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving the login screen leaves the app; nothing behind it can be used logged out.
        moveTaskToBack(true);
    }

    /**
     * For example, dp(16) at density 2.0 gives 32 px; the cast drops any fraction.
     */
    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Full width and wrapped height, with only the vertical margins set by the caller.
     */
    protected static LinearLayout.LayoutParams matchWrap(int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        lp.bottomMargin = bottomMargin;
        return lp;
    }
}
