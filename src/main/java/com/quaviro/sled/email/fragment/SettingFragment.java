/*
 * Shows the email settings screen: a list of saved email accounts plus rows for clearing cached
 * mail, clearing downloaded attachments and images, and adding an account. onCreateView2 inflates
 * the layout, wires the views through initViews, fills the account list through DataToUI and
 * registers the fragment as listener of an EmailHandle; later resumes reload the list. Clearing
 * mail runs a background thread that sends numbered messages through that handle, and
 * handleMessage drives the progress dialog and the final database and folder wipe. Tapping an
 * account opens EmailAccountSettingActivity, whose result codes drive account removal and a reset
 * of the mail list through the static clear-cache hook.
 */
package com.quaviro.sled.email.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.activity.EmailAccountSettingActivity;
import com.quaviro.sled.email.activity.MainActivity;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.newcode.fragment.LoginEmailFragment;
import com.quaviro.sled.email.utils.EmailHandle;
import com.quaviro.sled.email.wedget.AlertDialog;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailAttachmentFileModel;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TextSizeChangeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingFragment extends CMBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, EmailHandle.IHandleMessage {
    private View view;
    private LinearLayout linearLayoutClearCache;
    /**
     * Accounts last loaded by DataToUI. onItemClick indexes into this list and onActivityResult
     * removes deleted accounts from it, separately from the adapter's own copy in datas.
     */
    List<EmailAccount> accounts = new ArrayList<EmailAccount>();
    /**
     * Set in onCreateView2 so that the first onResume skips the reload DataToUI already did during
     * view creation.
     */
    private boolean isFirstLoad = false;
    private EmailHandle handle;
    ProgressDialog mProgressDialog;
    /**
     * Values of Message.what exchanged between the clearing thread and handleMessage.
     */
    private final int STARTCLEAR = 0;        //开始清理
    private final int CLEARFINISH = 1;    //清理完成
    private final int SHOWDIALOG = 2;    //对话框等待
    private final int SETMSG = 3;        //设置消息
    private final int CLOSEDLG = 4;    //关闭对话框
    private LinearLayout linearLayoutClearEmailCache;
    /**
     * Written by the clearing thread just before it sends SETMSG, and read by handleMessage to
     * update the dialog text, so it must be assigned before that message is sent.
     */
    private String MSGString = "";

    AccountAdapter adapter = null;
    private ListView listViewAccount;

    public interface IOnClearEmailListCacheClick {
        void clearEmailListCache();
    }

    private LinearLayout addAccountView;
    /**
     * Static and shared by all instances. It is called, when non-null, after the mail cache is
     * wiped, after an account deletion without a login listener, and on result code 12, so the
     * mail list can reload.
     */
    public static IOnClearEmailListCacheClick onClearEmailListCacheClick;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.email_settingfragment, container, false);
        isFirstLoad = true;
        initViews();
        DataToUI();
        //处理多线程
        handle = new EmailHandle(getActivity());
        // Registering this fragment routes each message sent to handle into handleMessage below.
        handle.sethandleMessageListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TextSizeChangeUtil.changeTextSize(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after view creation only clears the flag. Any later resume, such as a
        // return from EmailAccountSettingActivity, calls DataToUI to reread the accounts from
        // storage.
        if (isFirstLoad) {
            isFirstLoad = false;
        } else {
            DataToUI();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
            case CLEARFINISH:
                // The where clause matches every row, so all stored messages and attachment
                // records are deleted before the seven in-memory folder lists in LoginEnvironment
                // are emptied.
                new Delete().from(EmailMessageModel.class).where("1=1").execute();
                new Delete().from(EmailAttachmentFileModel.class).where("1=1").execute();
                LoginEnvironment.getInstance().getEmail("收件箱").clear();
                LoginEnvironment.getInstance().getEmail("已发送").clear();
                LoginEnvironment.getInstance().getEmail("草稿箱").clear();
                LoginEnvironment.getInstance().getEmail("已删除").clear();
                LoginEnvironment.getInstance().getEmail("标星邮件").clear();
                LoginEnvironment.getInstance().getEmail("未读邮件").clear();
                LoginEnvironment.getInstance().getEmail("垃圾邮件").clear();
                EmailListFragment.dataSrcFlg = "";
                if(mProgressDialog!=null){
                    if(mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                }

                Toast.makeText(getActivity(),"邮件内容已清理完成", Toast.LENGTH_SHORT).show();

                if(onClearEmailListCacheClick!=null){
                    onClearEmailListCacheClick.clearEmailListCache();
                }

                break;
            case SHOWDIALOG:
                // The dialog is built once and reused; later SHOWDIALOG messages only show it
                // again.
                if(mProgressDialog==null){
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setTitle("提示");
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setMessage("正在统计缓存信息...");
                    mProgressDialog.setCanceledOnTouchOutside(false);
                }
                mProgressDialog.show();
                break;
            case SETMSG:
                // SETMSG and CLOSEDLG touch the dialog only while it is showing, so they do
                // nothing if SHOWDIALOG has not yet created it.
                if(mProgressDialog!=null)
                    if(mProgressDialog.isShowing())
                        mProgressDialog.setMessage(MSGString);
                break;
            case CLOSEDLG:
                if(mProgressDialog!=null)
                    if(mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                break;
            default:
                break;
        }


    }


    /**
     * Reuses one adapter across calls: on later calls its datas list is emptied and refilled from
     * EmailAccount.getAllAccount, so rows from earlier loads are not kept, and a null result
     * leaves the list empty. The adapter is set on the ListView each time and then notified.
     */
    private void DataToUI() {
        //数据
        if (adapter == null) {
            adapter = new AccountAdapter();
        } else {
            adapter.datas.clear();
        }

        accounts = EmailAccount.getAllAccount();
        if (accounts != null) {
            adapter.datas.addAll((ArrayList<EmailAccount>) accounts);
        }
        listViewAccount.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private View backView;

    @Override
    public void initViews() {
        // 初始化头部视图
        backView = view.findViewById(R.id.back_view);
        // The cast requires the host activity to be MainActivity; with any other host it throws
        // ClassCastException.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).finish(2);
            }
        });
        //初始化账号列表
        listViewAccount = (ListView) view.findViewById(R.id.email_setting_lv_accont);
        listViewAccount.setOnItemClickListener(this);
        //清理缓存按钮
        linearLayoutClearCache = (LinearLayout) view.findViewById(R.id.email_setting_clearcache);
        linearLayoutClearCache.setOnClickListener(this);
        //清理邮件缓存
        linearLayoutClearEmailCache = (LinearLayout) view.findViewById(R.id.email_setting_clearemailcache);
        linearLayoutClearEmailCache.setOnClickListener(this);
        //添加邮件账号
        addAccountView = (LinearLayout) view.findViewById(R.id.setting_addaccount);
        addAccountView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched against the row fields assigned in initViews to pick the
        // action.
        if (v.equals(linearLayoutClearEmailCache)) {//清理邮件缓存
            final AlertDialog dlg = new AlertDialog(getActivity()).builder();
            dlg.setMsg("确认要清理所有邮件缓存吗？");
            // The dialog's negative slot carries the confirming action and its positive slot the
            // cancel action.
            dlg.setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //开启线程进行数据清理


                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //打开等待对话框
                            Message msg = new Message();
                            msg.what = SHOWDIALOG;
                            handle.sendMessage(msg);

                            //打开等待对话框后等待同步完成
                            while (EmailListFragment.getIsLoading()) try {
                                Thread.currentThread().sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // MSGString is assigned before SETMSG is sent so that handleMessage
                            // reads the new text.
                            MSGString = "正在清理...";
                            msg = new Message();
                            msg.what = SETMSG;
                            handle.sendMessage(msg);
                            msg = new Message();
                            msg.what = STARTCLEAR;
                            handle.sendMessage(msg);
                            //清理完成之后,清理UI数据
                            msg = new Message();
                            msg.what = CLEARFINISH;
                            handle.sendMessage(msg);
                        }
                    }).start();

                }
            }).setPositiveButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            }).setCancelable(true);
            dlg.show();

        } else if (v.equals(linearLayoutClearCache)) {//清理附件缓存
            final AlertDialog dlg = new AlertDialog(getActivity()).builder();
            dlg.setMsg("确认要清理所有邮件附件吗？");
            dlg.setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //清理附件目录的所有内容

                    File directory = new File(AppGlobal.sdcardDir + "Email" + "/Attachment");
                    if (directory != null && directory.exists() && directory.isDirectory()) {
                        for (File item : directory.listFiles()) {
                            item.delete();
                        }
                    }
                    //清理图片目录的所有内容
                    File directoryimg = new File(AppGlobal.sdcardDir + "Email" + "/image");
                    if (directoryimg != null && directoryimg.exists() && directoryimg.isDirectory()) {
                        for (File item : directoryimg.listFiles()) {
                            item.delete();
                        }
                    }


                    Toast.makeText(getActivity(), "所有邮件附件已清理完成", Toast.LENGTH_SHORT).show();
                }
            }).setPositiveButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            }).setCancelable(true);
            dlg.show();

        } else if (v.equals(addAccountView)) {
            // LoginEmailFragment reports back through this callback. Only a RESULT_OK intent
            // carrying non-empty user and password extras changes anything.
            LoginEmailFragment.startLoginEmailFragment(getBaseActivity(), new Method.Action3<Integer, Integer, Intent>() {
                @Override
                public void invoke(Integer requestCode, Integer resultCode, Intent intent) {
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        String user = intent.getStringExtra("user");
                        String pwd = intent.getStringExtra("password");
                        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
                            // Marks every stored account as logged out first, so the account saved
                            // below is the one left with isLogin set.
                            new Update(EmailAccount.class).set("isLogin=0").execute();
                            // An existing row with the same address is updated in place; otherwise
                            // a new one is created. Either way it takes the current auth user id
                            // as its owner.
                            EmailAccount loginAccout = EmailAccount.getAccountByEmail(user);
                            String belongUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                            if (loginAccout == null)
                                loginAccout = new EmailAccount();
                            loginAccout.isLogin = true;
                            loginAccout.belongUserId = belongUserId;
                            loginAccout.passWord = pwd;
                            loginAccout.userName = user;
                            loginAccout.save();
                            // The saved account is appended to the adapter's list directly rather
                            // than through DataToUI. The login listener is then told, if one is
                            // registered.
                            adapter.datas.add(loginAccout);
                            adapter.notifyDataSetChanged();
                            EmailAccount.ILoginChangeListenner loginChangeListenner = EmailAccount.getOnLoginChangeListnner();
                            if (loginChangeListenner != null)
                                loginChangeListenner.onLoginChange();
                        }
                    }
                }
            });
        }

    }

    /**
     * 账号adapter
     */
    public class AccountAdapter extends BaseAdapter {
        /**
         * Rows shown by the list. DataToUI and the add-account callback fill it, and getView and
         * getItem read it by position.
         */
        private List<EmailAccount> datas = new ArrayList<EmailAccount>();
        private LayoutInflater layoutInflater;

        public AccountAdapter() {
            layoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so a given account's id changes whenever the list is
            // reloaded or reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated only when no recycled view is passed in, and the child lookups are
            // cached in a ViewHolder tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.email_addaccount_item, null);
                holder = new ViewHolder();
                holder.tvEmail = (TextView) convertView.findViewById(R.id.email_setting_item_tv_email);
                holder.imgIcon = (ImageView) convertView.findViewById(R.id.logincheckmark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EmailAccount account = datas.get(position);
            //邮件
            holder.tvEmail.setText(account.userName);

            convertView.setTag(holder);
            return convertView;
        }


        public final class ViewHolder {
            public ImageView imgIcon;//图标
            public TextView tvEmail;//邮件

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clamps the position into the list's bounds: with 3 accounts, position 5 becomes 2 and
        // position -1 becomes 0.
        EmailAccount account = accounts.get(position > (accounts.size() - 1) ? (accounts.size() - 1) : (position < 0 ? 0 : position));
        if (account != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), EmailAccountSettingActivity.class);
            // The account itself is passed through the static EmailAccountSettingActivity.account
            // field, not the intent; only the count travels as an extra. onActivityResult matches
            // request code 1.
            intent.putExtra("accountsize", accounts.size());
            EmailAccountSettingActivity.account = account;

            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 11 on request 1 means an account was deleted, and that account comes back as
        // the serializable deleteaccount extra.
        if (requestCode == 1 && resultCode == 11) {
            if (data != null) {
                EmailAccount deleteAccount = (EmailAccount) data.getSerializableExtra("deleteaccount");
                if (deleteAccount != null) {
                    accounts.remove(deleteAccount);
                    MainActivity.removeAccount(deleteAccount);
                    adapter.notifyDataSetChanged();
                    //删除当前登录账号
                    if (deleteAccount.userName
                            .equals(LoginEnvironment.getInstance().getCurrentLoginUser())) {
                        LoginEnvironment.getInstance().getEmail("收件箱").clear();
                        LoginEnvironment.getInstance().getEmail("已发送").clear();
                        LoginEnvironment.getInstance().getEmail("草稿箱").clear();
                        LoginEnvironment.getInstance().getEmail("已删除").clear();
                        LoginEnvironment.getInstance().getEmail("标星邮件").clear();
                        LoginEnvironment.getInstance().getEmail("未读邮件").clear();
                        LoginEnvironment.getInstance().getEmail("垃圾邮件").clear();
                        EmailAccount loginAccount = EmailAccount.getLoginAccount();
                        //重设session
                        if (loginAccount != null) {
                            LoginEnvironment.getInstance().store = null;
                            LoginEnvironment.getInstance().setcurrentLoginUser(loginAccount.userName);
                            LoginEnvironment.getInstance().setcurrentLoginPassword(loginAccount.passWord);
                        }
                    }

                    // A registered login listener handles the refresh; without one, the mail list
                    // is reset through dataSrcFlg and the static hook instead.
                    if (EmailAccount.getOnLoginChangeListnner() != null)
                        EmailAccount.getOnLoginChangeListnner().onLoginChange();
                    else {
                        EmailListFragment.dataSrcFlg = "";
                        if (onClearEmailListCacheClick != null) {
                            onClearEmailListCacheClick.clearEmailListCache();
                        }
                    }
                }
            }

        } else if (resultCode == 12) {
            EmailListFragment.dataSrcFlg = "";
            if (onClearEmailListCacheClick != null) {
                onClearEmailListCacheClick.clearEmailListCache();
            }
        }
    }
}
