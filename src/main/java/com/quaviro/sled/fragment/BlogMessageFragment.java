/*
 * Lists the signed-in user's microblog messages (forwards, praises, shares, mentions) from local
 * storage, marks them read, and reflects blog, comment and reply deletions. initViews binds the
 * adapter before initData loads rows on an io thread; onNext swaps the list in, records the read
 * point locally and sends a read instruction on a separate thread. While a fragment exists, the
 * static isListenerActive flag is true and delete events reach onBlogDelete through the event bus.
 * Otherwise the static doBlogDelete writes the delete state straight to storage. Each row renders
 * its text from the stored delete state: 0 normal, 1 blog deleted, 2 or 3 comment deleted.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NotifyUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BlogTextView;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ViewUtil;
import com.google.common.eventbus.Subscribe;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BlogMessageFragment extends CMBaseFragment {
    /**
     * Created in bindListView. initData's onNext calls notifyDataSetChanged on it, so bindListView
     * has to run before initData.
     */
    private BaseAdapter listViewAdapter;
    /**
     * Backs the adapter. initData replaces the whole list object, the clear dialog empties it in
     * place, and onBlogDelete copies it before working off the main thread.
     */
    private List<BlogMessageModel> data = new ArrayList<>();
    private View backView;
    private View clearView;
    private ListView listView;
    private View resultLayout;
    /**
     * Set when a delete event matched a loaded message. onResume reads it, clears it and refreshes
     * the list once.
     */
    private boolean notifyDataSetChanged;
    /**
     * Written on the io thread in initData and read in onNext to record the read point for this
     * user.
     */
    private String userId;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blog_messages_aboutme, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set before registering, so a delete event arriving from now on is left to onBlogDelete
        // instead of doBlogDelete. The flag is static, so it is shared by every instance of this
        // fragment.
        isListenerActive = true;

        BlogEventBus.getInstance().registerEventBus(this);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag stays set if the adapter does not exist yet, so the refresh waits for a later
        // resume.
        if (notifyDataSetChanged && listViewAdapter != null) {
            notifyDataSetChanged = false;
            listViewAdapter.notifyDataSetChanged();
        }
    }

    private DisposableObserver<List<BlogMessageModel>> getDataSubscription;
    private void initData() {
        // Disposing a running load keeps an older query from overwriting data after a newer one
        // has started.
        if (getDataSubscription != null && !getDataSubscription.isDisposed()) {
            getDataSubscription.dispose();
        }
        Observable.create(new ObservableOnSubscribe<List<BlogMessageModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BlogMessageModel>> e) throws Exception {
                // userId is assigned on the io thread; the list is put into data by onNext on the
                // main thread, where the adapter reads it.
                userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                List<BlogMessageModel> list;
                // The "UnreadMessages" extra defaults to true. With false, every message is
                // loaded. With true, unread messages for userId come first, and all messages are
                // loaded only if there are none: zero unread messages and five stored ones give
                // all five.
                if (!BlogMessageFragment.this.getIntent().getBooleanExtra("UnreadMessages", true)) {
                    list = BlogMessageModel.getMessageList();
                } else {
                    //首先读取未读的
                    list = BlogMessageModel.getUnreadMessageList(userId);
                    //如果是空的，读取所有
                    if (list.isEmpty()) {
                        list = BlogMessageModel.getMessageList();
                    }
                }
                // One onNext is emitted and no onComplete. An exception thrown by the queries goes
                // to onError, which does nothing, so data keeps its previous contents.
                e.onNext(list);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getDataSubscription = new DisposableObserver<List<BlogMessageModel>>() {
                    @Override
                    public void onNext(List<BlogMessageModel> blogMessageModels) {
                        // The adapter reads data directly, so assigning the returned list object
                        // is enough for the next notifyDataSetChanged to show it.
                        data = blogMessageModels;
                        if (data == null) {
                            // A null result becomes an empty list so that getCount, the clear
                            // button and onBlogDelete never see null.
                            data = new ArrayList<BlogMessageModel>();
                            setNoDataView();
                        } else {
                            listViewAdapter.notifyDataSetChanged();
                            // An empty but non-null list gets no explicit view switch. The empty
                            // view registered in bindListView hides the list once the adapter
                            // reports zero items.
                            if (data.size() > 0) {
                                // The time of the first element is the read point. If that element
                                // has time T, setReadAll(userId, T) runs locally and the
                                // instruction to the server carries the same T.
                                final long time = data.get(0).getTime();
                                BlogMessageModel.setReadAll(userId, time);
                                NotifyUtil.refreshDcDynamicText("");
                                setHasDataView();
                                //发送已读指令给服务器同步已读状态
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        try {
                                            MessageReadedInstructModel instructModel = new MessageReadedInstructModel();
                                            // A fresh random UUID gives each read instruction its
                                            // own message id.
                                            instructModel.setMsgId(UUID.randomUUID().toString());
                                            instructModel.setLastSendTime(time);
                                            instructModel.setCmd(98);
                                            MessageService.getClient().sendMessageReadedInstruct(instructModel);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            }
                        }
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
     * Carries one delete event. The set of non-empty ids picks its kind: blogId alone is a blog,
     * blogId with commentId is a comment, and all three are a reply. For one event, at most one of
     * the three predicates below can return true.
     */
    public static class BlogDelete {
        String blogId;
        String commentId;
        String srcCommentId;

        public BlogDelete(String blogId, String commentId, String srcCommentId) {
            this.blogId = blogId;
            this.commentId = commentId;
            this.srcCommentId = srcCommentId;
        }


        /**
         * Any message whose blog id equals blogId matches, whatever comment ids it has.
         */
        boolean isBlogDeleted(BlogMessageModel blogMessageModel) {
            if (TextUtils.isEmpty(blogId) || !TextUtils.isEmpty(commentId) || !TextUtils.isEmpty(srcCommentId)) {
                return false;
            }
            if(blogMessageModel == null){
                return false;
            }
            return blogId.equals(blogMessageModel.getBlogId());
        }

        boolean isCommentDeleted(BlogMessageModel blogMessageModel) {
            if (TextUtils.isEmpty(blogId) || TextUtils.isEmpty(commentId) || !TextUtils.isEmpty(srcCommentId)) {
                return false;
            }
            if(blogMessageModel == null){
                return false;
            }
            // A message with no srcCommentId is compared by its own commentId. A message with one
            // is a reply, and its parent srcCommentId is compared. So BlogDelete("b1", "c1", null)
            // matches the comment (b1, c1, none) and also the reply (b1, r7, c1).
            if (TextUtils.isEmpty(blogMessageModel.getSrcCommentId())) {
                return blogId.equals(blogMessageModel.getBlogId())
                        && commentId.equals(blogMessageModel.getCommentId());
            } else {
                return blogId.equals(blogMessageModel.getBlogId())
                        && commentId.equals(blogMessageModel.getSrcCommentId());
            }
        }

        boolean isReplyDeleted(BlogMessageModel blogMessageModel) {
            if (TextUtils.isEmpty(blogId) || TextUtils.isEmpty(commentId) || TextUtils.isEmpty(srcCommentId)) {
                return false;
            }
            if(blogMessageModel == null){
                return false;
            }
            // A reply matches only when blog, comment and source comment ids are all equal.
            return blogId.equals(blogMessageModel.getBlogId())
                    && commentId.equals(blogMessageModel.getCommentId())
                    && srcCommentId.equals(blogMessageModel.getSrcCommentId());
        }
    }

    /**
     * Static and shared by all instances. It is true from onViewCreated until onDestroy of a
     * fragment, and doBlogDelete checks it.
     */
    public static boolean isListenerActive = false;

    /**
     * Applies a delete event to every stored message when no fragment is listening. It returns at
     * once while one is, because onBlogDelete handles the event then.
     */
    public static void doBlogDelete(BlogMessageFragment.BlogDelete blogDelete) {
        //如果当前for Listener是可用的不处理，使外部监听的执行即可
        if (isListenerActive) {
            return;
        }
        // subscribe() is called without an observer. Exceptions are caught inside, so nothing
        // reaches an error handler.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // All saves happen inside one transaction. An exception skips
                // setTransactionSuccessful, so endTransaction in finally commits none of the
                // loop's changes.
                ActiveAndroid.beginTransaction();
                try {
                    List<BlogMessageModel> updateData = BlogMessageModel.getMessageList();
                    // An empty or null table ends the stream without onComplete. The finally block
                    // then ends the transaction opened above without committing it.
                    if (updateData == null || updateData.isEmpty()) {
                        return;
                    }
                    for (int i = 0; i < updateData.size(); i++) {
                        BlogMessageModel blogMessageModel = updateData.get(i);
                        if (blogDelete.isReplyDeleted(blogMessageModel)) {
                            // States only move toward a stronger deletion. A reply delete changes
                            // only state 0 to 3. A comment delete changes 0 or 3 to 2. A blog
                            // delete sets 1 from any other state. For example, a message already
                            // at 1 stays at 1 when its comment is deleted.
                            if(blogMessageModel.getDeleteState() == 0){
                                blogMessageModel.setDeleteState(3);
                                blogMessageModel.save();
                            }
                        } else if (blogDelete.isCommentDeleted(blogMessageModel)) {
                            if(blogMessageModel.getDeleteState() == 0
                                    || blogMessageModel.getDeleteState() == 3){
                                blogMessageModel.setDeleteState(2);
                                blogMessageModel.save();
                            }
                        } else if (blogDelete.isBlogDeleted(blogMessageModel)) {
                            if (blogMessageModel.getDeleteState() != 1) {
                                blogMessageModel.setDeleteState(1);
                                blogMessageModel.save();
                            }
                        }
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    e.onComplete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private DisposableObserver<Boolean> deleteStateSubscription;

    /**
     * Guava event bus handler, registered in onViewCreated and unregistered in onDestroy.
     */
    @Subscribe
    public void onBlogDelete(final BlogDelete blogDelete) {
        // With no messages loaded, there is nothing to mark.
        if (data == null || data.isEmpty()) {
            return;
        }
        // A newer delete event cancels the observer of an earlier one that is still running.
        if (deleteStateSubscription != null && !deleteStateSubscription.isDisposed()) {
            deleteStateSubscription.dispose();
        }
        // Copying the list lets the background loop iterate safely while the main thread replaces
        // or clears data. The copy holds the same model objects, so state changes made here show
        // once the adapter refreshes.
        final List<BlogMessageModel> snapshot = new ArrayList<>(data);
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                boolean isNotify = false;
                try {
                    // Same transaction handling and state transitions as doBlogDelete, applied
                    // only to the loaded messages.
                    ActiveAndroid.beginTransaction();
                    for (int i = 0; i < snapshot.size(); i++) {
                        BlogMessageModel blogMessageModel = snapshot.get(i);
                        if (blogDelete.isReplyDeleted(blogMessageModel)) {
                            isNotify = true;
                            if(blogMessageModel.getDeleteState() == 0){
                                blogMessageModel.setDeleteState(3);
                                blogMessageModel.save();
                            }
                        } else if (blogDelete.isCommentDeleted(blogMessageModel)) {
                            isNotify = true;
                            if(blogMessageModel.getDeleteState() == 0
                                    || blogMessageModel.getDeleteState() == 3){
                                blogMessageModel.setDeleteState(2);
                                blogMessageModel.save();
                            }
                        } else if (blogDelete.isBlogDeleted(blogMessageModel)) {
                            isNotify = true;
                            if (blogMessageModel.getDeleteState() != 1) {
                                blogMessageModel.setDeleteState(1);
                                blogMessageModel.save();
                            }
                        }
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    // The flag is set here on the computation thread and again in onNext on the
                    // main thread. Neither place refreshes the adapter; the visible list updates
                    // on the next onResume.
                    if (isNotify) notifyDataSetChanged = true;
                    e.onNext(isNotify);
                    e.onComplete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteStateSubscription = new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean isNotify) {
                        if(isNotify){
                            //列表数据已经发生变化需要重新加载列表
                            notifyDataSetChanged = true;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }


    @Override
    public void onDestroy() {
        // Disposing both streams keeps their callbacks from running after the fragment is gone.
        if (getDataSubscription != null && !getDataSubscription.isDisposed()) {
            getDataSubscription.dispose();
        }
        if (deleteStateSubscription != null && !deleteStateSubscription.isDisposed()) {
            deleteStateSubscription.dispose();
            deleteStateSubscription = null;
        }

        BlogEventBus.getInstance().unregisterEventBus(this);

        // Cleared after unregistering, so later delete events are written by doBlogDelete instead.
        isListenerActive = false;
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        clearView = findViewById(R.id.clear_view);
        listView = (ListView) findViewById(R.id.message_lv);
        resultLayout = findViewById(R.id.result_llyt);
        // Binding before loading makes listViewAdapter non-null by the time initData's onNext
        // runs.
        bindListView();
        initData();
    }

    private void setNoDataView() {
        resultLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void setHasDataView() {
        resultLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void bindListView() {
        ViewUtil.initListViewStyle(listView);

        // The ListView shows result_llyt whenever the adapter reports zero items. setNoDataView
        // and setHasDataView also set the same visibilities directly.
        listView.setEmptyView(findViewById(R.id.result_llyt));
        listView.setAdapter(listViewAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return data == null ? 0 : data.size();
            }

            @Override
            public Object getItem(int position) {
                return data.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, so ids are not stable across reloads.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Row views are recycled. setModel rebinds the text, icons, image and listeners on
                // each call, so a reused row shows only the new message.
                if (convertView == null) convertView = new BlogMessageItem(baseActivity);
                ((BlogMessageItem) convertView).setModel(data.get(position));
                return convertView;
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

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog opens only when messages are loaded.
                if (data.size() > 0) {
                    new CommonDialog(baseActivity).showCommonDialog(getString2(R.string.clear_all_message), getString2(R.string.sure_you_to_empty_the_related_dynamic), new Method.Action1<String>() {
                        @Override
                        public void invoke(String text) {
                            // Runs on the main thread after confirmation. The list and adapter are
                            // emptied first, then BlogMessageModel.clear() is called and the empty
                            // view is shown.
                            data.clear();
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                            BlogMessageModel.clear();
                            setNoDataView();
                        }
                    });
                }
            }
        });
    }


    /**
     * Row view for one message. It is an inner class, so it uses the fragment's baseActivity to
     * start detail and profile screens.
     */
    public class BlogMessageItem extends FrameLayout {
        ImageView iconImageView;
        TextView nameTextView;
        BlogTextView contentTextView;
        TextView dateTextView;
        ImageView blogContentImage;
        BlogTextView blogContentTextView;

        BlogMessageModel model;


        BlogMessageItem(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.blog_message_item, this);

            iconImageView = (ImageView) findViewById(R.id.img_icon);
            nameTextView = (TextView) findViewById(R.id.tv_name);
            contentTextView = (BlogTextView) findViewById(R.id.tv_content);
            dateTextView = (TextView) findViewById(R.id.tv_date);
            blogContentImage = (ImageView) findViewById(R.id.img_blog_content);
            blogContentTextView = (BlogTextView) findViewById(R.id.tv_blog_content);
            // Default long-click and rich-text clicks are turned off on both text views, so taps
            // reach the row's own click listeners set in setModel.
            contentTextView.setHasDfaultLongClick(false);
            contentTextView.setHasRichTextClickEvent(false);

            blogContentTextView.setHasDfaultLongClick(false);
            blogContentTextView.setHasRichTextClickEvent(false);
        }

        /**
         * Keeps the model for the click handlers. With null, the views keep their earlier content,
         * and startBlogDetailWithCommentId then returns without doing anything.
         */
        public void setModel(BlogMessageModel model) {
            this.model = model;

            if (model == null) {
                return;
            }


            ModuleApiManager.getContactApi().setAvatar(iconImageView, CommonStatic.accountTypeToTalkWithType(model.getFromType()), model.getFromId(), model.getFromName());
            // When the message has no sender name, the name is looked up by sender id, and "???"
            // is shown if no user is found.
            if (!StringUtil.isNullOrWhiteSpace(model.getFromName())) {
                nameTextView.setText(model.getFromName());
            } else {
                DUserModel srcUserModel = DUserModel.getUserById(model.getFromId());
                nameTextView.setText(srcUserModel == null ? "???" : srcUserModel.getName());
            }


            // setCompoundDrawables draws a drawable with the bounds already set on it, so each
            // icon is sized to 13dp converted to pixels.
            int dp13 = UnitConverter.dip2px(getContext(), 13.0F);
            switch (model.getActionType()) {
                case BlogMessageModel.TIP_FORWARD:
                    Drawable forwardIcon = getResources().getDrawable(R.drawable.blog_icon_forward_p);
                    forwardIcon.setBounds(0, 0, dp13, dp13);
                    contentTextView.setCompoundDrawables(forwardIcon, null, null, null);
                    break;
                case BlogMessageModel.TIP_PRAISE:
                case BlogMessageModel.TIP_PRAISE_REPLY:
                    Drawable praiseIcon = getResources().getDrawable(R.drawable.blog_icon_praise_p);
                    praiseIcon.setBounds(0, 0, dp13, dp13);
                    contentTextView.setCompoundDrawables(praiseIcon, null, null, null);
                    break;
                case BlogMessageModel.TIP_SHARE:
                case BlogMessageModel.TIP_SHARE_COMMENT:
                    Drawable shareIcon = getResources().getDrawable(R.drawable.blog_icon_shared_p);
                    shareIcon.setBounds(0, 0, dp13, dp13);
                    contentTextView.setCompoundDrawables(shareIcon, null, null, null);
                    break;
                case BlogMessageModel.TIP_AT:
                    // no action icon is shown
                    contentTextView.setCompoundDrawables(null, null, null, null);
                    break;
                default:
                    contentTextView.setCompoundDrawables(null, null, null, null);
                    break;
            }

            // State 0 shows the message text. State 1 shows the blog-deleted text. States 2 and 3
            // both show the comment-deleted text. The deleted states also drop the action icon and
            // take the date's text colors.
            if (model.getDeleteState() == 0) {
                contentTextView.setBlogText(model.getText());
                contentTextView.setMovementMethod(null);
                contentTextView.setTextColor(getResources2().getColor(R.color.blog_src_content_color));
            } else if (model.getDeleteState() == 1) {
                contentTextView.setCompoundDrawables(null, null, null, null);
                contentTextView.setBlogText(UITools.getLocaleTextResource(R.string.blog_deleted));
                contentTextView.setTextColor(dateTextView.getTextColors());
            } else if (model.getDeleteState() == 2
                    || model.getDeleteState() == 3) {
                contentTextView.setCompoundDrawables(null, null, null, null);
                contentTextView.setBlogText(UITools.getLocaleTextResource(R.string.comment_deleted));
                contentTextView.setTextColor(dateTextView.getTextColors());
            }
            dateTextView.setText(DateUtil.showTime(new Date(model.getTime())));


            // Cancelling the pending load on a recycled ImageView stops an earlier row's thumbnail
            // from arriving late into this row. Clearing the bitmap hides the old image meanwhile.
            ImageLoader.getInstance().cancelDisplayTask(blogContentImage);
            blogContentImage.setImageBitmap(null);
            String blogThumb = model.getBlogThumb();
            if (!StringUtil.isNullOrWhiteSpace(blogThumb)) {
                blogContentImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(blogThumb, blogContentImage);
            } else {
                blogContentImage.setVisibility(View.GONE);
            }

            // The blog summary is shown whether or not there is a thumbnail.
            blogContentTextView.setBlogText(model.getBlogBrief());

            blogContentTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBlogDetailWithCommentId();
                }
            });

            contentTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBlogDetailWithCommentId();
                }
            });

            nameTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile screen gets the displayed name, which may be the "???" fallback,
                    // along with the sender's id and type.
                    ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(baseActivity,nameTextView.getText().toString(), model.getFromId(), model.getFromType());
                }
            });
            iconImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(baseActivity,nameTextView.getText().toString(), model.getFromId(), model.getFromType());
                }
            });

            // Taps on the row background open the detail screen. The listener below is also handed
            // to ViewUtil for this row's children.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBlogDetailWithCommentId();
                }
            });

            ViewUtil.setAllChildViewOnClickListener(this, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBlogDetailWithCommentId();
                }
            }, null);
        }

        /**
         * Picks the target screen from which ids are present. (b1, r7, c1) opens comment detail
         * with comment c1 and reply r7. (b1, c1, none) opens comment detail with c1. A message
         * with only b1 opens the blog detail. Every case adds the blog id and the
         * intent_from_share flag.
         */
        private void startBlogDetailWithCommentId() {
            if (model == null) {
                return;
            }
            Intent intent;
            if (!TextUtils.isEmpty(model.getBlogId()) && !TextUtils.isEmpty(model.getSrcCommentId()) && !TextUtils.isEmpty(model.getCommentId())) {
                intent = ModuleApiManager.getMicroblogApi().getBlogCommentDetailIntent(baseActivity);
                intent.putExtra("intent_comment_id", model.getSrcCommentId());
                intent.putExtra("intent_reply_id", model.getCommentId());
            } else if (!TextUtils.isEmpty(model.getBlogId()) && !TextUtils.isEmpty(model.getCommentId())) {
                intent = ModuleApiManager.getMicroblogApi().getBlogCommentDetailIntent(baseActivity);
                intent.putExtra("intent_comment_id", model.getCommentId());
            } else {
                intent = ModuleApiManager.getMicroblogApi().getBlogDetailIntent(baseActivity);
            }

            intent.putExtra("intent_blog_id", model.getBlogId());
            intent.putExtra("intent_from_share", true);

            baseActivity.startActivity(intent);
        }
    }

}
