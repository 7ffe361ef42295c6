/*
 * Base fragment that shows one bulletin's detail. It takes a bulletin id or a whole model from the
 * launching intent, fetches the model on a background thread when only the id is known, then fills
 * in the title, creator, date, content, pictures and attachments. Subclasses supply the remote
 * load, delete and importance calls, the resend action, and whether the option button appears. The
 * option button opens a freshly built popup with resend, delete (after a confirmation dialog) and
 * pin/unpin; unpinning also asks for confirmation. The shared model field drives all of these, and
 * its importance flag is flipped locally only after a remote change succeeds.
 */
package com.quaviro.sled.bulletin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ClipboardManagerUtil;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LogoLoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.ViewUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * 公告详细
 */
public abstract class BulletinDetailFragmentAbstract extends CMBaseFragment {
	/**
	 * Bound in initViews; listeners, load and setViews assume these views are already set.
	 */
	protected View backView;
	protected View optionView;
	protected LogoLoaderView loaderView;
	protected View contentLayout;
	protected TextView titleView;
	protected TextView nameView;
	protected TextView dateView;
	protected TextView contentView;
	protected ViewGroup picLayout;
	protected ViewGroup resLayout;
	
	/**
	 * Id of the shown bulletin; replaced by the model's own id whenever the intent carries a
	 * model, so the two agree.
	 */
	protected String bulletinId;
	/**
	 * Most recently built popup; getOptionPopupWindow replaces it on each call, and the popup's
	 * own click handlers dismiss through this field.
	 */
	protected PopupWindow optionPopupWindow;
	
	/**
	 * Bulletin being shown; null until fetched unless the intent carried it, and its importance
	 * flag is toggled after a successful pin change.
	 */
	protected BulletinModel model;
	
	/**
	 * Subclass hooks: loadDetailRemote and submitDeleteBulletin are called on worker threads, and
	 * the Observable from changeImportantRemote is subscribed on the IO scheduler and may carry a
	 * "msg" entry in its map.
	 */
	protected abstract boolean isShowOptionView();
	protected abstract BulletinModel loadDetailRemote(String bulletinId) throws Exception;
	protected abstract Observable<Map> changeImportantRemote(String bulletinId, boolean important);
	protected abstract void onResendClick();
	protected abstract void submitDeleteBulletin(String bulletinId) throws Exception;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Intent extras are read before inflation so bulletinId and model are ready before the
		// views use them.
		initDatas();
		
