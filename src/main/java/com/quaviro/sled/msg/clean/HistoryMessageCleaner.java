/*
 * Trims stored chat messages on a computation thread once their total reaches 12000, trying at
 * most once every five minutes. For each conversation in ChatConversationManager's list, it keeps
 * that conversation's newest share of messages and deletes older ones. It spares the conversation
 * matched by MessageCenterFragment.currTalkWithId and never deletes at or after a conversation's
 * oldest unread message. The singleton holds the last-attempt time and the running subscription,
 * which stops runs from overlapping.
 */
package com.quaviro.sled.msg.clean;

import android.text.TextUtils;

import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.ChatConversationMemoryList;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

public class HistoryMessageCleaner {

    /**
     * Threshold on the total DMessageModel count. Below it a run deletes nothing.
     */
    private static final int MAX_MESSAGE_COUNT = 12000;

    protected long lastClearTime = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms, the minimum gap between attempts.
     */
    protected long clearInterval = 5 * 60 * 1000;

    private static HistoryMessageCleaner instance;
    public static HistoryMessageCleaner getInstance(){
        if(instance == null)
        {
            instance = new HistoryMessageCleaner();
        }
        return instance;
    }

    /**
     * 如果消息数量过多，则做的一个清理工作
     */
    protected Disposable subscription;
    public void clearWhenTooMuch() {
        // Throttle: any call within five minutes of the last attempt returns at once.
        if(System.currentTimeMillis() - lastClearTime < clearInterval) {
            return;
        }
        // The time is stamped before the running check, so a call turned away by a still-running
        // job also restarts the five-minute wait.
        lastClearTime = System.currentTimeMillis();
        // A previous run that has not been disposed yet blocks a new one.
        if(subscription != null && !subscription.isDisposed())
        {
            return;
        }
        subscription = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> observableEmitter) throws Exception {
                try {
                    if(DMessageModel.count() < MAX_MESSAGE_COUNT)
                        return;
                    // 12000 * 4 / 5 = 9600 messages, the budget that is split across
                    // conversations.
                    int exceedCount = MAX_MESSAGE_COUNT * 4 / 5;
                    ChatConversationMemoryList chatConversationList = ChatConversationManager.getInstance().getList();
                    // Per-conversation share, for example 9600 / 48 = 200. With 200 conversations
                    // the share is 48, which the floor below raises to 100.
                    int everyMax = exceedCount / chatConversationList.size();
                    if(everyMax < 100)
                        everyMax = 100;
                    for(DChatConversationModel chatConversationModel : chatConversationList)
                    {
                        // Uses a substring match on currTalkWithId, so any conversation whose id
                        // appears inside it is skipped.
                        if(!TextUtils.isEmpty(MessageCenterFragment.currTalkWithId)
                                && MessageCenterFragment.currTalkWithId.contains(chatConversationModel.getTalkWithId()))
                        {
                            //正在聊天的不清理
                            continue;
                        }
                        // Sorted newest first and skipped by everyMax rows, this yields the
                        // (everyMax + 1)-th newest message. Its send time becomes the cutoff.
                        DMessageModel lastMsg = new Select(DMessageModel_Table.send_time)
                                .from(DMessageModel.class)
                                .where(DMessageModel_Table.talk_with_id.eq(chatConversationModel.getTalkWithId()))
                                .offset(everyMax)
                                .orderBy(DMessageModel_Table.send_time, false)
                                .querySingle();
                        // Null when the conversation holds no more than everyMax messages, so
                        // there is nothing to trim.
                        if(lastMsg == null)
                            continue;
                        long beforMills = lastMsg.getSendTime().getTime();
                        // The cutoff is moved back to the oldest unread message, so unread
                        // messages survive even when they fall outside the share.
                        DMessageModel oldestUnreadMsg = DMessageModel.getOldestUnreadMsg(chatConversationModel.getTalkWithId());
                        if(oldestUnreadMsg != null)
                        {
                            //如果有未读的消息，就不删除了
                            beforMills = Math.min(beforMills, oldestUnreadMsg.getSendTime().getTime());
                        }
                        // lessThan is strict, so the cutoff message and every newer one stay. With
                        // everyMax 100, the newest 101 remain, plus any ties on send time.
                        new Delete().from(DMessageModel.class)
                                .where(DMessageModel_Table.talk_with_id.eq(chatConversationModel.getTalkWithId()))
                                .and(DMessageModel_Table.send_time.lessThan(new Date(beforMills)))
                                .execute();
                    }

                }
                catch (Throwable e)
                {
                    // Errors are only printed, so the finally block still completes the stream and
                    // frees the guard.
                    e.printStackTrace();
                }
                finally {
                    // Completing and disposing here lets the next call past the running check.
                    observableEmitter.onComplete();
                    if(subscription != null && !subscription.isDisposed())
                    {
                        subscription.dispose();
                    }
                }
            }
        }).subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

}
