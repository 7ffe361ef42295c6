/*
 * Handles shortcut and link launches by turning intent extras into an app launch, a discovery
 * action, or a chat screen. handle runs once in onCreate. It first requires a logged-in user, and
 * otherwise sends the user to login. A non-empty action_params value either starts an app by its
 * code or is passed to the discovery API, whose callback sets the result and finishes. Otherwise
 * an action_name of "_chat" opens a conversation from the type, name and id extras. onStop
 * finishes the activity whenever it is not the application's current activity, which also covers
 * the app-launch branch that never calls finish itself.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import bingo.lightapp.ICallback;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UITools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HandleLinkShortcutActionActivity extends CMBaseActivity {
    /**
     * authApi is resolved when the instance is created and is used for the login check in handle.
     */
    protected IAuthApi authApi = ModuleApiManager.getAuthApi();

    /**
     * These are the intent extra keys that shortcut callers use to describe the action to run.
     */
    public final static String NAME_FLAG = "_name";
    public final static String ID_FLAG = "_id";
    public final static String CHAT_NAME = "_chat";
    public final static String TALK_WITH_TYPE_FLAG = "talk_with_type";
    public final static String ACTION_NAME_FLAG = "action_name";
    public final static String ACTION_PARAMS_FLAG = "action_params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_handle_shortcut_activity_layout);
        handle();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The check is this.equals(currentActivity). Once another screen has taken over, this
        // trampoline activity closes itself instead of staying in the back stack.
        if(! equals(CMBaseApplication.currentActivity)){
            finish();
        }
    }

    private void handle() {
        // Without login, nothing in the intent is acted on. The user gets a toast and the login
        // screen instead.
        if(! authApi.isLogin()){
            Toast.makeText(this, UITools.getLocaleTextResource(R.string.please_login_app), Toast.LENGTH_LONG).show();
            ModuleApiManager.getAuthApi().goLoginActivity(this);
            finish();
            return;
        }

        Intent intent = getIntent();
        if(intent == null){
            finish();
            return;
        }

        String actionParams = intent.getStringExtra(ACTION_PARAMS_FLAG);
        String actionName = intent.getStringExtra(ACTION_NAME_FLAG);
        Map<String, String> extras = new HashMap<>();
        // Every discovery call is sent with takeScreenShot set to "0".
        extras.put("takeScreenShot", "0");

        LogPrint.debug("HandleLinkShortcutActionActivity", "actionParams:" + actionParams);
        if(! TextUtils.isEmpty(actionParams)){
            if(actionParams.startsWith("local://MyOpenApp4Shortcut?appCode=") ){
                String appCode = Uri.parse(actionParams).getQueryParameter("appCode");
                String appUrl = Uri.parse(actionParams).getQueryParameter("appUrl");
                AppModel appModel = AppModel.getByCode(appCode);
                ModuleApiManager.getAppApi().startApp(this, appModel);
            } else {
                // 不在此处结束，由回调结束页面
                try {
                    LogPrint.debug("HandleLinkShortcutActionActivity", "ActivityManager.getActivities:" + ActivityManager.getActivities());
                    // Finishing is left to the callback. Each of its three methods sets a result
                    // code and then finishes.
                    ModuleApiManager.getDiscoveryApi().invoke(this, actionParams, extras, new ICallback() {
                        @Override
                        public void success() {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void success(Object val) {
                            Intent data = new Intent();
                            data.putExtra("result", (Serializable) val);
                            // The callback value is returned to the caller as the "result" extra
                            // with RESULT_OK.
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }

                        @Override
                        public void error(Object val) {
                            Intent data = new Intent();
                            data.putExtra("result", (Serializable) val);
                            // Errors are returned as RESULT_CANCELED, with the error value under
                            // the same "result" key.
                            setResult(Activity.RESULT_CANCELED, data);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // If invoke throws, no callback will arrive, so the activity finishes here.
                    finish();
                }
            }
        } else if(CHAT_NAME.equals(actionName)) {
            try {
                // A missing or non-numeric type throws NumberFormatException, which is caught; the
                // finally block still finishes the activity.
                int talkWithType = Integer.parseInt(intent.getStringExtra(TALK_WITH_TYPE_FLAG));
                String talkWithName = intent.getStringExtra(NAME_FLAG);
                String talkWithId = intent.getStringExtra(ID_FLAG);

                // 类型 5 为应用号会话，取其最新名称
                if (!TextUtils.isEmpty(talkWithId) && talkWithType == DChatConversationModel.TALK_WITH_TYPE_ACCOUNT) {
                    // The saved name is replaced only when the account is found and has a
                    // non-empty name. Otherwise the name from the intent is used.
                    DAccountModel apiAccount = DAccountModel.getById(talkWithId);
                    if (apiAccount != null && !TextUtils.isEmpty(apiAccount.getName())) {
                        talkWithName = apiAccount.getName();
                    }
                }

                // The chat opens with a null second argument, and the id, name and numeric type
                // come from the intent.
                ModuleApiManager.getMsgCenterApi().goToActivityChat(this, null, talkWithId, talkWithName, talkWithType);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                finish();
            }
        } else {
            // If there are no action params and the action is not a chat, the activity simply
            // closes.
            finish();
        }
    }
}
