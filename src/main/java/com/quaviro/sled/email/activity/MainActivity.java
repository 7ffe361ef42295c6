/*
 * Hosts the email screen: a drawer side menu of stored accounts, chosen folders and extra
 * functions, a content area that swaps an email list fragment and a settings fragment, and account
 * switching. Switching accounts from the drawer or the account action sheet sets user and
 * password, shows a progress dialog and logs in on a worker thread. The results come back as
 * message codes through handler into handleMessage, which saves that account as the only logged-in
 * row and reloads the list. onResume rebuilds the drawer from the database each time. The static
 * accounts list is shared by every instance and is replaced after each login.
 */
package com.quaviro.sled.email.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.adepter.CategoryAdapter;
import com.quaviro.sled.email.entity.Contact;
import com.quaviro.sled.email.entity.SideMenuItem;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.fragment.EmailListFragment;
import com.quaviro.sled.email.fragment.SettingFragment;
import com.quaviro.sled.email.newcode.fragment.LoginEmailFragment;
import com.quaviro.sled.email.newcode.utils.MailHelper;
import com.quaviro.sled.email.utils.Category;
import com.quaviro.sled.email.utils.ConnUtil;
import com.quaviro.sled.email.utils.EmailHandle;
import com.quaviro.sled.email.utils.SortEamailFolderByOrderIndex;
import com.quaviro.sled.email.utils.Utils;
import com.quaviro.sled.email.wedget.ActionSheetDialog2;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailFolderModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Store;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listeners it registers on itself: drawer row clicks, view clicks, handler
 * messages, the drawer's more buttons and login changes.
 */
