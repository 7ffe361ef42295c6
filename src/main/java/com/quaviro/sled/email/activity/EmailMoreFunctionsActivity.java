/*
 * Drives the mailbox "more functions" menu. The four folder entries broadcast
 * ACTION_SELECTEDFOLDERCHANGE locally with a "folderName" extra and then close the screen. The
 * contact and attachment entries open other activities. The two clear entries each ask for
 * confirmation first. Clearing attachments deletes files directly in the click callback. Clearing
 * the mail cache starts a worker thread that waits while EmailListFragment reports loading, then
 * posts codes to the EmailHandle. handleMessage receives those codes, shows and updates the
 * progress dialog, deletes the stored message and attachment rows, and empties the cached folder
 * lists. The worker and handleMessage share MSGString and mProgressDialog.
 */
package com.quaviro.sled.email.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.common.Common;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.fragment.EmailListFragment;
import com.quaviro.sled.email.utils.EmailHandle;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.email.wedget.AlertDialog;
import com.quaviro.sled.model.EmailAttachmentFileModel;
import com.quaviro.sled.model.EmailMessageModel;

import java.io.File;

public class EmailMoreFunctionsActivity extends EmailBaseActivity implements View.OnClickListener , EmailHandle.IHandleMessage{

    /**
     * Receivers of this local broadcast get the target folder from the "folderName" extra; the
     * action is prefixed with AppGlobal.packageName.
     */
    public static final String ACTION_SELECTEDFOLDERCHANGE = AppGlobal.packageName +".com.email.SELECTEDFOLDERCHANGE";

    private View backView;
    private View inboxView;
    private View sendView;
    private View delView;
    private View draftView;
    private View contactView;
    private View attmentView;
    private View clearAttmentView;
    private View clearEmailView;

    private EmailHandle handle;//更新UI的handler
    /**
     * These values travel as Message.what from the clearing thread to handleMessage, which
     * switches on them.
     */
    private final int STARTCLEAR = 0;
    private final int CLEARFINISH = 1;
    private final int SHOWDIALOG = 2;
    private final int SETMSG = 3;
    private final int CLOSEDLG = 4;
    /**
     * The worker thread writes this before sending SETMSG, and handleMessage reads it when that
     * message arrives.
     */
    private String MSGString = "";

    /**
     * Created on the first SHOWDIALOG and reused for later clears.
     */
    ProgressDialog mProgressDialog;//等待对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_activity_morefunction);

