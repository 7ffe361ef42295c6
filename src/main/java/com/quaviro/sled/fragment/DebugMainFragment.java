/*
 * Builds a debug menu in which initViews binds each row and seeds the three switches from
 * SharedPrefManager, and initListeners wires each row to its action. Switch changes write the
 * preference first and then apply it. Logcat recording starts or stops at once, while the
 * certificate and HTTP-record switches reset the global OkHttp client and refresh module services.
 * The message test runs in two steps: sendLargeMessageHandle opens a contact selector and a
 * confirm dialog, then sendLargeMessage sends on a background thread while posting progress to the
 * UI thread. A self-reposting runnable refreshes the recorded location text every second until the
 * activity finishes.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.LinkShortCutTestFragment;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.RecordLocationService;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SwitchView1;
import com.fatangare.logcatviewer.utils.LogcatViewer;
import com.prateekj.snooper.networksnooper.activity.HttpCallListActivity;

/**
 * Debug screen. Switches persisted in shared preferences, shortcuts to logcat and HTTP records,
 * server config and developer pages, the load, feature and shortcut test pages, and a send of
 * 1000 test messages.
 */
public class DebugMainFragment extends CMBaseFragment {
    protected View backView;
    protected View versionLayout;
    protected TextView versionTextView;
    protected View changeServerConfigLayout;
    protected View developerLayout;
    protected View passwordLoginLayout;
    protected SwitchView1 logcatEnableView;
    protected SwitchView1 ignoreCerVerificationEnableView;
    protected SwitchView1 httpRecordEnableView;
    protected View gotoHttpRecordListLayout;
    protected View openLogcatLayout;
    protected View sendLargeMessageLayout;
    protected View loginRecordLayout;
    protected View pressureTestLayout;
    protected View commonTestLayout;
    protected View shortcutTestLayout;
    protected TextView recordLocationTextView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.debug_main_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        versionLayout = findViewById(R.id.version_layout);
        versionTextView = (TextView)findViewById(R.id.version_text_view);

        changeServerConfigLayout = findViewById(R.id.change_server_config_layout);
        passwordLoginLayout = findViewById(R.id.password_login_layout);
        logcatEnableView = (SwitchView1)findViewById(R.id.logcat_enable_view);
        ignoreCerVerificationEnableView = (SwitchView1)findViewById(R.id.ignore_cer_verification_enable_view);
        httpRecordEnableView = (SwitchView1)findViewById(R.id.http_record_enable_view);
        // Each switch starts from the flag stored through the application instance, so the screen
        // shows the persisted state on entry.
        logcatEnableView.setChecked(SharedPrefManager.isLogcatRecordEnable(BaseApplication.Instance));
        ignoreCerVerificationEnableView.setChecked(SharedPrefManager.isIgnoreCerVerificationEnable(BaseApplication.Instance));
        httpRecordEnableView.setChecked(SharedPrefManager.isHttpRecordEnable(BaseApplication.Instance));
        gotoHttpRecordListLayout = findViewById(R.id.goto_http_record_list_layout);
        openLogcatLayout = findViewById(R.id.open_logcat_layout);
        sendLargeMessageLayout = findViewById(R.id.send_large_message_layout);
        developerLayout = findViewById(R.id.developer_layout);

        loginRecordLayout = findViewById(R.id.login_record_layout);
        pressureTestLayout = findViewById(R.id.pressure_test_layout);
        commonTestLayout = findViewById(R.id.common_test_layout);
        shortcutTestLayout = findViewById(R.id.shortcut_test_layout);

        recordLocationTextView = (TextView)findViewById(R.id.record_location_text_view);

        // The version name gets a "V" prefix, so 2.3.1 shows as "V2.3.1"; tapping the row opens
        // the about screen from the setting module.
        versionTextView.setText("V" + AppGlobal.versionName);

