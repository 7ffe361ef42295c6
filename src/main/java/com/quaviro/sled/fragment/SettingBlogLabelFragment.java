/*
 * Lets the user choose labels for a blog, or for a comment when the comment flag is set, from the
 * full label list fetched from the server. The starting selection comes from the intent and is
 * copied into a snapshot. Both grids read the shared selection list and refresh together whenever
 * it changes. In edit mode the selection is handed back as an activity result. Otherwise it is
 * sent to the server and, on success, posted on the event bus with a flag saying whether any
 * starting label was dropped.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.form.view.SizeAdjustingTextView;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.http.BlogServiceV1Business;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.NoScrollGridView;
import com.quaviro.sled.view.ProgressDialog;
import com.google.gson.extension.GsonFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import retrofit2.HttpException;

public class SettingBlogLabelFragment extends BaseRefreshFragment implements View.OnClickListener {
    /**
     * Intent extra keys this screen reads: the starting label list, the blog id, the edit-mode
     * flag and the comment flag.
     */
    public static final String BLOG_LABELS_FLAG = "blog_labels_flag";
    public static final String BLOG_ID_FLAG = "blog_id_flag";
    public static final String IS_BLOG_EDIT_SEND_FLAG = "is_blog_edit_send_flag";
    public static final String IS_COMMENT_FLAG = "is_comment_flag";

    private View mBackView;
    private boolean isBlogEdit;
    private NoScrollGridView mSelectedLabelGridView;
    private NoScrollGridView mAllLabelGridView;
    /**
     * Full label list from the server. It is replaced on each successful fetch and may be null or
     * empty, which the all-labels adapter turns into one invisible cell.
     */
    private List<DBlogLabelModel> mAllLabels = new ArrayList<DBlogLabelModel>();
    /**
     * Current selection shared by both adapters. Taps add to it or remove from it, and it is what
     * gets sent or returned.
     */
    private ArrayList<DBlogLabelModel> mSelectLabels = new ArrayList<DBlogLabelModel>();
    /**
     * Snapshot of the starting selection, taken once in onCreateView2. After a successful save it
     * is compared against mSelectLabels to decide the delete flag.
     */
    private ArrayList<DBlogLabelModel> mSrcSelectLabels = new ArrayList<DBlogLabelModel>();
    private LoaderView mLoaderView;
    private ViewAnimator mVASwitch;
    private String mBlogId;
    private boolean mIsComment = false;
    /**
     * Stays true only if the intent carried a non-empty label list. It picks which confirmation
     * sendLabelList shows when the selection is empty.
     */
    private boolean mHasSrcLabels = true;

    private SelectedLabelAdapter mSelectedLabelAdapter;
    private AllLabelAdapter mAllLabelAdapter;

    /**
     * Result extra key under which edit mode returns the selected labels.
     */
    public static final String SELECT_LABEL = "select_label";

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The extra must be an ArrayList, or this unchecked cast throws. A missing or empty extra
        // falls through to a fresh empty list below.
        mSelectLabels = (ArrayList<DBlogLabelModel>) getIntent().getSerializableExtra(BLOG_LABELS_FLAG);
        if (mSelectLabels == null || mSelectLabels.size() <= 0) {
            mSelectLabels = new ArrayList<>();
            mHasSrcLabels = false;
        }
        // Copies the element references, so later edits to mSelectLabels do not touch the
        // snapshot.
        mSrcSelectLabels.addAll(mSelectLabels);
        isBlogEdit = getIntent().getBooleanExtra(IS_BLOG_EDIT_SEND_FLAG, false);
        // The blog id and comment flag are read only outside edit mode, because only the network
        // save needs them.
        if (!isBlogEdit) {
            mBlogId = getIntent().getStringExtra(BLOG_ID_FLAG);
            mIsComment = getIntent().getBooleanExtra(IS_COMMENT_FLAG, false);
            // Without a blog id there is nothing to save against, so the screen is closed. The
            // view is still inflated and returned below.
            if (TextUtils.isEmpty(mBlogId)) {
                finish();
            }
        }
        return inflater.inflate(R.layout.setting_blog_label_fragment_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBackView = findViewById(R.id.btn_back);
        mVASwitch = (ViewAnimator) findViewById(R.id.va_switch);
        // Child 1 holds the loader view and stays shown until a successful fetch switches to child
        // 0, the label grids.
        mVASwitch.setDisplayedChild(1);
        mLoaderView = (LoaderView) findViewById(R.id.status_view_base_refresh);
        mLoaderView.setStatus(LoaderView.Status.LOADING);
        mSelectedLabelGridView = (NoScrollGridView) findViewById(R.id.gv_already_selected_label);
        mAllLabelGridView = (NoScrollGridView) findViewById(R.id.gv_all_label);
        mAllLabelAdapter = new AllLabelAdapter();
        mAllLabelGridView.setAdapter(mAllLabelAdapter);
        mSelectedLabelAdapter = new SelectedLabelAdapter();
        mSelectedLabelGridView.setAdapter(mSelectedLabelAdapter);
        // The fetch starts only after both adapters are attached, so its refresh calls reach them.
        getLabelList();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mBackView.setOnClickListener(this);
        findViewById(R.id.tv_send_blog_label).setOnClickListener(this);
        mLoaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps only count in RELOAD state. While LOADING they are ignored, so a second
                // request cannot start during a fetch.
                if (mLoaderView.getStatus() != LoaderView.Status.RELOAD) {
                    return;
                }
                mLoaderView.setStatus(LoaderView.Status.LOADING);
                getLabelList();
            }
        });

    }

    @Override
    public boolean onBackPressedIntercept() {
        // Back press goes through the back button handler so it gets the same unsaved-labels
        // prompt, and returning true marks the press as handled.
        mBackView.performClick();
        return true;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_back == id) {
            // The prompt appears whenever anything is selected, even if the selection equals the
            // starting one. With an empty selection the screen closes at once.
            if (mSelectLabels != null && mSelectLabels.size() > 0) {
                CommonDialog2.Builder builder = new CommonDialog2.Builder(getBaseActivity());
                builder.setTitle(UITools.getLocaleTextResource(R.string.reminder));
                builder.setMessage(UITools.getLocaleTextResource(R.string.not_saved_tag_sure_to_give_up));
                builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View view, int which) {
                        // Only the positive button closes the screen; any other button leaves the
                        // user here.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                });
                builder.create().show();
            } else {
                finish();
            }
        } else if (R.id.tv_send_blog_label == id) {
            sendLabelList();
        }
    }

    /**
     * A selection change alters both grids: the selected grid's items and the enabled/colored
     * state of cells in the all-labels grid. So both adapters are refreshed together.
     */
    private void notifyDataSetChangedAll(){
        if (mSelectedLabelGridView != null && mSelectedLabelGridView.getAdapter()!=null) {
            ((BaseAdapter) mSelectedLabelGridView.getAdapter()).notifyDataSetChanged();
        }
        if (mAllLabelGridView != null && mAllLabelGridView.getAdapter()!=null) {
            ((BaseAdapter) mAllLabelGridView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void getLabelList() {
        BlogServiceV1Business.getSettingBlogLabel(getContext(), new Method.Action2<Boolean, DataResult2<List<DBlogLabelModel>>>() {
            @Override
            public void invoke(Boolean isOk, DataResult2<List<DBlogLabelModel>> dataResult) {
                // A failed call leaves the loader in RELOAD so a tap retries.
                if (!isOk) {
                    mLoaderView.setStatus(LoaderView.Status.RELOAD);
                    return;
                }
                try {
                    LogPrint.debug("getLabelList", "dataResult:" + dataResult);
                    // A call can succeed at transport level yet carry an unsuccessful result. That
                    // case shows the loader and a retry listener instead of the grids.
                    if (dataResult.isSuccess()) {
                        mVASwitch.setDisplayedChild(0);
                        mAllLabels = dataResult.getData();
                        // Stores, per logged-in user id, whether the server returned at least one
                        // label. A null or empty list stores false.
                        if (mAllLabels == null || mAllLabels.isEmpty()) {
                            SharedPrefManager.getInstance(getContext()).saveHasSettingBlogLabel(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), false);
                        } else {
                            SharedPrefManager.getInstance(getContext()).saveHasSettingBlogLabel(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), true);
                        }
                        if (mSelectedLabelAdapter != null) {
                            mSelectedLabelAdapter.notifyDataSetChanged();
                        }
                        if (mAllLabelAdapter != null) {
                            mAllLabelAdapter.notifyDataSetChanged();
                        }
                    } else {
                        mVASwitch.setDisplayedChild(1);
                        mLoaderView.setStatus(LoaderView.Status.RELOAD);
                        // Installs the same retry behavior as initListeners: only acts in RELOAD,
                        // switches to LOADING, then refetches.
                        mLoaderView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mLoaderView.getStatus() != LoaderView.Status.RELOAD) {
                                    return;
                                }
                                mLoaderView.setStatus(LoaderView.Status.LOADING);
                                getLabelList();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendLabelList() {
        // Edit mode makes no network call. It returns the current selection, possibly empty, to
        // the caller as RESULT_OK and closes.
        if (isBlogEdit) {
            Intent intent = new Intent();
            intent.putExtra(SELECT_LABEL, mSelectLabels);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Nothing was labelled before and nothing is chosen now, so there is nothing to save.
            // The user is only asked whether to leave.
            if (!mHasSrcLabels && (mSelectLabels == null || mSelectLabels.size() <= 0)) {
                CommonDialog2.Builder builder = new CommonDialog2.Builder(getBaseActivity());
                builder.setTitle(UITools.getLocaleTextResource(R.string.reminder));
                builder.setMessage(UITools.getLocaleTextResource(R.string.not_chosen_label_sure_to_exit));
                builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View view, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                });
                builder.create().show();
                return;
            }

            // Labels existed before but all were removed. Sending an empty selection clears them,
            // so this needs confirmation first.
            if (mHasSrcLabels && (mSelectLabels == null || mSelectLabels.size() <= 0)) {
                CommonDialog2.Builder builder = new CommonDialog2.Builder(getBaseActivity());
                builder.setTitle(UITools.getLocaleTextResource(R.string.reminder));
                builder.setMessage(UITools.getLocaleTextResource(R.string.sure_to_remove_all_tags));
                builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View view, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            sendSetLabels();
                        }
                    }
                });
                builder.create().show();
                return;
            }

            // A non-empty selection is sent without any prompt.
            sendSetLabels();
        }
    }

    private void sendSetLabels() {
        final ProgressDialog progressDialog = new ProgressDialog(getBaseActivity());
        progressDialog.setMessage(getString2(R.string.setting_label_please_wait));
        // The dialog cannot be cancelled by the user. The request's outcome is reported through
        // success or error on this same dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Joins label ids with commas. For ids 3 and 7 the builder holds "3,7,", and the trailing
        // comma is cut below to give "3,7".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mSelectLabels.size(); i++) {
            builder.append(mSelectLabels.get(i).getId());
            builder.append(",");
        }
        String childIds = builder.toString();
        // Any non-empty result ends in a comma and has at least two characters, so only an empty
        // selection skips the trim.
        if (childIds.length() >= 2) {
            childIds = childIds.substring(0, childIds.length() - 1);
        }
        // An empty selection sends null instead of an empty string as the id list.
        if (TextUtils.isEmpty(childIds)) {
            childIds = null;
        }
        Observable<Object> stringObservable = null;
        // The comment flag picks the comment-label endpoint instead of the blog-label one. Both
        // take the blog id and the joined id string.
        if (mIsComment) {
            stringObservable = BlogServiceV1.Instance.setCcommentLabel(mBlogId, childIds);
        } else {
            stringObservable = BlogServiceV1.Instance.setLabel(mBlogId, childIds);
        }
        // The request runs on the IO scheduler, and results come back on the main thread because
        // the handlers touch dialogs and views.
        stringObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object result) {
                        try {
                            // The response arrives as an untyped object. It is written back to
                            // JSON and read into DataResult2 so its success flag and message can
                            // be checked; a non-object body throws and is reported as failure.
                            String body = GsonFactory.getGson().toJson(result);
                            JSONObject json = new JSONObject(body);
                            DataResult2<String> dataResult = (DataResult2<String>) GsonFactory.getGson().fromJson(json.toString(), DataResult2.class);
                            if (dataResult.isSuccess()) {
                                // The event is built and posted only after the dialog's success
                                // callback fires.
                                progressDialog.success(getString2(R.string.set_label_success), new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        DBlogLabelModel.BlogLabelModelList blogLabelModelList = new DBlogLabelModel.BlogLabelModelList();
                                        blogLabelModelList.setBlogId(mBlogId);
                                        blogLabelModelList.setBlogLabelModels(mSelectLabels);
                                        blogLabelModelList.setSrcBlogLabelModels(mSrcSelectLabels);
                                        // isDelete is true when a starting label is no longer
                                        // selected. All starting labels removed counts, and so
                                        // does a smaller selection than the start.
                                        boolean isDelete = false;
                                        if (mSrcSelectLabels != null && !mSrcSelectLabels.isEmpty()
                                                && (mSelectLabels == null || mSelectLabels.isEmpty())) {
                                            isDelete = true;
                                        }
                                        if (mSrcSelectLabels != null && !mSrcSelectLabels.isEmpty()
                                                && mSelectLabels != null && !mSelectLabels.isEmpty()) {
                                            if (mSrcSelectLabels.size() > mSelectLabels.size()) {
                                                isDelete = true;
                                            } else {
                                                // Works on copies so the real lists stay unchanged.
                                                // With start [A,B] and selection [A,C], retainAll
                                                // leaves [A], which differs from [A,B], so isDelete
                                                // becomes true. With start [A] and selection [A,C],
                                                // it leaves [A] and isDelete stays false.
                                                ArrayList<DBlogLabelModel> srcLabels = new ArrayList<>();
                                                srcLabels.addAll(mSrcSelectLabels);
                                                ArrayList<DBlogLabelModel> selectLabels = new ArrayList<>();
                                                selectLabels.addAll(mSelectLabels);
                                                selectLabels.retainAll(srcLabels);
                                                // List.equals also compares order, so the kept
                                                // labels must appear in the starting order to count
                                                // as unchanged.
                                                if (!selectLabels.equals(srcLabels)) {
                                                    isDelete = true;
                                                }
                                            }
                                        }
                                        blogLabelModelList.setDelete(isDelete);
                                        blogLabelModelList.setComment(mIsComment);
                                        // finish() only requests closing, so the event below is
                                        // still posted in this same callback.
                                        finish();
                                        BlogEventBus.getInstance().getEventBus().post(blogLabelModelList);
                                    }
                                });
                            } else {
                                // Shows the server's message when it has one, and a default
                                // failure text otherwise.
                                String errorMsg = dataResult.getMessage();
                                if (TextUtils.isEmpty(errorMsg)) {
                                    errorMsg = getString2(R.string.set_label_fail);
                                }
                                progressDialog.error(errorMsg, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.error(getString2(R.string.set_label_fail), null);
                        }
                    }

                    @Override
                    public void onError(Throwable th) {
                        // For HTTP errors the error body is read and parsed for its message. If
                        // parsing fails after the body was read, the raw body text is shown. If
                        // reading fails, the default failure text remains.
                        if (th instanceof HttpException) {
                            HttpException httpException = (HttpException) th;
                            String message = getString2(R.string.set_label_fail);
                            try {
                                message = httpException.response().errorBody().string();
                                JSONObject json = new JSONObject(message);
                                DataResult2<String> dataResult = (DataResult2<String>) GsonFactory.getGson().fromJson(json.toString(), DataResult2.class);
                                message = dataResult.getMessage();
                            } catch (Exception e) {
                                th.printStackTrace();
                            }
                            progressDialog.error(message, null);
                        } else if (th instanceof CompositeException) {
                            progressDialog.error(CustomException.formatMessage(th, getString2(R.string.set_label_fail)), null);
                        } else if (th instanceof TimeoutException) {
                            progressDialog.error(CustomException.formatMessage(th, getString2(R.string.problem_with_network_please_check_and_retry)), null);
                        } else {
                            progressDialog.error(getString2(R.string.set_label_fail), null);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    private class SelectedLabelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An empty or null selection still reports one item. getItem returns null for it,
            // which getView draws as an invisible cell.
            return mSelectLabels != null && mSelectLabels.size() > 0 ? mSelectLabels.size() : 1;
        }

        @Override
        public Object getItem(int position) {
            return mSelectLabels != null && mSelectLabels.size() > 0 ? mSelectLabels.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view and holder are inflated on every call; convertView is not reused.
            View v = LayoutInflater.from(getBaseActivity()).inflate(R.layout.blog_label_item_layout, null);
            LabelViewHolder holder = new LabelViewHolder(v);
            Object item = getItem(position);
            if (item == null) {
                v.setVisibility(View.INVISIBLE);
            } else {
                final DBlogLabelModel label = (DBlogLabelModel) item;
                holder.mNameView.setTextColor(Color.WHITE);
                holder.mIconView.setVisibility(View.VISIBLE);
                holder.mNameView.setText(label.getName());
                holder.mRootView.setVisibility(View.VISIBLE);
                // Selected labels use a color picked by the label's style; the icon shown here is
                // the remove mark.
                holder.mNameView.setBackgroundColor(DBlogLabelModel.getStyleColor(label.getStyle())[2]);
                holder.mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by equality and refreshes both grids, so the same label becomes
                        // enabled again in the all-labels grid.
                        mSelectLabels.remove(label);
                        notifyDataSetChangedAll();
                    }
                });
            }
            return v;
        }
    }

    private class AllLabelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Same placeholder rule as the selected grid: an empty or null list yields one
            // invisible cell.
            return mAllLabels != null && mAllLabels.size() > 0 ? mAllLabels.size() : 1;
        }

        @Override
        public Object getItem(int position) {
            return mAllLabels != null && mAllLabels.size() > 0 ? mAllLabels.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = LayoutInflater.from(getBaseActivity()).inflate(R.layout.blog_label_item_layout, null);
            LabelViewHolder holder = new LabelViewHolder(v);
            Object item = getItem(position);
            if (item == null) {
                v.setVisibility(View.INVISIBLE);
                return v;
            }
            v.setVisibility(View.VISIBLE);
            final DBlogLabelModel label = (DBlogLabelModel) item;
            holder.mNameView.setText(label.getName());
            // The clear icon is only for the selected grid, so it is hidden here.
            holder.mIconView.setVisibility(View.INVISIBLE);
            // Membership uses DBlogLabelModel equality. Labels already selected are disabled and
            // drawn in a fixed background color with the common_bg text color.
            if (mSelectLabels.contains(label)) {
                holder.mRootView.setEnabled(false);
                holder.mNameView.setBackgroundColor(Color.parseColor("#F2F2F2"));
                holder.mNameView.setTextColor(getResources().getColor(R.color.common_bg));
            } else {
                holder.mRootView.setEnabled(true);
                holder.mNameView.setBackgroundColor(DBlogLabelModel.getStyleColor(label.getStyle())[2]);
                holder.mNameView.setTextColor(Color.WHITE);
            }
            holder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contains check keeps a label from being added twice even if this cell is
                    // clicked.
                    if (!mSelectLabels.contains(label)) {
                        mSelectLabels.add(label);
                    }
                    notifyDataSetChangedAll();
                }
            });
            return v;
        }
    }

    /**
     * Holds the three child views of one label cell, looked up once per inflated item.
     */
    private class LabelViewHolder {
        public View mRootView;
        public SizeAdjustingTextView mNameView;
        public ImageView mIconView;

        public LabelViewHolder(View v) {
            mRootView = v.findViewById(R.id.rootview_blog_label_item_setting);
            mNameView = (SizeAdjustingTextView) v.findViewById(R.id.label_name);
            // Caps the auto-sizing text at 15 so long label names shrink rather than grow past
            // that size.
            mNameView.setMaxTextSize(15);
            mIconView = (ImageView) v.findViewById(R.id.iv_clear_icon);
        }
    }
}
