/*
 * Reads the "userId" extra in onCreate and calls startSync. startSync sends a user who is not
 * logged in to login, goes straight to goNext when the contact module is not enabled, and
 * otherwise starts SyncService through SyncConnection. The service reports to syncHandler:
 * progress updates the status text, success marks the login and moves on, and failure shows the
 * retry and logout buttons. The syncing flag ties these together: it blocks a second start and the
 * back key, and it makes the handler drop messages while no sync is running. onDestroy unbinds the
 * service.
 */
package com.quaviro.sled.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.service.SyncService;
import com.quaviro.sled.util.UITools;

/**
 * Runs SyncService's full sync (server config, system settings, contacts, accounts, apps, link extends, messages, disk
 * config, interaction nodes, ...) for the user in the "userId" extra after a login or an enterprise
 * change, showing its progress, then marks the base data as there and opens the main screen. A failed
 * sync can be retried, or abandoned by logging out.
 */
public class SyncDataActivity extends CMBaseActivity {
    protected ProgressBar progressBar;
    protected TextView statusTv;
    protected Button retryBtn;
    protected Button logoutBtn;
    protected String userId;
    protected boolean syncing;

    /**
     * Where the user goes once logged in with data: the main screen, or the welcome screen when
     * an "appCode" extra asks to open an app directly.
     */
    public static Intent makeNextIntent(Context context, Bundle extras) {
        Intent intent;
        // For example, extras holding appCode "x" give the welcome intent with all the extras
        // copied in. Null extras or an empty appCode give the main intent, which carries no
        // extras.
        if (extras != null && !TextUtils.isEmpty(extras.getString("appCode"))) {
            intent = ModuleApiManager.getLauncherApi().makeWelcomeActivityIntent(context);
            intent.putExtras(extras);
        } else {
            intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(context);
        }
        return intent;
    }

    /** Whether the API belongs to an installed module (module APIs report this through EmptyApi). */
    public static boolean isModuleEnabled(Object api) {
        // null gives false, any object that is not an EmptyApi gives true, and an EmptyApi answers
        // through its own isEnable.
        return api != null && (!(api instanceof EmptyApi) || ((EmptyApi) api).isEnable());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getStringExtra("userId");
        setContentView(createView());
        // The sync starts as soon as the screen is built, without waiting for a tap.
        startSync();
    }

    protected View createView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        // 32dp of padding on every side; the status text gets half of it above and below.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusTv = new TextView(this);
        statusTv.setGravity(Gravity.CENTER);
        statusTv.setPadding(0, padding / 2, 0, padding / 2);
        layout.addView(statusTv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        retryBtn = new Button(this);
        retryBtn.setTag("retry_button");
        retryBtn.setText("Retry");
        retryBtn.setTextColor(Color.WHITE);
        retryBtn.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
        layout.addView(retryBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        logoutBtn = new Button(this);
        logoutBtn.setTag("logout_button");
        logoutBtn.setText("Log out");
        layout.addView(logoutBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSync();
            }
        });
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is only reachable while no sync is running, because showState hides
                // it during a run.
                ModuleApiManager.getAuthApi().cancellation(SyncDataActivity.this);
            }
        });
    }

    /**
     * While running, the spinner shows and both buttons are gone. When stopped, the spinner is
     * INVISIBLE and so keeps its space, and the buttons appear under the message.
     */
    protected void showState(boolean running, String message) {
        progressBar.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
        retryBtn.setVisibility(running ? View.GONE : View.VISIBLE);
        logoutBtn.setVisibility(running ? View.GONE : View.VISIBLE);
        statusTv.setText(message);
    }

    protected void startSync() {
        // Ignores the call while a sync is already running.
        if (syncing) return;
        // A user who is not logged in is sent to the login screen, and this screen closes.
        if (!ModuleApiManager.getAuthApi().isLogin()) {
            ModuleApiManager.getAuthApi().goLoginActivity(this);
            finish();
            return;
        }
        final IContactApi contactApi = ModuleApiManager.getContactApi();
        if (!isModuleEnabled(contactApi)) {
            goNext();
            return;
        }
        // The flag is set before starting, so the handler accepts the service's messages.
        syncing = true;
        showState(true, UITools.getLocaleTextResource(R.string.being_loading_data));
        // The first call binds the service; a retry reuses the binder already held by
        // syncConnection.
        syncConnection.startSync(this);
    }

    /** Binds SyncService and runs its full sync, whose messages go to the handler (SyncDataActivity, SyncFragmentNew). */
    public static class SyncConnection implements ServiceConnection {
        /**
         * Given by the owner and passed to the binder on connect, so the service's messages reach
         * that owner.
         */
        protected final Handler handler;
        protected SyncService.SyncBind syncBind;

        public SyncConnection(Handler handler) {
            this.handler = handler;
        }

        /**
         * When already bound, the sync starts at once. Otherwise binding is requested, and
         * onServiceConnected starts the sync once the connection is up.
         */
        public void startSync(Context context) {
            if (syncBind != null)
                syncBind.startSync();
            else
                context.bindService(new Intent(context, SyncService.class), this, Context.BIND_AUTO_CREATE);
        }

        /**
         * Clears the binder's handler before unbinding, so the service stops posting to a closing
         * screen; does nothing if the service never connected.
         */
        public void unbind(Context context) {
            if (syncBind != null) {
                syncBind.setHandler(null);
                context.unbindService(this);
                syncBind = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for a binder returned within the same process.
            syncBind = (SyncService.SyncBind) service;
            syncBind.setHandler(handler);
            syncBind.startSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, the next startSync binds again instead of calling a lost binder.
            syncBind = null;
        }
    }

    /** SyncService's messages: 15 start, 16 progress (arg1 of arg2 tasks), 12 end, 13 success, 11 failure. */
    protected Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages after a success, a failure or finish are dropped; codes 15 and 12 fall
            // through with no action.
            if (!syncing || isFinishing()) return;
            if (msg.what == 16) {
                // For example, arg1 3 and arg2 10 show the loading text followed by "3/10".
                showState(true, UITools.getLocaleTextResource(R.string.being_loading_data) + " " + msg.arg1 + "/" + msg.arg2);
            } else if (msg.what == 13) {
                syncing = false;
                // the base data is there: LoginActivity goes straight on next time
                ModuleApiManager.getContactApi().userLoginMark();
                goNext();
            } else if (msg.what == 11) {
                // Clearing the flag lets retry start again and lets the back key work.
                syncing = false;
                showState(false, UITools.getLocaleTextResource(R.string.login_sync_fail));
            }
        }
    };

    /**
     * Field initializers run in textual order, so syncHandler is already set here; declaring this
     * field above it would pass null.
     */
    protected SyncConnection syncConnection = new SyncConnection(syncHandler);

    @Override
    protected void onDestroy() {
        // Safe to call when the service never connected, since unbind checks its binder first.
        syncConnection.unbind(this);
        super.onDestroy();
    }

    protected void goNext() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Works on a copy so the intent's own extras stay intact, and drops userId so it is
            // not passed on to the next screen.
            extras = new Bundle(extras);
            extras.remove("userId");
        }
        startActivity(makeNextIntent(this, extras));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key does nothing while a sync is running.
        if (syncing) return;
        super.onBackPressed();
    }
}
