/*
 * Shows one delete-after-read message on a screenshot-protected screen with a countdown, then
 * deletes it. onViewCreated reads the message from the intent, renders it centered and starts the
 * countdown; ticks update the label and completion calls finish(). onDestroy stops the countdown,
 * deletes the stored message by id and sends the read instruction, so cleanup runs whether the
 * user taps close, presses back or lets the timer end.
 */
package com.quaviro.message.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DeleteAfterReadMessageModel;
import com.quaviro.sled.msgctr.MessageHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import rx.extension.RxCountDown;

public class DeleteAfterReadMessageFragment extends CMBaseFragment {
    protected DMessageModel msg;
    protected TextView countDownView;
    protected View closeView;
    protected ViewGroup contentLayout;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.delete_after_read_message_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // FLAG_SECURE is set before the message is rendered, so the content is kept out of
        // screenshots and the recent-apps thumbnail for as long as this window shows it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Must run before setContentView and startCountDown, since rendering and the later
        // deletion both use this model.
        msg = (DMessageModel) getIntent().getSerializableExtra("msg");
        setContentView();
        startCountDown();
    }

    @Override
    protected void initViews() {
        super.initViews();
        countDownView = (TextView) findViewById(R.id.count_down_view);
        closeView = findViewById(R.id.close_view);
        contentLayout = (ViewGroup) findViewById(R.id.content_layout);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Null until the countdown's onSubscribe hands over its Disposable; both startCountDown and
     * onDestroy check it before disposing.
     */
    protected Disposable countDownSubscription;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops further ticks, so onNext and onComplete no longer touch this fragment's
        // views or call finish() after destruction.
        if(countDownSubscription != null && !countDownSubscription.isDisposed())
            countDownSubscription.dispose();
        // Deleting and sending the read instruction here, not in onComplete, makes them happen on
        // every exit path, including an early close.
        DeleteAfterReadMessageModel.delete(msg.getMsgId());
        MessageHelper.sendDeleteAfterReadMessageReadedInstruct(msg);
    }

    protected void setContentView(){
        View contentView = ChatRecycleView.createContentViewByMessage(getContext(), msg, null);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        contentLayout.addView(contentView, flp);
        // Only plain-text content is enlarged. getTextSize returns pixels, so setting it back in
        // COMPLEX_UNIT_PX doubles it exactly, e.g. 16px becomes 32px.
        if(contentView instanceof TextView){
            TextView textView = (TextView) contentView;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * 2);
        }
    }

    protected void startCountDown() {
        // Calling this again replaces the running countdown instead of stacking a second one that
        // would also update the label.
        if(countDownSubscription != null && !countDownSubscription.isDisposed())
            countDownSubscription.dispose();
        // observeOn moves every callback to the main thread, which setText and finish() need.
        RxCountDown.countdown(0, 1, TimeUnit.SECONDS, 30)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        countDownSubscription = d;
                    }

                    @Override
                    public void onComplete() {
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        // Each emitted value is shown with an "s" suffix, e.g. 12 becomes "12s".
                        countDownView.setText(integer + "s");
                    }
                });
    }
}
