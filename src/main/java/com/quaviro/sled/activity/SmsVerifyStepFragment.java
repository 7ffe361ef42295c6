/*
 * Builds the form in code and wires its buttons in onViewCreated. "Get code" runs sendCode and
 * "Next" runs verify; each is a CommonService request run on the io scheduler, with its answer
 * handled on the main thread. A successful send starts a 60-second countdown on the send button. A
 * successful check passes the number and the server's result to the subclass's onVerified. Both
 * requests are added to one CompositeDisposable and the timer is kept in a field, so onDestroy can
 * drop pending answers and stop the countdown.
 */
package com.quaviro.sled.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.CommonService;
import com.quaviro.sled.httpclient.DataResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

/**
 * The first step shared by the account screens reached without a login (password reset by phone,
 * registration, trial account): the user enters a mobile number, gets an SMS code from the UAM
 * server (api/user/checkAndSendSms) and enters it for checking (api/uam/sms/verify). Subclasses
 * give the SMS type and what happens once the number is verified.
 */
public abstract class SmsVerifyStepFragment extends CMBaseFragment {
    /**
     * Codes sent with both requests; each subclass picks one through getSmsType.
     */
    public static final int SMS_TYPE_REGISTER = 1;
    public static final int SMS_TYPE_FORGET_PASSWORD = 2;
    public static final int SMS_TYPE_EXPERIENCE = 3;

    protected TextView titleView;
    protected TextView tipView;
    protected EditText mobileEt;
    protected EditText codeEt;
    protected Button sendCodeBtn;
    protected Button nextBtn;
    /**
     * Only one timer is kept at a time; startCountDown replaces it and onDestroy cancels it.
     */
    protected CountDownTimer countDownTimer;
    /**
     * Holds both request subscriptions; clear() in onDestroy disposes them so that late answers no
     * longer reach the views.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();

    protected abstract int getSmsType();

    protected abstract String getPageTitle();

    /** The number is verified; result is the server's answer (may be null). */
    protected abstract void onVerified(String mobile, String result);

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        titleView = new TextView(getActivity());
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
        // A title set on the fragment through setTitle takes priority over the subclass's default
        // page title.
        titleView.setText(TextUtils.isEmpty(getTitle()) ? getPageTitle() : getTitle());
        layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(getActivity());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        layout.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tipView = new TextView(getActivity());
        tipView.setText("Enter your mobile number to receive a verification code.");
        body.addView(tipView);

        mobileEt = new EditText(getActivity());
        mobileEt.setHint("Mobile number");
        mobileEt.setTag("mobile");
        mobileEt.setSingleLine();
        mobileEt.setInputType(InputType.TYPE_CLASS_PHONE);
        body.addView(mobileEt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout codeRow = new LinearLayout(getActivity());
        codeEt = new EditText(getActivity());
        codeEt.setHint("Verification code");
        codeEt.setTag("code");
        codeEt.setSingleLine();
        codeEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A width of 0 with weight 1 lets the code field fill the row beside the send button.
        codeRow.addView(codeEt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sendCodeBtn = new Button(getActivity());
        sendCodeBtn.setText("Get code");
        sendCodeBtn.setTag("send_code");
        codeRow.addView(sendCodeBtn);
        body.addView(codeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        nextBtn = new Button(getActivity());
        nextBtn.setText("Next");
        nextBtn.setTag("next");
        nextBtn.setTextColor(Color.WHITE);
        nextBtn.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextLp.topMargin = pad;
        body.addView(nextBtn, nextLp);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String mobile = getIntent().getStringExtra("mobile");
        // A number passed in is filled in and locked, so both requests use that number.
        if (!TextUtils.isEmpty(mobile)) {
            mobileEt.setText(mobile);
            mobileEt.setEnabled(false);
        }
        // Tapping the title bar acts as the back key.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
    }

    protected String getMobile() {
        // Trimmed so that surrounding spaces neither count toward the length check nor reach the
        // server.
        return mobileEt.getText().toString().trim();
    }

    protected void toast(String text) {
        // Answers may arrive after the fragment has left its activity, so the toast is skipped
        // then.
        if (getActivity() != null) Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    protected void sendCode() {
        final String mobile = getMobile();
        // The only check is length: fewer than 5 characters after trimming, such as "1234", is
        // rejected, and there is no check on the format.
        if (mobile.length() < 5) {
            toast("Please enter a valid mobile number");
            return;
        }
        // The button stays disabled during the request; it comes back on failure, or after a
        // success when the countdown's onFinish runs.
        sendCodeBtn.setEnabled(false);
        disposables.add(CommonService.Instance.checkMobileAndSendSms(mobile, getSmsType())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult<HashMap<String, String>>>() {
                    @Override
                    public void accept(DataResult<HashMap<String, String>> result) throws Exception {
                        // Success depends on isS(); a null result or a failure shows the server's
                        // getM() message, or a fallback when that message is empty.
                        if (result != null && result.isS()) {
                            toast("The code was sent");
                            startCountDown();
                        } else {
                            sendCodeBtn.setEnabled(true);
                            toast(result == null || TextUtils.isEmpty(result.getM()) ? "The code could not be sent" : result.getM());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        sendCodeBtn.setEnabled(true);
                        toast(CustomException.formatMessage(throwable, "The code could not be sent"));
                    }
                }));
    }

    protected void startCountDown() {
        // The old timer is cancelled first so that two timers never write the button label.
        if (countDownTimer != null) countDownTimer.cancel();
        // Ticks every second for 60 s, and the label shows whole seconds by integer division, e.g.
        // 59999 ms left shows "59 s"; the button stays disabled until onFinish.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeBtn.setText((millisUntilFinished / 1000) + " s");
            }

            @Override
            public void onFinish() {
                sendCodeBtn.setText("Get code");
                sendCodeBtn.setEnabled(true);
            }
        }.start();
    }

    protected void verify() {
        final String mobile = getMobile();
        String code = codeEt.getText().toString().trim();
        // Both fields are required, but the code's length and digits are not checked here.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(code)) {
            toast("Please enter the mobile number and the code");
            return;
        }
        nextBtn.setEnabled(false);
        disposables.add(CommonService.Instance.checkMobileAndVerifyCode(mobile, code, getSmsType())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult<String>>() {
                    @Override
                    public void accept(DataResult<String> result) throws Exception {
                        // Re-enabled on every answer so the user can try again; the failure
                        // callback below does the same.
                        nextBtn.setEnabled(true);
                        if (result != null && result.isS()) {
                            // getR() may be null; the subclasses shown fall back to "Verified" in
                            // that case.
                            onVerified(mobile, result.getR());
                        } else {
                            toast(result == null || TextUtils.isEmpty(result.getM()) ? "The code is not correct" : result.getM());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        nextBtn.setEnabled(true);
                        toast(CustomException.formatMessage(throwable, "The code could not be checked"));
                    }
                }));
    }

    @Override
    public void onDestroy() {
        // Without cancelling, timer ticks would keep updating the button after the fragment is
        // destroyed; clearing the disposables drops any pending answers.
        if (countDownTimer != null) countDownTimer.cancel();
        disposables.clear();
        super.onDestroy();
    }
}
