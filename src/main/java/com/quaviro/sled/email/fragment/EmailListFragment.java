/*
 * Shows one mail folder as a pull-to-refresh list and keeps that list, the local ActiveAndroid
 * database and the IMAP server in step. Background threads read the database or talk to the
 * server, then pass results to the UI through EmailHandle messages that handleMessage dispatches,
 * or through runOnUiThread and handler.post. Static fields are shared between the fragment, its
 * worker threads and other screens: dataSrcFlg (the folder on show), isLoading, store and
 * folderArrayList. LoginEnvironment keeps a message cache per folder, and the adapter is refreshed
 * from it. A local broadcast receiver, registered in onCreateView2, lets the detail, settings and
 * push code change the list, and the nested EmailListAdapter keeps its rows de-duplicated and
 * sorted. onCreateView2 must run initUI, which builds the handler, adapter and search views,
 * before onActivityCreated starts the first database load, the refresh and the server sync.
 */
package com.quaviro.sled.email.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.db.ModelPager;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.activity.AttachmentmanagerActivity;
import com.quaviro.sled.email.activity.EditEmailActivity;
import com.quaviro.sled.email.activity.EmailDatailActivity;
import com.quaviro.sled.email.activity.EmailMoreFunctionsActivity;
import com.quaviro.sled.email.activity.MainActivity;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.newcode.fragment.LoginEmailFragment;
import com.quaviro.sled.email.newcode.utils.MailHelper;
import com.quaviro.sled.email.newcode.utils.SortEmailComparator;
import com.quaviro.sled.email.service.EMailService;
import com.quaviro.sled.email.utils.ConnUtil;
import com.quaviro.sled.email.utils.EmailHandle;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.email.utils.SortEmailBySendDate;
import com.quaviro.sled.email.wedget.RefreshListView;
import com.quaviro.sled.email.wedget.SegmentControl;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TextSizeChangeUtil;
import com.quaviro.sled.view.ActionSheetLayout;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.SearchBarView;
import com.sun.mail.imap.IMAPFolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Store;

