/*
 * Runs one Android screen in two modes, chosen by an intent extra: logging in to a mail account,
 * or editing the settings of the account already in use. It prefills the account and password from
 * the current session, the last login or the app's own login info, and fills the host and port
 * fields from a saved config, a config fetched from the enterprise email endpoint, or one built
 * from the address domain. Login connects a javax.mail Store on an io thread through RxJava, then
 * saves the server config and account rows, updates LoginEnvironment, and reports back through a
 * static callback or an activity result. The config fetch and the login hold separate Disposables
 * and keep each other out: a fetch is skipped while a login runs, and a login is skipped while a
 * fetch runs. mEmailServerConfig, userName and isFirst are shared by the listeners, the Rx
 * callbacks and initData.
 */
package com.quaviro.sled.email.newcode.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Update;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.animate.AnimationUtil;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.activity.EmailAccountSettingBusinessFragment;
import com.quaviro.sled.email.activity.MainActivity;
import com.quaviro.sled.email.entity.EMailConfigModel;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.fragment.EmailListFragment;
import com.quaviro.sled.email.newcode.http.EmailHttpService;
import com.quaviro.sled.email.newcode.utils.EmailInputAutoCompleteHelper;
import com.quaviro.sled.email.newcode.utils.MailHelper;
import com.quaviro.sled.email.service.LinkEmailService;
import com.quaviro.sled.email.utils.ConnUtil;
import com.quaviro.sled.fragment.BaseRefreshFragment;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.model.EmailServerConfig;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.TextSizeChangeUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CheckedImageView;
import com.quaviro.sled.view.FilterResetView;
import com.quaviro.sled.view.LabelInputView;
import com.quaviro.sled.view.LinkCommonAutoCompleteView;
import com.google.gson.JsonObject;
import com.google.gson.extension.GsonFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Store;

public class LoginEmailFragment extends BaseRefreshFragment implements View.OnClickListener {
	/**
	 * Values of the INTENT_JUMP_TYPE_FLAG extra. Login mode hides the settings rows and the save
	 * button; setting mode hides the login button and makes the account field read-only.
	 */
	public static final int LOGIN_TYPE_FLAG = 0;
	public static final int SETTING_TYPE_FLAG = 1;
	public static final String INTENT_JUMP_TYPE_FLAG = "intent_jump_type_flag";

	private LabelInputView mConsigneeAddressView;
	private LabelInputView mMailAccountView;
	private EditText mMailPasswordView;
	private LabelInputView mReceivingPortView;
	private LabelInputView mSendsAddressView;
	private LabelInputView mSendPortView;
	private LabelInputView mEmailSignatureView;
	private CheckedTextView mEmailPwdSwitchView;
	private FilterResetView mClearEmailView;
	private View emailConfigWrapperLayout;
	private View emailConfigLabelLayout;
	private View emailConfigFixHeightLayout;
	private EmailServerConfig mEmailServerConfig;
	private CheckedImageView icEmailConfigPack;
	private View passWordDelView;

	private EmailAccount mAccount;
	/**
	 * Prefill values chosen in onCreateView2; pwd stays null when only the last login user is
	 * known.
	 */
	private String userName = null;
	private String pwd = null;
	/**
	 * Snapshot of the prefilled account and password, taken on the first initData call; handleSave
	 * compares the form against it to detect changes.
	 */
	private String tempName = null;
	private String tempPwd = null;
	/**
	 * Lets initData copy userName and pwd into the fields only once, so later config refreshes do
	 * not overwrite what the user typed.
	 */
	private boolean isFirst = true;
	private int mType;
	private EmailInputAutoCompleteHelper mEmailInputAutoCompleteHelper;
	/**
	 * Last config parsed from the server response; onReplaceText prefers it when its receive host
	 * contains the typed domain.
	 */
	private EmailServerConfig mNetEmailServerConfig;
	private Disposable mLoginSubscription;