        initRecordLocationView();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        versionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ModuleApiManager.getSettingApi().getAboutActivityIntent(getActivity2());
                startActivity(intent);
            }
        });

        changeServerConfigLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Any exception from the discovery module is only printed, so a failed open
                    // leaves the user on this screen with no message.
                    ModuleApiManager.getDiscoveryApi().invoke(getActivity2(), "[OpenBuiltIn] \n key=ServerConfigSetting", null);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        passwordLoginLayout.setOnClickListener(new View.OnClickListener() {
            protected EditText editText;
            // Fixed code that the dialog text is compared with on confirm; a mismatch posts a
            // toast and starts nothing.
            protected String pwd = "YOUR_DEBUG_CODE";

            @Override
            public void onClick(View v) {

                CommonDialog2.Builder dialogBuilder = new CommonDialog2.Builder(getActivity2());
                dialogBuilder.isEdit(true);
                dialogBuilder.setTitle("提示");
                dialogBuilder.setMessage("请输入校验码");
                dialogBuilder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View layoutView , int itemPosition) {
                        // editText was set right after create() and before show(), so it is
                        // available when a button tap runs this.
                        if (!StringUtil.isEqualsNoCaseEmptyOrNull(pwd, editText.getText().toString())) {
                            CMBaseApplication.Instance.postToast("校验码不对，请联系管理员", 0);
                            return;
                        }
                        Intent intent = new Intent(getActivity2(), ModuleApiManager.getAuthApi().getUserPwdActivityCls());
                        startActivity(intent);
                    }
                });

                CommonDialog2 dialog = dialogBuilder.create();

                // 获取文本编辑框实例
                editText = (EditText) dialog.findViewById(R.id.edit_text);
                dialog.show();
            }
        });

        logcatEnableView.setOnCheckedChangedListener(new SwitchView1.OnCheckedChangedListener() {
            @Override
            public void onChanged(View sender, boolean isChecked) {
                // The flag is saved before recording starts or stops, so the stored value follows
                // the switch either way.
                SharedPrefManager.setLogcatRecordEnable(BaseApplication.Instance, isChecked);
                if(isChecked) {
                    CMBaseApplication.Instance.startLogcatRecord();
                }
                else {
                    CMBaseApplication.Instance.stopLogcatRecord();
                }
            }
        });
        ignoreCerVerificationEnableView.setOnCheckedChangedListener(new SwitchView1.OnCheckedChangedListener() {
            @Override
            public void onChanged(View sender, boolean isChecked) {
                // The new flag is saved first; the global OkHttp client is then reset and module
                // services refreshed, both after the save.
                SharedPrefManager.setIgnoreCerVerificationEnable(BaseApplication.Instance, isChecked);
                CMOkHttpClientFactory.resetGlobalOkHttpClient();
                ServerConfigManager.changeModuleServices();//为了更新一些已经创建了的OKHttpClient
            }
        });
        httpRecordEnableView.setOnCheckedChangedListener(new SwitchView1.OnCheckedChangedListener() {
            @Override
            public void onChanged(View sender, boolean isChecked) {
                // Same sequence as the certificate switch: save, reset the global client, then
                // refresh module services.
                SharedPrefManager.setHttpRecordEnable(BaseApplication.Instance, isChecked);
                CMOkHttpClientFactory.resetGlobalOkHttpClient();
                ServerConfigManager.changeModuleServices();//为了更新一些已经创建了的OKHttpClient
            }
        });
        gotoHttpRecordListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity2(), HttpCallListActivity.class);
                startActivity(intent);
            }
        });
        openLogcatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the logcat viewer from the logcatviewer library on the current activity.
                LogcatViewer.showLogcatLoggerView(getActivity2());
            }
        });
        sendLargeMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLargeMessageHandle();
            }
        });
        developerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Catches Throwable, wider than the server-config row's Exception, so errors
                    // are also printed instead of escaping the click handler.
                    ModuleApiManager.getDiscoveryApi().invoke(getContext(), "[OpenBuiltIn]\n" +
                            "key=WeexDeveloper", null);
                }catch (Throwable ex){
                    ex.printStackTrace();
                }
            }
        });

        loginRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login record, pressure test, common test and shortcut test rows each start
                // NormalFragmentActivity with their own fragment class.
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), LoginRecordListFragment.class);
                startActivity(intent);
            }
        });
        pressureTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(NormalFragmentActivity.makeIntent(getContext(), PressureTestFragment.class));
            }
        });
        commonTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(NormalFragmentActivity.makeIntent(getContext(), CommonTestFragment.class));
            }
        });
        shortcutTestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(NormalFragmentActivity.makeIntent(getContext(), LinkShortCutTestFragment.class));
            }
        });
    }

    protected void sendLargeMessageHandle(){
        // Sending needs a logged-in user; otherwise a toast is posted and no selector opens.
        if(!ModuleApiManager.getAuthApi().isLogin()){
            BaseApplication.Instance.postToast("未登录", 0);
            return;
        }

        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
        // The selector callback shows a confirm dialog naming the chosen contact, then finishes
        // the selector right away. The dialog is built on getActivity2(), so it stays up after the
        // selector closes.
        Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getContext(), paramContext, new IContactApi.OnSingleSelectedListener() {
            @Override
            public boolean onSelected(final Activity selectorActivity, final SelectorModel selectorModel) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity2()).setTitle("提示").setMessage(String.format("确定发送给%s吗？", selectorModel.getName()))
                        .setPositiveButton(getString2(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button starts the send; cancel just dismisses
                                // the dialog.
                                sendLargeMessage(selectorModel);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString2(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                Dialog dialog = alertBuilder.create();
                dialog.show();
                selectorActivity.finish();
                return true;
            }
        });
        getActivity2().startActivity(intent);
    }

    protected void sendLargeMessage(final SelectorModel selectorModel){
        // The start time is taken on the UI thread before the worker starts, so the reported
        // seconds include dialog setup.
        final long startTime = System.currentTimeMillis();
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在发送测试数据...");
        // The dialog is not cancelable, so it stays up until success or error is shown at the end.
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread thread = new Thread(){
            // Holds the failure that ended the loop; the final UI runnable checks it to choose
            // between the success and error message.
            Throwable ex;

            @Override
            public void run() {
                super.run();

                long lastShowProgressTime = 0;
                try {
                    // Sends 1000 text messages, each with the test text followed by its index, 0
                    // to 999.
                    for(int i=0;i<1000;i++) {
                        long timeNow = System.currentTimeMillis();
                        // Progress is throttled to one post per 500 ms. Since lastShowProgressTime
                        // starts at 0, index 0 always shows; with the 10 ms sleep, later updates
                        // land roughly every 50 indexes.
                        if(timeNow - lastShowProgressTime > 500) {
                            // A final copy of the loop index, because the anonymous Runnable
                            // cannot capture the changing i.
                            final int finalI = i;
                            runOnUiThread(new Runnable(){
                                public void run(){
                                    progressDialog.setMessage("正在发送测试数据:" + finalI);
                                }
                            });

                            lastShowProgressTime = timeNow;
                        }

                        // Builds a text message addressed by the selected contact's code, id, name
                        // and talk type, and converts it with toDModel for the message center to
                        // save and send.
                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(selectorModel.getECode(),
                                selectorModel.getId(), selectorModel.getName(), selectorModel.getTalkWithType(), BaseMessageModel.MSG_TYPE_TEXT, "测试" + i).toDModel();
                        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);

                        // The 10 ms pause means 1000 messages take at least about 10 seconds, plus
                        // send time.
                        SystemClock.sleep(10);
                    }
                } catch (Throwable ex) {
                    this.ex = ex;
                    ex.printStackTrace();
                }

                // Runs after the loop whether it completed or stopped on an exception.
                runOnUiThread(new Runnable(){
                    public void run(){
                        // Whole seconds, truncated: 12,800 ms gives 12.
                        final int second = (int) ((System.currentTimeMillis() - startTime) / 1000);

                        // The update broadcast goes out in both outcomes, so the message center
                        // refreshes with whatever was saved before any failure.
                        Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
                        BaseApplication.Instance.sendLocalBroadcast(intent);

                        if (ex == null) {
                            LogPrint.error(String.format("执行完毕", second));
                            progressDialog.success(String.format("执行完毕,耗时%s秒", second), null);
                        } else {
                            LogPrint.error(String.format("执行失败,耗时%s秒", second));
                            progressDialog.error(String.format("执行失败,耗时%s秒", second), null);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * 每秒刷新一次记录的定位信息，直到页面结束
     */
    protected void initRecordLocationView() {
        Runnable updateLocationViewRunnable = new Runnable() {
            @Override
            public void run() {
                // The only exit from the repeat loop: once the activity is finishing, the runnable
                // stops reposting itself.
                if(getActivity2().isFinishing())
                    return;

                // Shows the current time in milliseconds with the last longitude and latitude held
                // in static fields of RecordLocationService.
                recordLocationTextView.setText(String.format("%s,(%s,%s)", System.currentTimeMillis(), RecordLocationService.lastLongitude, RecordLocationService.lastLatitude));
                recordLocationTextView.postDelayed(this, 1000);
            }
        };

        // The first run is immediate, so the text is filled during initViews rather than a second
        // later.
        updateLocationViewRunnable.run();
    }

}
