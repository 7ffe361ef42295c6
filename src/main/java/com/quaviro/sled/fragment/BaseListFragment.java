/*
 * Hosts a file list whose contents a subclass supplies. loadData shows a progress dialog, calls
 * the subclass's initData on a new background thread, copies the result into dataList on the UI
 * thread, and sends mHandler a success or fail message depending on whether the list has entries.
 * The handler then shows either the list or the empty-result layout and builds a fresh
 * FileListAdapter over the shared dataList, which hands row binding on to the subclass's
 * onBindView. Row clicks on entries with file type 0 go to the registered OnFileItemClick, and
 * other entries are dispatched by operateType to the abstract deal hooks. setting must run before
 * the view is created, because onCreateView loads from path and the dialog and adapter use
 * mContext.
 */
package com.quaviro.sled.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.adapter.FileListAdapter;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonListView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends Fragment implements FileListAdapter.OnItemClickListener {

	/**
	 * Shared by the loader, the adapter and onClick. loadData clears and refills this same
	 * instance on the UI thread, and the adapter holds it from construction. Replacing the
	 * reference instead of mutating it would leave the adapter and onClick reading different
	 * lists.
	 */
	protected List<FileBean> dataList = new ArrayList<FileBean>();
	protected LinearLayout rootView;
	protected LinearLayout resultLlyt;
	protected CommonListView listView;
	protected FileListAdapter adapter;
	protected OnFileItemClick onFileItemClick;
	protected Context mContext;
	protected String path;
	protected int operateType;
	protected String mime;
	protected TextView titleTv;
	protected int curBrowseType;
	protected String browseLoactionType;
	protected ProgressDialog mProgressDialog;
	/**
	 * Read from the activity intent's "isMulti" extra in onViewCreated. It is consulted only for
	 * the choice operate type, where true routes clicks to onFileBeanSelected instead of
	 * dealOperateChoiceType.
	 */
	protected boolean isMulti;//是否多选
	/**
	 * loadData sends FAIL for an empty result and SUCCESS for a non-empty one, so FAIL means
	 * nothing to show rather than necessarily a load error.
	 */
	private static final int REQUEST_DISKDATA_FAIL = 0;
	private static final int REQUEST_DISKDATA_SUCCESS = 1;

	/**
	 * A no-arg Handler binds to the looper of the thread that constructs the fragment. Both
	 * outcomes choose between the list and the empty-result view, then rebuild the adapter.
	 * Only the loading dialog is closed once the activity is finishing or gone.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			mProgressDialog.dismiss();
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case REQUEST_DISKDATA_FAIL:
				if (!getActivity().isFinishing()) {
					listView.setVisibility(View.GONE);
					resultLlyt.setVisibility(View.VISIBLE);
					updateAdapter();
				}
				break;
			case REQUEST_DISKDATA_SUCCESS:
				if (!getActivity().isFinishing()) {
					resultLlyt.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					updateAdapter();
				}
				break;
			}
		};
	};

	/**
	 * Closes the dialog and replaces the adapter with one over the current dataList. It calls
	 * getActivity() without a null check, so callers must already have confirmed that the fragment
	 * is attached.
	 */
	private void updateAdapter() {
		mProgressDialog.dismiss();
		if (!getActivity().isFinishing()) {
			setAdapter();
		}
	}

	/**
	 * Stores what the rest of the class reads later: path for the first load in onCreateView,
	 * mContext for the dialog and adapter, and operateType and browseLoactionType for the adapter
	 * and click dispatch.
	 */
	public void setting(Context context, TextView title_tv, String path,int cur_browse_type,
		String browseLoactionType,int operate_type) {

		this.mContext = context;
		this.path = path;
		curBrowseType = cur_browse_type;
		this.browseLoactionType = browseLoactionType;
		this.titleTv = title_tv;
		this.operateType = operate_type;
	}

	/**
	 * The view tree is inflated once, from the application context, so rootView, listView and
	 * resultLlyt exist as soon as the fragment is constructed. The same rootView is returned on
	 * every onCreateView.
	 */
	public BaseListFragment() {
		LayoutInflater layoutInflater = LayoutInflater
				.from(CMBaseApplication.Instance);
		rootView = (LinearLayout) layoutInflater.inflate(
				R.layout.disk_list_fragment, null);
		listView = (CommonListView) rootView.findViewById(R.id.list_view);
		resultLlyt = (LinearLayout) rootView.findViewById(R.id.result_llyt);
		ViewUtil.initListViewStyle(listView);
		// Consume clicks on the empty-result view
		resultLlyt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView.setBackgroundColor(Color.WHITE);
		// Every view creation starts a fresh load from the current path, including when the view
		// is recreated.
		loadData(path);
		return rootView;
	}

	public void refresh() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Like refresh, but also scrolls back to the first row.
	 */
	public void refreshToTop() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
		if (listView != null)
			listView.setSelection(0);
	}

	/**
	 * A new adapter is built on every load rather than reused. The anonymous subclass runs the
	 * default row binding first and then lets the concrete fragment adjust the row.
	 */
	private void setAdapter() {
		adapter = new FileListAdapter(mContext, this, dataList,browseLoactionType,operateType) {
			@Override
			protected void onBindView(ViewHolder mHolder, FileBean bean) {
				super.onBindView(mHolder, bean);
				BaseListFragment.this.onBindView(mHolder, bean);
			}
		};
		adapter.setOnItemClickListener(this);
		listView.setAdapter(adapter);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isMulti = getActivity().getIntent().getBooleanExtra("isMulti", false);
	}

	/**
	 * One dialog is created lazily from mContext and reused, so mContext must be set before the
	 * first load. Touches outside the dialog do not close it.
	 */
	public void bindProgressDialog(String Msg) {
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(UITools
				.getLocaleTextResource(R.string.please_wait));
		mProgressDialog.setMessage(Msg);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	protected abstract void onBindView(FileListAdapter.ViewHolder mHolder,
			FileBean bean);

	protected abstract List<FileBean> initData(String path);

	@Override
	public void onClick(View view, FileListAdapter.ViewHolder viewHolder, int position) {

		// position indexes dataList directly, which matches the adapter because both read the same
		// list.
		FileBean itemBean = dataList.get(position);
		// Type-0 entries go to the external listener. Any other type is handled by the operate
		// mode, and an operateType that matches no constant does nothing.
		if (itemBean.getFile_type() == 0) {
			if (onFileItemClick != null) {
				onFileItemClick.onClick(view, itemBean);
			}
		} else {
			if(operateType == CommonStatic.DISK_OPERATE_BROWSE_TYPE)//普通浏览类型
			{
				dealOperateBrowseType(itemBean);
			}
			else if(operateType == CommonStatic.DISK_OPERATE_SEND_MSG_TYPE)//发消息类型
			{
				dealOperateSendMsgType(itemBean);
			}
			else if(operateType == CommonStatic.DISK_OPERATE_SAVE_TYPE)//保存文件类型
			{
				dealOperateSaveType();
			}
			else if(operateType == CommonStatic.DISK_OPERATE_LOOK_TYPE)//查看类型
			{
				dealOperateLookType();
			}
			else if(operateType == CommonStatic.DISK_OPERATE_CHOICE_TYPE)//选择类型
			{
				if (isMulti){
					onFileBeanSelected(viewHolder, itemBean);
				} else {
					dealOperateChoiceType(itemBean);
				}
			}
			else if(operateType == CommonStatic.DISK_OPERATE_UPLOAD_TYPE)//上传类型
			{
				dealOperateUpLoadType(itemBean);
			}
		}
	}

	protected abstract void dealOperateBrowseType(FileBean itemBean);

	protected abstract void dealOperateSendMsgType(FileBean itemBean);

	protected abstract void dealOperateSaveType();

	protected abstract void dealOperateLookType();

	protected abstract void dealOperateChoiceType(FileBean itemBean);

	protected abstract void dealOperateUpLoadType(FileBean itemBean);

	protected abstract void onFileBeanSelected(final FileListAdapter.ViewHolder holder, FileBean item);

	/**
	 * The new path replaces the stored one, so the parameterless overload reloads it later.
	 */
	public void updateListFragment(String path) {
		loadData(path);
	}

	public void updateListFragment() {
		loadData(this.path);
	}

	private void loadData(final String path) {
		this.path = path;

		bindProgressDialog(UITools
				.getLocaleTextResource(R.string.being_loading_data));
        new Thread() {
            public void run() {

                // initData runs on this background thread, so implementations may block on disk or
                // network but must not touch views.
                final List<FileBean> d = initData(path);

                // If the fragment was detached while loading, the result is dropped and only the
                // dialog is closed, here from the background thread.
                if (BaseListFragment.this.getActivity() == null) {
                    mProgressDialog.dismiss();
                    return;
                }
                BaseListFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // initData must return a non-null list for addAll. For example, 3 entries
                        // send SUCCESS and show the list, while an empty result sends FAIL and
                        // shows resultLlyt.
                        dataList.clear();
                        dataList.addAll(d);
                        if (dataList != null && dataList.size() > 0) {
                            mHandler.sendEmptyMessage(REQUEST_DISKDATA_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(REQUEST_DISKDATA_FAIL);
                        }
                    }
                });
            };
        }.start();
	}

	/**
	 * Receives clicks on entries whose file type is 0, which bypass the operate-type dispatch.
	 */
	public interface OnFileItemClick {

		public void onClick(View view, FileBean item);

	}

	public void setOnFileItemClick(OnFileItemClick onFileItemClick) {

		this.onFileItemClick = onFileItemClick;

	}

}
