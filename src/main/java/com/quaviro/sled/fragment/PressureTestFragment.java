/*
 * Sends numbered text messages without pause to one chat target picked in the contact selector,
 * and shows how many have gone out. Picking a target stores its id, name, type and company, resets
 * count and stops any loop still running. The send button starts an Observable on an io thread
 * that builds a message every 100 ms through createMessageModel and passes it to
 * saveAndSendMessage. Each pass emits to the main thread, which schedules runnable to show count.
 * mSubscription is shared by the selector callback, the send button and onDestroy, and disposing
 * it is what ends the loop.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 压力测试
 */
public class PressureTestFragment extends CMBaseFragment{
    /**
     * Empty until a target is selected; the send button checks it with TextUtils.isEmpty, which
     * also treats null as empty.
     */
    private String talkWithId;
    private String talkWithName;
    private TextView tvInfo;
    private TextView tvCountInfo;
    private int talkWithType;
    private String talkWithCompany;
    /**
     * The send loop increments this on an io thread and runnable reads it on the main thread.
     * Selecting a new target resets it to 0.
     */
    private int count = 0;
    /**
     * Set in onSubscribe for each new loop. Disposing it makes the while condition in subscribe
     * false, so the loop stops at its next check.
     */
    Disposable mSubscription;

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pressure_test_fragment_layout,null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        tvInfo = (TextView) findViewById(R.id.tv_info_msg_pressure_test);
        tvCountInfo = (TextView) findViewById(R.id.tv_count_info_msg_pressure_test);

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_select_object_msg_pressure_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                paramContext.setTitle(title);
                paramContext.setDataType(65535);
                // The listener finishes the selector activity itself and returns true.
                Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getActivity(), paramContext, new IContactApi.OnSingleSelectedListener() {
                    @Override
                    public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
                        talkWithId = id;
                        talkWithName = name;
                        // Type and company depend on the class of the selected model. For an
                        // unsupported model only a toast is shown, but id and name are still
                        // stored and count is still reset.
                        if(model instanceof DChatConversationModel) {
                            talkWithType = ((DChatConversationModel) model).getMessageModel().getTalkWithType();
                            talkWithCompany = ((DChatConversationModel) model).getMessageModel().getTalkWithCompany();
                        }else if(model instanceof DUserModel){
                            talkWithType = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;
                            talkWithCompany = ((DUserModel)model).getECode();
                        }else if(model instanceof DGroupModel){
                            talkWithType = BaseMessageModel.TALK_WITH_TYPE_GROUP;
                            talkWithCompany = ((DGroupModel)model).getECode();
                        }else{
                            BaseApplication.Instance.postToast("暂时不支持这种类型",Toast.LENGTH_LONG);
                        }
                        count = 0;
                        tvInfo.setText("消息发送给:" + talkWithName);
                        // When the target changes, the running loop is stopped so no more messages
                        // go to the old target, and a pending count update is dropped.
                        if(mSubscription != null && !mSubscription.isDisposed()) {
                            mSubscription.dispose();
                            tvCountInfo.removeCallbacks(runnable);
                        }
                        selectorActivity.finish();
                        return true;
                    }
                });

                startActivity(intent);
            }
        });

        findViewById(R.id.btn_send_msg_msg_pressure_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected target nothing starts.
                if(TextUtils.isEmpty(talkWithId)) {
                    BaseApplication.Instance.postToast("请选择一个聊天对象",Toast.LENGTH_LONG);
                    return;
                }
                // Stops the previous loop before starting a new one, so only one loop writes to
                // count and mSubscription.
                if(mSubscription != null && !mSubscription.isDisposed()) {
                    mSubscription.dispose();
                    tvCountInfo.removeCallbacks(runnable);
                }

                Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                        // Each pass sleeps 100 ms before sending, so at most about ten messages go
                        // out per second; after 5 seconds roughly 50 have been sent.
                        while(!e.isDisposed()){
                            try {
                                Thread.sleep(100);
                                 // count++ passes the current value and then increments it. The
                                 // first message carries index 0 and leaves count at 1.
                                 ModuleApiManager.getMsgCenterApi().saveAndSendMessage(createMessageModel(talkWithId,talkWithName,count++).toDModel());
                                // stop once this particular subscription has been disposed
                                if(e.isDisposed())
                                    return;
                            } catch (InterruptedException e1) {
                                // An interrupt during the sleep ends the loop without emitting.
                                return;
                            } catch (Exception e1) {
                                // Any other failure from building or sending is printed and the
                                // loop goes on. The count is still emitted even though that send
                                // failed.
                                e1.printStackTrace();
                            }
                            // Emitted after every attempt; observeOn delivers it on the main
                            // thread.
                            e.onNext(count);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Integer>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mSubscription = d;
                            }

                            @Override
                            public void onNext(Integer integer) {
                                // Every emission posts its own update 2 seconds later. Each update
                                // shows count as it is when it runs, not the value that was
                                // emitted.
                                tvCountInfo.postDelayed(runnable, 2000);
                            }
                            @Override
                            public void onError(Throwable e) {

                            }
                            @Override
                            public void onComplete() {

                            }
                        });
            }
        });
    }
    /**
     * Reads the shared count when it runs on the main thread, so the display trails the sender by
     * about 2 seconds.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            tvCountInfo.setText(count + "");
        }
    };

    /**
     * Builds a text message for talkId and talkName whose body carries textIndex; for textIndex 3
     * the text is "你收到了【3】条消息". If createMsgModelStatic throws, the blank MessageModel made on the
     * first line is returned.
     */
    public static MessageModel createMessageModel(String talkId,String talkName,int textIndex){
        MessageModel messageModel = new MessageModel();
        try {
            messageModel =  LinkMessageClient.createMsgModelStatic(
                    null,
                    talkId,
                    talkName,
                    5,
                    BaseMessageModel.MSG_TYPE_TEXT,
                    "你收到了【"+textIndex+"】条消息");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageModel;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the send loop when the fragment is destroyed so it does not keep sending in the
        // background.
        if(mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }
    }
}