        initView();
        initListenner();
        // Registering this activity as the listener routes every posted message to handleMessage
        // below.
        handle = new EmailHandle(this);
        handle.sethandleMessageListener(this);
    }

    private void initView()
    {
        backView = findViewById(R.id.back_view);
        inboxView = findViewById(R.id.inboxview);
        sendView = findViewById(R.id.sendview);
        delView = findViewById(R.id.deleteview);
        draftView = findViewById(R.id.draftview);
        contactView = findViewById(R.id.contentview);
        attmentView = findViewById(R.id.attachmentview);
        clearEmailView = findViewById(R.id.email_setting_clearcache);
        clearAttmentView = findViewById(R.id.email_setting_clearemailcache);

        // The contact entry is reachable only when Common.emailPrivateContactEnable is set;
        // otherwise it takes no layout space.
        if (Common.emailPrivateContactEnable){
            contactView.setVisibility(View.VISIBLE);
        }else {
            contactView.setVisibility(View.GONE);
        }
    }

    private void initListenner()
    {
        backView.setOnClickListener(this);
        inboxView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        delView.setOnClickListener(this);
        draftView.setOnClickListener(this);
        contactView.setOnClickListener(this);
        attmentView.setOnClickListener(this);
        clearAttmentView.setOnClickListener(this);
        clearEmailView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // View does not override equals, so each branch is an identity match against the fields
        // bound in initView.
        if(view.equals(backView))
        {
            finish();
        }else if(view.equals(inboxView)){
            Intent intent = new Intent(ACTION_SELECTEDFOLDERCHANGE);
            // The inbox uses the literal name, while the other three folders resolve theirs
            // through EmailUtil.getFolderName for the current login user.
            intent.putExtra("folderName","收件箱");
            BaseApplication.Instance.sendLocalBroadcast(intent);
            finish();
        }else if(view.equals(sendView)){
            Intent intent = new Intent(ACTION_SELECTEDFOLDERCHANGE);
            intent.putExtra("folderName", EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),"已发送"));
            BaseApplication.Instance.sendLocalBroadcast(intent);
            finish();
        }else if(view.equals(delView)){
            Intent intent = new Intent(ACTION_SELECTEDFOLDERCHANGE);
            intent.putExtra("folderName",EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),"已删除"));
            BaseApplication.Instance.sendLocalBroadcast(intent);
            finish();
        }else if(view.equals(draftView)){
            Intent intent = new Intent(ACTION_SELECTEDFOLDERCHANGE);
            intent.putExtra("folderName",EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),"草稿箱"));
            BaseApplication.Instance.sendLocalBroadcast(intent);
            finish();
        }else if(view.equals(contactView)){
            Intent intent  =new Intent();
            intent.setClass(this,EmailContactActivity.class);
            this.startActivity(intent);
        }else if(view.equals(attmentView)){
            Intent intent  =new Intent();
            intent.setClass(this,AttachmentmanagerActivity.class);
            this.startActivity(intent);
        }else if(view.equals(clearAttmentView)){
            // The button set through setNegativeButton carries the confirm label and does the
            // work, and the one set through setPositiveButton only dismisses.
            final AlertDialog dlg = new AlertDialog(getActivity()).builder();
            dlg.setMsg("确认要清理所有已下载的附件吗？").setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only entries directly inside the folder are deleted; File.delete fails on a
                    // non-empty subdirectory, and the result is ignored.
                    File dir = new File(AppGlobal.sdcardDir+"Email/Attachment");
                    if (dir != null && dir.exists() && dir.isDirectory()) {
                        File files[] = dir.listFiles();
                        for (File f : files) {
                            f.delete();
                        }
                    }

                    // The image cache folder is emptied the same way as the attachment folder.
                    dir = new File(AppGlobal.sdcardDir+"Email/image");
                    if (dir != null && dir.exists() && dir.isDirectory()) {
                        File files[] = dir.listFiles();
                        for (File f : files) {
                            f.delete();
                        }
                    }
                    Toast.makeText(getActivity(), "附件已清理完成", Toast.LENGTH_SHORT).show();

                }
            }).setPositiveButton("取消",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dlg.dismiss();
                        }
                    }).setCancelable(true);

            dlg.show();

        }else if (view.equals(clearEmailView)){
            final AlertDialog dlg = new AlertDialog(getActivity()).builder();
            dlg.setMsg("确认要清理所有邮件缓存吗？").setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wait loop below runs off the UI thread, so polling for up to several
                    // seconds does not freeze the screen.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = SHOWDIALOG;
                            handle.sendMessage(msg);
                            // The clear is held back until the list fragment stops loading,
                            // checking once per second; an interrupt is only logged, and the loop
                            // keeps polling.
                            while (EmailListFragment.getIsLoading()) {
                                try {
                                    Thread.currentThread();
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Assigned before SETMSG is sent, so the handler picks up this text
                            // rather than the initial one.
                            MSGString = "正在清理...";
                            msg =new Message();
                            msg.what = SETMSG;
                            handle.sendMessage(msg);

                            // STARTCLEAR and CLEARFINISH are sent back to back. The handler
                            // processes them in order, and the actual deletion happens on
                            // CLEARFINISH.
                            msg = new Message();
                            msg.what = STARTCLEAR;
                            handle.sendMessage(msg);

                            msg = new Message();
                            msg.what = CLEARFINISH;
                            handle.sendMessage(msg);
                        }
                    }).start();
                }
            }).setPositiveButton("取消",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dlg.dismiss();
                        }
                    }).setCancelable(true);

            dlg.show();

        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what)
        {
            // No work is attached to this code.
            case STARTCLEAR: {

                break;
            }
            case CLEARFINISH: {
                // The condition "1=1" matches every row, so all stored messages and attachment
                // records are removed, not just those of one folder.
                new Delete().from(EmailMessageModel.class).where("1=1").execute();
                new Delete().from(EmailAttachmentFileModel.class).where("1=1").execute();

                // Each cached folder list is emptied by name so the UI does not keep showing rows
                // that were just deleted from storage.
                LoginEnvironment.getInstance().getEmail("收件箱" ).clear();
                LoginEnvironment.getInstance().getEmail("已发送").clear();
                LoginEnvironment.getInstance().getEmail("草稿箱").clear();
                LoginEnvironment.getInstance().getEmail("已删除").clear();
                LoginEnvironment.getInstance().getEmail("标星邮件").clear();
                LoginEnvironment.getInstance().getEmail("未读邮件").clear();
                LoginEnvironment.getInstance().getEmail("垃圾邮件").clear();

                // Reset to an empty string after the caches are wiped.
                EmailListFragment.dataSrcFlg = "";

                if(mProgressDialog!= null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                Toast.makeText(getActivity(),"邮件已清理完成",Toast.LENGTH_SHORT).show();
                break;
            }
            case SHOWDIALOG: {
                // The dialog cannot be closed by an outside touch, so it stays up until
                // CLEARFINISH or CLOSEDLG dismisses it.
                if(mProgressDialog == null)
                {
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setTitle("提示");
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setMessage("正在统计缓存信息...");
                    mProgressDialog.setCanceledOnTouchOutside(false);
                }
                mProgressDialog.show();
                break;
            }

            // The text is applied only while the dialog is visible, so a SETMSG that arrives after
            // dismissal is dropped.
            case SETMSG:
                if(mProgressDialog!= null && mProgressDialog.isShowing())
                {
                    mProgressDialog.setMessage(MSGString);
                }
                break;

            // Closes the progress dialog without touching any data.
            case CLOSEDLG: {
                if(mProgressDialog!= null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }
                break;
            }
        }
    }
}
