/*
 * Runs the forgot-password screen: it checks the typed user name and email, sends a reset request,
 * and on success opens SubmitPwdActivity with both values. A submit click first checks the
 * network, then isPass trims and validates the fields, shows the progress dialog, and starts the
 * request in submitDataThread. The request runs off the main thread, and its result is posted to
 * mHandler as a Message. The handler dismisses the dialog, shows a toast, and on success moves to
 * the next screen. The name and email fields are set by isPass, and both the request and the
 * success branch read them later.
 */
package com.quaviro.sled.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.authentication.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.AuthService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class ForgetPwdActivity extends CMBaseActivity {
    private EditText nameEt, emailEt;
    private View submitView;
    private Button backBtn;
    private ProgressDialog mProgressDialog;
    private String name;
    private String email;
    private TextView tipTv;//提示信息

    /**
     * These values are message codes shared by the request observer and mHandler: 0 marks a failed
     * reset and 1 marks a successful one.
     */
    private static final int REQUEST_FAIL_CODE=0;
    private static final int REQUEST_SUCCESS_CODE=1;

    /**
     * 控制提交数据结果
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // msg.obj always carries the text to show. It is the server message on success, or a
            // formatted error on failure.
            switch (msg.what) {
                case REQUEST_FAIL_CODE:
                    // The dialog is non-null here because isPass always calls bindProgressDialog
                    // before starting the request.
                    mProgressDialog.dismiss();

                    String failResult = (String)msg.obj;
                    // A null or empty error text falls back to the localized "request failed, try
                    // again" string, so the toast is never blank.
                    if(TextUtils.isEmpty(failResult)){
                        failResult = UITools.getLocaleTextResource(R.string.request_failed_try_again);
                    }
                    Toast.makeText(ForgetPwdActivity.this, failResult, Toast.LENGTH_SHORT).show();

                    break;
                case REQUEST_SUCCESS_CODE:
                    mProgressDialog.dismiss();
                    String successResult = (String)msg.obj;
                    Toast.makeText(ForgetPwdActivity.this, successResult, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ForgetPwdActivity.this, SubmitPwdActivity.class);
                    // These are the trimmed values captured by isPass when the user pressed
                    // submit, so the next screen gets exactly what was sent.
                    intent.putExtra("name",name);
                    intent.putExtra("email",email);
                    startActivity(intent);
                    // Finishing removes this screen, so pressing back on SubmitPwdActivity does
                    // not return to the email form.
                    finish();
                    break;
                default:break;
            }
        }
    };

    /**
     * Holds the most recently created instance; assigned in onCreate and cleared in onDestroy.
     */
    public static ForgetPwdActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd_layout);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only while it still points at this instance. An older instance
        // destroyed after a newer one was created cannot wipe the newer reference.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    protected void initViews() {
        super.initViews();
        nameEt = (EditText) findViewById(R.id.name_et);
        emailEt = (EditText) findViewById(R.id.email_et);
        submitView = findViewById(R.id.submit_view);
        backBtn = (Button) findViewById(R.id.back_btn);
        tipTv = (TextView) findViewById(R.id.tip_tv);
        // The tip text starts with an inline icon built by getTextValue.
        tipTv.setText(getTextValue());

        // The name is prefilled with the last login name only when the field is empty, so text
        // already in the field is kept.
        if (TextUtils.isEmpty(nameEt.getText())){
            nameEt.setText(SharedPrefManager.getInstance(this).getLastLoginName());
        }
    }

    private SpannableStringBuilder getTextValue() {

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ImageSpan span = new ImageSpan(this, R.drawable.tip_icon);
        // The single "." is a placeholder character. The ImageSpan set on its range 0 to 1 draws
        // the tip icon in its place.
        SpannableString tipSs = new SpannableString(".");
        SpannableString tipMsg = new SpannableString(getText(R.string.activity_forget_pwd_tip_tv).toString());

        tipSs.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.append(tipSs);
        ssb.append(tipMsg);

        return ssb;
    }

    private void bindProgressDialog(String msg) {
        // One dialog is created lazily and reused. Its title and message are reset on every call,
        // so a repeated submit shows the current text.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setTitle(UITools.getLocaleTextResource(R.string.please_wait));
        mProgressDialog.setMessage(msg);
        // Touches outside the dialog do not close it, so it stays up until mHandler dismisses it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }


    private void isPass(){
        // Trimming means input made only of spaces counts as empty and is rejected.
        name = nameEt.getText().toString().trim();
        email = emailEt.getText().toString().trim();

        // The name is checked first, so when both fields are empty only the user-name toast
        // appears.
        if(!TextUtils.isEmpty(name)){

            if(!TextUtils.isEmpty(email)){
                //提交修改数据去
                bindProgressDialog(UITools.getLocaleTextResource(R.string.requesting_data));
                submitDataThread();

            }else{
                Toast.makeText(this, UITools.getLocaleTextResource(R.string.email_not_null),
                        Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, UITools.getLocaleTextResource(R.string.username_not_null),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 提交修改数据
     */
    private void submitDataThread() {

        // The request runs on the io scheduler and results arrive on the main thread. They are
        // then relayed through mHandler, which dismisses the dialog and shows the result.
        // Before the first login the server config may not be loaded yet: it is loaded first, as LoginThread does.
        Observable.defer(new Callable<ObservableSource<DataResult<Object>>>() {
            @Override
            public ObservableSource<DataResult<Object>> call() throws Exception {
                try {
                    if (!ServerConfigManager.isInited())
                        ServerConfigManager.loadRemote();
                } catch (Throwable e) {
                    // Callable.call may throw only Exception, so any Throwable from loading the
                    // config is wrapped. It then reaches onError like a failed request.
                    throw new Exception(e);
                }
                // name and email are read when the request is subscribed on the io thread, using
                // the values isPass stored just before.
                return AuthService.Instance.resetPwdByEmail(name, email);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DataResult<Object>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(DataResult<Object> result) {
                Message msg = new Message();
                // The success toast shows getM from the result as its text.
                msg.obj = result.getM();
                msg.what = REQUEST_SUCCESS_CODE;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(Throwable e) {
                Message msg = new Message();
                // The second argument is the localized retry text that formatMessage is given as a
                // fallback.
                msg.obj = CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.request_failed_try_again));
                msg.what = REQUEST_FAIL_CODE;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    protected void initListeners() {
        super.initListeners();
        submitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network, nothing is validated or sent, and only the submit-failed
                // toast is shown.
                if(NetworkUtil.checkNetwork(ForgetPwdActivity.this)){
                    isPass();
                }else{
                    Toast.makeText(ForgetPwdActivity.this, UITools.getLocaleTextResource(R.string.submit_fail), Toast.LENGTH_SHORT).show();
                }

            }
        });


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
