/*
 * Shows one conversation as a bottom-anchored RecyclerView. Its backing list, listData, mixes
 * messages, Date header rows and MessagePlaceHolder gap markers, with index 0 as the newest row
 * drawn at the bottom. Older pages come from the local database through load, loadLocalTo,
 * loadByPlaceHolder and loadWithSpecifyMessage, and from the server once local data runs out; each
 * path adds date headers through fillDateWithMsgList or addDataAtTop. Local broadcasts registered
 * in initialize add, refresh and remove rows as messages are sent, received, deleted or read. The
 * inner Adapter packs direction, special states and per-message non-recyclable holders into
 * view-type integers, and visible rows feed a debounced read-receipt sender.
 */
package com.quaviro.message.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quaviro.message.view.viewholder.ChatMessageDateViewHolder;
import com.quaviro.message.view.viewholder.ComplexMessageViewHolderFactory;
import com.quaviro.message.view.viewholder.MessageOrientationViewHolder;
import com.quaviro.message.view.viewholder.MessageViewHolder;
import com.quaviro.message.view.viewholder.OtherDeleteAfterReadMessageViewHolder;
import com.quaviro.message.view.viewholder.OtherRecReceiptMessageViewHolder;
import com.quaviro.message.view.viewholder.ReplyMessageViewHolder;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.MessageService;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.module.IMessageCenterApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NoAlphaItemAnimator;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.SerializeUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.utils.ChatVoicePlayer;
import com.quaviro.sled.view.viewholder.ErrorViewHolder;
import com.google.common.base.Objects;
import com.raizlabs.android.dbflow.sql.language.Where;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apaches.commons.lang.ArrayUtils;

/**
 * Must be created with a BaseActivity context, because initialize casts to it. init must run
 * before any load, scroll or list change.
 */
public class ChatRecycleView extends RecyclerView {
    protected Adapter adapter;
    protected NoAlphaItemAnimator animator;
    protected LinearLayoutManager linearLayoutManager;
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Number of loads in flight: raised when a load starts and lowered on its completion or error.
     * The scroll listener skips auto-loading while it is above zero, and binding a placeholder row
     * raises it for the duration of loadByPlaceHolder.
     */
    protected int LoadingCount = 0;
    /**
     * isFirstLoaded is set by init and cleared after the first load result is delivered.
     * isLocalDataEnd turns true once a local page comes back empty after the first load; from then
     * on load pages from the server.
     */
    protected boolean isFirstLoaded, isLocalDataEnd;
    /**
     * Rows ordered from the bottom, with index 0 the newest. A DMessageModel that starts a time
     * group is followed at the next index by its Date header, which is drawn above it.
     * MessagePlaceHolder entries mark ranges not yet loaded. Null until init runs.
     */
    protected Vector<Object> listData;
    protected ChatRecycleListener listener;
    protected boolean isSelectMode = false;
    /**
     * Messages picked in select mode; cleared when select mode is entered and kept in step with
     * each holder's checked state.
     */
    protected ArrayList<DMessageModel> moreDatas = new ArrayList<>();
    /**
     * Mirrors the state passed to onScrollStateChanged so the overridden getScrollState can return
     * it.
     */
    protected int currentScrollState = SCROLL_STATE_IDLE;
    /**
     * Union of the visible positions seen since the last read-receipt pass; both are null when no
     * pass is pending.
     */
    protected Integer readedFirstPosition, readedLastPosition;
    /**
     * Ids of messages whose on-screen read receipt was already sent, so later passes skip them.
     */
    protected List<String> sendReadedMsgList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A new header is added when a message is more than this many milliseconds (one minute) away
     * from the previous regular message.
     */
    protected static final long DATE_INTERVAL_FOR_MESSAGE = 60000;
    /**
     * A new header is also added when a message is more than this many milliseconds (five minutes)
     * away from the last header's date.
     */
    protected static final long DATE_INTERVAL = 300000;
    /**聊天信息*/
    public String talkWithCompany;
    public int talkWithType;
    public String talkWithId;
    public String talkWithName;

    public void setTalkWithName(String talkWithName){
        this.talkWithName = talkWithName;
    }

    /**
     * Stands in for a run of unloaded messages between two times. The dates may be in either order
     * because loadByPlaceHolder takes their minimum and maximum; Long.MAX_VALUE or 0 mark an open
     * end.
     */
    public static class MessagePlaceHolder{
        public Date fromDate;
        public Date toDate;
    }

    public ChatRecycleView(Context context) {
        super(context);
        initialize();
    }

    public ChatRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChatRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * The third layout-manager argument reverses the layout, so position 0 sits at the bottom and
     * higher positions stack upward; scrollToPosition(0) therefore shows the newest message. All
     * five receivers are registered through the BaseActivity the context is cast to.
     */
    protected void initialize(){
        linearLayoutManager = new ChatLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL ,true);
        setLayoutManager(linearLayoutManager);
        setItemAnimator(animator = new NoAlphaItemAnimator());
        addOnScrollListener(new OnScrollListener(){
            // Keeps the last scroll state for onScrolled, which only auto-loads while the list is
            // SETTLING after a fling.
            int scrollState = RecyclerView.SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
                if(scrollState == RecyclerView.SCROLL_STATE_DRAGGING){
                    // Any drag of the list hides the soft keyboard.
                    InputMethodManager.hideSoftInputFromWindow();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(listener != null){
                    listener.onScrolled(dx, dy);
                }
                // Every scroll step extends the pending read-receipt range, even when no load
                // follows.
                sendReadedOnScreen();

                // Auto-load needs four things: pull-to-refresh enabled (it is turned off once
                // history is exhausted or while a placeholder loads), no load in flight, a fling
                // in progress, and the oldest loaded row touching the top edge.
                if(!swipeRefreshLayout.isEnabled() || LoadingCount > 0)
                    return;
                if(scrollState != RecyclerView.SCROLL_STATE_SETTLING) {
                    return;
                }
                if(!isRecycleViewTopmostInMaxHeight())
                    return;
                load();
            }
        });

        adapter = new Adapter();
        setAdapter(adapter);

        BaseActivity baseActivity = (BaseActivity) getContext();
        IntentFilter refreshIntentFilter = new IntentFilter(CommonStatic.ACTION_SEND_MSG_RESPONSE);
        refreshIntentFilter.addAction(CommonStatic.ACTION_REFRESH_ONE_MSG);
        baseActivity.registerLocalBroadcastReceiver(refreshMessageReceiver, refreshIntentFilter);
        baseActivity.registerLocalBroadcastReceiver(receiveMessageReceiver, new IntentFilter(CommonStatic.ACTION_RECEIVE_ONE_MSG));
        baseActivity.registerLocalBroadcastReceiver(sendMessageReceiver, new IntentFilter(CommonStatic.ACTION_SEND_MSG));
        baseActivity.registerLocalBroadcastReceiver(deletedMessageReceiver, new IntentFilter(CommonStatic.ACTION_DELETED_MSG));
        baseActivity.registerLocalBroadcastReceiver(deleteAfterReadMessageReadedReceiver, new IntentFilter(CommonStatic.ACTION_DELETE_AFTER_READ_MESSAGE_READED));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Creates listData and stores swipeRefreshLayout, which the load paths and the scroll listener
     * use without null checks, so this must run first. Pull-to-refresh then loads the next older
     * page.
     */
    public void init(SwipeRefreshLayout swipeRefreshLayout, String talkWithCompany, int talkWithType, String talkWithId, String talkWithName){
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.talkWithCompany = talkWithCompany;
        this.talkWithType = talkWithType;
        this.talkWithId = talkWithId;
        this.talkWithName = talkWithName;
        isFirstLoaded = true;
        listData = new Vector<Object>();
        //加载事件
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
    }

    /**
     * The offset is measured from the bottom edge, the edge scrollToPositionWithOffset uses in a
     * reversed layout. With a 1000 px tall view and a row whose bottom is at 940, the offset is
     * 60. Returns null when no row is visible.
     */
    public int[] getFirstVisiblePositionAndOffset(){
        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        if(firstVisiblePosition == -1)
            return null;
        View firstVisibleView = linearLayoutManager.findViewByPosition(firstVisiblePosition);
        int firstViewOffset = getHeight() - firstVisibleView.getBottom();
        return new int[]{firstVisiblePosition, firstViewOffset};
    }

