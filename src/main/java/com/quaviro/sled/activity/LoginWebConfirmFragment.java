/*
 * Builds a confirm-or-cancel screen in code and registers the scanned key through
 * LoginHelper.LoginByQcode. Only when that call's callback runs does it store the nonce and enable
 * the confirm button. Either button then goes through doLogin, which sends the chosen action with
 * key and nonce on a background thread. It then returns to the UI thread to toast the outcome and
 * either close the screen or re-enable the buttons. The key and nonce fields are the state shared
 * between the registration callback and doLogin.
 */
package com.quaviro.sled.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginHelper;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.util.Method;

import java.util.Map;

/**
 * Confirms a desktop or web login from a scanned QR code ("key" extra). The scan is first
 * registered with the SSO server (it answers a nonce); the user then confirms or cancels, and the
 * screen closes.
 */
public class LoginWebConfirmFragment extends CMBaseFragment {
    /**
     * Read from the intent in onViewCreated and passed on unchanged, even when the extra is
     * absent.
     */
    protected String key;
    /**
     * Null until the LoginByQcode callback runs; the cancel button and the failure path both test
     * it.
     */
    protected String nonce;
    protected TextView messageView;
    protected Button confirmBtn;
    protected Button cancelBtn;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 24 dp converted to pixels for this screen's density, e.g. 48 px at density 2.0; used for
        // the padding and for the confirm button's top margin.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);

        messageView = new TextView(getActivity());
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageView.setText("Checking the login request...");
        layout.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        confirmBtn = new Button(getActivity());
        confirmBtn.setText("Log in on the computer");
        confirmBtn.setTag("confirm");
        confirmBtn.setTextColor(Color.WHITE);
        confirmBtn.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
        // Stays disabled until the registration callback runs, so CONFIRM cannot be sent before a
        // nonce is held.
        confirmBtn.setEnabled(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        layout.addView(confirmBtn, lp);

        cancelBtn = new Button(getActivity());
        cancelBtn.setText("Cancel login");
        cancelBtn.setTag("cancel");
        layout.addView(cancelBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before LoginByQcode below, which needs it; the views already exist because
        // onCreateView2 ran first.
        key = getIntent().getStringExtra("key");
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin(LoginHelper.LoginActionType.CONFIRM);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any nonce arrives, cancelling only closes the screen and sends nothing to
                // the server.
                if (nonce == null) {
                    finish();
                    return;
                }
                doLogin(LoginHelper.LoginActionType.CANCEL);
            }
        });
        // Until this callback runs, the message keeps its "Checking" text and confirm stays
        // disabled.
        LoginHelper.LoginByQcode(getActivity(), key, new Method.Action1<Map<String, String>>() {
            @Override
            public void invoke(Map<String, String> result) {
                // Whatever the map holds under "nonce" is stored, and confirm is enabled in either
                // case.
                nonce = result.get("nonce");
                messageView.setText("Log in on the computer with this account?");
                confirmBtn.setEnabled(true);
            }
        });
    }

    protected void doLogin(final LoginHelper.LoginActionType actionType) {
        // Both buttons are disabled while the request runs, so a second tap cannot start another
        // request in parallel.
        confirmBtn.setEnabled(false);
        cancelBtn.setEnabled(false);
        // LoginHelper.doLogin is a blocking call that returns a boolean, so it runs on its own
        // thread.
        new Thread("LoginWebConfirm") {
            @Override
            public void run() {
                String error = null;
                boolean ok = false;
                try {
                    ok = LoginHelper.doLogin(actionType, key, nonce);
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = e.getMessage();
                }
                // Copied into final locals so the anonymous Runnable can capture them.
                final boolean success = ok;
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have left its activity while the request ran; in that
                        // case nothing is shown.
                        if (getActivity() == null) return;
                        if (success) {
                            Toast.makeText(getActivity(), actionType == LoginHelper.LoginActionType.CONFIRM
                                    ? "Logged in on the computer" : "Login cancelled", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getActivity(), message == null ? "The request failed" : message, Toast.LENGTH_SHORT).show();
                            // After a failure, confirm comes back only if a nonce is held, and
                            // cancel always comes back.
                            confirmBtn.setEnabled(nonce != null);
                            cancelBtn.setEnabled(true);
                        }
                    }
                });
            }
        }.start();
    }
}
