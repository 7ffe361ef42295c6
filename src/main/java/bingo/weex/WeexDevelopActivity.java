/*
 * Lets a developer type, scan or pick a previously used address and open it as a Weex page or a
 * debug task, keeping each opened address in the "history" table of a database. Opening goes
 * through go(), which upserts the history row, picks a launch path from the shape of the address,
 * and reloads the list. The list is paged: dataList holds addresses followed by one shared
 * LoaderView, and showing that loader row calls loadMore(), which reads the next page on a worker
 * thread and merges it on the UI thread. The mode field keeps startEdit() and cancelEdit() from
 * running twice, since their own focus and mask changes call back into them.
 */
package bingo.weex;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bingo.touch.link.BTExecuteTask;
import bingo.touch.link.TaskObject;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.db.BaseSQLiteOpenHelper;
import com.quaviro.sled.db.SqlitePager;
import com.quaviro.sled.fragment.TestStorageFileFragment;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.SlideView;
import com.quaviro.sled.view.ViewUtil;
import com.google.zxing.CaptureActivity;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WeexDevelopActivity extends CMBaseActivity{
	protected static final int NORMAL_MODE = 0;
	protected static final int EDIT_MODE = 1;

	protected ListView listView;
	protected View emptyView;
	protected View backView;
	protected EditText addressView;
	protected SlideView optionView;
	protected RelativeLayout maskLayout;
	protected MaskView maskView;
	protected View scanView;
	protected View startView;
	protected View testStorageView;
	
	protected LoaderView loaderView;
	protected BaseAdapter adapter;
	/**
	 * Address strings, followed by the single LoaderView instance while more pages may come; the
	 * adapter tells the two apart by identity.
	 */
	protected List<Object> dataList;
	protected SQLiteDatabase db;
	/**
	 * Replaced by every loadHistory(); loadMore() compares the pager it captured with this field
	 * to drop results from an older query.
	 */
	protected SqlitePager sqlitePager;
	
	/**
	 * NORMAL_MODE or EDIT_MODE; it is changed before the view changes in startEdit and cancelEdit,
	 * so the listener calls those changes trigger stop at the guard.
	 */
	protected int mode = NORMAL_MODE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = WeexDevSQLiteOpenHelper.getInstance().getWritableDatabase();
		// Holds a reference of this screen's own, so close() in onDestroy only releases it.
		db.acquireReference();
		setContentView(R.layout.btdevelop_activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(db != null)
			db.close();
	}
	
	@Override
	public void onBackPressed() {
		// In edit mode, back only leaves editing and keeps the screen open.
		if(mode == EDIT_MODE)
			cancelEdit();
		else
			super.onBackPressed();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backView = findViewById(R.id.back_view);
		addressView = (EditText)findViewById(R.id.address_view);
		optionView = (SlideView)findViewById(R.id.option_view);
		scanView = findViewById(R.id.scan_view);
		startView = findViewById(R.id.start_view);
		listView = (ListView)findViewById(R.id.list_view);
		emptyView = findViewById(R.id.empty_view);
		maskLayout = (RelativeLayout)findViewById(R.id.mask_layout);
		maskView = new MaskView(this, maskLayout);
		testStorageView = findViewById(R.id.test_storage_view);
		
		optionView.setCanDrag(false);
		ViewUtil.initListViewStyle(listView);
		maskView.setCanCancel(true);
		
		
		// There are two row kinds: type 0 is the loader sentinel and type 1 an address string. The
		// adapter must be assigned before loadHistory() below, which calls notifyDataSetChanged on
		// it.
		listView.setAdapter(adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				switch (getItemViewType(position)) {
					case 0:
						// Showing the loader row is what pulls in the next page; loadMore()
						// ignores the call unless the loader status is NORMAL, so repeated renders
						// during a load do nothing.
						loadMore();
						return getLoaderView();							
					case 1: {
						final String address = (String)dataList.get(position);
						view = convertView;
						if(view == null)
							view = getLayoutInflater().inflate(R.layout.btdevelop_history_list_item, null);
						TextView li_addressView = (TextView)view.findViewById(R.id.address_view);
						View delView = view.findViewById(R.id.del_view);
						
						li_addressView.setText(address);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								addressView.setText(address);
								go();
							}
						});
						delView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Removes every history row with this address, then rebuilds the
								// list from the first page.
								db.delete("history", "address=?", new String[] { address });
								loadHistory();
							}
						});
						return view;
					}
				}
				return view;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}
			
			@Override
			public int getCount() {
				return dataList == null ? 0 : dataList.size();
			}
			
			@Override
			public int getViewTypeCount() {
				return 2;
			}
			
			@Override
			public int getItemViewType(int position) {
				Object obj = dataList.get(position);
				// Identity test: an element that is the shared LoaderView instance is the loader
				// row.
				if(obj == getLoaderView())
					return 0;
				return 1;
			}
		});
		loadHistory();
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
		addressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEdit();
			}
		});
		// Gaining focus enters edit mode and losing it leaves edit mode; the mode guard absorbs
		// the extra calls that startEdit and cancelEdit cause themselves.
		addressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					startEdit();
				else
					cancelEdit();
			}
		});
		maskView.setOnMaskListener(new MaskView.SimpleMaskListener(){
			@Override
			public void onShow() { }
			@Override
			public void onHide() {
				// Dismissing the mask, which setCanCancel(true) allows, ends editing.
				cancelEdit();
			}
		});
		startView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go();
			}
		});
		scanView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
    			// The scan window is a 200dp square, converted to pixels for this screen.
    			int size = UnitConverter.dip2px(getActivity(), 200);
                intent.putExtra("SCAN_HEIGHT", size);
                intent.putExtra("SCAN_WIDTH", size);
				startActivityForResult(intent, new BaseActivity.ActivityResultAction() {
					@Override
					public void run(Integer requestCode, Integer resultCode, Intent data) {
						if (resultCode == RESULT_OK) {
							String code = data.getExtras().getString("result");
							if(TextUtils.isEmpty(code)){
								Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.scan_nothing), Toast.LENGTH_LONG).show();
							}
							else{
								// A scanned code only fills the field for editing; it is not
								// opened until start is pressed.
								addressView.setText(code);
								startEdit();
							}
						}
					}
				});
			}
		});
		testStorageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getActivity(), TestStorageFileFragment.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.develop_clear_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(db != null){
					// The delete runs on an io thread and the reload on the main thread, because
					// loadHistory touches views.
					Observable.create(new ObservableOnSubscribe<Object>() {
						@Override
						public void subscribe(ObservableEmitter<Object> observableEmitter) throws Exception {
							db.delete("history", null, null);
							observableEmitter.onNext(1);
						}
					}).subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Consumer<Object>() {
								@Override
								public void accept(Object o) throws Exception {
									loadHistory();
								}
							});
				}
			}
		});
	}
	
	protected void go(){
		String address = addressView.getText().toString();
		boolean isUrl = Patterns.WEB_URL.matcher(address).matches();

		// Upsert keyed by address: an existing row only gets a new lastUsedDate, and a new row
		// gets both columns. Because the list is ordered by lastUsedDate descending, the address
		// just opened moves to the top.
		boolean isExit = BaseSQLiteOpenHelper.count(db, "history", "address=?", new String[] { address }) > 0;
		ContentValues cv = new ContentValues();
		cv.put("lastUsedDate", System.currentTimeMillis());
		if(isExit)
			db.update("history", cv, "address=?", new String[] { address });
		else{
			cv.put("address", address);
			db.insert("history", null, cv);
		}
		if(address.startsWith("http://") || address.startsWith("https://")){
			if(address.contains("devtool_fake") && address.contains("ws://") && address.contains("debugProxy/native")){
				String wsURI = address.substring(address.indexOf("ws://"), address.length());
				initDebugEnvironment(false, wsURI, false);
				startWeexPageActivity(address);
			}else if(address.contains(".js")){
				startWeexPageActivity(address);
			}else{
				//开发者模式
				TaskObject taskObject = new TaskObject();
				// The remaining http(s) addresses start as a debug task with the address as start
				// page and the current HTTP cookie store.
				taskObject.setAppId("bingotouch");
				taskObject.setStartPage(address);
				taskObject.setOauthCookieObject(HttpRequest.getCookieStore());
				taskObject.setDebug(true);
				new BTExecuteTask(getActivity(), taskObject, true).execute();
			}
		}else{
			try {
				// Input that is not http(s) must be JSON with string fields host and bundlejs and
				// an optional boolean isdebug (default false). A missing field or malformed text
				// throws, is printed and opens nothing, though the history row was already
				// written.
				JSONObject jsonObject = new JSONObject(address);
				String wsURI = jsonObject.getString("host");
				String bundlejs = jsonObject.getString("bundlejs");
				boolean isDebug = jsonObject.optBoolean("isdebug", false);

				initDebugEnvironment(false, wsURI, isDebug);
				startWeexPageActivity(bundlejs);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		// Runs on every path, including a failed JSON parse, so the list reflects the upsert
		// above.
		loadHistory();
	}

	private void startWeexPageActivity(String address){
		Uri uri = Uri.parse(address);
		Intent intent = new Intent(this, WeexPageActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}
	
	protected void startEdit(){
		if(mode == EDIT_MODE)
			return;
		// The mode is set before requestFocus(), so the focus listener's call to startEdit()
		// returns at the guard.
		mode = EDIT_MODE;
		optionView.setCurrentItem(1);
		maskView.show();
		addressView.requestFocus();
		InputMethodManager.showSoftInput(addressView);
		CharSequence text = addressView.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable)text;
			// Places the caret after the last character.
			Selection.setSelection(spanText, text.length());
		}
	}
	
	protected void cancelEdit(){
		if(mode != EDIT_MODE)
			return;
		// Set first because maskView.hide() and clearFocus() both call cancelEdit() again through
		// their listeners.
		mode = NORMAL_MODE;
		optionView.setCurrentItem(0);
		maskView.hide();
		addressView.clearFocus();
		InputMethodManager.hideSoftInputFromWindow();
	}
	
	protected LoaderView getLoaderView() {
		// Created once and reused; the adapter and loadMore() depend on it being the same
		// instance.
		if(loaderView == null) {
			loaderView = new LoaderView(this); 
		}
		return loaderView;
	}
	
	protected void loadHistory() {
		// Starts a fresh query. The list holds only the loader with status NORMAL, so showing it
		// fetches page one, and the new pager invalidates any load still running.
		emptyView.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
		getLoaderView().setStatus(LoaderView.Status.NORMAL);
		dataList = new ArrayList<Object>();
		sqlitePager = new SqlitePager(db, "select * from history order by lastUsedDate desc");
		dataList.add(getLoaderView());
		adapter.notifyDataSetChanged();
	}
	
	protected void loadMore() {
		if(getLoaderView().getStatus() != LoaderView.Status.NORMAL)
			return;
		getLoaderView().setStatus(LoaderView.Status.LOADING);
		
		// Captured so that the worker and the UI callback both use the pager this load started
		// with.
		final SqlitePager originalPager = sqlitePager;
		new Thread() {
			public void run() {
				// Runs off the UI thread; only the address column of each row is kept.
				final List<HashMap<String, Object>> dbData = originalPager.load();
				final List<String> data = new ArrayList<String>();
				for (HashMap<String, Object> hashMap : dbData) {
					String address = (String)hashMap.get("address");
					data.add(address);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A loadHistory() call during the load replaced sqlitePager, so these rows
						// belong to an old query and are dropped.
						if(originalPager != sqlitePager)
							return;
						LoaderView.Status newStatus = LoaderView.Status.NORMAL;
						// Size 1 means only the loader is listed, so this was the first page. With
						// a page size of 20, a first page of 0 rows gives EMPTY and shows
						// emptyView, 20 rows stays NORMAL, and 5 rows gives COMPLETE.
						if(dataList.size() == 1 && data.size() == 0){
							newStatus = LoaderView.Status.EMPTY;
							emptyView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.INVISIBLE);
						}else if(data.size() < sqlitePager.getPageSize())
							newStatus = LoaderView.Status.COMPLETE;
						getLoaderView().setStatus(newStatus);
						// A complete first page needs no loader row, so the loader is removed and
						// the rows are appended. Otherwise the rows go just before the loader,
						// which stays last and stops loading once COMPLETE; for example, 20 rows
						// and then a page of 3 gives 23 addresses plus the loader.
						if(dataList.size() == 1 && getLoaderView().getStatus() == LoaderView.Status.COMPLETE)
							dataList.remove(getLoaderView());
						if(dataList.contains(getLoaderView()))
							dataList.addAll(dataList.size() - 1, data);
						else
							dataList.addAll(data);
						adapter.notifyDataSetChanged();
					}
				});
				
			};
		}.start();
	}


	private void initDebugEnvironment(boolean enable, String host, boolean isDebug){
		// Both callers pass false for enable, so remote debug mode is switched off; isDebug
		// decides whether the debug server counts as connectable.
		WXEnvironment.sRemoteDebugMode = enable;
		WXEnvironment.sDebugServerConnectable = isDebug;

		if(host.startsWith("ws://")) {
			WXEnvironment.sRemoteDebugProxyUrl = host;
		} else {
			WXEnvironment.sRemoteDebugProxyUrl = "ws://" + host + "/debugProxy/native";
		}
		// Reloads only when the engine is already initialized; otherwise the static fields are
		// just set.
		if(WXSDKEngine.isInitialized()){
			WXSDKEngine.reload();
		}
	}
}