		View view = inflater.inflate(R.layout.bulletin_detail_activity, null);
		// Scales every TextView in the layout by the user's text size multiple; e.g. 42px with a
		// multiple of 1.2 becomes 50.4px. Pixels are used on both sides, so the size is not
		// converted a second time.
		for(TextView tv : ViewUtil.findViewsByType(view, TextView.class)) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					tv.getTextSize() * ModuleApiManager.getSettingApi().getTextSizeMultiple());
		}
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading starts only once the view exists, because load updates loaderView or the content
		// views.
		load();
	}
	
	protected void initDatas(){
		Intent intent = getIntent();
		// Both extras are optional: with only an id, load fetches the model; with a model, no
		// fetch happens.
		bulletinId = intent.getStringExtra("bulletinId");
		model = (BulletinModel) intent.getSerializableExtra("model");
		
		if(model != null) {
			bulletinId = model.getBulletinId();
		}
		
		// 判断是否設置置顶
		if(!TextUtils.isEmpty(bulletinId) && model != null) {
			// A locally stored top message for this id overrides the model's importance flag, so
			// the pin label matches local state.
			TopMessageModel topMessageModel = TopMessageModel.getByRefId(bulletinId);
			if(topMessageModel != null) {
				model.setImportance(topMessageModel.isImportant());
			}
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backView = findViewById(R.id.back_view);
		optionView = findViewById(R.id.option_view);
		loaderView = (LogoLoaderView) findViewById(R.id.loader_view);
		contentLayout = findViewById(R.id.content_layout);
		titleView = (TextView) findViewById(R.id.title_view);
		nameView = (TextView) findViewById(R.id.name_view);
		dateView = (TextView) findViewById(R.id.date_view);
		contentView = (TextView) findViewById(R.id.content_view);
		picLayout = (ViewGroup) findViewById(R.id.pic_layout);
		resLayout = (ViewGroup) findViewById(R.id.res_layout);
		
		// Starts in the loading state with content and options hidden; setViews reverses this once
		// a model is available.
		loaderView.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.INVISIBLE);
		optionView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		optionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PopupWindow popupWindow = getOptionPopupWindow();
				if(popupWindow.isShowing()) {
					popupWindow.dismiss();
				}else {
					int[] location = new int[2];
					optionView.getLocationOnScreen(location);
					// The popup's top edge is the button's screen y plus its height minus its top
					// padding, e.g. y 100, height 60, padding 10 gives 150. The button's screen x
					// is passed as the offset from horizontal centre.
					popupWindow.showAtLocation(optionView,
							Gravity.CENTER_HORIZONTAL | Gravity.TOP,
							location[0], location[1] + optionView.getHeight() - optionView.getPaddingTop());
				}
			}
		});
		loaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps retry only after a failed load; while the status is LOADING they are
				// ignored.
				if(loaderView.getStatus() == LoaderView.Status.RELOAD){
					load();
				}
			}
		});
		titleView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Long-press offers to copy the whole title or content, read from the model when
				// the menu opens.
				createContextMenu(menu, model.getTitle());
			}
		});
		contentView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				createContextMenu(menu, model.getContent());
			}
		});
	}
	
	/**
	 * Adds a single Copy item that puts the given text on the clipboard and returns true to
	 * consume the click.
	 */
	private void createContextMenu(ContextMenu menu, final String text){
		menu.add(R.string.copy)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				ClipboardManagerUtil.saveToClipboardCore(getActivity(), text);
				
				return true;
			}
		});
	}
	
	/**
	 * Inflates a fresh popup on every call, sets the pin label from the current importance flag,
	 * wires three actions and stores the popup in optionPopupWindow. Each action dismisses the
	 * popup first.
	 */
	protected PopupWindow getOptionPopupWindow() {
		View view = inflater.inflate(R.layout.bulletin_detail_operate_popup_view, null);
		View resendView = view.findViewById(R.id.resend_view);
		View delView = view.findViewById(R.id.del_view);
		View setToTopView = view.findViewById(R.id.set_to_top);
		TextView setToTopTextView = (TextView) view.findViewById(R.id.tv_set_to_top);
		
		// The label names the change a tap will make: an unpinned bulletin shows set-to-top, a
		// pinned one shows cancel.
		if(!model.isImportance()) {
			setToTopTextView.setText(UITools.getLocaleTextResource(R.string.set_to_top));
		} else {
			setToTopTextView.setText(UITools.getLocaleTextResource(R.string.cancel_to_top));
		}
		
		resendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionPopupWindow.dismiss();
				onResendClick();
			}
		});
		delView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionPopupWindow.dismiss();
				
				new CommonDialog2.Builder(getActivity())
					.setMessage(getString2(R.string.confirm_delete_announcement))
					.setPositiveButton(getString2(R.string.ok))
					.setNegativeButton(getString2(R.string.cancel))
					.setTitle(getString2(R.string.reminder))
					.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
						@Override
						public void onClick(DialogInterface dialog, View view,
								int position) {
							switch (position) {
							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss();
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// After a successful delete, the progress dialog runs this action,
								// which closes the hosting activity.
								delete(getActivity(), model.getBulletinId(), new Method.Action() {
									@Override
									public void invoke() {
										getActivity().finish();
									}
								});
								break;
							default:
								break;
							}
						}
					})
					.create().show();
			}
		});
		setToTopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionPopupWindow.dismiss();
				
				// Only unpinning asks for confirmation; pinning goes ahead at once. Any button
				// other than positive does nothing here.
				if(model.isImportance()) {
					new CommonDialog2.Builder(getActivity())
							.setMessage(UITools.getLocaleTextResource(R.string.cancellation_permanent_top))
							.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
								@Override
								public void onClick(DialogInterface dialog, View view, int position) {
									switch (position) {
										case DialogInterface.BUTTON_POSITIVE:
											changeImportant();
											break;
									}
								}
							})
							.create().show();
				}else {
					changeImportant();
				}
			}
		});
		
		optionPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
			public void showAtLocation(View parent, int gravity, int x, int y) {
				super.showAtLocation(parent, gravity, x, y);
			}
			
			public void dismiss() {
				super.dismiss();
			}
		};
		// A background drawable combined with focusable and outside-touchable lets a tap outside
		// the popup dismiss it.
		optionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		optionPopupWindow.setFocusable(true);
		optionPopupWindow.setOutsideTouchable(true);
		optionPopupWindow.setAnimationStyle(R.style.PopDown_Right);
		
		return optionPopupWindow;
	}
	
	/**
	 * Requests the opposite of the current importance. The model flag is flipped only in onNext,
	 * so while the request runs isImportance still gives the old state; the progress, success and
	 * error texts all rely on that.
	 */
	private void changeImportant() {
		Observable<Map> observable = changeImportantRemote(model.getBulletinId(), !model.isImportance());
		
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		// The first subscribeOn runs the request on IO. doOnSubscribe sits below the main-thread
		// subscribeOn, so the progress dialog is shown on the UI thread, and observeOn delivers
		// results there too.
		observable
				.subscribeOn(Schedulers.io())
				.doOnSubscribe(new Consumer<Disposable>() {
					@Override
					public void accept(Disposable disposable) throws Exception {
						progressDialog.setCancelable(false);
						String message = null;
						if(!model.isImportance()){
							message = UITools.getLocaleTextResource(R.string.set_to_top_ing);
						}else {
							message = UITools.getLocaleTextResource(R.string.cancel_to_top_ing);
						}
						progressDialog.setMessage(message);
						progressDialog.show();
					}
				})
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Map>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(Map map) {
						LogPrint.debug("");
						String msg = (String) map.get("msg");
						String message = null;
						// A non-empty msg in the response map replaces the default success text.
						if(!TextUtils.isEmpty(msg)){
							message = msg;
						}else {
							if(!model.isImportance()){
								message = UITools.getLocaleTextResource(R.string.set_to_top_end);
							}else {
								message = UITools.getLocaleTextResource(R.string.cancel_to_top_end);
							}
						}
						// The flag is flipped after the text is chosen, so the text describes the
						// change that was just made.
						model.setImportance(!model.isImportance());

						progressDialog.success(message, null);
					}

					@Override
					public void onError(Throwable e) {
						LogPrint.debug("");
						// The fallback failure text is picked from the unchanged flag and used by
						// formatMessage when the exception gives no message.
						String msg = null;
						if(!model.isImportance()){
							msg = UITools.getLocaleTextResource(R.string.setup_failed);
						}else {
							msg = UITools.getLocaleTextResource(R.string.cancel_fail);
						}
						progressDialog.error(CustomException.formatMessage(e, msg), null);
					}

					@Override
					public void onComplete() {
						LogPrint.debug("");

					}
				});
	}
	
	protected void load(){
		// A fetch happens only when no model came from the intent; otherwise the views are filled
		// at once.
		if(model == null){
			loaderView.setStatus(LoaderView.Status.LOADING);
			
			new Thread(){
				// Holds a failure from the worker thread for the UI-thread callback; it stays null
				// on success.
				protected Exception ex;
				public void run() {
					try {
						model = loadDetailRemote(bulletinId);
						// setViews calls setReaded again, so a fetched bulletin is marked read
						// twice.
						setReaded();
					} catch (Exception ex) {
						ThrowableExtension.printStackTrace(ex);
						this.ex = ex;
					}
					// Success and failure both post back here, because view updates must happen on
					// the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(ex != null){
								loaderView.setStatus(LoaderView.Status.RELOAD, CustomException.formatMessage(ex, getString2(R.string.load_failed_please_click_retry)));
							}else{
								setViews();
							}
						}
					});
				}
			}.start();
		}else{
			setViews();
		}
	}
	
	/**
	 * Must run on the UI thread with model set. Any exception while filling the views is caught
	 * and shown as a toast instead of propagating.
	 */
	protected void setViews(){
		try{
			setReaded();
			loaderView.setVisibility(View.INVISIBLE);
			contentLayout.setVisibility(View.VISIBLE);
			if(isShowOptionView()) optionView.setVisibility(View.VISIBLE);
			// Falls back to the localized unknown label when the model has no creator name.
			String creatorName = model.getCreatedName() == null ? getString2(R.string.unknown) : model.getCreatedName();
			titleView.setText(model.getTitle());
			nameView.setText(creatorName);
			dateView.setText(DateUtil.displayTimeNew(model.getCreatedDate()));
			contentView.setText(model.getContent());
			BulletinListItemViewAbstract.setPics(getActivity2(), picLayout, model.getResourceList(), Integer.MAX_VALUE);
			BulletinListItemViewAbstract.setResources(getActivity2(), resLayout, model.getResourceList());
		}catch(Exception ex){
			ThrowableExtension.printStackTrace(ex);
			Toast.makeText(getActivity2(), getString2(R.string.render_interface_fail), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Does nothing unless a top message exists for bulletinId. Otherwise it saves that message as
	 * read and sends ACTION_BULLETIN_READED as a local broadcast with the id under "id".
	 */
	protected void setReaded(){
		TopMessageModel topMessageModel = TopMessageModel.getByRefId(bulletinId);
		if(topMessageModel != null){
			topMessageModel.setReaded(true);
			topMessageModel.save();
			
			Intent intent = new Intent(CommonStatic.ACTION_BULLETIN_READED);
			intent.putExtra("id", bulletinId);
			CMBaseApplication.Instance.sendLocalBroadcast(intent);
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog, then runs the subclass delete on a worker thread. On
	 * success it calls BulletinModel.notifyChange and hands successAction to the dialog; on
	 * failure it shows the formatted error with no follow-up action.
	 */
	public void delete(Context context, final String bulletinId, final Method.Action successAction){
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(UITools.getLocaleTextResource(R.string.data_posting));
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		new Thread(){
			@Override
			public void run() {
				try {
					submitDeleteBulletin(bulletinId);
					BulletinModel.notifyChange();
					progressDialog.success(UITools.getLocaleTextResource(R.string.delete_success), successAction);
				} catch (Exception ex) {
					ThrowableExtension.printStackTrace(ex);
					progressDialog.error(CustomException.formatMessage(ex, UITools.getLocaleTextResource(R.string.delete_fail)), null);
				}
			}
		}.start();
	}

	
}