    public void scrollToPositionWithOffset(int position, int offset){
        linearLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * Returns the value stored by onScrollStateChanged instead of asking the superclass.
     */
    @Override
    public int getScrollState(){
        return currentScrollState;
    }

    /**
     * Adds msg as the newest row, with a header if needed. If the user was at or near the bottom
     * (first visible position 0 or 1), the list jumps to the bottom; otherwise the previous
     * position index and offset are applied again.
     */
    public void addMessage(DMessageModel msg){
        int[] firstVisiblePositionAndOffset = getFirstVisiblePositionAndOffset();
        addDataAtTop(msg);
        adapter.notifyDataSetChanged();
        if(firstVisiblePositionAndOffset != null) {
            int firstVisiblePosition = firstVisiblePositionAndOffset[0];
            int firstViewOffset = firstVisiblePositionAndOffset[1];
            if (firstVisiblePosition < 2) {
                linearLayoutManager.scrollToPosition(0);
            } else {
                linearLayoutManager.scrollToPositionWithOffset(firstVisiblePosition, firstViewOffset);
            }
        }
    }

    /**
     * A message no newer than the oldest loaded one goes to the oldest end. Any other message is
     * added as the newest row. Scrolling afterwards works as in addMessage.
     */
    public void insertMessage(DMessageModel msg){
        DMessageModel topMsg = getTopMsg();
        int[] firstVisiblePositionAndOffset = getFirstVisiblePositionAndOffset();
        if(topMsg != null && msg.getSendTime().getTime() <= topMsg.getSendTime().getTime()){
            // Message first, then its Date, the same [msg, date] order addDataAtTop produces, so
            // the header is drawn above the message.
            listData.add(msg);
            listData.add(msg.getSendTime());
        }else{
            addDataAtTop(msg);
        }
        adapter.notifyDataSetChanged();
        if(firstVisiblePositionAndOffset != null) {
            int firstVisiblePosition = firstVisiblePositionAndOffset[0];
            int firstViewOffset = firstVisiblePositionAndOffset[1];
            if (firstVisiblePosition < 2) {
                linearLayoutManager.scrollToPosition(0);
            } else {
                linearLayoutManager.scrollToPositionWithOffset(firstVisiblePosition, firstViewOffset);
            }
        }
    }

    /**
     * True only when the view is at least as tall as its parent and the row at the last index, the
     * oldest loaded item, is laid out with its top at 0. findViewByPosition returns null for rows
     * not laid out, which gives false.
     */
    protected boolean isRecycleViewTopmostInMaxHeight(){
        int parentHeight = ((ViewGroup)getParent()).getHeight();
        int thisHeight = getHeight();
        if(thisHeight < parentHeight) {
            return false;
        }

        View firstView = linearLayoutManager.findViewByPosition(listData.size() - 1);

        if (firstView != null && firstView.getTop() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Queries at most 15 visible local messages of this conversation, only those sent before
     * beforeDate when it is given, in the order getVisibleQueryOrderBy sets.
     */
    public List<DMessageModel> loadLocal(Date beforeDate){
        Where<DMessageModel> where = DMessageModel.getVisibleQueryOrderBy(talkWithType, talkWithId);

        where.limit(15);
        if(beforeDate != null)
            where.and(DMessageModel_Table.send_time.lessThan(beforeDate));

        return where.queryList();
    }

    /**
     * Asks the server for up to 20 messages before beforeDate's epoch milliseconds, or passes null
     * when there is no date. Messages that already exist locally are dropped, and the rest are
     * saved through the message-center API. The holder is read as soon as subscribe returns, so
     * the result is whatever list was delivered by then; errors are printed.
     */
    public List<DMessageModel> loadHistory(Date beforeDate) throws Exception {
        final OObject<List<DMessageModel>> result = new OObject<>();
        MessageService.getHistoryMsgs(talkWithType, talkWithId,
                beforeDate == null ? null : beforeDate.getTime(), 20)
                //过滤掉已经存在的消息
        .filter(new Predicate<DMessageModel>() {
            @Override
            public boolean test(DMessageModel dMessageModel) {
                return !dMessageModel.exists();
            }
        })
                //保存
        .map(new Function<DMessageModel, DMessageModel>() {
            @Override
            public DMessageModel apply(DMessageModel dMessageModel) {
                ModuleApiManager.getMsgCenterApi().saveMessage(dMessageModel.toAAModel());
                return dMessageModel;
            }
        })
        .toList()
        .doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                throw new RuntimeException(throwable);
            }
        })
        .subscribe(new BiConsumer<List<DMessageModel>, Throwable>() {
            @Override
            public void accept(List<DMessageModel> dMessageModels, Throwable throwable) throws Exception {
                result.set(dMessageModels);
            }
        });
        return result.get();
    }