/**
 * The fragment is its own listener for row clicks, long clicks, pull-to-refresh and load-more, for
 * side-menu selection in MainActivity, and for the settings "clear cache" action. initUI and
 * onActivityCreated install it in those static hooks.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EmailListFragment extends CMBaseFragment implements EmailHandle.IHandleMessage,AdapterView.OnItemClickListener, RefreshListView.OnRefreshListener,
		AdapterView.OnItemLongClickListener,MainActivity.IMenuSelectedChange,SettingFragment.IOnClearEmailListCacheClick {
	/**
	 * These four action strings, together with EMAIL_SEEN_CHANGE_UID, are the broadcast actions
	 * and the extra key that onCreateView2 adds to the receiver's IntentFilter and that onReceive
	 * dispatches on. Senders elsewhere must use the same values.
	 */
	public static String EMAIL_ACCOUNTCHANGE = "EMAIL_ACCOUNTCHANGE";
	public static String EMAIL_ACCOUNT_CHANGE_RELOAD_LIST = "email_account_change_reload_list";
	public static String EMAIL_LIST_ADAPTER_NOTIFI_DATASET_CHANGE = "email_list_adapter_notifi_dataset_change";
	public static String EMAIL_SEEN_CHANGE_ADAPTER_NOTIFI_DATASET_CHANGE = "email_seen_change_adapter_notifi_dataset_change";
	public static String EMAIL_SEEN_CHANGE_UID = "email_seen_change_uid";

	/**
	 * 数据来源标志
	 */
	public static String dataSrcFlg = "收件箱";
	/**
	 * The statics below are reset to their defaults in onDestroy, so a fragment created later
	 * starts from the inbox with no loading flags set.
	 */
	public static Boolean isChangeLogin = false;
	public static boolean isloadmore = false;
	/**
	 * isLoading is set to true only by startSearchInServer. It is cleared in that search's finally
	 * block, on CLOSEDIALOG, on a failed Login and in onDestroy. While it is true,
	 * sideMenuSelected queues the folder instead of refreshing.
	 */
	private static boolean isLoading = false;
	/**
	 * isBreakLoading is raised by clearEmailListCache and lowered in onDestroy. Here it is only
	 * stored and exposed through the static getter and setter.
	 */
	private static boolean isBreakLoading = false;//打断所有一切

	/**
	 * Message codes for handleMessage. Each one must stay distinct, because the switch picks a
	 * single case by msg.what.
	 */
	private final int GETDATA = 0x01;//获取新数据
	private final int SHOWDIALOG = 0x02;//显示对话框
	private final int SETDIALOGMESSAGE = 0x03;//显示对话框
	private final int CLOSEDIALOG = 0x04;//关闭对话框
	private final int SHOWDATA = 0x05;//显示数据
	private final int AFTERREFRESH = 0x06;//刷新完毕
	private final int REFRESH = 0x08;//刷新
	private final int LOAD = 0x09;//加载
	private final int DELETEEMAIL = 0x0a;//删除Email
	private final int SAVETOLOCALBD = 0x0b;//保存到本地数据库
	private final int SHOWLOACALBDDATA = 0x0d;//显示本地数据库中的数据
	private final int SHOWNODATA = 0x0e;//显示无数据
	private final int SHOWLISTVIEWHEADERVIEW = 0x0f;//显示列表HeaderView
	private final int CLOSELISTVIEWHEADERVIEW = 0x10;//关闭列表HeaderView
	private final int SHOWTOAST = 0x11;//在线程中显示Toast信息
	private final int SHOWONEDATA = 0x12;//服务器获取到一封新邮件显示
	private final int SEARCHINSERVERFINISH = 0x13;//基于服务的搜索完毕
	private final int SETLISTVIEWSCROLLPOSITION = 0x14;//设置列表滚动
	private final int GETLOCADATE = 0x15;
	private final int NOTIFYDATASETCHANGED = 0x16;//通知数据集改变
	private final int SORTEMAIL = 0x17;//邮件排序
	private final int SHOWDATAFROMDB = 0x18;//从数据库中更新

	//邮件设置
	private final int UPDATELOGINSTATE = 0x1b;//更新登陆状态表
	private final int SYSQQEMAILSTATE = 0x1c;//同步QQ邮箱设置已读、未读状态
	private final int OPENFILE = 0x1d;//打开附件
	private final int SETLASTUPDATETIMETIP = 0x1e;//设置上次更新提示
	private final int SYNEMAIL = 0x1f;//同步最近的邮件列表
	private final int SERSEARCHPBVIEWGONE = 0x20;
	private final int GOTOLOGINACTIVITY= 0x21;

	private EmailHandle handler;
	private ProgressDialog mProgressDialog = null;//加载邮件中 Dialog
	private String progressDialogMessageStr = "";
	/**
	 * pageSize is the page length getFromLoacalBD gives the shared ModelPager. A page that comes
	 * back exactly this full sets hasCache, meaning more local rows may follow.
	 */
	private int pageSize = 12;
	private static Activity activity;
	private RefreshListView listView;
	private EmailListAdapter adapter;
	/**
	 * This Store is shared by the static folder helpers and the refresh thread. It is filled from
	 * LoginEnvironment or by Login, and cleared when the account in settings changes.
	 */
	private static Store store;
	/**
	 * The pager is reused across getFromLoacalBD calls so that each call returns the next page. It
	 * is cancelled and set to null whenever the folder or search changes, so the next call starts
	 * again at page one.
	 */
	private ModelPager modelPager;
	/**
	 * hasCache means the database may still hold rows that are not listed. getFromLoacalBD returns
	 * early when it is false, except for the unread view.
	 */
	private boolean hasCache = true;
	private boolean menuChange = false;
	/**
	 * The server folder tree is flattened by the recursive static getFolder. It is filled once,
	 * when empty, and then reused for lookups by name.
	 */
	private static volatile ArrayList<Folder> folderArrayList = new ArrayList<Folder>();
	/**
	 * This holds the folder picked while a server search was running. sideMenuSelected clears it
	 * first, so it has at most one entry.
	 */
	private ArrayList<String> waitforexcute = new ArrayList<String>();
	private boolean isSyning = false;
	private boolean isFirstLoad = true;
	int lastVisiblePosition = 0;
	/**
	 * This is compared with the side-menu text to decide whether the pager must be reset and a
	 * refresh started. clearEmailListCache blanks it to force that path.
	 */
	private String lastSelectedFolder = "收件箱";
	private int getDataCount = 10;
	
	private TextView tool_btnDropMenu;
	private View view;
	private View writeEmail;
	private View attachmentManager;
	private View setting;
	private View reFlesh;
	private ImageView titleDropView;
	private Button btnSearchInService;
	private View emailListEmptyview;
	private View backView;
	private View searchservicebtnView;

	private Button unReadEmailBtn;
	private View titleBtnView;
	private ProgressBar searchServerPbView;
	private SearchBarView searchView;
	private SegmentControl segmentView;
	boolean isFirst = false;
	private boolean isDestroy = false;

	/**
	 * This stores the segment position followed by the keyword, for example "2abc". The segment
	 * listener uses startsWith and endsWith on it to see whether the mode or the keyword changed.
	 */
	protected String lastSelectedPosition = "-1";
	/**
	 * Local broadcasts arrive here and are dispatched by action string. Each branch either edits
	 * the adapter rows in place or triggers one of the reload paths: getFromLoacalBD,
	 * getFirstPageDateShow, reLoadView or Login.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//接收本地广播，实现邮件已读，未读动态变化
			if (intent.getAction().equals(EmailDatailActivity.EMAIL_DATA_CHANGE)) {
				ArrayList<EmailMessageModel> data = (ArrayList<EmailMessageModel>) intent.getSerializableExtra("data");
				// Only the first model of the payload is used, and only when it belongs to the
				// folder on show. It then goes through SHOWONEDATA like a database row would.
				if (data != null && !data.isEmpty() && data.get(0) instanceof EmailMessageModel) {
					EmailMessageModel model = data.get(0);
					if(model != null && model.getEmailBox().equals(dataSrcFlg)){
						sendMessage(SHOWONEDATA,data.get(0));
					}
				}
			}else if(intent.getAction().equals(EmailDatailActivity.EMAIL_DATA_SHOWFROMDB)){//通知显示本数据库更新
				// A missing "mailbox" extra becomes the empty string, so the equals check below
				// simply fails instead of throwing. The "reflesh" flag starts a server refresh
				// independently of that match.
				boolean reflesh = intent.getBooleanExtra("reflesh",false);
				String mailbox ="";
				if(intent.getStringExtra("mailbox") == null)
				{
					mailbox ="";
				}else
				{
					mailbox = intent.getStringExtra("mailbox");
				}
				if(reflesh){
					sendMessage(REFRESH,null);
				}
				if(mailbox.equals(dataSrcFlg)){
					// The pager is dropped and hasCache raised before the reload, so
					// getFromLoacalBD restarts from the first page of the now-empty list instead
					// of continuing the old paging.
					if(modelPager!=null){
						modelPager.cancel();
						modelPager = null;
						hasCache = true;
					}
					adapter.clearData();
					getFromLoacalBD(dataSrcFlg);
				}
			}else if(intent.getAction().equals(EmailDatailActivity.EMAIL_DELETE))
			{// 邮件详情成功删除
				ArrayList<EmailMessageModel> data = (ArrayList<EmailMessageModel>) intent.getSerializableExtra("data");
				if(data != null && !data.isEmpty()){
					deleteEmail(data.get(0),true);
				}

			}else if("PAGE_EMAIL_INBOX_CHANGED_NEW".equals(intent.getAction())){
				//推送新邮件后通知界面刷新
				ArrayList<EmailMessageModel> data = (ArrayList<EmailMessageModel>)intent.getSerializableExtra("data");
				if(data != null && !data.isEmpty()){
					if (!data.get(0).getEmailBox().equals(dataSrcFlg))//通知的邮件是当前显示列表的邮件
						return;
					// Incoming mails are kept only when no listed row has the same UID. Example: 3
					// pushed mails, one already shown, means 2 are added.
					ArrayList<EmailMessageModel> newMails = new ArrayList<>();//去掉重复的邮件
					for (int n = 0;n<data.size();n++){
						EmailMessageModel incomingMail = data.get(n);
						boolean has = false;
						for (int m = 0;m<adapter.getData().size();m++){
							EmailMessageModel shownMail = adapter.getData().get(m);
							if (incomingMail.getUID()==shownMail.getUID()){
								has = true;
								break;
							}
						}
						if (!has){
							newMails.add(incomingMail);
						}
					}
					adapter.addData(newMails);
					if(data.isEmpty() || data == null) return;
					String ebox = data.get(0).getEmailBox();
					// The same new mails are also added to LoginEnvironment's cache for that box,
					// so later rebuilds from the cache (SHOWDATA, SORTEMAIL, clearing the search)
					// still include them.
					ArrayList<EmailMessageModel> emailMessageModels = LoginEnvironment.getInstance().getEmail(ebox);
					if(emailMessageModels != null){
						emailMessageModels.addAll(newMails);
					}

					try{
						// The rows are sorted in place by send date after the append. A failing
						// comparator is only logged, and the list stays as appended.
						Collections.sort(adapter.getData(), new SortEmailBySendDate());
					}catch (Exception e){
						e.printStackTrace();
						LogPrint.debug("cwj", "邮件排序异常");
					}

					adapter.notifyDataSetChanged();
				} else {
					// A push that carries no mails still causes the first page of the current
					// folder to be re-read from the database.
					getFirstPageDateShow(dataSrcFlg);
				}
			} else if("PAGE_EMAIL_INBOX_STATE".equals(intent.getAction())){
				//邮件其它端别成已读后通知界面更新
				ArrayList<EmailMessageModel> data = (ArrayList<EmailMessageModel>)intent.getSerializableExtra("data");
				if(data != null && !data.isEmpty()){
					// Read state is copied by UID from each pushed model onto every listed model,
					// then the list is redrawn once.
					for(EmailMessageModel email1: data){
						for(EmailMessageModel email2: adapter.getData()){
							if(email2 instanceof EmailMessageModel){
								if(email1.getUID() == email2.getUID()){
									email2.setNews(email1.isNews());
								}
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
			}else if (intent.getAction().equals(EmailMoreFunctionsActivity.ACTION_SELECTEDFOLDERCHANGE)){
				//切换所选文件夹后刷新邮件列表
				String folderName = intent.getStringExtra("folderName");
				// The chosen folder name becomes dataSrcFlg before reLoadView, because every query
				// and title in the reload reads that static.
				dataSrcFlg = folderName;
				reLoadView();
			}else if(intent.getAction().equals(EMAIL_ACCOUNTCHANGE)){
				//邮件账号变更，重新登录
				LoginEnvironment.getInstance().store = null;
				Login();
			}else if(intent.getAction().equals(EMAIL_ACCOUNT_CHANGE_RELOAD_LIST)){
				//邮件账号发送变更后通知刷新列表
				reLoadView();
			}else if(EMAIL_LIST_ADAPTER_NOTIFI_DATASET_CHANGE.equals(intent.getAction())){
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}else if(EMAIL_SEEN_CHANGE_ADAPTER_NOTIFI_DATASET_CHANGE.equals(intent.getAction())){
				//邮件已读状态显示动态同步
				long emailUid = intent.getLongExtra(EMAIL_SEEN_CHANGE_UID,-1);//-1代表没有带UID值，异常处理
				if(emailUid != -1 && adapter != null){
					adapter.setToSeen(emailUid);
					updateUnReadCount();
				}
			}
		}
	};

	/**
	 * Wraps a code and payload in a new Message for the handler. Worker threads call it so that
	 * the UI work happens in handleMessage.
	 */
	private void sendMessage(int what,Object object){
		Message msg = new Message();
		msg.what = what;
		msg.obj = object;
		handler.sendMessage(msg);		
	}

	/**
	 * Picks the UI action by msg.what. Payloads are type-checked per case, and a wrong type or a
	 * null payload usually just breaks out of the case.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case GETDATA:
				if (msg == null || msg.obj == null || !(msg.obj instanceof List)) {
					break;
				}
				List<Object> objs = (List) msg.obj;
				if (objs.size() != 2) {
					break;
				}
				List list1 = (List) objs.get(0);
				String s1 = (String) objs.get(1);

				isLoading = false;
				break;
			case SHOWDIALOG:
				// The dialog is built once and then reused. Its text comes from
				// progressDialogMessageStr, which must be set before SHOWDIALOG or
				// SETDIALOGMESSAGE is sent.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(activity);
					mProgressDialog.setTitle("温馨提示");
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCanceledOnTouchOutside(true);
				}
				mProgressDialog.setMessage(progressDialogMessageStr);
				mProgressDialog.show();
				break;
			case SETDIALOGMESSAGE:
				if (mProgressDialog != null) {
					mProgressDialog.setMessage(progressDialogMessageStr);
				}

				break;
			case CLOSEDIALOG:
				if (mProgressDialog != null) {
					// hide rather than dismiss keeps the same dialog object for the next
					// SHOWDIALOG.
					mProgressDialog.hide();
				}
				isLoading = false;
				break;
			case SHOWDATA:// 获取到新邮件
				if(msg.obj != null){
					// The new mail first goes into the folder cache. The whole cache is then
					// re-filtered with isContains, so an active search keyword still limits what
					// the adapter shows.
					LoginEnvironment.getInstance().setOneEmailToList(dataSrcFlg,(EmailMessageModel)msg.obj,false);
				}

				ArrayList<EmailMessageModel> updateModels = new ArrayList<>();
				for (EmailMessageModel model:LoginEnvironment.getInstance().getEmail(dataSrcFlg)) {
					if(isContains(model))
						updateModels.add(model);
				}
				adapter.Update(updateModels);

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.hide();
				}

				listView.refreshFinish();
				break;
			case AFTERREFRESH:
				listView.refreshFinish();

				break;
			case REFRESH:
				onRefreshing();
				break;
			case LOAD:
				onLoadingMore(lastVisiblePosition);
				break;
			case DELETEEMAIL:
				if (msg.obj != null) {
					EmailMessageModel email = (EmailMessageModel) msg.obj;
					LoginEnvironment.getInstance().getEmail(dataSrcFlg).remove(email);
					if(!dataSrcFlg.equals("已删除") && dataSrcFlg.equals("草稿箱")){
						Folder delFidler = getFolder("已删除");
						if(delFidler == null){
							email.delete();//建立不起已删除箱就直接删除。
						}else{
							email.setEmailBox(delFidler.getFullName());
							email.save();
						}
					}
					// Whatever happens above, the local row is deleted and the model is removed
					// from the cache and from the adapter.
					email.delete();
					adapter.removeData(email);
					break;
				} else {
					break;
				}

			case SETLASTUPDATETIMETIP:
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mainActivity != null) {
					mainActivity.setLastSeachTime();
				}
				break;
			case SAVETOLOCALBD://保存到本地数据库
				if (msg.obj != null) {
					ArrayList<EmailMessageModel> obj = (ArrayList<EmailMessageModel>) msg.obj;
					break;
				}
				break;
			case SHOWLOACALBDDATA:
				if (msg.obj != null && msg.obj instanceof List) {
					// The payload replaces the folder's cache, and the adapter is rebuilt from
					// that cache. The title shows "收件箱" when the folder is the server name
					// "INBOX".
					ArrayList<EmailMessageModel> ls = (ArrayList<EmailMessageModel>) msg.obj;
					LoginEnvironment.getInstance().setEmail(dataSrcFlg, ls);
					adapter.Update(LoginEnvironment.getInstance().getEmail(dataSrcFlg));
				}
				listView.refreshFinish();

				tool_btnDropMenu.setText(dataSrcFlg.equals("INBOX")?"收件箱":dataSrcFlg);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.hide();
				}
				break;
			case SHOWNODATA:
				// This empties both the cache and the adapter, so later rebuilds from the cache
				// also show nothing.
				LoginEnvironment.getInstance().getEmail(dataSrcFlg).clear();
				adapter.Update(new ArrayList<EmailMessageModel>());
				break;
			case SHOWLISTVIEWHEADERVIEW:
				if (msg.obj == null) {
					listView.showHeaderView();
				} else {
					if (msg.obj != null && msg.obj instanceof String) {
						listView.showHeaderView(msg.obj.toString());
					}
				}
				break;
			case CLOSELISTVIEWHEADERVIEW:
				listView.refreshFinish();
				break;
			case SHOWTOAST:
				String showStr = "";
				if (msg.obj != null && msg.obj instanceof String) {
					showStr = msg.obj.toString();
				}
				Toast.makeText(activity, showStr, Toast.LENGTH_SHORT).show();
				break;
			case SHOWONEDATA:
				if (msg.obj != null && msg.obj instanceof EmailMessageModel) {
					// The mail is stored in its own box's cache and added to the adapter, which
					// skips it if it is already listed. A separate thread per mail then calls
					// getAttachmentModels, so the attachment data is fetched off the UI thread.
					final EmailMessageModel email = (EmailMessageModel) msg.obj;
					LoginEnvironment.getInstance().setOneEmailToList(email.getEmailBox(),email,true);
					adapter.addData(email);
					//预下载邮件附件
					new Thread(new Runnable() {
						@Override
						public void run() {
							email.getAttachmentModels();
						}
					}).start();
				}
				break;
			case SEARCHINSERVERFINISH:
				searchServerPbView.setVisibility(View.GONE);
				// The toast shows the time stored by the last server search for this folder,
				// formatted with AppGlobal.sdf2.
				String time = AppGlobal.sdf2.format(new Date(LoginEnvironment.getInstance().getLastSearchInServerTime(MainActivity.currentActivity,"",dataSrcFlg.toString())));
				Toast.makeText(activity,"搜索完毕\n搜索截至时间："+time,Toast.LENGTH_SHORT).show();
				break;
			case SERSEARCHPBVIEWGONE:
				searchServerPbView.setVisibility(View.GONE);
				break;
			case SETLISTVIEWSCROLLPOSITION:
				listView.setSelection(lastVisiblePosition);
				break;
			case GETLOCADATE://收到通知从本地数据库读取数据
				// The payload, when it is a String, names the folder to read. Otherwise the folder
				// on show is used.
				String showdataFlag = dataSrcFlg;
				if (msg.obj != null && msg.obj instanceof String) {
					showdataFlag = msg.obj.toString();
				}
				getFromLoacalBD(showdataFlag);
				break;
			case NOTIFYDATASETCHANGED://数据集变化通知刷新
				adapter.notifyDataSetChanged();
				break;
			case SORTEMAIL://邮件排序
				// With no payload, the cache is rebuilt from the adapter's rows sorted by send
				// date, and the adapter is reset to it. With a list payload, that list is sorted
				// and appended, and the time taken is logged.
				if (msg.obj == null) {
					LoginEnvironment.getInstance().getEmail(dataSrcFlg).clear();
					LoginEnvironment.getInstance().getEmail(dataSrcFlg).addAll(adapter.getData());
					Collections.sort(LoginEnvironment.getInstance().getEmail(dataSrcFlg), new SortEmailBySendDate());
					adapter.Update(LoginEnvironment.getInstance().getEmail(dataSrcFlg));
				} else {
					long startTime = System.currentTimeMillis();
					ArrayList<EmailMessageModel> needSortList = new ArrayList<>();

					if (msg.obj instanceof ArrayList) {
						needSortList = (ArrayList<EmailMessageModel>) msg.obj;
					}
					Collections.sort(needSortList, new SortEmailBySendDate());
					long endTime = System.currentTimeMillis();
					float seconds1 = (float)(endTime - startTime) / (float)1000;
					LogPrint.debug("cwj", "排序" + needSortList.size() + "封邮件" + Float.toString(seconds1) + " seconds.");

					adapter.addData(needSortList);
					adapter.notifyDataSetChanged();
				}

				break;
			case SHOWDATAFROMDB:
				if (msg.obj != null && msg.obj instanceof String) {
					getFromLoacalBD(msg.obj.toString());
				} else {
					getFromLoacalBD(dataSrcFlg);
				}
				break;
			case UPDATELOGINSTATE:
				if (msg.obj != null && msg.obj instanceof ArrayList) {
					ArrayList<String> parmsList = (ArrayList<String>) msg.obj;
					// The payload must be exactly two strings, passed in order to
					// EmailAccount.updateLoginState.
					if (parmsList.size() == 2) {
						EmailAccount.updateLoginState(parmsList.get(0), parmsList.get(1));
					}
				}
				break;
			case SYSQQEMAILSTATE:
				// The payload is the triple (IMAPFolder, model, server Message) built in
				// onItemClick. The worker thread marks the message SEEN only when its server UID
				// equals the model's UID, so the many triples sent for one click affect just the
				// matching message.
				if (msg.obj != null && msg.obj instanceof ArrayList) {
					ArrayList<Object> parms = (ArrayList<Object>) msg.obj;
					if (parms.size() != 3) break;
					if ((parms.get(0) instanceof IMAPFolder) && (parms.get(1) instanceof EmailMessageModel)) {
						final IMAPFolder folder = (IMAPFolder) parms.get(0);
						final EmailMessageModel emailMessageModel = (EmailMessageModel) parms.get(1);
						final javax.mail.Message qqmessage = (javax.mail.Message) parms.get(2);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									if (folder.getUID(qqmessage) == emailMessageModel.getUID()) {
										folder.setFlags(new javax.mail.Message[]{qqmessage}, new Flags(Flags.Flag.SEEN), true);
										// A mail read from the "未读邮件" box is also dropped locally
										// and from the list once the server flag is set.
										if(emailMessageModel.getEmailBox().equals("未读邮件")){
											emailMessageModel.delete();
											removeRow(emailMessageModel);
										}
										LogPrint.debug("cwj","已发送同步请求");
									}
								} catch (Exception e) {
									LogPrint.debug("cwj","同步状态失败");
								}
							}
						}).start();
					} else {
						break;
					}
				}
				break;
			case OPENFILE:
				if (msg.obj != null && msg.obj instanceof File) {
					File file = (File) msg.obj;
					FileUtil.openFile(getActivity(), file.getPath());
				} else {
					break;
				}
				break;
			case SYNEMAIL:
				if(msg.obj != null && msg.obj instanceof ArrayList){
					// The list of rows just read from the database is checked against the server
					// in threadToCompareWithServiceData2.
					ArrayList<EmailMessageModel> emaillist =(ArrayList<EmailMessageModel>) msg.obj;

					threadToCompareWithServiceData2(emaillist);
				}
				break;
			case GOTOLOGINACTIVITY:
				// This opens the login screen with no result callback, and without a transition
				// animation.
				LoginEmailFragment.startLoginEmailFragment(getBaseActivity(),null);
				if (getActivity()!=null){
					getActivity().overridePendingTransition(0, 0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reconciles a batch of local rows with the server folder of the first row's box. Read state
	 * is copied from the server and saved, and rows gone from the server are deleted. Network
	 * loss, a missing folder or a failed open ends the pull-to-refresh header instead.
	 */
	private void threadToCompareWithServiceData2(final ArrayList<EmailMessageModel> emaillist) {
		if(emaillist == null) return;
		if (emaillist.size() < 1) {
			return;
		}
		boolean is = ConnUtil.isNetworkAvailable(activity);
		if(!is){
			handler.sendEmptyMessage(CLOSELISTVIEWHEADERVIEW);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String compareDataSrcFlg = emaillist.get(0).getEmailBox();
				// The list is treated as a raw List of models. uids is built from it in the same
				// order, so uids[n] is the UID of the n-th local row.
				List uidList = emaillist;
				IMAPFolder folder = LoginEnvironment.getInstance().getIMAPFolder(compareDataSrcFlg, Folder.READ_ONLY);
				if (folder == null) {
					handler.sendEmptyMessage(CLOSELISTVIEWHEADERVIEW);
					return;
				}
				if (!folder.isOpen()) {
					try {
						folder.open(Folder.READ_ONLY);
					} catch (Exception e) {
						e.printStackTrace();
						LogPrint.debug("cwj", "打开文件夹：" + compareDataSrcFlg.toString() + "失败");
						handler.sendEmptyMessage(CLOSELISTVIEWHEADERVIEW);
						return;
					}
				}

				long[] uids = new long[uidList.size()];
				for (int n = 0; n < uidList.size(); n++) {
					uids[n] = ((EmailMessageModel)uidList.get(n)).getUID();
				}
				javax.mail.Message[] messages;
				try {
					//暂时对QQ邮箱的处理
					if (emaillist.get(0).getEmailAccount().toLowerCase().contains("@qq.com")) {
						//遍历所有邮件的uid
						javax.mail.Message[] qqmessages = folder.getMessages();
						// For the special-cased domain, each local row is first looked up by its
						// stored message number. A full scan of the folder by UID is only needed
						// when that lookup throws or returns a different UID. Local drafts are
						// skipped.
						for (int m = 0; m < uidList.size(); m++) {
							EmailMessageModel localMail = (EmailMessageModel)uidList.get(m);
							if (localMail.getIsLoacalDraft()) {
								continue;
							}
							try {
								javax.mail.Message qqmessagenum = folder.getMessage(localMail.getMsgNumber());
								if (folder.getUID(qqmessagenum) == localMail.getUID()) {
									boolean isSeen = qqmessagenum.getFlags().contains(Flags.Flag.SEEN);
									// isNews means unread locally, so equality with the server's
									// SEEN flag means the local state is out of date. Example:
									// isNews true and SEEN true give a saved isNews of false.
									if (localMail.isNews() == isSeen) {
										localMail.setNews(isSeen == true ? false : true);
										localMail.save();
										for (int mm = 0; mm < adapter.getData().size(); mm++) {
											EmailMessageModel messageModel = adapter.getData().get(mm);
											if (messageModel.getUID() == localMail.getUID()) {
												// In an unread view ("未读" in the box name), a mail
												// that is now seen is deleted and its row removed
												// instead of redrawn.
												if(compareDataSrcFlg.contains("未读")){
													if(isSeen){
														localMail.delete();
														removeRow(localMail);
														break;
													}
												}
												// The row is replaced at the same index with the
												// saved instance, on the UI thread.
												replaceRow(localMail);
												break;
											}
										}
									}
									// A match by message number skips the full scan below, whether
									// or not a flag changed.
									continue;
								}
							} catch (Exception e) {
								//按序号取不到时，遍历全部邮件比对
							}
							// isDelete stays true only when no server message in the scan has the
							// local UID. The mail is then taken as removed on the server and
							// deleted locally.
							boolean isDelete = true;
							for (int n = 0; n<qqmessages.length;n++) {
								javax.mail.Message qqmessage = qqmessages[n];
								long qquid = folder.getUID(qqmessage);
								if (qquid == localMail.getUID()) {
									isDelete = false;
									boolean isSeen = qqmessage.getFlags().contains(Flags.Flag.SEEN);
									if (localMail.isNews() == isSeen) {
										localMail.setNews(isSeen == true ? false : true);
										localMail.save();
										for (int mm = 0; mm < adapter.getData().size(); mm++) {
											EmailMessageModel messageModel = adapter.getData().get(mm);
											if (messageModel.getUID() == localMail.getUID()) {
												if(compareDataSrcFlg.contains("未读")){
													if(isSeen){
														localMail.delete();
														removeRow(localMail);
														break;
													}
												}
												replaceRow(localMail);
												break;
											}
										}
									}
									break;
								}
							}
							if(isDelete){
								localMail.delete();
								for (int mm = 0; mm < adapter.getData().size(); mm++) {
									EmailMessageModel messageModel = adapter.getData().get(mm);
									if (messageModel.getUID() == localMail.getUID()) {
										removeRow(localMail);
										break;
									}
								}
							}
						}
						LogPrint.debug("cwj","同步QQ邮件");
						return;
					} else {
						// JavaMail's getMessagesByUID returns one slot per requested UID, with
						// null where the UID no longer exists on the server.
						messages = folder.getMessagesByUID(uids);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogPrint.debug("cwj","获取文件夹：" + compareDataSrcFlg.toString() + "邮件数据失败\n" + uids.toString());
					handler.sendEmptyMessage(CLOSELISTVIEWHEADERVIEW);
					return;
				}
				// Only a result the same length as the request is walked. Any other length ends
				// the header with a log line.
				if (messages != null && messages.length == uidList.size()) {
					long[] resultUID = new long[messages.length];
					for (int m = 0; m < messages.length; m++) {
						javax.mail.Message message = messages[m];
						EmailMessageModel localEmailModel = null;
						try {
							// The local model is found by matching uids[m]. Since uids follows
							// uidList's order, this is normally the m-th row.
							for (int i = 0; i < uidList.size(); i++) {
								if (uids[m] == ((EmailMessageModel)uidList.get(i)).getUID()) {
									localEmailModel = (EmailMessageModel)uidList.get(i);
									break;
								}
							}
							if (localEmailModel == null || localEmailModel.getIsLoacalDraft()) {
								continue;
							}
							if (message != null) {
								resultUID[m] = folder.getUID(message);
								// The mail counts as new unless SEEN appears among the message's
								// system flags.
								boolean isNew = true;
								for (Flags.Flag f : message.getFlags().getSystemFlags()) {
									if (!f.equals(Flags.Flag.SEEN)) {
										continue;
									}
									isNew = false;
									break;
								}
								if (localEmailModel.isNews() != isNew) {
									localEmailModel.setNews(isNew);
									localEmailModel.save();
									for (int n = 0; n < adapter.getData().size(); n++) {
										EmailMessageModel messageModel = adapter.getData().get(n);
										if (messageModel.getUID() == localEmailModel.getUID()) {
											if(compareDataSrcFlg.contains("未读")){
												if(!isNew){
													localEmailModel.delete();
													removeRow(localEmailModel);
													break;
												}
											}
											replaceRow(localEmailModel);
											break;
										}
									}
								}
								continue;
							}
							// A null slot means the server no longer has this UID, so the local
							// row and any listed row with that UID are removed.
							localEmailModel.delete();
							for (int n = 0; n < adapter.getData().size(); n++) {
								EmailMessageModel messageModel = adapter.getData().get(n);
								if (messageModel.getUID() == localEmailModel.getUID()) {
									removeRow(localEmailModel);
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogPrint.debug("cwj","获取邮件UID出错");
						}
					}

					//更新未读邮件数
					CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUnReadCount();
						}
					});
					return;
				}
				LogPrint.debug("cwj","获取文件夹：" + compareDataSrcFlg.toString() + "邮件数据为null");
				handler.sendEmptyMessage(CLOSELISTVIEWHEADERVIEW);
			}
		}).start();
	}

	/** Takes the row of the mail's UID out of the list on the UI thread. */
	private void removeRow(final EmailMessageModel mail) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.removeData(mail);
			}
		});
	}

	/** Puts the saved row in place of the listed one of its UID on the UI thread; addData re-sorts and tells the list. */
	private void replaceRow(final EmailMessageModel mail) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// indexOf goes by the model's equals. When the row is no longer listed, nothing is
				// re-inserted.
				int index = adapter.getData().indexOf(mail);
				if (index >= 0) {
					adapter.getData().remove(index);
					adapter.addData(index, mail);
				}
			}
		});
	}

	//更新未读邮件数
	private void updateUnReadCount(){
		// The badge count comes from LoginEnvironment. A count of 0 or less hides the button and
		// resets its text to "0". This touches views, so callers on worker threads post it to the
		// UI thread.
		int UnReadCount = LoginEnvironment.getInstance().getEmailUnReadCount();
		if (UnReadCount > 0){
			unReadEmailBtn.setVisibility(View.VISIBLE);
			unReadEmailBtn.setText(UnReadCount +"");
		}else {
			unReadEmailBtn.setVisibility(View.GONE);
			unReadEmailBtn.setText("0");
		}
	}

	private boolean isContains(EmailMessageModel messageModel) {
		// With the segment bar hidden or a blank keyword, every model passes. Otherwise the
		// segment picks the fields: 0 from, 1 to, 2 subject, 3 any of the three, matching the
		// labels set in initUI.
		if(segmentView.getVisibility() == View.GONE || searchView.getText().toString().trim().equals(""))
			return true;

		// The match is a case-sensitive substring test on the trimmed keyword. Example: keyword
		// "abc" with segment 2 keeps only mails whose subject contains "abc".
		String keyWord = searchView.getText().toString().trim();
		if (segmentView.getSelected() == 3){
			String from = messageModel.getFrom();
			String subJect = messageModel.getSubject();
			String to = messageModel.getTo();

			if(from.contains(keyWord))
				return true;

			if(subJect.contains(keyWord))
				return true;

			if(to.contains(keyWord))
				return true;

		}else if(segmentView.getSelected() == 2){
			String subJect = messageModel.getSubject();
			if(subJect.contains(keyWord))
				return true;

		}else if(segmentView.getSelected() == 1){
			String to = messageModel.getTo();
			if(to.contains(keyWord))
				return true;
		}else if(segmentView.getSelected() == 0){
			String from = messageModel.getFrom();
			if(from.contains(keyWord))
				return true;
		}

		return false;
	}

	/**
	 * Logs in on a worker thread. The saved login account is preferred. Otherwise the current
	 * LoginEnvironment user is used, or the auth user's email when that is empty, with a password
	 * taken the same way. Success or failure decides between reloading the list and opening the
	 * login screen.
	 */
	private void Login() {
		LogPrint.debug("EmailListFragment", "登录");
		new Thread(new Runnable() {

			@Override
			public void run() {//登录邮箱
				sendMessage(SHOWLISTVIEWHEADERVIEW,"正在登录邮箱...");
				String user = "";
				String password = "";
				boolean catchException = false;
				try {
					EmailAccount loginAccount = EmailAccount.getLoginAccount();
					if(loginAccount == null){
						user = LoginEnvironment.getInstance().getCurrentLoginUser()
								.equals("")?ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEmail()
								:LoginEnvironment.getInstance().getCurrentLoginUser();
						password = LoginEnvironment.getInstance().getCurrentLoginPassword();
						if(TextUtils.isEmpty(password))
							password = ModuleApiManager.getAuthApi().getLoginInfo().getPassWord();
					}else{
						user = loginAccount.userName;
						password = loginAccount.passWord;
					}
					store = ConnUtil.login(user,password);
				} catch(IllegalStateException illegalStateException){
					catchException = true;
					illegalStateException.printStackTrace();
				}catch (final Exception e) {
					catchException = true;
					e.printStackTrace();
				}
				if(store !=null && !catchException && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)){
					// Every stored account is first marked logged out, so after the save below
					// only this account carries isLogin, along with its user id, password and
					// name.
					new Update(EmailAccount.class).set("isLogin=0").execute();
					EmailAccount loginAccout = EmailAccount.getAccountByEmail(user);
					String belongUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
					if(loginAccout == null)
						loginAccout = new EmailAccount();
					loginAccout.isLogin = true;
					loginAccout.belongUserId = belongUserId;
					loginAccout.passWord = password;
					loginAccout.userName = user;
					loginAccout.save();

					// LoginEnvironment is initialised with the new store and credentials before
					// reLoadView runs, since the reload queries by the current login user.
					LoginEnvironment.getInstance().Init(store);
					LoginEnvironment.getInstance().setcurrentLoginUser(user);
					LoginEnvironment.getInstance().setcurrentLoginPassword(password);
					sendMessage(CLOSELISTVIEWHEADERVIEW,null);
					//登录成功后调用刷新界面
					CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reLoadView();
						}
					});
				}else{//没有登录邮箱。
					isLoading = false;
					// The header is closed after a one-second delay, so the "正在登录邮箱..." text stays
					// visible briefly.
					handler.sendEmptyMessageDelayed(CLOSELISTVIEWHEADERVIEW,1000);
					// The login screen opens only when the host activity is still the current one.
					// A cancelled login, or one that leaves no store, finishes the host activity.
					if(CMBaseActivity.currentActivity.equals(activity)) {
						CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LoginEmailFragment.startLoginEmailFragment(getBaseActivity(),new Method.Action3<Integer, Integer, Intent>() {
									@Override
									public void invoke(Integer requestCode, Integer resultCode, Intent data) {
										if (resultCode==Activity.RESULT_CANCELED || LoginEnvironment.getInstance().store==null){
											if (getActivity()!=null){
												getActivity().finish();
											} else {
												activity.finish();
											}
										} else {//账号登录验证成功后调用刷新界面
                                            reLoadView();
										}
									}
								});
								if (getActivity()!=null){
									getActivity().overridePendingTransition(0, 0);
								}
							}
						});
					}
				}
			}
		}).start();
	}

	@Override
	public void clearEmailListCache(){
		dataSrcFlg = "收件箱";
		lastSelectedFolder="";
		isBreakLoading = true;
		if(modelPager != null){
			modelPager.cancel();
			modelPager = null;
		}
		adapter.clearData();

		sideMenuSelected(0, dataSrcFlg);
	}

	@Override
	public void sideMenuSelected(int position, String text) {
		listView.requestFocus();
		menuChange = true;
		//邮箱机构修改
		dataSrcFlg = EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),text);
		if(dataSrcFlg.equals("INBOX"))//收件箱的邮件都存在"收件箱"下
			dataSrcFlg = "收件箱";
		tool_btnDropMenu.setText(dataSrcFlg.equals("INBOX")?"收件箱":dataSrcFlg);
		if (!lastSelectedFolder.equals(text)) {
			if (modelPager != null) {
				modelPager.cancel();
				modelPager = null;
			}
			hasCache = true;
		}
		getFromLoacalBD(dataSrcFlg);

		if (!lastSelectedFolder.equals(text)) {//判断和上一个邮箱是否一致
			if(dataSrcFlg.equals("")){
				dataSrcFlg = "收件箱";
			}
			getDataCount = 10;
			listView.hiddenFootView();
			isloadmore = false;
			// During a server search the folder is queued and only the header is shown.
			// lastSelectedFolder is not updated, so a later selection of the same folder still
			// counts as a change.
			if (isLoading) {
				waitforexcute.clear();
				waitforexcute.add(dataSrcFlg);
				listView.showHeaderView("正在加载数据...");
				return;
			}

			onRefreshing();
			lastSelectedFolder = text;

		}
	}
	/**
	 * The live first-page query is held here so that a newer call can dispose it before starting
	 * its own.
	 */
	Disposable updateFirstPageSubscription;
	/**
	 * Reads the whole first page from the database on a computation thread and shows it on the
	 * main thread. The folder is compared with dataSrcFlg before the query, after it and on
	 * delivery, so a result for a folder the user has left is dropped. An empty result emits
	 * nothing.
	 */
	private void getFirstPageDateShow(final String tempDataType){
        if (updateFirstPageSubscription!=null && !updateFirstPageSubscription.isDisposed()){
            updateFirstPageSubscription.dispose();
        }
        Observable.create(new ObservableOnSubscribe<ArrayList<EmailMessageModel>>() {
			@Override
			public void subscribe(ObservableEmitter<ArrayList<EmailMessageModel>> emitter) throws Exception {
				if(tempDataType == null || !tempDataType.equals(dataSrcFlg)){
					emitter.onComplete();
					return;
				}
				ArrayList<EmailMessageModel> emailMessageModels = getFirstPageDataFormDB(tempDataType);
				if(tempDataType == null || !tempDataType.equals(dataSrcFlg)){
					emitter.onComplete();
				}else{
					if(emailMessageModels == null || emailMessageModels.isEmpty()){
						return;
					}
					emitter.onNext(emailMessageModels);
				}
			}
		})
		.subscribeOn(Schedulers.computation())
		.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ArrayList<EmailMessageModel>>() {
            @Override
            public void onSubscribe(Disposable d) {
                updateFirstPageSubscription = d;
            }
			@Override
			public void onNext(ArrayList<EmailMessageModel> emailMessageModels) {
				if(tempDataType == null || !tempDataType.equals(dataSrcFlg)){
					return;
				}

				if(adapter != null)
					adapter.Update(emailMessageModels);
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
	 * Runs the folder query synchronously on the caller's thread and returns null when not logged
	 * in. Rows are grouped by UID and ordered by receivedDate, newest first. The page size is
	 * Integer.MAX_VALUE, so everything that matches comes back in one load.
	 */
	private ArrayList<EmailMessageModel> getFirstPageDataFormDB(final String loacalBDataSrc){
		if(!MailHelper.isLogin()){
			return null;
		}
		ArrayList<EmailMessageModel> emailMessageModels = new ArrayList<>();
		From from = new Select().from(EmailMessageModel.class).as("A");
		// Any view whose name contains "未读" reads inbox rows with isNew != 0, not rows stored
		// under the view's own name.
		if(loacalBDataSrc.contains("未读"))
		{
			from = from.where("emailBox=?","收件箱").and("isNew!=0");
		}else{
			from = from.where("emailBox=?",loacalBDataSrc);
		}
		from = from.and("emailAccount=?", LoginEnvironment.getInstance().getCurrentLoginUser());
		String searchValue = searchView.getText().toString();
		if(!TextUtils.isEmpty(searchValue)) {
			// The search text is wrapped for LIKE. Example: "abc" with segment 1 adds toWho LIKE
			// '%abc%'. Segment 3 ORs the three fields and returns straight away, without a pager.
			String likeValue = "%" + searchValue + "%";
			if (segmentView.getSelected() == 0) {
				from = from.and("(A.fromWho like ?)", likeValue);
			} else if (segmentView.getSelected() == 1) {
				from = from.and("(A.toWho like ?)", likeValue);
			} else if (segmentView.getSelected() == 2) {
				from = from.and("(A.subject like ?)", likeValue);
			} else if (segmentView.getSelected() == 3) {
				List<EmailMessageModel> data = from
						.and("(A.fromWho like ? or A.toWho like ? or A.subject like ?)", likeValue, likeValue, likeValue)
						.groupBy("UID")
						.orderBy("receivedDate DESC")
						.execute();
				emailMessageModels.addAll(data);
				return emailMessageModels;
			}
		}
		from = from.groupBy("UID");
		from = from.orderBy("receivedDate desc");
		ModelPager modelPager = new ModelPager(from);
		modelPager.setPageSize(Integer.MAX_VALUE);
		List<EmailMessageModel> data = (List<EmailMessageModel>) modelPager.load();
		emailMessageModels.addAll(data);
		return emailMessageModels;
	}

	/**
	 * Loads the next page of local rows on a worker thread, using the shared modelPager. Each row
	 * is sent as SHOWONEDATA, and the page is then sent as SYNEMAIL so it can be checked against
	 * the server when no search is active. Example: pageSize 12 and 12 rows set hasCache, and the
	 * next call reads rows 13 to 24; 7 rows clear it, and later calls return at once.
	 */
	private void getFromLoacalBD(final String loacalBDataSrc) {
		if (!MailHelper.isLogin()) {
			return;
		}
		if (!hasCache && !loacalBDataSrc.contains("未读")) {
			return;
		}
		//加载数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				long st = System.currentTimeMillis();
				From from = new Select().from(EmailMessageModel.class).as("A");
				if (loacalBDataSrc.contains("未读")) {
					from = from.where("emailBox=?", "收件箱").and("isNew!=0");
				} else {
					from = from.where("emailBox=?", loacalBDataSrc);
				}
				from = from.and("emailAccount=?", LoginEnvironment.getInstance().getCurrentLoginUser());
				String searchValue = searchView.getText().toString();
				if (!TextUtils.isEmpty(searchValue)) {
					String likeValue = "%" + searchValue + "%";
					if (segmentView.getSelected() == 0) {
						from = from.and("(A.fromWho like ?)", likeValue);
					} else if (segmentView.getSelected() == 1) {
						from = from.and("(A.toWho like ?)", likeValue);
					} else if (segmentView.getSelected() == 2) {
						from = from.and("(A.subject like ?)", likeValue);
					} else if (segmentView.getSelected() == 3) {
						final List<EmailMessageModel> data = from
								.and("(A.fromWho like ? or A.toWho like ? or A.subject like ?)", likeValue, likeValue, likeValue)
								.groupBy("UID")
								.orderBy("receivedDate DESC")
								.execute();
						// The all-fields search replaces the adapter contents in one go and skips
						// paging, the sync and the hasCache update.
						CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.Update((ArrayList<EmailMessageModel>) data);
							}
						});
						return;
					}
				}

				from = from.groupBy("UID");
				from = from.orderBy("receivedDate desc");

				// The pager is only created when missing, so consecutive calls for the same folder
				// step through pages.
				if (modelPager == null) {
					modelPager = new ModelPager(from);
					modelPager.setPageSize(pageSize);
				}
				//如果要加载未读邮件，则去分页加载判断。数据据会非常有限
				if (loacalBDataSrc.contains("未读")) {
					// The unread view gets a new pager of 9999 rows on every call, so it always
					// reads from the start.
					modelPager = new ModelPager(from);
					modelPager.setPageSize(9999);
				}
				ArrayList<EmailMessageModel> data = (ArrayList<EmailMessageModel>) modelPager.load();
				LogPrint.debug("sql_time", "#threadToGetLoacalBDEmail time =" + (System.currentTimeMillis() - st));
				if(data == null){
					sendMessage(CLOSELISTVIEWHEADERVIEW,null);
					return;
				}
				hasCache = data.size() == pageSize;
				for (EmailMessageModel messageModel : data) {
					// Rows are shown only when their box equals the requested folder, or for any
					// row in the unread view.
					if (messageModel.getEmailBox().equals(loacalBDataSrc)||loacalBDataSrc.contains("未读")){
						sendMessage(SHOWONEDATA, messageModel);
					}
				}
				//未搜索时与服务器同步邮件状态
				if (TextUtils.isEmpty(searchValue)) {
					sendMessage(SYNEMAIL, data);
				}
				if(hasCache){
					sendMessage(CLOSELISTVIEWHEADERVIEW,null);
				}
			}
		}).start();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		// The model comes from the tag that getView puts on the title view. A row without it, such
		// as a header or footer, is ignored.
		LinearLayout row = (LinearLayout) view;

		TextView titleView = row.findViewById(R.id.email_tittle);
		if (titleView == null || titleView.getTag() == null) {
			return;
		}
		final EmailMessageModel email = (EmailMessageModel) titleView.getTag();

		// In the drafts folder the row opens the editor on that draft. Elsewhere the detail screen
		// gets the model, the full row list and a row index through static fields, and its result
		// comes back in onActivityResult under request 10001.
		if (dataSrcFlg.equals(EmailUtil.getFolderName(email.getEmailAccount(),"草稿箱"))) {
			Intent intent = new Intent();
			EditEmailActivity.oldEmail = email;
			intent.setClass(activity, EditEmailActivity.class);
			intent.putExtra("typeFlag", EditEmailActivity.TYPE_DRAFT);
			activity.startActivity(intent);

		} else {
			EmailDatailActivity.email = email;
			EmailDatailActivity.emailList = adapter.getData();
			// The list position is shifted down by one from 1 upward, so positions 0 and 1 both
			// give index 0.
			EmailDatailActivity.dataSrcPosition = position >= 1?position-1:position;
			Intent intent = new Intent(activity, EmailDatailActivity.class);
			intent.putExtra("totalIndex",adapter.getData().size());
			startActivityForResult(intent, 10001);

			// An unread mail is marked SEEN on the server in the background. A mail in an unread
			// box is then deleted locally. A mail in "收件箱" is instead removed from the unread-mail
			// table by UID.
			if (email.isNews()) {

				//在线程里面设置邮件状态为已读
				new Thread(new Runnable() {
					@Override
					public void run() {
						long startTime = System.currentTimeMillis();
						try {
							IMAPFolder folder = LoginEnvironment.getInstance().getIMAPFolder(EmailUtil.getFolderName(email.getEmailAccount(),email.getEmailBox()), Folder.READ_WRITE);
							if (folder == null) {
								return;
							}
							if (!folder.isOpen()) {
								folder.open(Folder.READ_WRITE);
							}
							javax.mail.Message message = email.getMessage();
							if (message == null) {
								// With no cached Message, the special-cased domain is looked up by
								// message number, and other accounts by UID. If the number lookup
								// throws, or finds a different UID, every message in the folder is
								// sent as a SYSQQEMAILSTATE triple so the handler can set SEEN on
								// the one whose UID matches.
								if (LoginEnvironment.getInstance().getCurrentLoginUser().toLowerCase().contains("@qq.com")) {
									javax.mail.Message qqmessage = null;
									boolean haveExcetion = false;
									try {
										qqmessage = folder.getMessage(email.getMsgNumber());
									} catch (Exception e) {
										haveExcetion = true;
										e.printStackTrace();
										javax.mail.Message[] qqmessages = folder.getMessages();
										if (qqmessages != null && qqmessages.length > 0) {
											for (int n = 0; n < qqmessages.length; n++) {
												ArrayList<Object> parms = new ArrayList<>();
												parms.add(folder);
												parms.add(email);
												parms.add(qqmessages[n]);
												sendMessage(SYSQQEMAILSTATE, parms);
											}
										}
									}
									if (qqmessage != null && !haveExcetion && folder.getUID(qqmessage) != email.getUID()) {
										javax.mail.Message[] qqmessages = folder.getMessages();
										if (qqmessages != null && qqmessages.length > 0) {
											for (int n = 0; n < qqmessages.length; n++) {
												ArrayList<Object> parms = new ArrayList<>();
												parms.add(folder);
												parms.add(email);
												parms.add(qqmessages[n]);
												sendMessage(SYSQQEMAILSTATE, parms);
											}
											return;
										}
									}
									message = qqmessage;
								} else {
									message = folder.getMessageByUID(email.getUID());
								}
							}
							if (message != null) {
								javax.mail.Message[] msgs = new javax.mail.Message[]{message};
								folder.setFlags(msgs, new Flags(Flags.Flag.SEEN), true);
								if (email.getEmailBox().contains("未读")) {
									email.delete();
									removeRow(email);
								}else if(email.getEmailBox().equals("收件箱")){
									//删除服务器同步通知新邮件里的该条邮件
									EmailMessageModel.deleteUnReadEmailByUID(email.getUID(),email.getEmailAccount());
								}
								//同步操作之后，更新未读邮件信息
								handler.post(new Runnable() {
									@Override
									public void run() {
										updateUnReadCount();
									}
								});
							}
							float sencond = (float)(System.currentTimeMillis() - startTime) / (float)1000;
							LogPrint.debug("cwj", "同步邮件状态耗时" + Float.toString(sencond) + " seconds.");
						} catch (Exception e) {
							LogPrint.debug("cwj***********设置已读状态异常", e.getMessage());
						}
					}
				}).start();

			}
		}
	}

	@Override
	public void onRefreshing() {
		isloadmore = false;
		lastVisiblePosition = 0;
		boolean is = ConnUtil.isNetworkAvailable(activity);
		if(!is){
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_SHORT).show();
			listView.refreshFinish();
			return;
		}

		if(!MailHelper.isLogin()){
			LoginEnvironment.getInstance().setStore(null);
		}
		if (LoginEnvironment.getInstance().store == null) {
			Login();
			return;
		}

		if(dataSrcFlg.contains("未读")){
			listView.refreshFinish();
			return;
		}
		// The header text is shown 50 ms later, after refreshFinish, so the list's own pull state
		// does not override it.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.refreshFinish();
				listView.showHeaderView("正在加载数据...");
			}
		},50);
		Thread checkInboxThread = new Thread(new Runnable() {
			int count = 0;
			@Override
			public void run() {
				try{
					if(store == null)
					{
						store = LoginEnvironment.getInstance().getStore();
					}

					AtomicReference<Boolean> clearAdapterData = new AtomicReference<>(false);
					ArrayList<EmailMessageModel> emailDBModelsTemp = getFirstPageDataFormDB(dataSrcFlg);
					int dbMsgCount = 0;
					if(emailDBModelsTemp == null){
						dbMsgCount = 0;
					}else{
						dbMsgCount = emailDBModelsTemp.size();
					}
					emailDBModelsTemp.clear();
					//下拉刷新，如果list里面的条目为0，就全量获取条目，而不做查重处理。
					ArrayList<EmailMessageModel> emailModels = EMailService.getEmailByMailbox(dataSrcFlg,dbMsgCount <= 0);
					ArrayList<EmailMessageModel> emailDBModels = getFirstPageDataFormDB(dataSrcFlg);
					// When the server returns nothing, the database rows are used and the adapter
					// is flagged to be replaced by them.
					if(emailModels == null || emailModels.isEmpty()){
						emailModels = emailDBModels;//拿存在数据库的。不解析本地数据
						clearAdapterData.set(true);
					}
					if (emailModels == null) {
						emailModels = new ArrayList<>();
					}

					//本地数据大于服务器获取到的数据，就清空重新显示
					if(emailDBModels != null && emailModels != null && emailDBModels.size() > emailModels.size()){
						clearAdapterData.set(true);
					}

					count = emailModels.size();
					final ArrayList<EmailMessageModel> finalEmailModels = emailModels;
					CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//更新未读邮件数
							updateUnReadCount();

							// Decision on the UI thread. With 0 mails and an empty list, load
							// more; with 0 mails otherwise, show a toast. A count above 8 with the
							// list not longer than it replaces the rows. A count below 8 with
							// fewer than 8 listed loads more and skips the toast. Example: count
							// exactly 8 only shows the "邮件加载完毕!" toast.
							if (count == 0) {
								if (adapter.getData().size()==0){
									onLoadingMore(lastVisiblePosition);
								}else{
									Toast.makeText(activity, "检查完毕，没有新的邮件!",
											Toast.LENGTH_LONG).show();
								}
							}else{
								if (clearAdapterData.get()){
									adapter.Update(emailDBModels);//清空list显示的数据，没有数据就重新加载。
								} else if (count>8 && listView!=null && listView.getCount()<=count){
									adapter.Update(finalEmailModels);
								}else if (count<8 && listView!=null && listView.getCount()<8){
									onLoadingMore(lastVisiblePosition);
									return;
								}
								Toast.makeText(activity, "邮件加载完毕!", Toast.LENGTH_LONG).show();
							}
							listView.refreshFinish();
						}
					});

				}catch(Exception e){
					e.printStackTrace();
					CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity,"当前网络不可用,请检查你的网络设置",Toast.LENGTH_LONG).show();
							listView.refreshFinish();
						}
						});
					}
				}
			});
		// Priority 8 is above Thread.NORM_PRIORITY (5), so this check is favoured over the other
		// loader threads.
		checkInboxThread.setPriority(8);
		checkInboxThread.start();
	}

	@Override
	public void onLoadingMore(int lastVisiblePosition) {
		this.lastVisiblePosition = lastVisiblePosition;
		if(modelPager != null && modelPager.isLoading()){
			LogPrint.debug("cwj","Status.LOADING");
			listView.refreshFinish();
			return;
		}

		if (!TextUtils.isEmpty(LoginEnvironment.getInstance().getCurrentLoginUser())) {
			// Example: 40 rows stored and 24 listed give hasCache true, so the next local page is
			// read before the server is asked.
			int dbSize = EmailMessageModel.getSize(LoginEnvironment.getInstance().getCurrentLoginUser(), dataSrcFlg);
			hasCache = dbSize > adapter.getCount();
		}

		if (hasCache) {
			getFromLoacalBD(dataSrcFlg);
		}

		if(dataSrcFlg.contains("未读")){
			listView.refreshFinish();
			return;
		}

		new Thread() {

			@Override
			public void run() {
				try {
					Date date = null;
					if (adapter.getData() != null && adapter.getData().size()>0){
						try {

							// 获取最后一条邮件数据 时间
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
							EmailMessageModel m = null;
							// The list is walked from the end to find the last row that is not a
							// server search result. The received date is used, or the sent date
							// when that is null, and the current time when no row qualifies.
							for(int n=adapter.getData().size()-1; n>-1; n--){
								EmailMessageModel tempModel = adapter.getData().get(n);
								if(tempModel.getIsSearchResult())//服务器搜索的结果
									continue;
								m = tempModel;
								break;
							}
							if (m == null) {
								date = new Date();
							}else{
								date = m.getReceivedDate() == null ? m.getSentdata() : m.getReceivedDate();
							}
						} catch (Exception e) {
							LogPrint.debug("cwl","邮件时间转换异常");
							e.printStackTrace();
							date = new Date();
						}
					}
					if(date == null)
					{
						date = new Date();
					}
					String ationType = dataSrcFlg;
					// The service answers "0" while still initialising (nothing is done), "1" when
					// history should be fetched, and anything else stops the load.
					String ationStatus = EMailService.checkHistoryDate(ationType, date);
					if ("0".equals(ationStatus)) {
						LogPrint.debug("cwj", "还没有初始化完成，暂时不同步");
						return;
					} else if ("1".equals(ationStatus)) {
						LogPrint.debug("ffffemail", "checkEMailHistory start");
						int count = 0;
						if (adapter != null)
						{
							count = adapter.getCount();
						}

						final ArrayList<EmailMessageModel> moreDataList = EMailService.checkEMailHistory(ationType, count);
						LogPrint.debug("ffffemail", "checkEMailHistory end");
						CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Server history is shown only when there is no local cache to
								// page from. The new mails are inserted before the last row, then
								// the list is re-sorted by send date and added to the folder
								// cache.
								if (!hasCache) {//本地缓存中有数据时以数据库的数据加载到LIST，这里不处理
									if (moreDataList.size() > 0) {
										//更新未读邮件
										updateUnReadCount();
										if (moreDataList.get(0).getEmailBox().equals(dataSrcFlg)) {//如果马上显示的共有是同一个控件。应主先判断
											if (adapter.getData().size() > 0)
												adapter.addData(adapter.getData().size()-1, moreDataList);
											else
												adapter.addData(moreDataList);
											try{
												Collections.sort(adapter.getData(),new SortEmailBySendDate());
											}catch (Exception e){
												e.printStackTrace();
												LogPrint.debug("cwj", "邮件排序异常");
											}
											LoginEnvironment.getInstance().getEmail(moreDataList.get(0).getEmailBox()).addAll(moreDataList);
											adapter.notifyDataSetChanged();
										}
									} else {
										SharedPreferences sp = BaseApplication.Instance
												.getSharedPreferences("EMAIL_INBOX_LASTCHECK_HISTORY_TIME" + dataSrcFlg
														, Context.MODE_PRIVATE);
										String key = ModuleApiManager.getAuthApi().getLoginInfo().getLoginId() + LoginEnvironment.getInstance().getCurrentLoginUser();
										// The "60 days" toast appears only when a history check
										// time for this login and folder is already stored,
										// meaning an earlier check found this range empty.
										if (sp.getLong(key, 0) != 0)
										{//上拉没有获取到数据，表示此账号最近60天内没有邮件，做Toast提示
											final Date lastHistoryCheckDate = new Date(sp.getLong(key, 0));
											Calendar compare1 = Calendar.getInstance();
											compare1.setTime(lastHistoryCheckDate);
											compare1.add(Calendar.DAY_OF_MONTH, 1);
											compare1.set(Calendar.HOUR_OF_DAY, 0);//时
											compare1.set(Calendar.MINUTE, 0);// 分
											compare1.set(Calendar.SECOND, 0);// 秒
											compare1.set(Calendar.MILLISECOND, 0);//毫秒

											Calendar compare = Calendar.getInstance();
											compare.setTime(lastHistoryCheckDate);
											compare.add(Calendar.DAY_OF_MONTH, -60);
											compare.set(Calendar.HOUR_OF_DAY, 0);//时
											compare.set(Calendar.MINUTE, 0);// 分
											compare.set(Calendar.SECOND, 0);// 秒
											compare.set(Calendar.MILLISECOND, 0);//毫秒

											Toast.makeText(activity, "没有找到最近60天的邮件，请继续上拉加载更多邮件", Toast.LENGTH_SHORT).show();
										}
									}
									listView.refreshFinish();
								}
							}
						});
					} else if (!"1".equals(ationStatus)) {
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block always ends the refresh animation, but only while the host
					// activity exists and is not destroyed.
					if (getActivity() != null && !getActivity().isDestroyed()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listView.refreshFinish();
							}
						});
					}
				}
			}
		}.start();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long-press opens an action dialog titled with the subject. Drafts and deleted mail offer
		// only permanent deletion. Other folders offer delete, permanent delete, reply, reply-all
		// and forward, mapped by item index 0 to 4.
		LinearLayout row = (LinearLayout) view;
		TextView titleView = row.findViewById(R.id.email_tittle);
		if (titleView == null || titleView.getTag() == null) {
			return true;
		}

		final EmailMessageModel oparationEmail = (EmailMessageModel) titleView.getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(TextUtils.isEmpty(oparationEmail.getSubject())?
                        "选择您需要的操作":
                        oparationEmail.getSubject()
        );

		if(!dataSrcFlg.equals(EmailUtil.getFolderName(oparationEmail.getEmailAccount(),"草稿箱"))
				&& !dataSrcFlg.equals(EmailUtil.getFolderName(oparationEmail.getEmailAccount(),"已删除"))) {
			// 弹出选择的 对话框
			String[] cities = new String[]{"删除",
					"永久删除",
					"回复",
					"全部回复",
					"转发"};
			builder.setItems(cities, new DialogInterface.OnClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onClick(DialogInterface dialog, int which) {
					if (0 == which) {
						// Index 0 copies the mail to the deleted folder before flagging it on the
						// server; index 1 deletes it outright. See deleteEmail.
						deleteEmail(oparationEmail,false);
					} else if (1 == which) {
						deleteEmail(oparationEmail,true);
					} else if (2 == which) {
						Intent intent = new Intent();
						EditEmailActivity.oldEmail = oparationEmail;
						intent.putExtra("typeFlag", EditEmailActivity.TYPE_REPLY);
						intent.setClass(activity, EditEmailActivity.class);
						activity.startActivity(intent);
					} else if (3 == which) {
						Intent intent = new Intent();
						EditEmailActivity.oldEmail = oparationEmail;
						intent.putExtra("typeFlag", EditEmailActivity.TYPE_REPLY_ALL);
						intent.setClass(activity, EditEmailActivity.class);
						activity.startActivity(intent);
					} else if (4 == which) {
						Intent intent = new Intent();
						EditEmailActivity.oldEmail = oparationEmail;
						intent.putExtra("typeFlag", EditEmailActivity.TYPE_FORWARD);
						intent.setClass(activity, EditEmailActivity.class);
						activity.startActivity(intent);
					}
				}
			});
		} else {
			// 弹出选择的 对话框
			String[] cities = new String[]{"永久删除"};
			builder.setItems(cities, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteEmail(oparationEmail,true);
				}
			});
		}

		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		return true;
	}

	public static boolean getIsLoading() {
		return isLoading;
	}

	public static void setBreakLoading(boolean mIsBreakLoading) {
		isBreakLoading = mIsBreakLoading;
	}

	public static boolean getIsBreakLoading() {
		return isBreakLoading;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!isFirstLoad) {
			isloadmore = false;
			isChangeLogin = false;
			dataSrcFlg = "收件箱";
		} else {
			isFirstLoad = false;
		}
		super.onCreate(savedInstanceState);		
	}

	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		TextSizeChangeUtil.changeTextSize(view);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		LogPrint.debug("onStart", "onStartonStartonStartonStartonStart");
		super.onStart();
	}
	@Override
	public void onDestroy() {
		setBreakLoading(false);
		dataSrcFlg = "收件箱";
		isChangeLogin = false;
		isloadmore = false;
		isLoading = false;
		isDestroy = true;
		BaseApplication.Instance.unregisterLocalBroadcastReceiver(broadcastReceiver);
		super.onDestroy();

	}
	
	@Override
	public void onResume() {
		LogPrint.debug("cwj", "onResumeonResumeonResumeonResumeonResume");
		super.onResume();
		if(listView != null) {
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			listView.requestFocus();
			searchServerPbView.setVisibility(View.GONE);
			if(searchView.getText().toString().equals("")){
				segmentView.setVisibility(View.GONE);
				searchservicebtnView.setVisibility(View.GONE);
			} else {
				segmentView.setVisibility(View.VISIBLE);
				searchservicebtnView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPause() {
		LogPrint.debug("onPause", "onPauseonPauseonPauseonPause");
		super.onPause();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if(listView != null)
			listView.requestFocus();
		if (!hidden && activity!=null){
			((MainActivity) activity).setButtomNavViewVisibility(View.VISIBLE);
		}
	}

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		SharedPreferences sp = BaseApplication.Instance.getSharedPreferences("EMAIL_INBOX_LASTCHECK_TIME" + "收件箱", Context.MODE_PRIVATE);
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		String key = loginInfo.getLoginId() + LoginEnvironment.getInstance().getCurrentLoginUser();
		final Date lastCheckDate = new Date(sp.getLong(key, 0));
		if(lastCheckDate.getTime() ==0){
			isFirst = true;
		}
		//刷新
		dataSrcFlg = "收件箱";
		MainActivity.iMenuSelectedChange = this;
		listView.requestFocus();
		isDestroy = false;

		updateUnReadCount();

		getFirstPageDateShow(dataSrcFlg);
		onRefreshing();
		threadToGetNewAndSyn(dataSrcFlg);
	}

	/**
	 * Runs EMailService.getNewAndSynEmail for one box on a new thread. Failures are only printed.
	 */
	private void threadToGetNewAndSyn(final String mailBox){
		//加载数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EMailService.getNewAndSynEmail(mailBox);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Shows the mapped title, clears the rows, queues the first-page read and starts the refresh.
	 * Resetting the pager and hasCache afterwards makes the next getFromLoacalBD start from page
	 * one.
	 */
	public void reLoadView(){
		tool_btnDropMenu.setText(getTitleText(dataSrcFlg));
		if(activity  != null){
			((MainActivity)activity).setLastSeachTime();
		}

		adapter.clearData();
		getFirstPageDateShow(dataSrcFlg);
		onRefreshing();
		hasCache =true;
		if(modelPager!=null){
			modelPager.cancel();
			modelPager = null;
		}
	}

	/**
	 * Maps server folder names to display labels. Later checks override earlier ones. Examples:
	 * "Sent Messages" gives "已发送", "Trash" gives "已删除", a name containing "未读" gives "未读件", and
	 * "INBOX" gives "收件箱". Unmatched names are shown as they are.
	 */
	private String getTitleText(String folderName) {
		if(folderName.toLowerCase().equals("drafts")) {
			folderName = "草稿箱";
		}
		if(folderName.toLowerCase().equals("junk")) {
			folderName = "垃圾箱";
		}
		if(folderName.toLowerCase().equals("sent messages")) {
			folderName = "已发送";
		}
		if(folderName.toLowerCase().equals("deleted messages")) {
			folderName = "已删除";
		}

		if(folderName.contains("已发送")) {
			folderName = "已发送";
		}
		if(folderName.contains("草稿")) {
			folderName = "草稿箱";
		}
		if(folderName.contains("已删除")) {
			folderName = "已删除";
		}

		if(folderName.contains("未读")) {
			folderName = "未读件";
		}

		if(folderName.toLowerCase().contains("sent")) {
			folderName = "已发送";
		}
		if(folderName.toLowerCase().contains("trash")) {
			folderName = "已删除";
		}
		if(folderName.equals("INBOX")) {
			folderName = "收件箱";
		}
		return folderName;
	}

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		activity = getActivity();

		view = inflater.inflate(R.layout.email_listfragment, container, false);

		//注册本地广播
		IntentFilter filter  = new IntentFilter(EmailDatailActivity.EMAIL_DATA_CHANGE);
		filter.addAction(EmailDatailActivity.EMAIL_DATA_SHOWFROMDB);
		filter.addAction(EmailDatailActivity.EMAIL_DELETE);
		filter.addAction("PAGE_EMAIL_INBOX_CHANGED_NEW");
		filter.addAction("PAGE_EMAIL_INBOX_STATE");
		filter.addAction(EmailMoreFunctionsActivity.ACTION_SELECTEDFOLDERCHANGE);
		filter.addAction(EMAIL_ACCOUNTCHANGE);
		filter.addAction(EMAIL_ACCOUNT_CHANGE_RELOAD_LIST);
		filter.addAction(EMAIL_LIST_ADAPTER_NOTIFI_DATASET_CHANGE);
		filter.addAction(EMAIL_SEEN_CHANGE_ADAPTER_NOTIFI_DATASET_CHANGE);
		BaseApplication.Instance.registerLocalBroadcastReceiver(broadcastReceiver, filter);

		initUI();
		return view;
	}

	protected View mEmailListMenu;

	protected LinearLayout viewTypeChooseLayout;
	protected ActionSheetLayout mActionSheetLayout;

	/**
	 * When the menu is closed, the folder rows are built on demand. If that still yields no rows
	 * (no user logged in), the menu does not open.
	 */
	protected void toggleViewTypeChooseLayout(){
		if (mActionSheetLayout.isShow()){
			hideViewTypeChooseLayout();
		} else {
			if (viewTypeChooseLayout.getChildCount()<=0){
				initViewTypeView();
			}
			//初始化了还是为零的话，就退出 显示 布局
			if (viewTypeChooseLayout.getChildCount()<=0) return;
			showViewTypeChooseLayout();
		}
	}

	/**
	 * The folder menu slides down from one full height above its own position to its place, over
	 * animDura ms.
	 */
	protected void showViewTypeChooseLayout(){
		mActionSheetLayout.show();
		viewTypeChooseLayout.clearAnimation();
		viewTypeChooseLayout.setVisibility(View.VISIBLE);
		TranslateAnimation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,-1,
				Animation.RELATIVE_TO_SELF,0);
		an.setDuration(animDura);
		an.setAnimationListener(new EmptyAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				super.onAnimationEnd(animation);
			}
		});
		viewTypeChooseLayout.startAnimation(an);
	}
	/**
	 * The title arrow is rotated about its centre, and setFillAfter keeps the final angle after
	 * the animation ends.
	 */
	private void toggleTitleDropView(int fromDegrees, int toDegrees, long animDura) {
		Animation animation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(animDura);
		animation.setFillAfter(true);
		titleDropView.startAnimation(animation);
	}
	/**
	 * The menu slides back up and becomes GONE only when that animation ends, so the slide stays
	 * visible.
	 */
	protected void hideViewTypeChooseLayout(){
		mActionSheetLayout.hide();
		viewTypeChooseLayout.clearAnimation();
		TranslateAnimation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,-1);
		an.setDuration(animDura);
		an.setAnimationListener(new EmptyAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				super.onAnimationEnd(animation);
				viewTypeChooseLayout.setVisibility(View.GONE);
			}
		});
		viewTypeChooseLayout.startAnimation(an);
	}

	/**
	 * Shared duration in milliseconds for the menu slide and the arrow rotation.
	 */
	private long animDura = 300L;

	/**
	 * Finds the views and wires their listeners. The handler and adapter are built here, so this
	 * must run before any message is sent or rows are added. Write, attachments, settings and
	 * refresh each start Login first when there is no store.
	 */
	private void initUI() {
		mEmailListMenu = view.findViewById(R.id.email_list_menu);

		mActionSheetLayout = view.findViewById(R.id.action_sheet_layout);
		viewTypeChooseLayout = view.findViewById(R.id.action_sheet_container);
		initViewTypeView();
		mActionSheetLayout.getMaskView().setOnMaskListener(new MaskView.MaskListener() {
			@Override
			public void onShow(){
				toggleTitleDropView(0, 180, animDura);
			}

			@Override
			public void onHide() {
				toggleTitleDropView(180, 0, animDura);
			}

			@Override
			public void onShow(View v) {

			}

			@Override
			public void onHide(View v) {

			}
		});

		writeEmail = view.findViewById(R.id.write_email);
		writeEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (LoginEnvironment.getInstance().store == null) {
					Login();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(EmailListFragment.this.getActivity(), EditEmailActivity.class);
				startActivity(intent);
			}
		});
		
		attachmentManager = view.findViewById(R.id.attachment_manager);
		attachmentManager.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (LoginEnvironment.getInstance().store == null) {
					Login();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(EmailListFragment.this.getActivity(), AttachmentmanagerActivity.class);
				startActivity(intent);
			}
		});
		
		setting = view.findViewById(R.id.setting);
		setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (LoginEnvironment.getInstance().store == null) {
					Login();
					return;
				}
				// After settings close, a saved account whose name or password differs from the
				// current session clears both stores and reloads, which leads to a new Login
				// through onRefreshing.
				LoginEmailFragment.startSettingEmailFragment(getBaseActivity(),new Method.Action3<Integer, Integer, Intent>() {
                    @Override
                    public void invoke(Integer requestCode, Integer resultCode, Intent data) {
						final EmailAccount account = EmailAccount.getLoginAccount();
						if(account != null
								&& (!account.userName.equals(LoginEnvironment.getInstance().getCurrentLoginUser())
								|| !account.passWord.equals(LoginEnvironment.getInstance().getCurrentLoginPassword()))) {
							store = null;
							LoginEnvironment.getInstance().store = null;
							reLoadView();
						}
                    }
                });
			}
		});

		reFlesh = view.findViewById(R.id.reflesh);
		reFlesh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (LoginEnvironment.getInstance().store == null) {
					Login();
					return;
				}
				listView.hiddenFootView();
				listView.setSelection(0);
				onRefreshing();
			}
		});
		
		TextSizeChangeUtil.changeTextSize(writeEmail);
		TextSizeChangeUtil.changeTextSize(attachmentManager);
		TextSizeChangeUtil.changeTextSize(setting);
		TextSizeChangeUtil.changeTextSize(reFlesh);
		titleDropView = view.findViewById(R.id.email_tool_title_right_text);
		titleBtnView = view.findViewById(R.id.titlebtnview);
		titleBtnView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleViewTypeChooseLayout();
			}
		});
		SettingFragment.onClearEmailListCacheClick = this;
		backView = view.findViewById(R.id.back_view);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if (getActivity()!= null){
					getActivity().finish();
				}else {
					activity.finish();
				}

			}
		});

		unReadEmailBtn = view.findViewById(R.id.email_toolbar_btn_right);//未读邮件显示Button
		unReadEmailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The unread button switches to the "未读件" view, closing the folder menu if it is
				// open. Pressing it while already there does nothing.
				if(!dataSrcFlg.equals("未读件"))
				{
					if(mActionSheetLayout.isShow()){
						hideViewTypeChooseLayout();
					}
					//邮箱机构修改
					dataSrcFlg = "未读件";
					reLoadView();
				}

			}
		});

		handler = new EmailHandle(activity);
		// Setting notify routes every message of this handler to handleMessage.
		handler.notify = this;
		
		listView = view.findViewById(R.id.email_list);
		adapter = new EmailListAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		//加上点击了listview就给焦点，不然就不会有焦点
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.requestFocus();
				return false;
			}
		});
		searchServerPbView = view.findViewById(R.id.search_server_pbview);

		searchservicebtnView = view.findViewById(R.id.searchservicebtnview);
		//搜索分段视图
		segmentView = view.findViewById(R.id.segmentview);
		segmentView.setSegmentText("发件人",0);
		segmentView.setSegmentText("收件人",1);
		segmentView.setSegmentText("主题",2);
		segmentView.setSegmentText("全部",3);
		// Segment 3 ("全部") is the default. Clearing the search text restores it.
		segmentView.setSelected(3);
		segmentView.setOnSegmentViewClickListener(segmentViewClickListener);
		TextSizeChangeUtil.changeTextSize(segmentView);
		//在服务器搜索
		btnSearchInService = view.findViewById(R.id.searchserviceview);
		searchservicebtnView.setVisibility(View.GONE);
		btnSearchInService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button acts only while its text contains "继续搜索", which the text watcher and
				// startSearch set.
				if(!btnSearchInService.getText().toString().contains("继续搜索")){
					return;
				}
				startSearchInServer(searchView.getText().toString(),segmentView.getSelected());
			}
		});
		//搜索框
		searchView = view.findViewById(R.id.emailsearch);
		searchView.setHint("按发件人、收件人、主题搜索");
		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// With text present, the server-search bar shows and list refresh is blocked. With the
			// box empty, the search bars hide and refresh is allowed again. The segment bar
			// follows focus unless text remains.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!searchView.getText().toString().trim().equals("")){
					searchservicebtnView.setVisibility(View.VISIBLE);
					listView.setIsAllowFleshUI(false);
				}else {
					segmentView.setVisibility(View.GONE);
					searchservicebtnView.setVisibility(View.GONE);
					searchServerPbView.setVisibility(View.GONE);
					listView.setIsAllowFleshUI(true);
				}
				if (hasFocus){
					segmentView.setVisibility(View.VISIBLE);
				} else if (searchView.getText().toString().trim().equals("")){
					segmentView.setVisibility(View.GONE);
				}
			}
		});
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// This checks the text before the edit, so the search UI appears when the old text
				// was not empty. afterTextChanged then settles the final state.
				if(!s.toString().equals("")){
					segmentView.setVisibility(View.VISIBLE);
					searchservicebtnView.setVisibility(View.VISIBLE);
					btnSearchInService.setText("在服务器上继续搜索");
					listView.setIsAllowFleshUI(false);
				}
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(s.toString())){
					if (mEmailListMenu!=null && mEmailListMenu.getVisibility() != View.VISIBLE){
						mEmailListMenu.setVisibility(View.VISIBLE);
					}
				} else if (!TextUtils.isEmpty(s.toString())){
					if (mEmailListMenu!=null && mEmailListMenu.getVisibility() != View.GONE){
						mEmailListMenu.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
				String keyWord = s.toString();

				// Emptying the box restores the folder cache to the adapter. Any text records a
				// new server-search time. Both paths then run startSearch.
				if(keyWord.equals("")){
					segmentView.setVisibility(View.GONE);
					searchservicebtnView.setVisibility(View.GONE);
					searchServerPbView.setVisibility(View.GONE);
					segmentView.setSelected(3);
					listView.setIsAllowFleshUI(true);
					adapter.Update(LoginEnvironment.getInstance().getEmail(dataSrcFlg));
				}else{
					segmentView.setVisibility(View.VISIBLE);
					searchservicebtnView.setVisibility(View.VISIBLE);
					listView.setIsAllowFleshUI(false);
					LoginEnvironment.getInstance().setLastSearchInServerTime(MainActivity.currentActivity,null,dataSrcFlg.toString(),new Date().toString());
				}
				startSearch(keyWord);
			}
		});
		
		tool_btnDropMenu = view.findViewById(R.id.toolbar_btn_title);
	}

	/**
	 * One row per entry of folders, with the mapped server folder name as tag; "收件箱" and "未读件"
	 * stay literal. Every row but the last gets a separator. With no user logged in the menu is
	 * emptied.
	 */
	private void initViewTypeView() {
		if (TextUtils.isEmpty(LoginEnvironment.getInstance().getCurrentLoginUser())){
			viewTypeChooseLayout.removeAllViews();
			return;
		}
		for (int i = 0; i < folders.length; i++) {
			final String folderName = folders[i];
			View sortNameRootView = LayoutInflater.from(activity).inflate(R.layout.email_sort_name_item_layout, null);
			final TextView sortFolderNameView = sortNameRootView.findViewById(R.id.sort_name_item_view);
			sortFolderNameView.setText(folderName);
			sortFolderNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideViewTypeChooseLayout();
					// The unread entry is matched by its visible text. Other entries use the tag,
					// which is "收件箱" or the mapped server name. A null tag falls back to mapping
					// the label again.
					if (sortFolderNameView.getText().equals("未读件")){
						dataSrcFlg = "未读件";
					}else{
						dataSrcFlg = (String) v.getTag();
					}
					if (dataSrcFlg==null){
						dataSrcFlg = EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),folderName);
					}

					reLoadView();
				}
			});
			sortFolderNameView.setTag(folderName.equals("收件箱") ? folderName : EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),folderName));
			viewTypeChooseLayout.addView(sortNameRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Every row except the last shows a separator line, and a single row shows none.
			if (i != folders.length - 1 && folders.length > 1) {
				sortNameRootView.findViewById(R.id.separate_line_view).setVisibility(View.VISIBLE);
			} else {
				sortNameRootView.findViewById(R.id.separate_line_view).setVisibility(View.GONE);
			}
		}
		TextSizeChangeUtil.changeTextSize(viewTypeChooseLayout);
	}

	/**
	 * Synchronized, and guarded by isLoading, so only one server search runs at a time. A change
	 * of search mode first resets the stored search time. On its thread, the search asks Login to
	 * run when there is no store, though that login proceeds on a thread of its own.
	 */
	private synchronized void startSearchInServer(final String keyWord, final int searchModel) {
		//判断网络连接是否可用
		boolean isNetWorkConn = ConnUtil.isNetworkAvailable(activity);
		if (!isNetWorkConn) {
			//网络不可用
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_SHORT).show();
			listView.refreshFinish();
			return;
		}
		//判断是否正在加载

		if(isLoading)
		{
			return;
		}
		isLoading = true;
		if(searchModel!=lastSearchModel){
			LoginEnvironment.getInstance().setLastSearchInServerTime(MainActivity.currentActivity,null,dataSrcFlg.toString(),new Date().toString());
		}
		lastSearchModel = searchModel;
		searchServerPbView.setVisibility(View.VISIBLE);
		//加载数据
		new Thread(new Runnable() {
			@Override
			public void run() {

				List<EmailMessageModel> emailList;
				emailList = new ArrayList<>();
				if (LoginEnvironment.getInstance().store == null) {
					Login();
				}else {
					store = LoginEnvironment.getInstance().store;
				}
				try {
					emailList = EMailService.searchInServer(dataSrcFlg, keyWord,searchModel);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block clears isLoading and hides the header and progress bar
					// whatever the search did. The "搜索完毕" toast is only sent when the search
					// produced no mails.
					isLoading = false;
					handler.sendEmptyMessage(CLOSELISTVIEWHEADERVIEW);
					handler.sendEmptyMessage(SERSEARCHPBVIEWGONE);
					if(emailList.size() == 0){
						handler.sendEmptyMessage(SEARCHINSERVERFINISH);
					}

				}
			}
		}).start();
	}

	/**
	 * A change of segment records the position and keyword. The stored search time is reset only
	 * when the keyword changed as well. The local search then runs again with the new field.
	 */
	private SegmentControl.onSegmentViewClickListener segmentViewClickListener = new SegmentControl.onSegmentViewClickListener() {
		@Override
		public void onSegmentViewClick(View v, int position) {
			final String keyWord = searchView.getText().toString();
			if(!lastSelectedPosition.startsWith(position + "")){
				if(!lastSelectedPosition.endsWith(keyWord)){
					LoginEnvironment.getInstance().setLastSearchInServerTime(MainActivity.currentActivity,null,dataSrcFlg.toString(),new Date().toString());
				}
				lastSelectedPosition = position + keyWord;
			}
			startSearch(keyWord);
		}
	};

	/**
	 * Runs a local search. It clears the rows first. An empty keyword drops the pager and pages
	 * the folder in again. Otherwise up to 1000 matching rows are read on a thread and replace the
	 * adapter contents.
	 */
	private void startSearch(final String keyWord) {
		btnSearchInService.setText("在服务器上继续搜索");
		adapter.clearData();
		if(TextUtils.isEmpty(keyWord)){
			modelPager = null;
			getFromLoacalBD(dataSrcFlg);
			return;
		}
		//加载数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				long st = System.currentTimeMillis();
				From from = new Select().from(EmailMessageModel.class).as("A");
				if(dataSrcFlg.contains("未读"))
				{
					// Here the unread view matches isNew != 0 in any box of the account, unlike
					// the inbox-only query in getFromLoacalBD.
					from = from.where("isNew!=0");
				}else{
					from = from.where("emailBox=?",dataSrcFlg);
				}
				from = from.and("emailAccount = ?", LoginEnvironment.getInstance().getCurrentLoginUser());
				String searchValue = searchView.getText().toString();
				if(!TextUtils.isEmpty(searchValue)) {
					String likeValue = "%" + searchValue + "%";
					if (segmentView.getSelected() == 0) {
						from = from.and("(A.fromWho like ?)", likeValue);
					} else if (segmentView.getSelected() == 1) {
						from = from.and("(A.toWho like ?)", likeValue);
					} else if (segmentView.getSelected() == 2) {
						from = from.and("(A.subject like ?)", likeValue);
					} else if (segmentView.getSelected() == 3) {
						final List<EmailMessageModel> data = from
								.and("(A.fromWho like ? or A.toWho like ? or A.subject like ?)", likeValue, likeValue, likeValue)
								.groupBy("UID")
								.orderBy("receivedDate DESC")
								.execute();
						CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.Update((ArrayList<EmailMessageModel>) data);
							}
						});
						return;

					}
				}
				from = from.groupBy("UID");
				from = from.orderBy("receivedDate desc");

				ModelPager modelPager = new ModelPager(from);
				modelPager.setPageSize(1000);//设置每页1000条，不加载下一页
				final ArrayList<EmailMessageModel> data = (ArrayList<EmailMessageModel>) modelPager.load();

				LogPrint.debug("sql_time", "#startSearch time =" + (System.currentTimeMillis() - st));
				CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.Update(data);
					}
				});
			}
		}).start();
	}

	
	/**
	 * sortList is the one list the views show. Every add re-runs duplicate removal and
	 * SortEmailComparator before notifying, so rows stay unique by equals and in comparator order
	 * whatever index is passed.
	 */
	public class EmailListAdapter extends BaseAdapter {
		private ArrayList<EmailMessageModel> sortList = new ArrayList<EmailMessageModel>();
		int black = Color.rgb(0, 0, 0);
		int gray = Color.rgb(130, 130, 130);
		public boolean isClose = false;

		/**
		 * Replaces all rows. The caller's list is de-duplicated in place too. Example: passing [a,
		 * b, a] leaves both that list and the rows as [a, b], then sorted. Once isClose is set,
		 * updates are ignored.
		 */
		public synchronized void Update(ArrayList<EmailMessageModel> list) {
			if(isClose)
				return;

			sortList.clear();
			clearRepeatData(list);
			sortList.addAll(list);
			clearRepeatData(sortList);
			Collections.sort(sortList, new SortEmailComparator() );
			super.notifyDataSetChanged();
		}

		/**
		 * Keeps the first occurrence of each equal model and keeps the order. The check scans the
		 * kept list, so cost grows with the square of the size.
		 */
		private void clearRepeatData(List<EmailMessageModel> list) {
			if(list == null || list.isEmpty()) return;
			List<EmailMessageModel> newModels = new LinkedList<>();
			Iterator<EmailMessageModel> iterator= list.iterator();
			while (iterator.hasNext()) {
				EmailMessageModel messageModel = iterator.next();
				if(!newModels.contains(messageModel)){
					newModels.add(messageModel);
				}else{
					LogPrint.debug("查到有重复的");
				}
			}
			list.clear();
			list.addAll(newModels);
		}

		public List<EmailMessageModel> getData() {
			return sortList;
		}

		public void clearData() {
			if(sortList == null) return;
			sortList.clear();
			notifyDataSetChanged();
		}

		/**
		 * The first row with the given UID is marked read and saved to the database. An unknown
		 * UID changes nothing.
		 */
		public void setToSeen(long uid){
			if(sortList == null || sortList.isEmpty()) return;
			EmailMessageModel emailMessageModel = null;
			for (int i=0;i < sortList.size();i++){
				EmailMessageModel model = sortList.get(i);
				if(model == null) continue;
				if(model.getUID() == uid){
					emailMessageModel = model;
					break;
				}
			}
			if(emailMessageModel != null){
				emailMessageModel.setNews(false);
				emailMessageModel.save();
				notifyDataSetChanged();
			}
		}

		/**
		 * After the insert at index the list is re-sorted, so the index only affects where
		 * equal-ranked rows end up.
		 */
		public void addData(int index, List<EmailMessageModel> messageModels) {
			if(sortList == null) sortList = new ArrayList<>();
			sortList.addAll(index,messageModels);
			clearRepeatData(sortList);
			Collections.sort(sortList, new SortEmailComparator() );
			notifyDataSetChanged();
		}

		public void addData(List<EmailMessageModel> messageModels) {
			if(sortList == null) sortList = new ArrayList<>();
			sortList.addAll(messageModels);
			clearRepeatData(sortList);
			Collections.sort(sortList, new SortEmailComparator() );
			notifyDataSetChanged();
		}

		public synchronized void addData(EmailMessageModel messageModel) {
			if(sortList == null) sortList = new ArrayList<>();
			// A model already listed by equals is skipped at once, without re-sorting.
			if(sortList.contains(messageModel)) return;
			sortList.add(messageModel);
			clearRepeatData(sortList);
			Collections.sort(sortList, new SortEmailComparator() );
			notifyDataSetChanged();
		}

		public void addData(int index, EmailMessageModel messageModel) {
			if(sortList == null) sortList = new ArrayList<>();
			if(sortList.contains(messageModel)) return;
			sortList.add(index,messageModel);
			clearRepeatData(sortList);
			Collections.sort(sortList, new SortEmailComparator() );
			notifyDataSetChanged();
		}

		/**
		 * Removal goes by equals first. If nothing was removed, the first row with the same UID is
		 * removed instead, so a fresh copy of a model can still take out its listed row.
		 */
		public void removeData(EmailMessageModel messageModel) {
			if(sortList==null || sortList.isEmpty()) return;
			boolean isRemove = sortList.remove(messageModel);
			notifyDataSetChanged();
			if(isRemove) return;
			for (int i = 0; i < sortList.size(); i++) {
				EmailMessageModel model =  sortList.get(i);
				if(model.getUID() == messageModel.getUID()){
					sortList.remove(i);
					Collections.sort(sortList, new SortEmailComparator() );
					notifyDataSetChanged();
					return;
				}
			}
		}

		public void removeData(List<EmailMessageModel> messageModels) {
			if(sortList==null || sortList.isEmpty()) return;
			sortList.removeAll(messageModels);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (sortList == null)
				return 0;
			return sortList.size();
		}

		@Override
		public Object getItem(int position) {
			if (sortList == null || position >= sortList.size())
				return null;
			return sortList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.email_listinfo_item, null);
				holder = new ViewHolder();
				holder.tvSender = convertView.findViewById(R.id.email_sender);
				holder.tvTittle = convertView.findViewById(R.id.email_tittle);
				holder.tvContent = convertView.findViewById(R.id.email_content);
				holder.tvSendTime = convertView.findViewById(R.id.email_time);
				holder.pointView = convertView.findViewById(R.id.email_listtitlepoint);
				holder.attachmentFlgView = convertView.findViewById(R.id.attachmentflg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Sent, draft and "Sent" folders show the recipient. Other folders show the sender.
			// "Name <addr>" is shown as "Name ", and "<addr>" as "addr".
			EmailMessageModel email = sortList.get(position);
			String sender;
			if (dataSrcFlg.contains("已发送") || dataSrcFlg.contains("草稿") ||
					dataSrcFlg.contains("Sent")){
				sender = email.getTo();
			}else{
				sender = email.getFrom();
			}
			if (sender.equals("")) {
				holder.tvSender.setText("");
			}else if (!sender.startsWith("<")) {
				if (sender.contains("<")) {
					holder.tvSender.setText(sender.substring(0,sender.indexOf("<")));
				}else {
					holder.tvSender.setText(sender);
				}
			}else
			{
				holder.tvSender.setText(sender.substring(1,sender.length() - 1));
			}
			// The received date is formatted when present, with the sent date as fallback. An
			// empty result means the received date was unusable.
			String time = DateUtil.displayTimeNew(email.getReceivedDate());
			if(TextUtils.isEmpty(time)){
				time = DateUtil.displayTimeNew(email.getSentdata());
			}
			String dateStr = time;
			holder.tvSendTime.setText(dateStr);
			// Line breaks are removed, the HTML body is reduced to text for the preview, and a
			// placeholder is shown when nothing is left.
			String content = EditEmailActivity.processHtmlContent(email.getContent().replace("\r\n",""));
			content = content.trim();
			if(TextUtils.isEmpty(content))
				content = "正文无文字内容";
			holder.tvContent.setText(content);
			holder.tvTittle.setText(TextUtils.isEmpty(email.getSubject())?"无主题":email.getSubject());
			// The model is stored on the title view. onItemClick and onItemLongClick read it back
			// from there.
			holder.tvTittle.setTag(email);

			// Unread mail shows the dot image. Local drafts show the red point. Other mail hides
			// the marker.
			if (email.isNews()) {//未读
				holder.pointView.setImageResource(R.drawable.dot_bg);
				holder.pointView.setVisibility(View.VISIBLE);
			} else {
				if (email.getIsLoacalDraft()) {
				    holder.pointView.setVisibility(View.VISIBLE);
                    holder.pointView.setImageResource(R.drawable.redpoint);
				}else {
					holder.pointView.setVisibility(View.GONE);
				}
			}
			//附件标记
			if (email.getAttachmentModels().size()>0) {
				holder.attachmentFlgView.setVisibility(View.VISIBLE);
			} else
				holder.attachmentFlgView.setVisibility(View.INVISIBLE);

			convertView.setTag(holder);
			TextSizeChangeUtil.changeTextSize(convertView);

			return convertView;
		}

		private final class ViewHolder {
			private TextView tvSender;
			private TextView tvTittle;
			private TextView tvContent;
			private TextView tvSendTime;
			private ImageView pointView;
			private ImageView attachmentFlgView;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 10002 carries the UID of a mail deleted from the detail screen. It is
		// deleted here only when exactly one local row matches. Returning from request 10001
		// re-reads the local rows.
		if (resultCode == 10002 && data != null) {// 删除邮件

			Long uid = data.getLongExtra("emailuid", 0);
			if (uid == 0) {
				return;
			}
			List<EmailMessageModel> messageModels = EmailUtil.getEmailByUID(uid,dataSrcFlg);
			
			if (messageModels == null || messageModels.size()!=1) {
				return ;
			}
			
			final EmailMessageModel messageModel = messageModels.get(0);
			deleteEmail(messageModel, false);

		}else if(requestCode == 10001){//邮件详情返回
			handler.sendEmptyMessage(GETLOCADATE);
		}
	}
	
	/**
	 * Deletes one mail on a worker thread with a progress dialog. The server message is found by
	 * message number for the special-cased domain and by UID otherwise. Unless deleting
	 * permanently, the message is copied to the deleted folder first. JavaMail's close(true)
	 * expunges the messages flagged DELETED. On success, DELETEEMAIL updates the cache, the
	 * database and the list.
	 */
	public void deleteEmail(final EmailMessageModel email, final boolean deleteForever){
		final com.quaviro.sled.view.ProgressDialog progressDialog = new com.quaviro.sled.view.ProgressDialog(EmailListFragment.this.getActivity());
		progressDialog.setMessage("正在删除...");
		progressDialog.show();
		Thread mthread = new Thread(new Runnable() {
			@Override
			public void run() {
				IMAPFolder folder = LoginEnvironment.getInstance().getIMAPFolder(EmailUtil.getFolderName(email.getEmailAccount(),email.getEmailBox()), Folder.READ_WRITE);
				try {
					if (folder == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.error("删除失败，请检查网络是否正常", null);
							}
						});
						return;
					}
					if (!folder.isOpen()) {
						folder.open(Folder.READ_WRITE);
					}

					javax.mail.Message message;

					if(email.getEmailAccount().toLowerCase().endsWith("@qq.com")){
						message = folder.getMessage(email.getMsgNumber());
					}else {
						//根据UID拿到Message
						message = folder.getMessageByUID(email.getUID());
					}

					if (message != null) {
						javax.mail.Message[] msgs = new javax.mail.Message[]{message};
						if (deleteForever) {
							email.delete(true);
						}else {
							// The folder list is loaded on first use before the deleted folder is
							// resolved. A missing deleted folder just skips the copy.
							if (folderArrayList.size()==0) getFolder(store.getDefaultFolder());
							IMAPFolder deleteFolder = LoginEnvironment.getInstance().getIMAPFolder(EmailUtil.getFolderName(email.getEmailAccount(),"已删除"), Folder.READ_WRITE);
							if (deleteFolder!=null)
								folder.copyMessages(msgs, deleteFolder);
						}
						//删除，从服务器删除
						folder.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
						folder.close(true);
						progressDialog.success("删除成功",new Method.Action() {
							@Override
							public void invoke() {
								sendMessage(DELETEEMAIL, email);
							}
						});
					}else
					{
						// When the server has no such message, the delete still reports success
						// and removes the mail locally.
						progressDialog.success("删除成功",new Method.Action() {
							@Override
							public void invoke() {
								sendMessage(DELETEEMAIL, email);
							}
						});
					}
				}catch (Exception e) {
					LogPrint.debug("cwj", "**************设置邮件状态异常");
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.error("删除失败，请检查网络是否正常", null);
						}
					});
				} finally {
					LogPrint.debug("");
				}
			}
		});
		mthread.start();
	}
	
	/**
	 * Fills the shared folder list once, from the default folder of the shared store or of
	 * LoginEnvironment's store. With no store it returns the list as it is.
	 */
	public static ArrayList<Folder> getFolderArrayList(){
		if(folderArrayList.size() == 0){
			try {
				if(store == null)
				{
					store = LoginEnvironment.getInstance().getStore();
				}
				if(store == null)
				{
					return folderArrayList;
				}
				getFolder(store.getDefaultFolder());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return folderArrayList;
	}

	/**
	 * Walks the folder tree depth-first and adds children before their parent. The root, whose
	 * full name is empty, is not added. The three listed domains list all folders; other accounts
	 * list only subscribed ones.
	 */
	private static void getFolder(Folder folder) {
		String loginUser = LoginEnvironment.getInstance().getCurrentLoginUser();
		if (folder == null) return;
		try {
			Folder[] allDefaultFolders;
			if (loginUser.contains("@163.com") || loginUser.contains("@lanvevan.net") || loginUser.contains("@gz-mstc.com")) {
				allDefaultFolders = folder.list();
			}else{
				allDefaultFolders = folder.listSubscribed();//只能获取得当前存在的文件夹列表，不能获取已创建并删除的列表
			}
			if(allDefaultFolders != null && allDefaultFolders.length > 0) {
				int length = allDefaultFolders.length;
				for(int i = 0; i < length; ++i) {
					Folder subFolder = allDefaultFolders[i];
					getFolder(subFolder);
				}
			}
			if(!folder.getFullName().equals("")){
				folderArrayList.add(folder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first cached folder whose full name contains the given text, or null when the
	 * list is empty or nothing matches.
	 */
	private Folder getFolder(String folderName){
		for (int i = 0; i < folderArrayList.size(); i++) {
			if (folderArrayList.get(i).getFullName().contains(folderName)) {//搜索列表中是否有“已删除”箱
				return folderArrayList.get(i);
			}
		}
		return null;
	}

	/**
	 * Starts at -1, which no segment uses, so the first server search always resets the stored
	 * search time.
	 */
	int lastSearchModel=-1;

	/**
	 * These are the folder menu entries in display order. Each label except "收件箱" and "未读件" is
	 * mapped to a server folder name when the menu is built.
	 */
	private String[] folders = new String[]{
			"收件箱",
			"已发送",
			"草稿箱",
			"已删除",
			"未读件"
	};


	public enum DisplayType{
		UNSEEN,
		INBOX,
		OUTBOX,
		DRAFT,
		CONTACT
	}
}
