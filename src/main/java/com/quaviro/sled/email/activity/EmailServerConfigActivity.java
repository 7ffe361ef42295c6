/*
 * Edits the stored IMAP and SMTP host and port. On creation, initData fills the four fields from
 * the saved EmailServerConfig, or requests one from the server when none is saved. The request
 * runs through RxJava on an IO thread and fills the fields on the main thread. The save button
 * validates the four fields, calls EmailServerConfig.clean() and saves a new enabled config. The
 * account name travels from load to save in imapAddress's tag.
 */
package com.quaviro.sled.email.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.newcode.http.EmailHttpServiceApi;
import com.quaviro.sled.model.EmailServerConfig;
import com.quaviro.sled.util.LogPrint;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class EmailServerConfigActivity extends EmailBaseActivity {

    private View backView;
    private EditText imapAddress;
    private EditText imapPort;
    private EditText smtpAdress;
    private EditText smtpPort;
    private View postView;
    private Button remoteConfigBtn;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData writes into the EditText fields, so those views must already be bound by
        // initViews before it runs.
        setContentView(R.layout.email_activity_serverconfig);
        initData();

    }

    private void initData() {
        // A saved config takes precedence; the remote request is made only when nothing is stored.
        EmailServerConfig config = EmailServerConfig.getConfig();
        if(config!=null){
            // The tag holds the account name so that the save handler can copy it into the new
            // config.
            imapAddress.setTag(config.emailName);
            imapAddress.setText(config.receiveHost);
            imapPort.setText(config.receivePort);
            smtpAdress.setText(config.sendHost);
            smtpPort.setText(config.sendPort);
        }else{
            getRemoteConfig();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing here stops a pending request from delivering into views of a destroyed
        // activity.
        if (getRemoteConfigSubscription != null && !getRemoteConfigSubscription.isDisposed())
        {
            getRemoteConfigSubscription.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        imapAddress = (EditText) findViewById(R.id.imap_address);
        imapPort = (EditText) findViewById(R.id.imap_port);
        smtpAdress = (EditText) findViewById(R.id.smtp_address);
        smtpPort = (EditText) findViewById(R.id.smtp_port);
        postView = findViewById(R.id.postactionview);
        remoteConfigBtn = (Button) findViewById(R.id.email_getserverconfig);
    }

    /**
     * Holds the latest request so it can be disposed on a repeat call or in onDestroy; it is
     * reassigned on every getRemoteConfig call.
     */
    private DisposableObserver getRemoteConfigSubscription;
    private void getRemoteConfig()
    {
        // A running request is cancelled first, so repeated taps on the fetch button leave only
        // the newest one able to fill the fields.
        if (getRemoteConfigSubscription != null && !getRemoteConfigSubscription.isDisposed())
        {
            getRemoteConfigSubscription.dispose();
        }

        Observable.create(new ObservableOnSubscribe<EmailServerConfig>() {
            @Override
            public void subscribe(ObservableEmitter<EmailServerConfig> e) throws Exception {
                // This call runs on an IO-scheduler thread because of subscribeOn below.
                e.onNext(EmailHttpServiceApi.getEnterpriseEmailServer());
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getRemoteConfigSubscription = new DisposableObserver<EmailServerConfig>() {
                    @Override
                    public void onNext(EmailServerConfig emailServerConfig) {
                        // Without a config, the fields keep what they already held.
                        if(emailServerConfig==null){
                            LogPrint.debug("ServerConfigActivity", "获取邮件服务器配置信息异常");
                            return;
                        }

                        // If a setter throws partway, the fields set before it keep the new values
                        // and the rest keep the old ones.
                        try {
                            imapAddress.setTag(emailServerConfig.getEmailName());
                            imapAddress.setText(emailServerConfig.getReceiveHost());
                            imapPort.setText(emailServerConfig.getReceivePort());
                            smtpAdress.setText(emailServerConfig.getSendHost());
                            smtpPort.setText(emailServerConfig.getSendPort());
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogPrint.debug("ServerConfigActivity", "获取邮件服务器配置信息异常");
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is only logged, and the fields stay as they were.
                        LogPrint.debug("ServerConfigActivity", "获取邮件服务器配置信息异常");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        remoteConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRemoteConfig();

            }
        });

        postView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in this order: receive address, receive port, send port, send
                // address. The first empty one shows its toast and stops the save. Trimming is
                // used only for the check, so the saved values keep any spaces.
                if(TextUtils.isEmpty(imapAddress.getText().toString().trim())){
                    Toast.makeText(CMBaseActivity.currentActivity, "请输入收件地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(imapPort.getText().toString().trim())){
                    Toast.makeText(CMBaseActivity.currentActivity, "请输入收件端口号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(smtpPort.getText().toString().trim())){
                    Toast.makeText(CMBaseActivity.currentActivity, "请输入发件端口号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(smtpAdress.getText().toString().trim())){
                    Toast.makeText(CMBaseActivity.currentActivity, "请输入发件地址", Toast.LENGTH_SHORT).show();
                    return;
                }

                // EmailServerConfig.clean() runs before the new config is created and saved.
                EmailServerConfig.clean();
                EmailServerConfig config = new EmailServerConfig();
                config.receiveHost = imapAddress.getText().toString();
                config.receivePort = imapPort.getText().toString();
                config.sendHost = smtpAdress.getText().toString();
                config.sendPort = smtpPort.getText().toString();
                // A manually saved config is always marked enabled.
                config.isEnabled = true;
                // The tag is only set when a config was loaded; manual entry leaves it empty
                config.emailName = imapAddress.getTag() == null ? null : imapAddress.getTag().toString();
                config.save();
                Toast.makeText(CMBaseActivity.currentActivity, "配置已保存", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
