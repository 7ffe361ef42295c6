/*
 * Shows the current email account's settings (address, password, sender name, signature and stored
 * message count) and lets the user save edits, open the clear-mail screen or log the account out.
 * The account comes from a static field, filled from the logged-in account when empty. Saving
 * checks the address against a regex and requires a password before writing to the model. Logout
 * runs on a background thread that deletes the account's attachments, folders, messages and
 * record, then marks another account as logged in. It then posts handler messages that close the
 * progress dialog and finish with result 11.
 */
package com.quaviro.sled.email.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.service.LinkEmailService;
import com.quaviro.sled.email.utils.EmailHandle;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailAttachmentFileModel;
import com.quaviro.sled.model.EmailFolderModel;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.LabelInputView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailAccountSettingActivity extends EmailBaseActivity implements View.OnClickListener, EmailHandle.IHandleMessage
{
	private EditText editPassword;
	
	private EditText editEmailAccount;
	
	private EditText editSendNickName;
	
	private EditText editSigned;
	
	private View saveView;
	
	private View backView;
	
	/**
	 * Static, so it outlives this screen; dataToView fills it when null, and the LOGINOUT branch
	 * clears it so the next opening reloads from the database.
	 */
	public static EmailAccount account;
	
	private LinearLayout cleanMailView;
	
	private LinearLayout logoutlaout;
	
	private LinearLayout edtAccountView;
	
	private Button logoutView;
	
	private TextView tbcleanMail;
	
	private EmailHandle handle;
	
	ProgressDialog mProgressDialog;
	
	private final int STARTCLEAR = 0;
	
	private final int CLEARFINISH = 1;
	
	/**
	 * Codes posted through handle and switched on in handleMessage; the logout thread posts
	 * SHOWDIALOG, then CLOSEDLG, then LOGINOUT.
	 */
	private final int SHOWDIALOG = 2;
	
	private final int SETMSG = 3;
	
	private final int CLOSEDLG = 4;
	
	private final int LOGINOUT = 5;
	
	/**
	 * Text read by the dialog when SHOWDIALOG or SETMSG is handled, so it must be assigned before
	 * those messages are sent.
	 */
	private String MSGString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountsetting_activity);
		initviews();
		dataToView();
		// Messages sent through this handler reach handleMessage below.
		handle = new EmailHandle(this);
		handle.sethandleMessageListener(this);
	}
	
	/**
	 * 初始化控件
	 */
	private void initviews()
	{
		backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		editPassword = (EditText)findViewById(R.id.edit_text_emailpassword);
		editEmailAccount = (EditText)findViewById(R.id.edit_text_emailaccout);
		editSendNickName = (EditText)findViewById(R.id.edit_text_nickname);
		// The signature field is the inner EditText of a LabelInputView.
		editSigned = ((LabelInputView)findViewById(R.id.edit_signed_input)).getInputView();
		saveView = findViewById(R.id.email_config_save);
		saveView.setOnClickListener(this);
		cleanMailView = (LinearLayout)findViewById(R.id.email_setting_clearcache);
		cleanMailView.setOnClickListener(this);
		tbcleanMail = (TextView)findViewById(R.id.mailcount);
		logoutView = (Button)findViewById(R.id.setting_logoutview);
		logoutView.setOnClickListener(this);
		logoutlaout = (LinearLayout)findViewById(R.id.setting_logoutlaout);
		edtAccountView = (LinearLayout)findViewById(R.id.edt_account);
		edtAccountView.setOnClickListener(this);
	}
	
	/**
	 * 数据绑定到视图
	 */
	private void dataToView()
	{
		if (account == null)
		{
			account = EmailAccount.getLoginAccount();
		}
		
		// Still null means no logged-in account exists, so the fields stay empty.
		if(account == null)
			return;//防止account为空的情况下进行后续的操作，导致异常
		
		// Defaults to 1 when the extra is missing, so logout is hidden unless the caller passes
		// another count.
		int accountsize = getIntent().getIntExtra("accountsize", 1);
		if (accountsize == 1)
		{
			logoutlaout.setVisibility(View.GONE);
		}
		
		editSendNickName.setText(account.senderName);
		editSigned.setText(account.signed);
		editEmailAccount.setText(account.userName);
		editPassword.setText(account.passWord);
		
		List<EmailMessageModel> allEmail = account.getAllEmail();
		// A null list counts as zero messages.
		int count = allEmail == null ? 0 : allEmail.size();
		tbcleanMail.setText(count + "封");
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case SHOWDIALOG:
				{
					// The dialog is created once and reused, and its text is set only here on
					// creation; later text changes go through SETMSG.
					if (mProgressDialog == null)
					{
						mProgressDialog = new ProgressDialog(EmailAccountSettingActivity.this);
						mProgressDialog.setTitle("提示");
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setMessage(MSGString);
						mProgressDialog.setCanceledOnTouchOutside(false);
					}
					mProgressDialog.show();
					break;
				}
			
			case SETMSG:
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.setMessage(MSGString);
					}
					break;
				}
			case CLOSEDLG:
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					break;
				}
			case LOGINOUT:
				{
					// The removed account goes into the result before the static field is cleared,
					// so the caller receives it with result code 11.
					Toast.makeText(EmailAccountSettingActivity.this, "帐号注销成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("deleteaccount", account);
					account = null;
					setResult(11, intent);
					finish();
					break;
				}
			default:
				break;
		}
		
	}
	
	@Override
	public void onClick(View v)
	{
		// Back leaves without saving any edits.
		if (v.equals(backView))
		{
			finish();
		}
		else
		{
			// Every other button needs an account; the intent is built up front but only the
			// clean-mail branch launches it.
			if (account == null)
				return;
			Intent intent = NormalFragmentActivity.makeIntent(EmailAccountSettingActivity.this,
			    EmailAccountSettingBusinessFragment.class);
			intent.putExtra(EmailAccountSettingBusinessFragment.ACCOUNT_INTENT_FLAG, account.userName);
			if (v.equals(cleanMailView))
			{
				// Business type 3 opens the clear screen; request code 4 is what onActivityResult
				// checks to refresh the count.
				intent.putExtra(EmailAccountSettingBusinessFragment.BUSINESS_TYPE_INTENT_FLAG, 3);
				startActivityForResult(intent, 4);
			}
			else if (v.equals(saveView))
			{
				if (account != null)
				{
					
					String emailAccount = editEmailAccount.getText().toString().trim();
					
					/*					判断发送邮箱是否合法						*/
					Pattern regex = Pattern
					    .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
					Matcher matcher = regex.matcher(emailAccount);
					
					boolean isMatched = matcher.matches();
					
					if (!isMatched)
					{
						Toast.makeText(this, "您输入的邮箱帐号不合法，请重新输入", Toast.LENGTH_SHORT).show();
						editEmailAccount.requestFocus();
						return;
					}
					
					/*					判断密码是否为空						*/
					if (TextUtils.isEmpty(editPassword.getText().toString().trim()))
					{
						Toast.makeText(this, "请输入邮箱密码", Toast.LENGTH_SHORT).show();
						editPassword.requestFocus();
						return;
					}
					
					// Address and password are stored trimmed; nickname and signature are stored
					// exactly as typed.
					account.userName = editEmailAccount.getText().toString().trim();
					account.passWord = editPassword.getText().toString().trim();
					account.senderName = editSendNickName.getText().toString();
					account.signed = editSigned.getText().toString();
					account.save();
					Toast.makeText(EmailAccountSettingActivity.this, "信息保存成功", Toast.LENGTH_SHORT).show();
				}
			}
			else if (v.equals(logoutView))
			{
				// The deletions run off the UI thread, and dialog and finish work is requested
				// through handle.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						LinkEmailService.stopService(EmailAccountSettingActivity.this);
						
						// Set before SHOWDIALOG so a newly created dialog shows this text.
						MSGString = "正在注销帐号...";
						handle.sendEmptyMessage(SHOWDIALOG);
						// 删除文件附件
						List<EmailAttachmentFileModel> attachmentFileModels = new Select()
						    .from(EmailAttachmentFileModel.class).where("emailAccount=?", account.userName).execute();
						if (attachmentFileModels != null)
						{
							for (EmailAttachmentFileModel attachmentFileModel : attachmentFileModels)
							{
								// Each attachment's file is removed first, then its database row.
								EmailUtil.deleteAttment(attachmentFileModel);
								attachmentFileModel.delete();
							}
						}
						
						// Folders and messages are removed in bulk by matching the emailAccount
						// column to the user name.
						new Delete().from(EmailFolderModel.class).where("emailAccount=?", account.userName).execute();
						
						new Delete().from(EmailMessageModel.class).where("emailAccount=?", account.userName)
						    .execute();
						
						account.delete();
						
						// The replacement login account is the one matching the signed-in user's
						// email, otherwise the first account left.
						EmailAccount loginAccount = EmailAccount.getAccountByEmail(ModuleApiManager.getAuthApi()
						    .getLoginInfo().getUserModel().getEmail());
						try
						{
							// If no accounts remain, get(0) throws and the catch swallows it, so
							// the logout still finishes.
							if (loginAccount == null)
								//邮箱地址在前面注销掉了，取第一个了
								loginAccount = EmailAccount.getAllAccount().get(0);
							loginAccount.isLogin = true;
							loginAccount.save();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// CLOSEDLG is posted before LOGINOUT so the dialog is dismissed before the
						// activity finishes.
						handle.sendEmptyMessage(CLOSEDLG);
						handle.sendEmptyMessage(LOGINOUT);
					}
				}).start();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request 4 does any work.
		if (requestCode == 1 && data != null)
		{
		}
		else if (requestCode == 2)
		{
			
		}
		else if (requestCode == 3)
		{
			
		}
		else if (requestCode == 4)
		{
			// The count is refreshed whatever resultCode the clear screen returned, and result 12
			// is set for this screen's caller.
			List<EmailMessageModel> allEmail = account.getAllEmail();
			int count = allEmail == null ? 0 : allEmail.size();
			tbcleanMail.setText(count + "封");
			Intent intent = new Intent();
			setResult(12, intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