	@Override
	protected View onCreateView2(LayoutInflater inflater, final ViewGroup container, @Nullable Bundle savedInstanceState) {
		// With no extra present, the screen opens in login mode.
		mType = getIntent().getIntExtra(INTENT_JUMP_TYPE_FLAG, LOGIN_TYPE_FLAG);
		mAccount = EmailAccount.getLoginAccount();
		// Prefill order when no session exists: if no mail config has ever been saved, take the
		// email and password from the app login; otherwise take the last login user without a
		// password. If the name is still empty, fall back to the last stored email account.
		if (MailHelper.isLogin()) {// 已登录
			this.userName = LoginEnvironment.getInstance().getCurrentLoginUser();
			this.pwd = LoginEnvironment.getInstance().getCurrentLoginPassword();
		} else {// 没登录过
			if(TextUtils.isEmpty(userName) && ArrayUtil.isEmpty(EMailConfigModel.getEMailConfigList())){
				this.userName = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEmail();
				this.pwd = ModuleApiManager.getAuthApi().getLoginInfo().getPassWord();
			}else{
				this.userName = LoginEnvironment.getInstance().getLastLoginUser();
			}
			if (TextUtils.isEmpty(this.userName)) {
				this.userName = EmailAccount.getLastEmailAccount();
			}
		}
		// The background mail service stays stopped while this screen is open; it is started again
		// after a successful login.
		LinkEmailService.stopService(getContext());
		return inflater.inflate(R.layout.email_new_login_fragment_layout, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		TextSizeChangeUtil.changeTextSize(view);
		super.onViewCreated(view, savedInstanceState);
		LinkEmailService.stopService(getContext());
	}

	@Override
	public void onDestroy() {
		// Disposing both requests keeps their callbacks from touching views once the fragment is
		// gone.
		if (mGetConfigSubscription != null && !mGetConfigSubscription.isDisposed()) {
			mGetConfigSubscription.dispose();
		}
		if (mLoginSubscription != null && !mLoginSubscription.isDisposed()) {
			mLoginSubscription.dispose();
		}
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		super.initViews();
		setSwipeRefreshLoadedState();
		emailConfigWrapperLayout = findViewById(R.id.email_config_wrapper_layout);
		emailConfigFixHeightLayout = findViewById(R.id.email_config_fix_height_layout);
		mMailAccountView = (LabelInputView) findViewById(R.id.liv_mail_account_login_email);
		// The read-only account field copies the label's colors so it does not look greyed out.
		if (mType == SETTING_TYPE_FLAG) {
			// 邮箱账号只读
			mMailAccountView.getInputView().setEnabled(false);
			mMailAccountView.getInputView().setTextColor(mMailAccountView.getLabelView().getTextColors());
		}
		mMailPasswordView = (EditText) findViewById(R.id.liv_mail_pwd_login_email);
		mConsigneeAddressView = (LabelInputView) findViewById(R.id.liv_consignee_address_pwd_login_email);
		mReceivingPortView = (LabelInputView) findViewById(R.id.liv_receiving_port_pwd_login_email);
		mSendsAddressView = (LabelInputView) findViewById(R.id.liv_sends_address_pwd_login_email);
		mSendPortView = (LabelInputView) findViewById(R.id.liv_send_port_pwd_login_email);
		mEmailSignatureView = (LabelInputView) findViewById(R.id.liv_email_signature_login_email);
		mEmailPwdSwitchView = (CheckedTextView) findViewById(R.id.email_pwd_login_fragment);
		passWordDelView = findViewById(R.id.iv_pwd_quick_del_img_view_email_login);
		emailConfigLabelLayout = findViewById(R.id.email_config_label_layout);
		icEmailConfigPack = (CheckedImageView) findViewById(R.id.ic_email_config_pack);
		mClearEmailView = (FilterResetView) findViewById(R.id.frv_clear_email);


		if (mType == LOGIN_TYPE_FLAG) {// 登录模式
			findViewById(R.id.ll_setting_exter).setVisibility(View.GONE);
			findViewById(R.id.specific_setting).setVisibility(View.GONE);
			findViewById(R.id.tv_save_login_email).setVisibility(View.INVISIBLE);
			icEmailConfigPack.setVisibility(View.VISIBLE);
			initEmailConfigPackHandle();

		} else if (mType == SETTING_TYPE_FLAG) {// 设置模式
			findViewById(R.id.btn_login_login_email).setVisibility(View.GONE);
			icEmailConfigPack.setVisibility(View.GONE);
			// Only setting mode shows the clear-cache row with its message count.
			updataEmailCacheCount();
		}
		((TextView) findViewById(R.id.login_email_get_service_config)).setTextColor(ATCompileUtil.ATColor.COMMON_BG);
		// With no saved config, a silent fetch starts (no toasts); initData below still runs at
		// once with whatever config is present.
		mEmailServerConfig = EmailServerConfig.getConfig();// 获取邮箱本地配置
		if (mEmailServerConfig == null) {
			// 从服务器获取邮箱配置
			loadConfigForService();
		}
		initData();
		if (mEmailSignatureView.getVisibility() == View.VISIBLE) {
			String signature = MailHelper.getSignature();
			mEmailSignatureView.getInputView().setText(signature);
		}

		mEmailInputAutoCompleteHelper = new EmailInputAutoCompleteHelper();
		mEmailInputAutoCompleteHelper.setAutoCompleteTextView((LinkCommonAutoCompleteView) mMailAccountView.getInputView());
		// Called with a config that matches the typed address. Any host or port missing from it
		// falls back to the current mEmailServerConfig, e.g. d.getSendPort() null with a current
		// send port of "465" shows 465. Only the fields change; mEmailServerConfig itself is not
		// replaced.
		mEmailInputAutoCompleteHelper.setOnEMailConfigChanged((d) -> {
			String sendsAddress = d.getSendHost();
			String sendPort = d.getSendPort() == null ? null : d.getSendPort().toString();
			String receiveAddress = d.getReceiveHost();
			String receivePort = d.getReceviePort() == null ? null : d.getReceviePort().toString();
			if (TextUtils.isEmpty(sendsAddress) && mEmailServerConfig != null) {
				sendsAddress = mEmailServerConfig.getSendHost();
			}
			if (TextUtils.isEmpty(sendPort) && mEmailServerConfig != null) {
				sendPort = mEmailServerConfig.getSendPort();
			}
			if (TextUtils.isEmpty(receiveAddress) && mEmailServerConfig != null) {
				receiveAddress = mEmailServerConfig.getReceiveHost();
			}
			if (TextUtils.isEmpty(receivePort) && mEmailServerConfig != null) {
				receivePort = mEmailServerConfig.getReceivePort();
			}
			mSendsAddressView.setText(sendsAddress);
			mSendPortView.setText(sendPort);
			mConsigneeAddressView.setText(receiveAddress);
			mReceivingPortView.setText(receivePort);
		});
		mEmailInputAutoCompleteHelper.setFilterableListener(new LinkCommonAutoCompleteView.FilterableListener() {
			@Override
			public boolean onFilter(Object text, String keyInfo) {
				return false;
			}

			@Override
			public View onCreateItemView(View convertView, int code) {
				return null;
			}

			@Override
			public void onBindViewHolder(int code, View itemView) {

			}

			@Override
			public String onReplaceText(CharSequence text) {
				LogPrint.debug("");
				if (TextUtils.isEmpty(text))
					return null;
				userName = text.toString();
				if (mNetEmailServerConfig != null && mNetEmailServerConfig.receiveHost != null) {
					String substring = text.toString();
					if (substring.indexOf("@") != -1) {
						substring = substring.substring(substring.indexOf("@") + 1);
					}
					if (mNetEmailServerConfig.receiveHost.contains(substring)) {
						mEmailServerConfig = mNetEmailServerConfig;
						initData();
						return null;
					}
				}
				if (mEmailServerConfig != null && mEmailServerConfig.receiveHost != null) {
					String substring = text.toString();
					if (substring.indexOf("@") != -1) {
						substring = substring.substring(substring.indexOf("@") + 1);
					}
					if (mEmailServerConfig.receiveHost.contains(substring)) {
						initData();
						return null;
					}
				}
				String substring = text.toString();
				if (substring.indexOf("@") != -1) {// 网络邮箱转换
					substring = substring.substring(substring.indexOf("@") + 1);
				}
				// Reached only when neither config matched above, so this condition always holds
				// here and the config is always rebuilt from the typed text.
				if (mEmailServerConfig == null || mEmailServerConfig.receiveHost == null
						|| (mEmailServerConfig.receiveHost != null && !mEmailServerConfig.receiveHost.contains(substring))) {
					// 重新创建定制邮箱
					mEmailServerConfig = MailHelper.createConfig(text.toString());
					initData();
				}
				return null;
			}
		});
	}

	/**
	 * Shows how many messages are cached for the logged-in account; a null list counts as 0.
	 */
	private void updataEmailCacheCount() {
		if (mAccount == null) {
			mAccount = EmailAccount.getLoginAccount();
		}
		List<EmailMessageModel> list = mAccount.getAllEmail();

		int count = list == null ? 0 : list.size();

		mClearEmailView.setText(UITools.getLocaleTextResource(R.string.clear_email_cache) + "(" + count + "封)");

	}

	/**
	 * Each call rewrites the four host/port fields from mEmailServerConfig, dropping manual edits
	 * to them, then moves every caret to the end of its text.
	 */
	private void initData() {
		if (isFirst) {
			// In login mode the password field is left for the user to type, while tempPwd still
			// takes pwd.
			if (mType == SETTING_TYPE_FLAG) {
				// 只有设置才需要查密码
				mMailPasswordView.setText(pwd);
			}
			mMailAccountView.setText(userName);
			tempName = userName;
			tempPwd = pwd;
			isFirst = false;
		}
		if (mEmailServerConfig != null) {
			mConsigneeAddressView.getInputView().setText(mEmailServerConfig.receiveHost);
			mReceivingPortView.getInputView().setText(mEmailServerConfig.receivePort);
			mSendsAddressView.getInputView().setText(mEmailServerConfig.sendHost);
			mSendPortView.getInputView().setText(mEmailServerConfig.sendPort);
		}
		cursorToEnd(mMailAccountView.getInputView());
		cursorToEnd(mMailPasswordView);
		cursorToEnd(mConsigneeAddressView.getInputView());
		cursorToEnd(mReceivingPortView.getInputView());
		cursorToEnd(mSendsAddressView.getInputView());
		cursorToEnd(mSendPortView.getInputView());
		cursorToEnd(mEmailSignatureView.getInputView());
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_save_login_email).setOnClickListener(this);
		mClearEmailView.setOnClickListener(this);
		passWordDelView.setOnClickListener(this);
		findViewById(R.id.btn_exit_email_login_email).setOnClickListener(this);
		findViewById(R.id.btn_login_login_email).setOnClickListener(this);
		findViewById(R.id.login_email_get_service_config).setOnClickListener(this);
		// The quick-delete icon shows only while the password is non-empty; the focus listener
		// further requires focus.
		mMailPasswordView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				passWordDelView.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
			}
		});
		mMailPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				passWordDelView.setVisibility(hasFocus && !TextUtils.isEmpty(mMailPasswordView.getText()) ?
						View.VISIBLE : View.GONE);
			}
		});
		// The password always starts masked, and the switch flips between masked and visible.
		mEmailPwdSwitchView.setChecked(false);
		hidePwd();
		mEmailPwdSwitchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取反
				if (mEmailPwdSwitchView.isChecked()) {
					mEmailPwdSwitchView.setChecked(false);
					hidePwd();
				} else {
					mEmailPwdSwitchView.setChecked(true);
					showPwd();
				}
				cursorToEnd(mMailPasswordView);
			}
		});
	}

	@Override
	public boolean onBackPressedIntercept() {
		// Reports a cancel as (0, 0, null) and clears the static callback so it fires at most
		// once.
		if (mLoginCallBack != null) {
			mLoginCallBack.invoke(0, 0, null);
			mLoginCallBack = null;
		}
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			if (mLoginCallBack != null) {
				mLoginCallBack.invoke(0, 0, null);
				mLoginCallBack = null;
			}
			finish();
		} else if (id == R.id.tv_save_login_email) {
			handleSave();
		} else if (id == R.id.frv_clear_email) {
			// Opens the cache-clearing screen (business type 3); a result code of -1, which is
			// Activity.RESULT_OK, refreshes the count.
			Intent intent = NormalFragmentActivity.makeIntent(getBaseActivity(), EmailAccountSettingBusinessFragment.class);
			intent.putExtra("business_type_intent_flag", 3);
			intent.putExtra("account_intent_flag", mAccount.getUserName());
			intent.putExtra(INTENT_JUMP_TYPE_FLAG, SETTING_TYPE_FLAG);
			getBaseActivity().startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					if (resultCode.intValue() == -1) {
						updataEmailCacheCount();
					}
				}
			});
		} else if (id == R.id.btn_exit_email_login_email) {
			// Deletes the cached messages of the current user, stops the service, logs out and
			// closes the screen.
			EmailMessageModel.deleteAll(LoginEnvironment.getInstance().getCurrentLoginUser());
			LinkEmailService.stopService(getContext());
			MailHelper.LogoutEmail(getBaseActivity());
			finish();
		} else if (id == R.id.btn_login_login_email) {
			InputMethodManager.hideSoftInputFromWindow();
			// handleLogin passes null only on its error path, so this toast covers errors; a
			// failed login that carries a message is toasted inside handleLogin instead.
			handleLogin(new Method.Action1<Store>() {
				@Override
				public void invoke(Store store) {
					if (store == null) {
						BaseApplication.Instance.postToast("登录失败", Toast.LENGTH_SHORT);
					} else {
						LinkEmailService.startService(getContext());
						afterLoginSuccess(store);
					}
				}
			});
		} else if (id == R.id.login_email_get_service_config) {
			// A manual fetch, which shows toasts when offline or when the server reports a
			// failure.
			loadConfigForService(true);
		} else if (id == R.id.iv_pwd_quick_del_img_view_email_login) {
			mMailPasswordView.setText("");
		}
	}

	private void hidePwd() {
		int selectionEnd = mMailPasswordView.getSelectionEnd();
		// Clears only the variation bits and keeps the input class; the selection is saved and
		// restored so the caret survives the input-type change.
		mMailPasswordView.setInputType((mMailPasswordView.getInputType() & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mMailPasswordView.setSelection(selectionEnd);
	}

	private void showPwd() {
		int selectionEnd = mMailPasswordView.getSelectionEnd();
		mMailPasswordView.setInputType((mMailPasswordView.getInputType() & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		mMailPasswordView.setSelection(selectionEnd);
	}

	private Disposable mGetConfigSubscription;

	private void loadConfigForService() {
		loadConfigForService(false);
	}

	private void loadConfigForService(boolean showToast) {
		// No fetch while a login is in flight, because the fetch would replace the host fields the
		// login is reading.
		if (mLoginSubscription != null && !mLoginSubscription.isDisposed()) {
			return;
		}
		if (mGetConfigSubscription != null && !mGetConfigSubscription.isDisposed()) {
			mGetConfigSubscription.dispose();
		}
		boolean isNetworkAvailable = ConnUtil.isNetworkAvailable(getBaseActivity());

		// Offline without showToast, the request is still attempted, and its error path builds a
		// fallback config.
		if (!isNetworkAvailable && showToast) {
			Toast.makeText(getBaseActivity(), "当前网络不可用", Toast.LENGTH_SHORT).show();
			return;
		}
		// The first subscribeOn runs the request on io; the later subscribeOn(main) makes the
		// doOnSubscribe spinner start on the main thread.
		EmailHttpService.Instance.getEnterpriseEmailServer()
				.subscribeOn(Schedulers.io())
				.doOnSubscribe(new Consumer<Disposable>() {
					@Override
					public void accept(Disposable disposable) throws Exception {
						showRefreshAuto();
					}
				})
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<DataResult<JsonObject>>() {
					@Override
					public void onSubscribe(Disposable d) {
						mGetConfigSubscription = d;
					}

					@Override
					public void onComplete() {
						LogPrint.debug("");
						setSwipeRefreshLoadedState();
					}

					@Override
					public void onError(Throwable e) {
						LogPrint.debug("");
						setSwipeRefreshLoadedState();
						// On failure, a config derived from userName is used, but only if there is
						// none yet.
						if (mEmailServerConfig == null) {
							mEmailServerConfig = MailHelper.createConfig(userName);
							initData();
						}
					}

					@Override
					public void onNext(DataResult<JsonObject> data) {
						LogPrint.debug("");
						setSwipeRefreshLoadedState();
						// A failed result is dropped early only when it has a message and toasts
						// are enabled; otherwise its payload is still parsed.
						if (!data.isS() && !TextUtils.isEmpty(data.getM()) && showToast) {
							BaseApplication.Instance.postToast(data.getM(), Toast.LENGTH_SHORT);
							return;
						}
						try {
							// Both the current and the server config are set. If parsing yields
							// null, the emailName access throws, the catch logs it, and the
							// fallback below builds a config from the account text. A saved config
							// with the same emailName gets its hosts, ports and enabled flag
							// updated in memory.
							EmailServerConfig config = GsonFactory.getGson().fromJson(data.getR(), EmailServerConfig.class);
							mNetEmailServerConfig = mEmailServerConfig = config;
							EmailServerConfig localSaveConfig = EmailServerConfig.getByServerName(config.emailName);
							if (localSaveConfig == null) {
								config.isEnabled = true;
							} else {
								localSaveConfig.isEnabled = true;
								localSaveConfig.receivePort = config.getReceivePort();
								localSaveConfig.receiveHost = config.getReceiveHost();
								localSaveConfig.sendPort = config.getSendPort();
								localSaveConfig.sendHost = config.getSendHost();
							}
						} catch (Exception e) {
							LogPrint.debug("ConnUti", "获取邮件服务器配置信息异常1");
							e.printStackTrace();
						}
						String acc = mMailAccountView.getText().toString();
						// Fallback built from the typed account via ConnUtil: a receive host of
						// "imap.sina.com" gets ports 143/25, any other non-null host gets 993/465,
						// and a null host leaves the ports unset.
						if (mEmailServerConfig == null && !TextUtils.isEmpty(acc)) {
							mEmailServerConfig = new EmailServerConfig();
							mEmailServerConfig.receiveHost = ConnUtil.getIMAPHost(false, acc);
							mEmailServerConfig.sendHost = ConnUtil.getSMTPHost(false, acc);
							if (mEmailServerConfig.receiveHost != null) {
								if (!mEmailServerConfig.receiveHost.equals("imap.sina.com")) {
									mEmailServerConfig.receivePort = "993";
									mEmailServerConfig.sendPort = "465";
								} else if (mEmailServerConfig.receiveHost.equals("imap.sina.com")) {
									mEmailServerConfig.receivePort = "143";
									mEmailServerConfig.sendPort = "25";
								}
							}
						}
						initData();
					}
				});
	}

	/**
	 * Validates the form, does nothing while a config fetch runs, cancels any earlier login, and
	 * needs network. defer runs handleLoginCore only at subscription time on io, after a
	 * one-second pause.
	 */
	private void handleLogin(Method.Action1<Store> callBack) {
		if (!check()) {
			return;
		}
		if (mGetConfigSubscription != null && !mGetConfigSubscription.isDisposed()) {
			return;
		}
		if (mLoginSubscription != null && !mLoginSubscription.isDisposed()) {
			mLoginSubscription.dispose();
		}
		if (!NetworkUtil.checkNetwork(getBaseActivity())) {
			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.msg_fragment_network_unavailable),
					Toast.LENGTH_SHORT);
			return;
		}
		showRefreshAuto();
		Observable
				.defer(new Callable<ObservableSource<? extends Pair<Store, String>>>() {
					@Override
					public ObservableSource<? extends Pair<Store, String>> call() throws Exception {
						Thread.sleep(1000);
						return Observable.just(handleLoginCore());
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Pair<Store, String>>() {
					@Override
					public void onSubscribe(Disposable d) {
						mLoginSubscription = d;
					}

					@Override
					public void onComplete() {
						setSwipeRefreshLoadedState();
					}

					@Override
					public void onError(Throwable e) {
						setSwipeRefreshLoadedState();
						if (callBack != null) {
							callBack.invoke(null);
						}
					}

					@Override
					public void onNext(Pair<Store, String> pair) {
						setSwipeRefreshLoadedState();
						Store store = pair.first;
						String msg = pair.second;
						if (callBack != null && store != null) {
							callBack.invoke(pair.first);
						} else if (!TextUtils.isEmpty(msg)) {
							BaseApplication.Instance.postToast(msg, Toast.LENGTH_SHORT);
						}
					}
				});
	}

	private void handleSave() {
		if (!check()) {
			return;
		}
		// True when re-login is needed: the account differs from tempName, the password differs
		// from tempPwd, a config exists in memory but none is saved, or any host or port field
		// differs from the saved config. For example, changing only the receive port from "993" to
		// "995" sets it.
		boolean isFirstLogin = false;
		EmailServerConfig localSaveConfig = EmailServerConfig.getConfig();
		if (!mMailAccountView.getText().equals(tempName) || !mMailPasswordView.getText().toString().equals(tempPwd) ||
				(mEmailServerConfig != null && localSaveConfig == null) ||
				localSaveConfig != null && (!mConsigneeAddressView.getText().equals(localSaveConfig.receiveHost)
						|| !mReceivingPortView.getText().equals(localSaveConfig.receivePort)
						|| !mSendsAddressView.getText().equals(localSaveConfig.sendHost)
						|| !mSendPortView.getText().equals(localSaveConfig.sendPort))) {
			isFirstLogin = true;
		}


		// 有改动时需要网络
		if (isFirstLogin && !NetworkUtil.checkNetwork(getBaseActivity())) {
			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.msg_fragment_network_unavailable),
					Toast.LENGTH_SHORT);
			return;
		}
		// With no change and a live store, the form is saved without connecting; otherwise it logs
		// in first and saves only on success.
		if (!isFirstLogin && LoginEnvironment.getInstance().getStore() != null) {// 没有改动且已登录
			saveConfig();
			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.save_success), Toast.LENGTH_SHORT);
		} else {
			handleLogin(new Method.Action1<Store>() {
				@Override
				public void invoke(Store s) {
					if (s != null) {
						LoginEnvironment.getInstance().setcurrentLoginUser(mMailAccountView.getText());
						LoginEnvironment.getInstance().setcurrentLoginPassword(mMailPasswordView.getText().toString());
						LoginEnvironment.getInstance().setStore(s);
						saveConfig();
						BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.save_success),
								Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	/**
	 * Clears the isLogin flag on every EmailAccount row, then marks this account as logged in with
	 * the form values. The config takes the form's hosts and ports and is saved.
	 */
	private void saveConfig() {
		if (mAccount == null) {
			mAccount = EmailAccount.getLoginAccount();
		}
		new Update(EmailAccount.class).set("isLogin=0").execute();

		if (mAccount != null) {
			mAccount.setUserName(mMailAccountView.getText());
			mAccount.setPassWord(mMailPasswordView.getText().toString());
			mAccount.setSigned(mEmailSignatureView.getText());
			mAccount.setLogin(true);
			mAccount.save();
		}
		if (mEmailServerConfig != null) {
			mEmailServerConfig.isEnabled = true;
			mEmailServerConfig.receiveHost = mConsigneeAddressView.getText();
			mEmailServerConfig.receivePort = mReceivingPortView.getText();
			mEmailServerConfig.sendHost = mSendsAddressView.getText();
			mEmailServerConfig.sendPort = mSendPortView.getText();
			EmailServerConfig.saveConfig(mEmailServerConfig);
		}


	}

	private boolean check() {
		if (TextUtils.isEmpty(mMailAccountView.getText())) {
			Toast.makeText(getBaseActivity(), "请输入合法的邮箱帐号", Toast.LENGTH_SHORT).show();
			return false;
		}

		// Whitespace-only passwords are rejected.
		if (mMailPasswordView.getText().toString().trim().equals("")) {
			Toast.makeText(getBaseActivity(), "请输入邮箱密码", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Connects with the receive host and port and the credentials from the form, and returns a
	 * pair holding either a store or a message. If login returns null without throwing, both are
	 * null.
	 */
	private Pair<Store, String> handleLoginCore() throws Exception {
		Store store = null;
		String msg = null;
		if (!check()) {
			// A failed check ends the Rx chain in onError, which passes null to the callback.
			throw new RuntimeException();
		}
		try {
			store = ConnUtil.login(mConsigneeAddressView.getText().toString(),
					mReceivingPortView.getText().toString(),
					mMailAccountView.getText().toString(),
					mMailPasswordView.getText().toString());
		} catch (AuthenticationFailedException afe) {
			afe.printStackTrace();
			msg = "帐号或密码错误，请检查后重试。";
		} catch (MessagingException me) {
			// A MessagingException caused by a socket timeout is treated as a wrong server
			// setting.
			if (me.getCause() instanceof SocketTimeoutException) {
				msg = "邮箱配置错误，请检查后重试";
			} else {
				msg = "邮箱登录失败，请检查帐号密码和相关设置后重试。";
			}
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			// A direct timeout is reported as a network problem when offline, and as a config
			// problem otherwise.
			if (!NetworkUtil.checkNetwork(getBaseActivity())) {
				msg = UITools.getLocaleTextResource(R.string.msg_fragment_network_unavailable);
			} else {
				msg = "邮箱配置错误，请检查后重试";
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = "邮箱登录失败，请检查帐号密码和相关设置后重试。";
		}
		return new Pair<>(store, msg);
	}


	/**
	 * Persists the form's server config, reuses or creates the account row for the email, ties it
	 * to the app user id, and makes it the only logged-in row. It then updates the session,
	 * returns RESULT_OK with the user and password, broadcasts a list reload, calls the static
	 * callback with (0, -1, intent), restarts the service and closes.
	 */
	private void afterLoginSuccess(Store store) {
		if (store == null)
			return;


		if (mEmailServerConfig != null) {
			mEmailServerConfig.isEnabled = true;
			mEmailServerConfig.setReceiveHost(mConsigneeAddressView.getText().toString());
			mEmailServerConfig.setReceivePort(mReceivingPortView.getText());
			mEmailServerConfig.setSendHost(mSendsAddressView.getText());
			mEmailServerConfig.setSendPort(mSendPortView.getText());
			EmailServerConfig.saveConfig(mEmailServerConfig);
		}
		String email = mMailAccountView.getText();
		String pwd = mMailPasswordView.getText().toString();
		new Update(EmailAccount.class).set("isLogin=0").execute();
		EmailAccount account = EmailAccount.getAccountByEmail(email);
		String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		if (account == null) {
			account = new EmailAccount();
		}
		account.isLogin = true;
		account.belongUserId = userId;
		account.passWord = pwd;
		account.userName = email;
		account.save();
		LoginEnvironment.getInstance().setcurrentLoginUser(email);
		LoginEnvironment.getInstance().setcurrentLoginPassword(pwd);
		// Sets the last server search time of each of these five folders to now.
		LoginEnvironment.getInstance().setLastSearchInServerTime(MainActivity.currentActivity, null, "INBOX", new Date().toString());
		LoginEnvironment.getInstance().setLastSearchInServerTime(MainActivity.currentActivity, null, "已发送", new Date().toString());
		LoginEnvironment.getInstance().setLastSearchInServerTime(MainActivity.currentActivity, null, "草稿箱", new Date().toString());
		LoginEnvironment.getInstance().setLastSearchInServerTime(MainActivity.currentActivity, null, "已删除", new Date().toString());
		LoginEnvironment.getInstance().setLastSearchInServerTime(MainActivity.currentActivity, null, "未读件", new Date().toString());
		LoginEnvironment.getInstance().setStore(store);
		Intent intent = new Intent();
		intent.putExtra("user", mMailAccountView.getText());
		intent.putExtra("password", mMailPasswordView.getText().toString());
		setResult(Activity.RESULT_OK, intent);

		BaseApplication.Instance.sendLocalBroadcast(new Intent(EmailListFragment.EMAIL_ACCOUNT_CHANGE_RELOAD_LIST));
		if (mLoginCallBack != null) {
			// -1 is Activity.RESULT_OK, the same code given to setResult above.
			mLoginCallBack.invoke(0, -1, intent);
			mLoginCallBack = null;
		}
		LinkEmailService.startService(getContext());
		finish();

	}

	/**
	 * Skips null or empty fields, so there is no selection call on empty text.
	 */
	private void cursorToEnd(EditText editText) {
		if (editText != null && !TextUtils.isEmpty(editText.getText()))
			editText.setSelection(editText.getText().length());
	}


	// 邮箱配置折叠/展开
	protected void initEmailConfigPackHandle() {
		// Login mode starts with the server settings collapsed and the fetch button hidden.
		emailConfigWrapperLayout.setVisibility(View.GONE);
		findViewById(R.id.login_email_get_service_config).setVisibility(View.GONE);
		emailConfigLabelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the arrow state; the fetch button shows only while the section is
				// expanded, and the section animates over 500 ms.
				icEmailConfigPack.setChecked(!icEmailConfigPack.isChecked());

				findViewById(R.id.login_email_get_service_config).setVisibility(icEmailConfigPack.isChecked() ? View.VISIBLE : View.GONE);

				if (icEmailConfigPack.isChecked()) {
					AnimationUtil.show(emailConfigWrapperLayout, 500, new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							// The identity check stops an older animation that ends after a newer
							// toggle from setting the wrong visibility.
							if (emailConfigWrapperLayout.getAnimation() == animation) {
								emailConfigWrapperLayout.clearAnimation();
								emailConfigWrapperLayout.setVisibility(View.VISIBLE);
							}
						}

						public void onAnimationRepeat(Animation animation) {
						}
					});
				} else {
					AnimationUtil.hide(emailConfigWrapperLayout, 500, new AnimationUtil.HideAnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							if (emailConfigWrapperLayout.getAnimation() == animation) {
								emailConfigWrapperLayout.clearAnimation();
								emailConfigWrapperLayout.setVisibility(View.GONE);
							}
						}
					});

				}
			}
		});
	}


	/**
	 * Static, so a new startLoginEmailFragment call replaces any pending callback; it is cleared
	 * after back, cancel or success.
	 */
	private static Method.Action3<Integer, Integer, Intent> mLoginCallBack = null;

	public static void startLoginEmailFragment(BaseActivity context, Method.Action3<Integer, Integer, Intent> callBack) {
		Intent intent = NormalFragmentActivity.makeIntent(context, LoginEmailFragment.class);
		intent.putExtra(LoginEmailFragment.INTENT_JUMP_TYPE_FLAG, LoginEmailFragment.LOGIN_TYPE_FLAG);
		intent.putExtra(CMBaseFragment.INTENT_TITLE_FLAG, "邮箱登录");
		mLoginCallBack = callBack;
		context.startActivity(intent);
	}

	/**
	 * Setting mode returns its result through the activity-result action, and the caller gets the
	 * raw request code, result code and data.
	 */
	public static void startSettingEmailFragment(BaseActivity context, final Method.Action3<Integer, Integer, Intent> callBack) {
		Intent intent = NormalFragmentActivity.makeIntent(context, LoginEmailFragment.class);
		intent.putExtra(LoginEmailFragment.INTENT_JUMP_TYPE_FLAG, LoginEmailFragment.SETTING_TYPE_FLAG);
		intent.putExtra(CMBaseFragment.INTENT_TITLE_FLAG, "邮箱设置");
		context.startActivityForResult(intent, context.new ActivityResultAction() {
			@Override
			public void run(Integer requestCode, Integer resultCode, Intent data) {
				callBack.invoke(requestCode, resultCode, data);
			}
		});
	}
}