public class MainActivity extends EmailBaseActivity
        implements AdapterView.OnItemClickListener,
        View.OnClickListener,
        EmailHandle.IHandleMessage,
        CategoryAdapter.IMenuMoreButtonClick,
        EmailAccount.ILoginChangeListenner {
    /**
     * Static hook that onItemClick calls when a folder row is picked. While it is null, a folder
     * pick only shows the list tab.
     */
    public static IMenuSelectedChange iMenuSelectedChange = null;
    /**
     * Static list shared by all instances. addAccount and removeAccount edit it in place, while
     * AFTERLOGIN and onLoginChange replace it with a fresh database read. onClick builds the
     * account sheet from it, and the sheet listener indexes into it.
     */
    private static List<EmailAccount> accounts = new ArrayList<EmailAccount>();
    private EmailListFragment emailListFgt = null;
    private TextView lbMenu = null;
    private ImageView imgMenu = null;
    private TextView lbContact = null;
    private SettingFragment settingFgt = null;
    private TextView lbSetting = null;
    private ImageView imgSetting = null;
    private FragmentManager fragmentManager;
    private DrawerLayout mDrawerLaout;
    private ListView lvSlideMenu;
    /**
     * Rows of the three drawer sections. setSideMenuView recreates them, and onActivityResult
     * refills folder in place, so folder must have been built by a drawer rebuild before a
     * folder-picker result arrives.
     */
    private List<SideMenuItem> account, folder, other;
    private CategoryAdapter adapter;
    private List<Category> categoryList;
    private View emailListFragmentLayout;
    /**
     * The starting credentials come from the host app's login info, with an empty string for an
     * empty or null value. Every account switch overwrites them.
     */
    private String user = TextUtils.isEmpty(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEmail()) ? "" : ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEmail();
    private String password = TextUtils.isEmpty(ModuleApiManager.getAuthApi().getLoginInfo().getPassWord()) ? "" : ModuleApiManager.getAuthApi().getLoginInfo().getPassWord();
    private final int FORACTIVITYRESULT_EMAILMOREFUNCTION = 1;
    private boolean isFirstEmailAccount = false;
    List<EmailFolderModel> folderModelList = new ArrayList<>();
    /**
     * Volatile because getFolderOnThread replaces it from a worker thread with the list fragment's
     * folder list.
     */
    volatile ArrayList<Folder> folderArrayList = new ArrayList<>();
    /**
     * Message codes that worker threads and lifecycle methods post through handler and that
     * handleMessage dispatches.
     */
    private final int AFTERLOGIN = 1;
    private final int SHOWDIALOG = 2;
    private final int SETDIALOGMESSAGE = 3;
    private final int CLOSEDIALOG = 4;
    private final int SELTACCOUNTVIEW = 5;
    private final int SYNFOLDER = 6;
    private final int SHOWSYNFOLDERRESULT = 7;
    private final int FAILLOGIN = 8;
    private ProgressDialog mProgressDialog = null;
    /**
     * Set before SHOWDIALOG or SETDIALOGMESSAGE is sent; the dialog reads it when those messages
     * are handled.
     */
    private String progressDialogMessageStr = "";
    /**
     * Set by loginOnThread from MailHelper.login. It stays null after a failed login, which is
     * what AFTERLOGIN checks.
     */
    private Store store = null;
    private EmailHandle handler;
    private View buttomNavView;
    /**
     * True while InItUI runs, so setSideMenuView returns early until the views it needs have been
     * found.
     */
    boolean isInItUI = false;
    int clearColor = Color.rgb(153, 153, 153);
    /**
     * Handles a tap on an account row of the sheet built in onClick. which is treated as a
     * one-based position, so which 1 selects accounts.get(0). The listener copies that account's
     * credentials, shows the switching dialog, stops the list fragment's loading and then logs in
     * off the main thread.
     */
    private ActionSheetDialog2.OnSheetItemClickListener onSheetItemClickListener = new ActionSheetDialog2.OnSheetItemClickListener() {
        @Override
        public void onClick(int which) {
            if(which > accounts.size() || which < 0){
                return;
            }
            EmailAccount emailAccount = accounts.get(which - 1);
            user = emailAccount.userName;
            password = emailAccount.passWord;
            progressDialogMessageStr = "正在切换帐号...";
            handler.sendEmptyMessage(SHOWDIALOG);
            // Asks the list fragment to stop its current load before the store is replaced.
            EmailListFragment.setBreakLoading(true);
            loginOnThread();
        }
    };

    public void setButtomNavViewVisibility(int visibility) {
        this.buttomNavView.setVisibility(visibility);
    }

    /**
     * Appends without checking whether an entry with the same user name already exists.
     */
    public static void addAccount(EmailAccount account) {
        accounts.add(account);
    }

    /**
     * Removes only the first entry whose userName equals the given account's. Matching is by name,
     * not by object identity, and nothing happens when no entry matches.
     */
    public static void removeAccount(EmailAccount account){
        for(int n = 0;n < accounts.size(); n++){
            if(accounts.get(n).userName.equals(account.userName)){
                accounts.remove(n);
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_activity_main);
        InItUI();

        setLastSeachTime();
        setTabSelection(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.sendEmptyMessage(SELTACCOUNTVIEW);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EmailAccount.getOnLoginChangeListnner() == this)
            EmailAccount.setOnLoginChangeListnner(null);
        try{
            MailHelper.clearNewEmailMsgCenterNotify();
     }catch (Throwable e){
      e.printStackTrace();
     }
    }

    /**
     * Sleeps two seconds on a new thread, then takes the list fragment's static folder list and
     * posts SYNFOLDER, whose case in handleMessage does nothing. An interruption or any other
     * exception is only printed.
     */
    public void getFolderOnThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().sleep(2 * 1000);
                    folderArrayList = EmailListFragment.getFolderArrayList();
                    handler.sendEmptyMessage(SYNFOLDER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Logs user in off the main thread, then goes on as after the first login (AFTERLOGIN). */
    private void loginOnThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // login can return null on failure. CLOSEDIALOG is queued before AFTERLOGIN, so
                // the dialog is gone before either the failure toast or the reload.
                store = MailHelper.login(user, password);
                handler.sendEmptyMessage(CLOSEDIALOG);
                handler.sendEmptyMessage(AFTERLOGIN);
            }
        }).start();
    }

    public void setLastSeachTime() {
        String timeStr = "";
        try {
            SharedPreferences sp = getSharedPreferences(LoginEnvironment.getInstance().getCurrentLoginUser() + EmailListFragment.dataSrcFlg.replace("/", ""), MODE_PRIVATE);
            timeStr = sp.getString("lastUpdateTime", new Date().toString());
            Date date = new Date(Long.parseLong(timeStr));
            timeStr = AppGlobal.sdf3.format(date);
        } catch (Exception e) {
            timeStr = AppGlobal.sdf3.format(new Date());
            e.printStackTrace();
        }
        lbContact.setText(timeStr);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case AFTERLOGIN:
                // A null store means login failed. The user sees a toast and is sent to the login
                // fragment with no result callback, and nothing is saved.
                if (store == null) {
                    Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    LoginEmailFragment.startLoginEmailFragment(this, null);
                    break;
                }

                // Clears isLogin on every stored account first, so the row saved below is the only
                // one marked as logged in.
                new Update(EmailAccount.class).set("isLogin=0").execute();
                //点确定保存登录帐号信息
                EmailAccount loginAccout = EmailAccount.getAccountByEmail(user);
                String belongUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                // Reuses the row for this address if one exists, so switching back to a known
                // account updates that row instead of adding a second one.
                if (loginAccout == null) {
                    loginAccout = new EmailAccount();
                }
                loginAccout.isLogin = true;
                loginAccout.belongUserId = belongUserId;
                loginAccout.passWord = password;
                loginAccout.userName = user;
                loginAccout.save();

                // Publishes the new session through the LoginEnvironment singleton. isLogin checks
                // this same store field.
                LoginEnvironment.getInstance().store = store;
                LoginEnvironment.getInstance().setcurrentLoginPassword(this.password);
                LoginEnvironment.getInstance().setcurrentLoginUser(this.user);

                // Reloads the shared static list so the next action sheet puts the checkmark on
                // the new account.
                accounts = EmailAccount.getAllAccount();

                if (emailListFgt != null)
                    emailListFgt.reLoadView();
                EmailListFragment.isChangeLogin = true;

                break;
            case SHOWDIALOG:
                // The message is applied only when the dialog is created; SETDIALOGMESSAGE updates
                // an open dialog. The dialog is not cancelable, so only CLOSEDIALOG removes it.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setTitle("温馨提示");
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage(progressDialogMessageStr);
                }
                mProgressDialog.show();
                break;

            case SETDIALOGMESSAGE:
                if (mProgressDialog != null) {
                    mProgressDialog.setMessage(progressDialogMessageStr);
                }
                break;

            case CLOSEDIALOG:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    // Dropping the reference makes the next SHOWDIALOG build a new dialog with the
                    // current message text.
                    mProgressDialog = null;
                }
                break;

            case SELTACCOUNTVIEW:
                //准备数据
                setSideMenuView();
                break;

            case SYNFOLDER:
                break;

            case SHOWSYNFOLDERRESULT:
                // Expects a String in obj. Anything else is dropped without a toast.
                if (msg.obj == null || !(msg.obj instanceof String))
                    return;
                Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                break;

            case FAILLOGIN:
                // Opens the login fragment with a callback that passes the result to handleLogin.
                startLoginFragmentForResult();
                break;

            default:
                break;
        }

    }

    /**
     * Handles the login fragment's result. When both user and password are present, it saves that
     * account as the only logged-in one, as AFTERLOGIN does, then calls onLoginChange to reload.
     * If either value is missing, nothing changes. Cancelling while no store is open finishes the
     * activity.
     */
    private void handleLogin(Integer resultCode, Intent data){
        if (resultCode == RESULT_OK && data != null) {
            String user = data.getStringExtra("user");
            String pwd = data.getStringExtra("password");
            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd))
                return;

            new Update(EmailAccount.class).set("isLogin=0").execute();
            //点确定保存登录帐号信息
            EmailAccount loginAccout = EmailAccount.getAccountByEmail(user);
            if (loginAccout == null) {
                loginAccout = new EmailAccount();
            }
            loginAccout.isLogin = true;
            loginAccout.belongUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            loginAccout.passWord = pwd;
            loginAccout.userName = user;
            loginAccout.save();

            onLoginChange();
        } else if (resultCode == RESULT_CANCELED && LoginEnvironment.getInstance().store == null) {
            finish();
        }
    }

    private boolean isLogin() {
        return LoginEnvironment.getInstance().store != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    ArrayList<String> selectBox = data.getStringArrayListExtra("selectBox");
                    if (selectBox == null)
                        return;
                    folder.clear();
                    for (String folderName : selectBox) {
                        folder.add(new SideMenuItem(getFolderIcon(folderName), folderName));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // Any result except request 3 finishes the activity while no store is open, including a
        // successful folder pick.
        if (LoginEnvironment.getInstance().store == null && requestCode != 3)
            finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void InItUI() {
        isInItUI = true;
        handler = new EmailHandle(getActivity());
        handler.notify = this;

        buttomNavView = findViewById(R.id.mailbuttomnav);
        fragmentManager = getSupportFragmentManager();
        mDrawerLaout = (DrawerLayout) findViewById(R.id.drawerlayout);
        lvSlideMenu = (ListView) findViewById(R.id.email_lv_slidemenu);
        lvSlideMenu.setOnItemClickListener(this);
        lbMenu = (TextView) findViewById(R.id.email_lbmenu);
        imgMenu = (ImageView) findViewById(R.id.email_imgmenu);
        emailListFragmentLayout = findViewById(R.id.emaillistfragmentlayout);
        emailListFragmentLayout.setOnClickListener(this);

        lbContact = (TextView) findViewById(R.id.email_contact_lb);

        lbSetting = (TextView) findViewById(R.id.email_setting_lb);
        imgSetting = (ImageView) findViewById(R.id.email_setting_image);
        settingFramentLayout = findViewById(R.id.email_setting_layout);
        settingFramentLayout.setOnClickListener(this);

        if (EmailAccount.getOnLoginChangeListnner() == null)
            EmailAccount.setOnLoginChangeListnner(this);

        isInItUI = false;
    }

    /**
     * Picks an icon by a substring of the display name. The checks run in order and the first
     * match wins. Names that match none of them get the inbox icon, the same as the first check.
     */
    private int getFolderIcon(String filename) {
        if (filename.contains("收件"))
            return R.drawable.inbox;
        else if (filename.contains("未读邮件"))
            return R.drawable.unread;
        else if (filename.contains("已发送"))
            return R.drawable.outbox;
        else if (filename.contains("草稿箱"))
            return R.drawable.draft;
        else if (filename.contains("已删除"))
            return R.drawable.deletemenu;
        else
            return R.drawable.inbox;
    }


    /**
     * Positions 1 and 2 return to the email list tab instead of closing the activity; any other
     * position closes it.
     */
    public void finish(int position) {

        if (position == 1 || position == 2) {
            setTabSelection(0);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // view type 0 is a category title row
        if (lvSlideMenu.getAdapter().getItem(position) == null || lvSlideMenu.getAdapter().getItemViewType(position) == 0 || !(lvSlideMenu.getAdapter().getItem(position) instanceof SideMenuItem))
            return;
        SideMenuItem item = (SideMenuItem) lvSlideMenu.getAdapter().getItem(position);
        String keyword = item.getIcContent();

        Pattern regex = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
        Matcher matcher = regex.matcher(keyword);
        if (matcher.matches()) {
            EmailAccount emailAccount = EmailAccount.getAccountByEmail(keyword);
            // An address that is not stored in the database is ignored.
            if (emailAccount == null)
                return;

            this.user = emailAccount.userName;
            this.password = emailAccount.passWord;
            progressDialogMessageStr = "正在切换帐号...";
            handler.sendEmptyMessage(SHOWDIALOG);
            EmailListFragment.setBreakLoading(true);
            loginOnThread();
            return;
        }
        // 本地附件管理
        if (keyword.contains("附件管理")) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this,
                    AttachmentmanagerActivity.class);
            startActivity(intent);
            return;
        } else if (keyword.contains("通讯录")) {
            setTabSelection(1);
            return;
        } else if (keyword.contains("设置")) {
            setTabSelection(2);
            return;
        }
        setTabSelection(0);
        if (iMenuSelectedChange != null) {
            iMenuSelectedChange.sideMenuSelected(position, keyword);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setTabSelection(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        int textColor = Color.rgb(0, 114, 198);
        switch (index) {
            case 0:
                imgMenu.setImageResource(R.drawable.tab_myself_n);
                if (emailListFgt == null) {
                    emailListFgt = new EmailListFragment();
                    transaction.add(R.id.content, emailListFgt);
                } else {
                    transaction.show(emailListFgt);
                }
                break;
            case 1:
                break;
            case 2:
                imgSetting.setImageResource(R.drawable.zsnj_tab_app_p);
                lbSetting.setTextColor(textColor);

                if (settingFgt == null) {
                    settingFgt = new SettingFragment();
                    transaction.add(R.id.content, settingFgt);
                } else {
                    transaction.show(settingFgt);
                }
                break;

            default:
                setTabSelection(0);
                break;
        }

        transaction.commitAllowingStateLoss();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideFragments(FragmentTransaction transaction) {
        if (emailListFgt != null) {
            transaction.hide(emailListFgt);
        }
        if (settingFgt != null) {
            transaction.hide(settingFgt);
        }
    }

    private View settingFramentLayout;

    @Override
    public void onClick(View v) {
        // Tapping the list layout opens an action sheet with one row per stored account, where the
        // logged-in account gets a checkmark, followed by an account-management row.
        if (v.getId() == emailListFragmentLayout.getId()) {
            ActionSheetDialog2 dialog = new ActionSheetDialog2(this).builder();
            for (int n = 0; n < accounts.size(); n++) {
                EmailAccount account = accounts.get(n);
                dialog.addSheetItem(account.userName
                        , 0
                        , account.isLogin ? R.drawable.checkmark : 0
                        , null
                        , onSheetItemClickListener);
            }
            dialog.addSheetItem("帐号管理"
                    , R.drawable.loginaccount
                    , 0
                    , null
                    , new ActionSheetDialog2.OnSheetItemClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void onClick(int which) {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            hideFragments(transaction);
                            if (settingFgt == null) {
                                settingFgt = new SettingFragment();
                                transaction.add(R.id.content, settingFgt);
                            } else {
                                transaction.show(settingFgt);
                            }
                            // The account-management row shows the settings fragment and hides the
                            // bottom navigation bar. setButtomNavViewVisibility is the public way
                            // to change the bar again.
                            buttomNavView.setVisibility(View.GONE);
                            // Unlike setTabSelection, this uses a plain commit, which throws if
                            // called after the activity's state has been saved.
                            transaction.commit();
                        }
                    });
            dialog.show();
        } else if (v.equals(settingFramentLayout)) {
            Intent intent = new Intent(getActivity(), EmailMoreFunctionsActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Returns at once when there is no network. Otherwise a worker thread posts an empty keyword
     * to the mail list endpoint on the global OkHttp client, and enqueue delivers the reply on
     * OkHttp's callback thread.
     */
    private void threadToLoadContactData() {
        boolean isNetworkAvailable = ConnUtil.isNetworkAvailable(getBaseContext());
        if (!isNetworkAvailable) {
            Log.i("cwj", "threadToLoadContactData::当前网络不可用");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                OkHttpClient okHttpClient = CMOkHttpClientFactory.getGlobalOkHttpClient();
                /*builder请求，以post方式，请求体post的内容以键值对的形式提交post*/
                RequestBody formBody = new FormBody.Builder()
                        .add("keyword", "")
                        .build();

                Request request = new Request.Builder()
                        .url(Utils.baseUrl + "/mail/maillist")
                        .post(formBody)
                        .build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("cwj", "请求获取通讯录异常" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        //获取Json数据
                        String rs = response.body().string();
                        // Expects a top-level data entry that holds mailList. data can be an
                        // object or a JSON string, since getString returns its text either way. An
                        // empty top-level object, an empty data object or an empty list returns
                        // before the shared contact list is touched.
                        try {
                            JSONObject object = new JSONObject(rs);
                            if (object == null || object.length() < 1) {
                                return;
                            }
                            JSONObject requstValueObj = new JSONObject(object.getString("data"));
                            if (requstValueObj == null || requstValueObj.length() < 1) {
                                return;
                            }
                            JSONArray jsonArray = requstValueObj.getJSONArray("mailList");
                            if (jsonArray == null || jsonArray.length() < 1) {
                                return;
                            }
                            Log.e("cwj", "通讯录个数:" + jsonArray.length());
                            // Locks the shared contact list while it is cleared and refilled, so
                            // other code that locks the same list never sees it half rebuilt.
                            synchronized (LoginEnvironment.getInstance().getContactList()) {
                                LoginEnvironment.getInstance().getContactList().clear();
                                for (int n = 0; n < jsonArray.length(); n++) {
                                    try {
                                        JSONObject obj = jsonArray.getJSONObject(n);
                                        Contact contact = new Contact();
                                        // A missing key makes getString throw. The inner catch
                                        // then skips only this entry and keeps the rest.
                                        contact.setContactId(obj.getString("mailId") == null ? "" : obj.getString("mailId"));
                                        contact.setName(obj.getString("mailName") == null ? "" : obj.getString("mailName"));
                                        contact.setEmail(obj.getString("emailAccount") == null ? "" : obj.getString("emailAccount"));
                                        // A status of "null" in any letter case becomes 0. Other
                                        // non-numeric text throws, and only this entry is skipped.
                                        contact.setStatus(obj.getString("status") == null || obj.getString("status").toLowerCase().equals("null") ? 0 : Integer.parseInt(obj.getString("status")));
                                        String updatetime = obj.getString("updateTime");
                                        // An empty updateTime is replaced with the current time in
                                        // sdf1 format.
                                        contact.setUpdatetime(TextUtils.isEmpty(updatetime) ? AppGlobal.sdf1.format(new Date()) : updatetime);
                                        // Entries that isInContact reports as already present are
                                        // not added again.
                                        if (!LoginEnvironment.getInstance().isInContact(contact, true))
                                            LoginEnvironment.getInstance().getContactList().add(contact);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("cwj", "******解析Json异常:" + e.getMessage());
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onMenuMoreButtonClick(View v) {
        Intent intent = new Intent();
        if (v instanceof TextView) {
            intent.setClass(MainActivity.this,
                    EmailFolderSelectedActivity.class);
            startActivityForResult(intent, 2);
        } else if (v instanceof ImageButton) {
            startLoginFragmentForResult();
        }

    }

    private void startLoginFragmentForResult() {
        // The callback ignores requestCode and passes only resultCode and data to handleLogin.
        LoginEmailFragment.startLoginEmailFragment(this, new Method.Action3<Integer, Integer, Intent>() {
            @Override
            public void invoke(Integer requestCode, Integer resultCode, Intent data) {
                handleLogin(resultCode, data);
            }
        });
    }

    @Override
    public void onLoginChange() {
        accounts = EmailAccount.getAllAccount();
        EmailListFragment.dataSrcFlg = "收件箱";
        EmailListFragment.getFolderArrayList().clear();
        CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        if (emailListFgt != null)
            emailListFgt.reLoadView();
    }

    /**
     * Receiver for folder picks from the drawer, set through the static iMenuSelectedChange field.
     */
    public interface IMenuSelectedChange {
        public void sideMenuSelected(int position, String keyword);
    }


    /**
     * Rebuilds all three drawer sections and a new adapter from the database, and returns while
     * InItUI is running. The flagged account decides which checked folders are listed, in
     * order-index order; if no account is flagged, a placeholder with the current user name is
     * used. The unread and inbox rows always come first, so stored folders that map to those
     * labels are skipped rather than listed twice.
     */
    private void setSideMenuView() {
        if (isInItUI)
            return;

        //用户名
        account = new ArrayList<SideMenuItem>();
        //文件夹
        folder = new ArrayList<SideMenuItem>();
        //其他功能
        other = new ArrayList<SideMenuItem>();

        categoryList = new ArrayList<Category>();
        List<EmailAccount> accounts = EmailAccount.getAllAccount();
        // With no stored accounts, the drawer still shows the current user name as its only
        // account row.
        if (accounts == null || accounts.size() == 0) {
            account.add(new SideMenuItem(R.drawable.loginaccount, user));
        }

        EmailAccount loginAccount = new EmailAccount();
        loginAccount.userName = user;
        for (EmailAccount emailAccount : accounts) {
            account.add(new SideMenuItem(R.drawable.loginaccount, emailAccount.userName));
            // The flagged account also becomes LoginEnvironment's current user and password. If
            // several accounts are flagged, the last one in the list is used.
            if (emailAccount.isLogin) {
                loginAccount = emailAccount;
                LoginEnvironment.getInstance().setcurrentLoginUser(loginAccount.userName);
                LoginEnvironment.getInstance().setcurrentLoginPassword(loginAccount.passWord);
            }
        }


        // isCheck=1 limits the list to the folders chosen for display for this account.
        folderModelList = new Select().from(EmailFolderModel.class).where("isCheck=1 and emailAccount=?", loginAccount.userName).execute();
        folder.add(new SideMenuItem(R.drawable.unread, "未读邮件"));
        folder.add(new SideMenuItem(R.drawable.inbox, "收件箱"));
        Collections.sort(folderModelList, new SortEamailFolderByOrderIndex());
        if (folderModelList != null && folderModelList.size() > 0) {
            for (EmailFolderModel folderModel : folderModelList) {
                String folderName = "";
                // The server name INBOX is mapped to the inbox label, so the skip check below
                // drops it as a duplicate.
                if (folderModel.folderName.equals("INBOX")) {
                    folderName = "收件箱";
                } else {
                    folderName = folderModel.folderName;
                }
                if (folderName.contains("未读") || folderName.contains("收件箱"))
                    continue;
                folder.add(new SideMenuItem(getFolderIcon(folderName), folderName));

            }
        }
        other.add(new SideMenuItem(R.drawable.attachmentmanager, "附件管理"));
        other.add(new SideMenuItem(R.drawable.addr_side, "邮件通讯录"));
        other.add(new SideMenuItem(R.drawable.set_side, "设置"));

        categoryList.clear();
        categoryList.add(new Category("帐号", account));
        categoryList.add(new Category("文件夹", folder));
        categoryList.add(new Category("其他功能", other));
        adapter = new CategoryAdapter(this, (ArrayList<Category>) categoryList);
        adapter.menuMoreButtonClickListenner = this;
        lvSlideMenu.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Registers this instance only when no listener is set, the same rule InItUI applies.
        if (EmailAccount.getOnLoginChangeListnner() == null)
            EmailAccount.setOnLoginChangeListnner(this);
        mDrawerLaout.closeDrawers();
    }


}