    /**
     * Loads the next older page on a new thread and appends it on the main thread. The refresh
     * spinner shows meanwhile, and LoadingCount rises here and drops in onComplete or onError.
     */
    public void load(){
        LoadingCount ++;

        //头部滚动下拉提示框切换为正在刷新状态
        swipeRefreshLayout.setRefreshing(true);
        final DMessageModel lastMsg = getTopMsg();

        Observable
                .defer(new Callable<ObservableSource<List<DMessageModel>>>() {
                    @Override
                    public ObservableSource<List<DMessageModel>> call() throws Exception {
                        // Loads after the first take at least one second: a load that finishes in
                        // 300 ms sleeps 700 ms more, so the spinner does not flash.
                        long minInterval = 1000;
                        long start = System.currentTimeMillis();
                        Date beforeDate = null;
                        // The oldest loaded message bounds the query, so each page is strictly
                        // older than what is shown. With nothing loaded the query has no bound.
                        if(lastMsg != null)
                            beforeDate = lastMsg.getSendTime();

                        List<DMessageModel> tmpData;
                        // Once local data is marked ended, only the server is asked. An empty
                        // local page ends local data only after the first load, so opening an
                        // empty conversation does not go to the server.
                        if(isLocalDataEnd)
                            tmpData = loadHistory(beforeDate);
                        else{
                            tmpData = loadLocal(beforeDate);
                            if(tmpData.size() == 0 && !isFirstLoaded) {
                                isLocalDataEnd = true;
                                tmpData = loadHistory(beforeDate);
                            }
                        }
                        // Runs on the background thread, so message contents and replies load
                        // before binding.
                        tmpData = preInitMsgData(tmpData);

                        long interval = System.currentTimeMillis() - start;
                        if(!isFirstLoaded && interval < minInterval)
                            SystemClock.sleep(minInterval - interval);

                        return Observable.just(tmpData);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DMessageModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<DMessageModel> tmpData) {
                        if(tmpData != null) {
                            if (tmpData.size() > 0) {
                                // When the top is already reached on a later load, the list is
                                // scrolled by -100 px before the new rows are appended.
                                if (!isFirstLoaded && isRecycleViewTopmostInMaxHeight())
                                    smoothScrollBy(0, -100);

                                addDataAtEnd(tmpData);
                                adapter.notifyDataSetChanged();
                            }

                            // An empty result after local data has ended means no more history.
                            // Pull-to-refresh is turned off, which also stops scroll auto-loading,
                            // and a toast tells the user.
                            if (isLocalDataEnd && tmpData.size() == 0) {
                                swipeRefreshLayout.setRefreshing(false);
                                swipeRefreshLayout.setEnabled(false);
                                BaseApplication.Instance.postToast(UITools.getLocaleTextResource(com.quaviro.sled.messagecenter.R.string.have_no_more_msg), Toast.LENGTH_SHORT);
                            }
                        }

                        swipeRefreshLayout.setRefreshing(false);
                        if(listener != null)
                            listener.loadComplete(isFirstLoaded, isLocalDataEnd, tmpData);
                        if(isFirstLoaded)
                            isFirstLoaded = false;
                        // The delay lets the new rows lay out before their visibility is reported
                        // for read receipts.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendReadedOnScreen();
                            }
                        }, 500);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingCount --;
                        BaseApplication.Instance.postToast(UITools.getLocaleTextResource(com.quaviro.sled.messagecenter.R.string.load_failed), Toast.LENGTH_LONG);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        LoadingCount --;
                    }
                });
    }

    /**
     * Loads up to 50 local messages older than the oldest loaded one and not before toDate, then
     * sorts them. When insertNewMsgHint is set, it appends a clone of the last one with type 0 and
     * the localized new-message hint as keyword. On the main thread a placeholder goes in before
     * the block so the range next to the shown rows can be filled on demand. The list then jumps
     * to the last row and callback runs. An empty result changes nothing and skips callback.
     */
    public void loadLocalTo(final Date toDate, final boolean insertNewMsgHint, final Method.Action callback){
        LoadingCount ++;
        Observable
                .defer(new Callable<ObservableSource<List<DMessageModel>>>() {
                    @Override
                    public ObservableSource<List<DMessageModel>> call() throws Exception {
                        List<DMessageModel> data = null;
                        try{
                            Where<DMessageModel> where = DMessageModel.getVisibleQuery(talkWithType, talkWithId)
                                    .limit(50);

                            Date beforeDate = null;
                            DMessageModel lastMsg = getTopMsg();
                            if(lastMsg != null)
                                beforeDate = lastMsg.getSendTime();
                            if(beforeDate != null){
                                where.and(DMessageModel_Table.send_time.lessThan(beforeDate));
                            }

                            if(toDate != null)
                                where.and(DMessageModel_Table.send_time.greaterThanOrEq(toDate));
                            data = where.queryList();
                            data = preInitMsgData(data);
                            if(!data.isEmpty()) {
                                Collections.sort(data);
                                if(insertNewMsgHint) {
                                    DMessageModel cloneMsg = SerializeUtil.clone(data.get(data.size() - 1));
                                    cloneMsg.setMsgType(0);
                                    cloneMsg.setKeyword(UITools.getLocaleTextResource(com.quaviro.sled.messagecenter.R.string.the_following_is_new_message));
                                    data.add(cloneMsg);
                                }
                            }
                        }catch (Throwable err){
                            err.printStackTrace();
                            throw new RuntimeException(err);
                        }
                        return Observable.just(data);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DMessageModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {
                        LoadingCount --;
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingCount --;
                        BaseApplication.Instance.postToast(UITools.getLocaleTextResource(com.quaviro.sled.messagecenter.R.string.load_failed), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onNext(List<DMessageModel> tmpData) {
                        if(tmpData == null || tmpData.isEmpty())
                        return;

                        MessagePlaceHolder placeHolder = new MessagePlaceHolder();
                        placeHolder.fromDate = tmpData.get(0).getSendTime();
                        // fromDate is the first loaded row's time and toDate is open-ended; when
                        // this placeholder binds, its neighbours narrow the range in
                        // loadByPlaceHolder.
                        placeHolder.toDate = new Date(Long.MAX_VALUE);
                        listData.add(placeHolder);
                        addDataAtEnd(tmpData);
                        adapter.notifyDataSetChanged();
                        linearLayoutManager.scrollToPosition(listData.size() - 1);

                        if(callback != null)
                            callback.invoke();
                    }
                });
    }

    /**
     * Used on the background side of the load paths, so content and reply lookups happen before
     * binding. A message with no view-holder implementation is kept only when it is a hint for old
     * clients; otherwise setVisible(false) is called on it and it is left out. The input list
     * itself is not changed.
     */
    protected List<DMessageModel> preInitMsgData(List<DMessageModel> tmpData){
        List<DMessageModel> result = new ArrayList<>();
        for (DMessageModel msgModel : tmpData) {
            // 预先加载消息内容和回复消息
            msgModel.getMessageContent();
            msgModel.getReplyMsg();
            if(MessageViewHolder.isNoImplementViewHolder(msgModel)){
                if(msgModel.isHint4OldClient())
                    result.add(msgModel);
                else
                    msgModel.setVisible(false);
            }else{
                result.add(msgModel);
            }
        }
        return result;
    }

    /**
     * Merges pushed messages into the list on the main thread. Messages whose id is already shown
     * are removed from messageList itself, and nothing else happens if none remain. The first
     * visible row is remembered as an object rather than an index, so it can be found again after
     * insertions shift positions.
     */
    protected void receiveMsgData(List<DMessageModel> messageList){
        {//去除重复消息
            Iterator<DMessageModel> iterator = messageList.iterator();
            while (iterator.hasNext()){
                DMessageModel incoming = iterator.next();
                for(Object o : listData){
                    if(!(o instanceof DMessageModel))
                        continue;
                    DMessageModel shown = (DMessageModel)o;
                    if(incoming.getMsgId().equals(shown.getMsgId())){
                        iterator.remove();
                        break;
                    }
                }
            }
            if(messageList.isEmpty())
                return;
        }

        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        int firstViewOffset = 0;
        Object keepObj = null;
        if(firstVisiblePosition != -1){
            View firstVisibleView = linearLayoutManager.findViewByPosition(firstVisiblePosition);
            firstViewOffset = getHeight() - firstVisibleView.getBottom();
            keepObj = listData.get(firstVisiblePosition);
        }
        for (DMessageModel msg : messageList) {
            // An offline message older than the newest shown one is inserted by time, before the
            // first message that is not newer, with its own date header. insertIndex stays at the
            // oldest end if no message qualifies.
            if(msg.isOffLineMsg()){
                DMessageModel bottomMsg = this.getBottomMsg();
                if(bottomMsg.getSendTime().after(msg.getSendTime())){
                    int insertIndex = listData.size();
                    int len = listData.size();
                    for(int i = 0;i < len; i++){
                        Object obj = listData.get(i);
                        if(!(obj instanceof DMessageModel))
                            continue;
                        DMessageModel tmpMsg = (DMessageModel)obj;
                        if(!tmpMsg.getSendTime().after(msg.getSendTime())){
                            insertIndex = i;
                            break;
                        }
                    }
                    listData.add(insertIndex, msg.getSendTime());
                    listData.add(insertIndex, msg);
                }
            }else{
                addDataAtTop(msg);
            }
        }
        adapter.notifyDataSetChanged();
        // Near the bottom (first visible 0 or 1) the list follows the new messages. Otherwise the
        // remembered row is put back at its old offset, and the listener is told that messages
        // arrived below the reading point.
        if(keepObj != null) {
            if (firstVisiblePosition < 2) {
                linearLayoutManager.scrollToPosition(0);
            } else {
                int newIndex = listData.indexOf(keepObj);
                linearLayoutManager.scrollToPositionWithOffset(newIndex, firstViewOffset);
                if(listener != null)
                    listener.onBelowNewMsg();
            }
        }
    }

    /**
     * Inserts msg at index 0 as the newest row, with its own Date header at index 1 in certain
     * cases: there is no header or message yet, the newest header is more than five minutes away,
     * or the newest message is more than one minute away. Example: with the newest header at
     * 10:00:00 and the newest message at 10:03:30, a message at 10:04:00 gets no header, but one
     * at 10:05:01 does.
     */
    protected void addDataAtTop(DMessageModel msg){
        DMessageModel firstMsg = getBottomMsg();
        Date date = findFirstShowDate();
        if(date == null || Math.abs(msg.getSendTime().getTime() - date.getTime()) > DATE_INTERVAL
                || firstMsg == null || Math.abs(msg.getSendTime().getTime() - firstMsg.getSendTime().getTime()) > DATE_INTERVAL_FOR_MESSAGE){
            listData.add(0, msg.getSendTime());
        }
        listData.add(0, msg);
    }

    /**
     * Appends older rows at the oldest end. The list must be ordered newest first, like listData.
     */
    protected void addDataAtEnd(List<DMessageModel> list){
        if(list.size() == 0)
            return;
        listData.addAll(fillDateWithMsgList(list));
    }

    /**
     * Takes rows ordered newest first and returns them in the same order with Date headers added.
     * It walks from the oldest end: trailing placeholders and bulletins are copied unchanged, and
     * the oldest regular message always gets a header. Each newer message gets one when it is over
     * five minutes from the last header or over one minute from the previous regular message.
     * Bulletins and placeholders never get headers and do not reset the timing. With no regular
     * message the input is returned as given.
     */
    protected List<Object> fillDateWithMsgList(List list){
        List<Object> forAdd = new ArrayList<>();
        DMessageModel firstMsg = null;
        int firstMsgIndex = list.size() - 1;
        for(;firstMsgIndex >= 0;firstMsgIndex--){
            Object obj = list.get(firstMsgIndex);
            if(!(obj instanceof DMessageModel)){
                forAdd.add(obj);
                continue;
            }
            DMessageModel tmpMsg = (DMessageModel)obj;
            if(tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN){
                forAdd.add(obj);
            }else{
                firstMsg = tmpMsg;
                break;
            }
        }
        if(firstMsg == null)
            return list;
        Date date = firstMsg.getSendTime();
        forAdd.add(firstMsg.getSendTime());
        forAdd.add(firstMsg);
        for(int i = firstMsgIndex - 1; i >= 0;i--){
            Object obj = list.get(i);
            if(!(obj instanceof DMessageModel)) {
                forAdd.add(obj);
                continue;
            }
            DMessageModel msg = (DMessageModel)obj;
            if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN){
                forAdd.add(obj);
                continue;
            }

            // Example from the oldest: 10:00:00 gets a header, 10:00:40 does not (40 s gap), and
            // 10:02:00 does (80 s gap). After that, messages 50 s apart get none until one lands
            // more than five minutes after 10:02:00.
            if(Math.abs(msg.getSendTime().getTime() - date.getTime()) > DATE_INTERVAL
                    || (firstMsg != null && Math.abs(msg.getSendTime().getTime() - firstMsg.getSendTime().getTime()) > DATE_INTERVAL_FOR_MESSAGE)){
                forAdd.add(msg.getSendTime());
                date = msg.getSendTime();
            }
            firstMsg = msg;
            forAdd.add(msg);
        }
        // forAdd was built oldest first, with each header before its message. Reversing gives
        // newest-first order with each header right after its message.
        Collections.reverse(forAdd);
        return forAdd;
    }

    /**
     * Newest header: the first Date found from index 0.
     */
    protected Date findFirstShowDate(){
        for (Object tmp : listData){
            if(tmp instanceof Date){
                return (Date)tmp;
            }
        }
        return null;
    }

    /**
     * Oldest header: the first Date found scanning from the last index.
     */
    protected Date findLastShowDate(){
        for(int i = listData.size() - 1; i >=0 ;i--){
            Object tmp = listData.get(i);
            if(tmp instanceof Date){
                return (Date)tmp;
            }
        }
        return null;
    }

    /**
     * Marks the conversation's messages read and sends the read report on the computation
     * scheduler; the observer does nothing with any signal.
     */
    public void setReaded(){
        Observable.defer(new Callable<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> call() throws Exception {
                IMessageCenterApi msgApi = ModuleApiManager.getMsgCenterApi();
                msgApi.setTargetTalkWithIdMessageReaded(talkWithId);
                msgApi.sendMessageRpt(talkWithType, talkWithId, talkWithName);
                return null;
            }
        }).subscribeOn(Schedulers.computation())
        .subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Marks the given messages read, then sends the conversation read report. It runs on the
     * caller's thread, which is a computation thread when called from the receive receiver.
     */
    public void sendMessageRpt(List<DMessageModel> readMsgs){
        IMessageCenterApi msgApi = ModuleApiManager.getMsgCenterApi();
        msgApi.setMessageReadedWithMsgs(talkWithId, readMsgs);
        msgApi.sendMessageRpt(talkWithType, talkWithId, talkWithName);
    }

    public void setListener(ChatRecycleListener listener){
        this.listener = listener;
    }

    /**
     * Newest message: the first DMessageModel from index 0, skipping headers and placeholders.
     * Null when there is none.
     */
    public DMessageModel getBottomMsg(){
        if(listData.isEmpty())
            return null;
        for(Object tmp : listData){
            if(tmp instanceof DMessageModel)
                return (DMessageModel)tmp;
        }
        return null;
    }

    /**
     * Oldest loaded message, scanning from the last index. Null when there is none.
     */
    public DMessageModel getTopMsg(){
        if(listData.isEmpty())
            return null;
        for(int i = listData.size() - 1; i >= 0;i--){
            Object tmp = listData.get(i);
            if(tmp instanceof DMessageModel)
                return (DMessageModel)tmp;
        }
        return null;
    }

    /**
     * Does nothing when the mode is unchanged. Entering select mode clears earlier picks; leaving
     * it keeps them. Rebinding every row makes each holder show the new mode.
     */
    public void setSelectMode(boolean isSelectMode){
        if(this.isSelectMode == isSelectMode)
            return;
        this.isSelectMode = isSelectMode;
        if(isSelectMode)
            moreDatas.clear();
        adapter.notifyDataSetChanged();
        if(listener != null)
            listener.onChangedSelectMode(isSelectMode);
    }

    public ArrayList<DMessageModel> getMoreDatas() {
        return moreDatas;
    }

    /**
     * Deletes each model, asks the conversation manager to reload this conversation, then rebuilds
     * the list without them. An empty list does nothing.
     */
    public void deleteMessage(List<DMessageModel> msgList){
        if(msgList.isEmpty())
            return;
        for (DMessageModel msg : msgList) {
            msg.delete();
        }
        ChatConversationManager.getInstance().reloadMsg(talkWithType, talkWithId);
        adapter.removeItems(msgList);
    }

    /**
     * Serves both the send-response and the single-refresh actions by refreshing the row with the
     * intent's msgId.
     */
    protected BroadcastReceiver refreshMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra("msgId");
            refreshMsg(msgId);
        }
    };

    /**
     * Accepts either one serialized message under msg or an array of ids under msg_list that are
     * looked up in the database. Ids with no stored message become null and are filtered out,
     * together with other conversations' messages and bulletins.
     */
    protected BroadcastReceiver receiveMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Observable<DMessageModel> observable;
            if(intent.hasExtra("msg")){
                DMessageModel msg = (DMessageModel) intent.getSerializableExtra("msg");
                observable = Observable.just(msg);
            }else {
                String[] idList = intent.getStringArrayExtra("msg_list");
                observable = Observable.fromArray(idList)
                .map(new Function<String, DMessageModel>() {
                    @Override
                    public DMessageModel apply(String s) {
                        return DMessageModel.getById(s);
                    }
                });
            }
            if(observable != null) {
                observable
                    .filter(new Predicate<DMessageModel>() {
                        @Override
                        public boolean test(DMessageModel dMessageModel) throws Exception {
                            return dMessageModel != null &&
                                    Objects.equal(talkWithId, dMessageModel.getTalkWithId()) &&
                                    dMessageModel.getMsgType() != BaseMessageModel.MSG_TYPE_BULLETIN;
                        }
                    })
                    .toList()
                    .doOnEvent(new BiConsumer<List<DMessageModel>, Throwable>() {
                        // doOnEvent runs on the computation scheduler, before the hop to the main
                        // thread. The read report and onReceiveMessages therefore happen off the
                        // UI thread; only receiveMsgData runs on the main thread.
                        @Override
                        public void accept(List<DMessageModel> messageList, Throwable throwable) {
                                if(!messageList.isEmpty()) {
                                    sendMessageRpt(messageList);
                                    if(listener != null)
                                        listener.onReceiveMessages(messageList);
                                }
                        }
                    })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BiConsumer<List<DMessageModel>, Throwable>() {
                        @Override
                        public void accept(List<DMessageModel> messageList, Throwable throwable) throws Exception {
                            if(!messageList.isEmpty()) {
                                receiveMsgData(messageList);
                            }
                        }
                    });
            }
        }
    };

    /**
     * Only visible messages for this talkWithId are shown, as the newest row. The list jumps to
     * the bottom only when it fills its parent; a shorter list already shows every row.
     */
    protected BroadcastReceiver sendMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DMessageModel msg = (DMessageModel) intent.getSerializableExtra("msg");
            if(!talkWithId.equals(msg.getTalkWithId()))
                return;
            if(!msg.isVisible())
                return;
            addDataAtTop(msg);
            adapter.notifyDataSetChanged();
            int parentHeight = ((View)getParent()).getHeight();
            if(getHeight() >= parentHeight)
                linearLayoutManager.scrollToPosition(0);
        }
    };

    protected BroadcastReceiver deletedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra("msgId");
            adapter.removeItem(msgId);
        }
    };

    /**
     * The row is refreshed first so its read state shows, then removed by id three seconds later.
     * If it is already gone by then, removeItem does nothing.
     */
    protected BroadcastReceiver deleteAfterReadMessageReadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String msgId = intent.getStringExtra("msgId");
            refreshMsg(msgId);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.removeItem(msgId);
                }
            }, 3000);
        }
    };

    /**
     * Refreshes the first row with msgId and redraws it, then checks its order. The nearest
     * message at a lower index must not be older, and the one at a higher index must not be newer.
     * Example: if the refreshed time is 10:05 and the lower-index neighbour is at 10:03, the row
     * is removed and placed again through insertMessage. Unknown ids change nothing; msgId must be
     * non-null.
     */
    public void refreshMsg(String msgId){
        int len = listData.size();
        boolean resetSort = false;
        DMessageModel refreshMsg = null;
        for(int i = 0; i < len;i++){
            Object obj = listData.get(i);
            if(!(obj instanceof DMessageModel))
                continue;
            DMessageModel msg = (DMessageModel)obj;
            if(!msgId.equals(msg.getMsgId()))
                continue;
            refreshMsg = msg;
            msg.refresh();

            DMessageModel prevMsg = getPreMsg(i);
            if(prevMsg != null && prevMsg.getSendTime().getTime() < msg.getSendTime().getTime())
                resetSort = true;

            DMessageModel nextMsg = getNextMsg(i);
            if(nextMsg != null && nextMsg.getSendTime().getTime() > msg.getSendTime().getTime())
                resetSort = true;
            adapter.notifyItemChanged(i);
            break;
        }
        if(resetSort){
            adapter.removeItem(refreshMsg);
            insertMessage(refreshMsg);
        }
    }

    /**
     * Fills the gap a placeholder stands for, synchronously on the calling thread. The range is
     * the placeholder's two dates, narrowed to the neighbouring messages when they exist; both
     * bounds are exclusive. It takes the 25 oldest messages in the range. If that page is full, it
     * also takes up to 25 of the newest messages above it, and if both are full, the same
     * placeholder is reused between them for the rest.
     */
    public void loadByPlaceHolder(MessagePlaceHolder placeHolder) {
        int position = listData.indexOf(placeHolder);
        if(position == -1)
            return;
        int pageSize = 25;
        Date minDate = new Date(Math.min(placeHolder.fromDate.getTime(), placeHolder.toDate.getTime())), maxDate = new Date(Math.max(placeHolder.fromDate.getTime(), placeHolder.toDate.getTime()));

        DMessageModel preMsg = getPreMsg(position);
        if(preMsg != null)
            maxDate = preMsg.getSendTime();

        DMessageModel nextMsg = getNextMsg(position);
        if(nextMsg != null)
            minDate = nextMsg.getSendTime();

        List<Object> forAdd = new ArrayList<>();
        Where<DMessageModel> beforeQuery = DMessageModel.getVisibleQuery(talkWithType, talkWithId);
        beforeQuery.and(DMessageModel_Table.send_time.lessThan(maxDate));
        beforeQuery.and(DMessageModel_Table.send_time.greaterThan(minDate));
        // true orders ascending, so this page starts just above the older bound.
        beforeQuery.orderBy(DMessageModel_Table.send_time, true);
        beforeQuery.limit(pageSize);
        List<DMessageModel> beforeData = beforeQuery.queryList();
        forAdd.addAll(beforeData);
        if(beforeData.size() == pageSize) {
            Where<DMessageModel> afterQuery = DMessageModel.getVisibleQuery(talkWithType, talkWithId);
            afterQuery.and(DMessageModel_Table.send_time.lessThan(maxDate));
            afterQuery.and(DMessageModel_Table.send_time.greaterThan(beforeData.get(beforeData.size() - 1).getSendTime()));
            afterQuery.orderBy(DMessageModel_Table.send_time, false);
            afterQuery.limit(pageSize);
            List<DMessageModel> afterData = afterQuery.queryList();
            // Example: a gap of 60 messages gives oldest 1–25 and newest 60–36. The placeholder
            // stays for 26–35 with dates from messages 60 and 25, and on its next load neighbours
            // 36 and 25 narrow the range. A gap of 30 gives 1–25 and 26–30 and no placeholder.
            if(afterData.size() == pageSize){
                placeHolder.fromDate = afterData.get(0).getSendTime();
                placeHolder.toDate = beforeData.get(beforeData.size() - 1).getSendTime();
                forAdd.add(placeHolder);
            }
            Collections.reverse(afterData);
            forAdd.addAll(afterData);
        }
        // forAdd is oldest first; reversing matches listData's newest-first order before headers
        // are added.
        Collections.reverse(forAdd);

        listData.remove(placeHolder);
        // Clamped because removing the placeholder can leave position equal to the new size when
        // it was the last row.
        if(position >= listData.size())
            position = listData.size();
        listData.addAll(position, fillDateWithMsgList(forAdd));
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole list with msgModel, up to 25 messages on each side, and a placeholder
     * beyond each non-empty side, so scrolling to either end loads more. The newer-side
     * placeholder runs to Long.MAX_VALUE and the older-side one to time 0.
     */
    public void loadWithSpecifyMessage(DMessageModel msgModel) {
        final int pageSize = 25;

        Where<DMessageModel> queryBefore = DMessageModel.getVisibleQuery(talkWithType, talkWithId);
        queryBefore.and(DMessageModel_Table.send_time.lessThan(msgModel.getSendTime()));
        queryBefore.orderBy(DMessageModel_Table.send_time, false);
        queryBefore.limit(pageSize);
        List<DMessageModel> beforeData = queryBefore.queryList();
        Collections.sort(beforeData);

        Where<DMessageModel> queryAfter = DMessageModel.getVisibleQuery(talkWithType, talkWithId);
        queryAfter.and(DMessageModel_Table.send_time.greaterThan(msgModel.getSendTime()));
        queryAfter.orderBy(DMessageModel_Table.send_time, true);
        queryAfter.limit(pageSize);
        List<DMessageModel> afterData = queryAfter.queryList();
        Collections.sort(afterData);

        List<Object> forAdd = new ArrayList<>();
        if(!afterData.isEmpty()) {
            MessagePlaceHolder afterPlace = new MessagePlaceHolder();
            afterPlace.fromDate = afterData.get(0).getSendTime();
            afterPlace.toDate = new Date(Long.MAX_VALUE);
            forAdd.add(afterPlace);
            forAdd.addAll(afterData);
        }

        forAdd.add(msgModel);
        if(!beforeData.isEmpty()) {
            forAdd.addAll(beforeData);

            MessagePlaceHolder beforePlace = new MessagePlaceHolder();
            beforePlace.fromDate = beforeData.get(beforeData.size() - 1).getSendTime();
            beforePlace.toDate = new Date(0);
            forAdd.add(beforePlace);
        }
        listData.clear();
        listData.addAll(fillDateWithMsgList(forAdd));

        adapter.notifyDataSetChanged();
        final int index = listData.indexOf(msgModel);
        linearLayoutManager.scrollToPosition(index);
        // After the next layout pass the spinner is hidden and the target row is offset by the
        // view height minus its own height, which puts it at the top edge. A 1200 px list and a
        // 200 px row give an offset of 1000. If the row was not laid out, only the spinner is
        // hidden.
        swipeRefreshLayout.setRefreshing(true);
        post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                View view = linearLayoutManager.findViewByPosition(index);
                if(view == null)
                    return;
                linearLayoutManager.scrollToPositionWithOffset(index, getHeight() - view.getHeight());
            }
        });
    }

    /**
     * Scans from the last index toward 0 and returns the first message sent before compareMsg;
     * null if there is none.
     */
    protected DMessageModel getPreMsg(DMessageModel compareMsg){
        DMessageModel preMsg = null;
        int preMsgIndex = listData.size() - 1;
        for(;preMsgIndex >= 0;preMsgIndex--){
            Object obj = listData.get(preMsgIndex);
            if(!(obj instanceof DMessageModel))
                continue;
            DMessageModel tmpMsg = (DMessageModel)obj;
            if(tmpMsg.getSendTime().getTime() < compareMsg.getSendTime().getTime()){
                preMsg = tmpMsg;
                break;
            }
        }
        return preMsg;
    }

    /**
     * Scans from index 0 and returns the first message sent after compareMsg; null if there is
     * none.
     */
    protected DMessageModel getNextMsg(DMessageModel compareMsg){
        int len = listData.size();
        DMessageModel nextMsg = null;
        for(int nextMsgIndex = 0;nextMsgIndex < len;nextMsgIndex++){
            Object obj = listData.get(nextMsgIndex);
            if(!(obj instanceof DMessageModel))
                continue;
            DMessageModel tmpMsg = (DMessageModel)obj;
            if(tmpMsg.getSendTime().getTime() > compareMsg.getSendTime().getTime()){
                nextMsg = tmpMsg;
                break;
            }
        }
        return nextMsg;
    }

    /**
     * Nearest message at a lower index than position, the next newer one, skipping headers and
     * placeholders; null at the bottom.
     */
    protected DMessageModel getPreMsg(int position){
        DMessageModel preMsg = null;
        int preMsgIndex = position - 1;
        for(;preMsgIndex >= 0;preMsgIndex--){
            Object obj = listData.get(preMsgIndex);
            if(!(obj instanceof DMessageModel))
                continue;
            preMsg = (DMessageModel)obj;
            break;
        }
        return preMsg;
    }

    /**
     * Nearest message at a higher index than position, the next older one; null at the oldest end.
     */
    protected DMessageModel getNextMsg(int position){
        int len = listData.size();
        DMessageModel nextMsg = null;
        for(int nextMsgIndex = position + 1;nextMsgIndex < len;nextMsgIndex++){
            Object obj = listData.get(nextMsgIndex);
            if(!(obj instanceof DMessageModel))
                continue;
            nextMsg = (DMessageModel)obj;
            break;
        }
        return nextMsg;
    }

    public void scrollToBottom(){
        linearLayoutManager.scrollToPosition(0);
    }

    /**
     * Messages only, newest first, without headers or placeholders.
     */
    protected List<DMessageModel> getMsgData(){
        List<DMessageModel> result = new ArrayList<>();
        for(Object o : listData){
            if(o instanceof DMessageModel)
                result.add((DMessageModel)o);
        }
        return result;
    }

    public void setAnimateEnable(boolean isAnimateEnable){
        animator.setAnimateEnable(isAnimateEnable);
    }

    public int findFirstVisibleItemPosition() {
        return linearLayoutManager.findFirstVisibleItemPosition();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Stored for the getScrollState override.
        currentScrollState = state;
    }

    /**
     * Sends on-screen read receipts for the gathered range in one pass on the UI handler. A
     * message is reported only if its type qualifies, it is still unread on screen, someone else
     * sent it and it was not reported before; its id is recorded before sending. The range is then
     * cleared. Any exception, such as an index past the end after rows were removed, is printed
     * and leaves the range set.
     */
    protected Runnable sendReadedOnScreenRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                for (int i = readedFirstPosition; i <= readedLastPosition; i++) {
                    Object obj = listData.get(i);
                    if (!(obj instanceof DMessageModel))
                        continue;
                    DMessageModel msg = (DMessageModel) obj;
                    //确认消息已读不做处理
                    if (!isNeedSendReadedOnScreenMsg(msg))
                        continue;
                    if (msg.getIsReadOnScreen() != BaseMessageModel.IS_READ_ON_SCREEN_UNREAD)
                        continue;
                    if (msg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
                        continue;
                    if (sendReadedMsgList.contains(msg.getMsgId()))
                        continue;
                    sendReadedMsgList.add(msg.getMsgId());
                    MessageHelper.sendRecReceiptReadedInstruct(msg);
                }
                resetReadedPosition();
            }catch (Throwable err){
                err.printStackTrace();
            }
        }
    };

    protected void resetReadedPosition(){
        readedFirstPosition = null;
        readedLastPosition = null;
    }
    /**
     * Widens the pending range with the current visible positions and restarts a 500 ms timer, so
     * a burst of scroll and bind calls produces one receipt pass. Example: visible 3–9, then 0–6
     * within 500 ms, gives one pass over 0–9.
     */
    protected void sendReadedOnScreen(){
        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
        if(firstVisiblePosition == -1 || lastVisiblePosition == -1)
            return;
        if(readedFirstPosition == null){
            readedFirstPosition = firstVisiblePosition;
        }else{
            readedFirstPosition = Math.min(readedFirstPosition, firstVisiblePosition);
        }
        if(readedLastPosition == null){
            readedLastPosition = lastVisiblePosition;
        }else{
            readedLastPosition = Math.max(readedLastPosition, lastVisiblePosition);
        }

        BaseApplication.uiHandler.removeCallbacks(sendReadedOnScreenRunnable);
        BaseApplication.uiHandler.postDelayed(sendReadedOnScreenRunnable, 500);
    }

    /**
     * Entering select mode clears earlier picks. The pressed message is then selected only when
     * its holder supports selection.
     */
    public void onMoreMenuClick(MessageViewHolder messageViewHolder) {
        setSelectMode(true);
        if(!messageViewHolder.hasSelectMode()) return;
        messageViewHolder.setSelected(true);
        moreDatas.add(messageViewHolder.getMsgEntity());
    }

    public void onReplyMenuClick(MessageViewHolder messageViewHolder) {
        if(listener != null)
            listener.onReplyMsgClick(messageViewHolder.getMsgEntity());
    }

    /**
     * Looks the id up locally; if it is found, the list is rebuilt around that message, otherwise
     * nothing changes.
     */
    public void scrollToSpecifyMessage(String msgId){
        DMessageModel toMsg = DMessageModel.getById(msgId);
        if(toMsg == null) return;
        loadWithSpecifyMessage(toMsg);
    }

    /**
     * Builds and binds a holder for one message outside recycling. Real type 99 goes to the
     * complex factory, keyed by the content's own type; other types go to MessageViewHolder's
     * builder. Errors while setting the message are only printed, but any other failure is wrapped
     * in a CustomException naming the message id.
     */
    public static MessageViewHolder createViewHolderByMessage(Context context, Adapter adapter, DMessageModel msgEntity){
        try {
            MessageViewHolder messageViewHolder;
            if(MessageHelper.getRealMsgType(msgEntity) == 99) {
                ComplexMessageContent complexMessageContent = (ComplexMessageContent) msgEntity.getMessageContent();
                messageViewHolder = ComplexMessageViewHolderFactory.buildMessageViewHolder(complexMessageContent.getType(),
                        new FrameLayout(context),
                        adapter,
                        msgEntity.isReceived());
            } else {
                messageViewHolder = MessageViewHolder.buildMessageViewHolder(
                        MessageHelper.getRealMsgType(msgEntity),
                        new FrameLayout(context),
                        adapter,
                        msgEntity.isReceived());
            }
            messageViewHolder.initialize();
            //设置
            try {
                messageViewHolder.setMessageEntity(msgEntity);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return messageViewHolder;
        }catch (Throwable err){
            err.printStackTrace();
            throw new CustomException("消息(" + msgEntity.getMsgId() + ")渲染出错:" + err.getMessage());
        }
    }

    /**
     * Returns a message's rendered content for use outside this list. For an orientation holder
     * that is only its content view, otherwise the whole item view. chatRecycleView may be null,
     * and then the holder gets no adapter.
     */
    public static View createContentViewByMessage(Context context, DMessageModel msgEntity, ChatRecycleView chatRecycleView){
        MessageViewHolder messageViewHolder = createViewHolderByMessage(context, chatRecycleView == null ? null : chatRecycleView.adapter, msgEntity);
        messageViewHolder.setChatRecycleView(chatRecycleView);
        View contentView = null;
        if(messageViewHolder instanceof MessageOrientationViewHolder){
            MessageOrientationViewHolder messageOrientationViewHolder = (MessageOrientationViewHolder)messageViewHolder;
            contentView = messageOrientationViewHolder.getContentView();
        }else{
            contentView = messageViewHolder.itemView;
        }

        // Detached so the caller can add the view to another parent.
        if(contentView.getParent() != null)
            ((ViewGroup)contentView.getParent()).removeView(contentView);

        contentView.setPadding(0, 0, 0, 0);
        return contentView;
    }

    /**
     * Decides which messages get on-screen read receipts. Receipt-required and delete-after-read
     * messages are excluded, and so are the listed file, media and share types. The rest qualify
     * only in private chats when the compile-time flag turns on receipts for all messages.
     */
    public static boolean isNeedSendReadedOnScreenMsg(DMessageModel msg){
        if(msg.isNeedReadReceipt() || msg.isDeleteAfterRead())
            return false;
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_FILE)
            return false;
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VOICE)
            return false;
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO)
            return false;
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_REMOTE_VIDEO)
            return false;
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_COMMON_1)
            return false;
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_SHARED)
            return false;
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE)
            return false;
        if (ATCompileUtil.ATMessageCenter.IS_NEED_RECEIPT_FOR_ALL_MSG && msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE)
            return true;
        return false;
    }

    /**
     * View-type scheme: Date rows are -3 and placeholders -2. For messages, the lowest four
     * decimal digits hold the type, the digits above them hold an index into
     * unRecyclableMessageList, and 100000000 is added for messages this user sent. Example: a sent
     * message of type 5 stored at index 2 gets 5 + 20000 + 100000000 = 100020005.
     */
    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int VIEW_TYPE_REC_RECEIPT = 188;
        static final int VIEW_TYPE_DELETE_AFTER_READ = 189;
        static final int VIEW_TYPE_REPLY_MSG = 190;
        static final int VIEW_TYPE_DATE = -3;
        static final int VIEW_TYPE_MESSAGE_SPACE_HOLDER = - 2;

        static final int isReceiverCut = 100000000;
        /**
         * Real types whose holders are never shared between messages.
         */
        int[] unRecyclableTypes = new int[]{5, 96};
        int unRecyclableTypeCut = 10000;
        /**
         * Messages that each get their own view type. Index 0 holds null, so a zero in the index
         * digits always means recyclable.
         */
        List<DMessageModel> unRecyclableMessageList = new ArrayList<>();

        public Adapter(){
            unRecyclableMessageList.add(null);
        }

        protected boolean isUnrecyclable(int viewType){
            return getUnrecyclableMessagePosition(viewType) != -1;
        }

        /**
         * Pulls out the index digits: 100020005 % 100000000 = 20005, and 20005 / 10000 = 2. Zero
         * becomes -1, meaning recyclable.
         */
        protected int getUnrecyclableMessagePosition(int viewType){
            int position = viewType % isReceiverCut / unRecyclableTypeCut;
            if(position == 0)
                return -1;
            return position;
        }

        /**
         * Decodes the view type back into direction and type. For 100020005, dividing by 100000000
         * gives 1, meaning sent, and % 10000 gives 5. Special types get their dedicated holders,
         * and unrecyclable ones are built for and bound to their stored message here. Types 99 and
         * above go to the complex factory. Any failure yields an ErrorViewHolder, which binding
         * skips.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            try {
                if(viewType == VIEW_TYPE_DATE) {
                    ChatMessageDateViewHolder viewHolder = new ChatMessageDateViewHolder(getContext());
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return viewHolder;
                }else if(viewType == VIEW_TYPE_MESSAGE_SPACE_HOLDER){
                    RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(new View(getContext())) {};
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return viewHolder;
                }
                RecyclerView.ViewHolder viewHolder = null;
                boolean isReceiver = viewType / isReceiverCut != 1;
                int msgType = viewType % unRecyclableTypeCut;
                if(msgType == VIEW_TYPE_REC_RECEIPT){
                    OtherRecReceiptMessageViewHolder otherRecReceiptMessageViewHolder = new OtherRecReceiptMessageViewHolder(new FrameLayout(getContext()), this, isReceiver);
                    otherRecReceiptMessageViewHolder.initialize();
                    viewHolder = otherRecReceiptMessageViewHolder;
                }else if(msgType == VIEW_TYPE_DELETE_AFTER_READ){
                    OtherDeleteAfterReadMessageViewHolder otherDeleteAfterReadMessageViewHolder = new OtherDeleteAfterReadMessageViewHolder(new FrameLayout(getContext()), this, isReceiver);
                    otherDeleteAfterReadMessageViewHolder.initialize();
                    viewHolder = otherDeleteAfterReadMessageViewHolder;
                }else if(msgType == VIEW_TYPE_REPLY_MSG){
                    ReplyMessageViewHolder replyMessageViewHolder = new ReplyMessageViewHolder(new FrameLayout(getContext()) , this, isReceiver);
                    replyMessageViewHolder.initialize();
                    viewHolder = replyMessageViewHolder;
                }
                if(viewHolder == null) {
                    if (isUnrecyclable(viewType)) {
                        int index = getUnrecyclableMessagePosition(viewType);
                        DMessageModel msgEntity = unRecyclableMessageList.get(index);
                        viewHolder = ChatRecycleView.createViewHolderByMessage(getContext(), this, msgEntity);
                    } else {
                        MessageViewHolder messageViewHolder;
                        // 99 plus the complex content type, so 102 becomes complex type 3.
                        if (msgType >= 99) {
                            int complexType = msgType - 99;
                            messageViewHolder = ComplexMessageViewHolderFactory.buildMessageViewHolder(
                                    complexType,
                                    new FrameLayout(getContext()),
                                    this,
                                    isReceiver);
                        } else {
                            messageViewHolder = MessageViewHolder.buildMessageViewHolder(
                                    msgType,
                                    new FrameLayout(getContext()),
                                    this,
                                    isReceiver);
                        }

                        messageViewHolder.initialize();
                        viewHolder = messageViewHolder;
                    }
                } else if(viewHolder instanceof MessageViewHolder && isUnrecyclable(viewType)){
                    MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
                    int index = getUnrecyclableMessagePosition(viewType);
                    messageViewHolder.setChatRecycleView(ChatRecycleView.this);
                    DMessageModel msgEntity = unRecyclableMessageList.get(index);
                    messageViewHolder.setMessageEntity(msgEntity);
                }
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                if(viewHolder instanceof MessageViewHolder) {
                    MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
                    messageViewHolder.setChatRecycleView(ChatRecycleView.this);
                    // Keeps moreDatas in step with each checkbox change.
                    messageViewHolder.setOnSelectedChangedListener(new Method.Func2<MessageViewHolder, Boolean, Boolean>() {
                        @Override
                        public Boolean invoke(MessageViewHolder messageViewHolder, Boolean isChecked) {
                            DMessageModel msg = messageViewHolder.getMsgEntity();
                            if (isChecked) {
                                moreDatas.add(msg);
                            } else {
                                moreDatas.remove(msg);
                            }
                            return null;
                        }
                    });
                }
                return viewHolder;
            }catch (Throwable ex){
                ex.printStackTrace();
                return new ErrorViewHolder(getContext(), ex.getMessage());
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof ErrorViewHolder)
                return;
            Object obj = listData.get(position);
            if(obj instanceof Date){
                Date date = (Date) obj;
                ChatMessageDateViewHolder dateViewHolder = (ChatMessageDateViewHolder) holder;
                dateViewHolder.setDate(date);
            }else if(obj instanceof MessagePlaceHolder){
                // A placeholder row binds when it scrolls into view. Its loading is posted because
                // the adapter must not change during binding, and until it finishes
                // pull-to-refresh is off and LoadingCount is raised so no other load starts. The
                // first visible row is kept as the anchor, replaced by the next older message when
                // it is the placeholder itself, and is put back at its offset afterwards.
                final boolean oldEnabled = swipeRefreshLayout.isEnabled();
                swipeRefreshLayout.setEnabled(false);
                LoadingCount ++;
                final MessagePlaceHolder placeHolder = (MessagePlaceHolder) obj;
                post(new Runnable() {
                    @Override
                    public void run() {
                        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                        int firstViewOffset = 0;
                        Object keepObj = null;
                        if(firstVisiblePosition != -1){
                            View firstVisibleView = linearLayoutManager.findViewByPosition(firstVisiblePosition);
                            firstViewOffset = getHeight() - firstVisibleView.getBottom();
                            keepObj = listData.get(firstVisiblePosition);
                            if(keepObj instanceof MessagePlaceHolder){
                                keepObj = getNextMsg(firstVisiblePosition);
                            }
                        }
                        final Object finalKeepObj = keepObj;
                        final int finalFirstViewOffset = firstViewOffset;
                        try {
                            loadByPlaceHolder(placeHolder);
                        }finally {
                            LoadingCount --;
                            swipeRefreshLayout.setEnabled(oldEnabled);
                        }
                        if(finalKeepObj != null){
                            int newIndex = listData.indexOf(finalKeepObj);
                            linearLayoutManager.scrollToPositionWithOffset(newIndex, finalFirstViewOffset);
                        }
                    }
                });
            }else{
                DMessageModel msgEntity = (DMessageModel)obj;
                holder.itemView.setVisibility(View.VISIBLE);
                if(holder instanceof MessageViewHolder) {
                    MessageViewHolder messageViewHolder = (MessageViewHolder)holder;
                    messageViewHolder.setPositionOnRecyclerView(position);
                    messageViewHolder.setSelectMode(isSelectMode);
                    if(isSelectMode)
                        messageViewHolder.setSelected(moreDatas.contains(msgEntity));
                    try {
                        // Unrecyclable holders already carry their message from creation, so they
                        // are only refreshed.
                        if(isUnrecyclable(holder.getItemViewType())){
                            messageViewHolder.onBindViewHolder();
                            return;
                        }
                        messageViewHolder.setMessageEntity(msgEntity);
                    }catch (Throwable ex){
                        ex.printStackTrace();
                    }
                }
                // Each bound message row widens the pending read-receipt range.
                sendReadedOnScreen();
            }
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }

        /**
         * The first matching case decides. A received message that needs a read receipt or is
         * delete-after-read uses a dedicated type while unplayed. A message with a reply uses the
         * reply type and its own view type. A complex message adds its content type to 99.
         * Otherwise, types in unRecyclableTypes get their own view type. A message's index in
         * unRecyclableMessageList stays the same on later calls.
         */
        @Override
        public int getItemViewType(int position) {
            Object obj = listData.get(position);
            if(obj instanceof Date)
                return VIEW_TYPE_DATE;
            if(obj instanceof MessagePlaceHolder)
                return VIEW_TYPE_MESSAGE_SPACE_HOLDER;

            DMessageModel msgEntity = (DMessageModel)obj;
            boolean isUnrecyclable = false;
            int msgType = MessageHelper.getRealMsgType(msgEntity);
            if(msgEntity.isReceived() && msgEntity.isNeedReadReceipt() ){
                if(!msgEntity.isPlayed())
                    msgType = VIEW_TYPE_REC_RECEIPT;
            }else if(msgEntity.isReceived() && msgEntity.isDeleteAfterRead()){
                if(!msgEntity.isPlayed())
                    msgType = VIEW_TYPE_DELETE_AFTER_READ;
            }else if(msgEntity.getReplyMsg() != null){
                msgType = VIEW_TYPE_REPLY_MSG;
                isUnrecyclable = true;
            }else{
                if(msgType == 99){
                    ComplexMessageContent complexMessageContent = (ComplexMessageContent)msgEntity.getMessageContent();
                    msgType = msgType + complexMessageContent.getType();
                }else
                    isUnrecyclable = ArrayUtils.contains(unRecyclableTypes, msgType);
            }

            if(isUnrecyclable){
                int index = unRecyclableMessageList.indexOf(msgEntity);
                if(index == -1){
                    index = unRecyclableMessageList.size();
                    unRecyclableMessageList.add(msgEntity);
                }
                msgType += unRecyclableTypeCut * (index);
            }

            // Sent messages are offset by 100000000, so one type can have separate layouts for
            // each direction.
            if(!msgEntity.isReceived())
                msgType += isReceiverCut;
            return msgType;
        }

        /**
         * Finds the message by id among the shown messages; unknown ids do nothing.
         */
        public void removeItem(String msgId){
            List<DMessageModel> msgData = getMsgData();
            DMessageModel deleteModel = null;
            for(DMessageModel msgModel : msgData){
                if(msgModel.getMsgId().equals(msgId)){
                    deleteModel = msgModel;
                    break;
                }
            }
            if(deleteModel != null)
                removeItem(deleteModel);
        }

        /**
         * Also removes the date header stored right after the message unless a newer message
         * shares it, and reports one or two removed rows.
         */
        public void removeItem(DMessageModel messageModel) {
            int index = listData.indexOf(messageModel);
            if(index == -1)
                return;
            boolean removeDate = false;
            if(index < listData.size() - 1) {
                Object next = listData.get(index + 1);
                // Example: in [m0, m1, d, m2], removing m1 keeps d because m0 now sits right under
                // it; in [m1, d, m2] d goes too.
                if(next instanceof Date && (index == 0 || !(listData.get(index - 1) instanceof DMessageModel))){
                    listData.remove(next);
                    removeDate = true;
                }
            }
            listData.remove(messageModel);
            notifyItemRangeRemoved(index, removeDate ? 2 : 1);
        }

        /**
         * Rebuilds the list from the remaining messages, so headers are worked out again and
         * placeholders are dropped.
         */
        public void removeItems(List<DMessageModel> msgList){
            List<DMessageModel> newMsgData = getMsgData();
            newMsgData.removeAll(msgList);
            listData.clear();
            addDataAtEnd(newMsgData);
            notifyDataSetChanged();
        }

        public void showFullTxt(View targetView, CharSequence content) {
            if(listener != null)
                listener.showFullTxt(targetView, content);
        }


        //region 语音连播

        public void playNextVoice(final DMessageModel currMsg){
            // Chains voice playback. After currMsg, the next newer message (one index lower in the
            // message-only list) plays only if it is an unplayed voice message from someone else
            // whose file exists. When it finishes, it is marked played, saved and receipted if
            // still unplayed, and the chain continues from it through post.
            List<DMessageModel> msgData = getMsgData();
            int index = msgData.indexOf(currMsg);
            final int nextIndex = index - 1;
            if(index == -1 || nextIndex < 0){
                return;
            }
            final DMessageModel nextMsg = msgData.get(nextIndex);
            if(nextMsg.getMsgType() != BaseMessageModel.MSG_TYPE_VOICE)
                return;
            if(nextMsg.isPlayed())
                return;
            if(nextMsg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
                return;
            final VoiceMessageContent messageContent = (VoiceMessageContent)nextMsg.getMessageContent();
            final File file = messageContent.getFile();
            if(!file.exists()){
                return;
            }
            // The playing flag is set before the redraw so the row shows it; if playback fails to
            // start, the flag is cleared and the row refreshed.
            messageContent.setIsPlaying(true);
            adapter.notifyItemChanged(listData.indexOf(nextMsg));
            try {
                ChatVoicePlayer voicePlayer = ChatVoicePlayer.getInstance();
                voicePlayer.stopVoice();
                voicePlayer.playVoice(file.getAbsolutePath(), new ChatVoicePlayer.OnVoicePlayCompleteListener() {
                    @Override
                    public void voicePlayComplete(String filePath) {
                        if(nextMsg.isReceived() && !nextMsg.isPlayed()) {
                            nextMsg.setPlayed(true);
                            nextMsg.save();
                            MessageHelper.sendRecReceiptReadedInstruct(nextMsg);
                        }
                        messageContent.setIsPlaying(false);
                        refreshMsg(nextMsg.getMsgId());
                        post(new Runnable() {
                            @Override
                            public void run() {
                                playNextVoice(nextMsg);
                            }
                        });
                    }
                });
            }catch (Exception err){
                err.printStackTrace();
                messageContent.setIsPlaying(false);
                refreshMsg(nextMsg.getMsgId());
            }
        }
        //endregion

        public void onAvatarLongClick(DMessageModel msgEntity) {
            if(listener != null)
                listener.onAvatarLongClick(msgEntity);
        }

        public void scrollToBottom(){
            linearLayoutManager.scrollToPosition(0);
        }

        public void scrollToTop(){
            // The highest index is the oldest loaded row, drawn at the top.
            linearLayoutManager.scrollToPosition(listData.size() - 1);
        }

        public int[] getFirstVisiblePositionAndOffset(){
            // Delegates so holders can reach the enclosing view's scrolling helpers.
            return ChatRecycleView.this.getFirstVisiblePositionAndOffset();
        }

        public void scrollToPositionWithOffset(int position, int offset){
            ChatRecycleView.this.scrollToPositionWithOffset(position, offset);
        }

        public int getScrollState(){
            return ChatRecycleView.this.getScrollState();
        }

        public boolean isRecycleViewTopmostInMaxHeight(){
            return ChatRecycleView.this.isRecycleViewTopmostInMaxHeight();
        }

        public void onVoicePlayStart() {
            if(listener != null)
                listener.onVoicePlayStart();
        }
    }

    /**
     * Callbacks to the hosting screen. loadComplete runs on the main thread after each load, and
     * onReceiveMessages runs on a computation thread. onBelowNewMsg fires when messages arrive
     * while the user is scrolled away from the bottom.
     */
    public interface ChatRecycleListener{

        void loadComplete(boolean isFirstLoaded, boolean isLocalDataEnd, List<DMessageModel> tmpData);
        void onReceiveMessages(List<DMessageModel> messageList);
        void onScrolled(int dx, int dy);
        void showFullTxt(View targetView, CharSequence content);
        void onChangedSelectMode(boolean isSelectMode);
        void onAvatarLongClick(DMessageModel msgEntity);
        void onBelowNewMsg();
        void onVoicePlayStart();
        void onReplyMsgClick(DMessageModel replyMsg);
    }
}
