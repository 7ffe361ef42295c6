/*
 * Lets the user choose and reorder which mail folders to show, and returns the chosen folder names
 * to the caller. onCreate loads the folders saved for the current account, then a worker thread
 * logs in and fetches the server's root folder. Messages posted through EmailHandle drive the
 * rest: GETFOLDER starts a second thread that walks the folder tree, and SHOWFOLDER merges the
 * server folders with the saved check state and order and fills the drag-sort list. dataSrc is
 * shared by the adapter, the drop listener and setResult, which writes it back when the user
 * leaves by the back view or the back key.
 */
package com.quaviro.sled.email.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.dslv.DragSortListView;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.utils.ConnUtil;
import com.quaviro.sled.email.utils.EmailHandle;
import com.quaviro.sled.email.utils.SortEamailFolderByOrderIndex;
import com.quaviro.sled.model.EmailFolderModel;
import com.quaviro.sled.util.LogPrint;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.Collections;

import javax.mail.Folder;

public class EmailFolderSelectedActivity extends ListActivity implements
		EmailHandle.IHandleMessage {

	private FolderListAdapter adapter;
	private EmailHandle handle;
	private String loginUser;
	
	private View backView;
	/**
	 * Starts as the rows saved for this account; SHOWFOLDER refills it in place with the merged
	 * server list, which the adapter then shows and the drop listener reorders.
	 */
	private ArrayList<EmailFolderModel> dataSrc = new ArrayList<EmailFolderModel>();
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_activity_folderselected);
		initViews();
		initListenners();
		initData();
		
		// Without a network only the toast is shown and no adapter is ever set, so setResult later
		// leaves the saved rows untouched.
		boolean networkAvailable =ConnUtil.isNetworkAvailable(getBaseContext());
		if(!networkAvailable)
		{
			Toast.makeText(getBaseContext(),"当前网络不可用", Toast.LENGTH_SHORT).show();
		}
		else
		{
			new Thread(new Runnable() {						
				@Override
				public void run() {
					handle.sendEmptyMessage(SHOWDIALOG);		
					try {
						// The store lives on the shared LoginEnvironment, so a session opened
						// earlier is reused and only reconnected if it has dropped.
						if(LoginEnvironment.getInstance().store==null)
						   LoginEnvironment.getInstance().store = ConnUtil.login(LoginEnvironment.getInstance().getCurrentLoginUser(), LoginEnvironment.getInstance().getCurrentLoginPassword());
						
						if(!LoginEnvironment.getInstance().store.isConnected())
							LoginEnvironment.getInstance().store.connect();
						
						// rootFolder must be set before GETFOLDER is sent, because the next thread
						// reads it; any exception here only closes the dialog and nothing is
						// listed.
						rootFolder = (IMAPFolder) LoginEnvironment.getInstance().store.getDefaultFolder();
				 		handle.sendEmptyMessage(GETFOLDER);
					} catch (Exception E) {
						E.printStackTrace();
						handle.sendEmptyMessage(CLOSEDIALOG);		
					}
				}
			}).start();	
		}
	}
	@Override
	public DragSortListView getListView() {
		return (DragSortListView) super.getListView();
	}
	protected void initViews() {
		backView = findViewById(R.id.back_view);	
		handle = new EmailHandle(this);
		handle.notify = this;
	}
	protected void initListenners() {
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setResult runs before finish so the caller receives the selection and the order
				// gets written.
				setResult();
				EmailFolderSelectedActivity.this.finish();
			}
		});
	}
	@Override
	public void onBackPressed() {
		setResult();
		super.onBackPressed();
	}
	/**
	 * A failed query leaves an empty list, so every server folder then keeps its default check
	 * state and index.
	 */
	protected void initData() {
		loginUser= LoginEnvironment.getInstance().getCurrentLoginUser();
		try
		{
			dataSrc = (ArrayList<EmailFolderModel>) new Select().from(EmailFolderModel.class).
					where("emailAccount=?",LoginEnvironment.getInstance().getCurrentLoginUser()).execute();
		}catch(Exception E)
		{
			dataSrc = new ArrayList<EmailFolderModel>();
			E.printStackTrace();
		}
	}			
	/**
	 * Message codes handled on the UI thread by handleMessage; the worker threads only post these
	 * codes and never touch views.
	 */
	private final int SHOWDIALOG = 3;
	private final int CLOSEDIALOG = 4;
	private final int GETFOLDER = 5;
	private final int SHOWFOLDER = 6;

	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {	
				case SHOWDIALOG:
					// The dialog is built once; a second SHOWDIALOG while it is visible only
					// changes its text.
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(this);
						mProgressDialog.setTitle("温馨提示");
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setCanceledOnTouchOutside(true);

						String msgPane = "正在加载服务器文件夹...";
						mProgressDialog.setMessage(msgPane);
					}
					if (mProgressDialog.isShowing()) {
						String msgPane = "正在读取数据...";
						mProgressDialog.setMessage(msgPane);
					}
					else
					mProgressDialog.show();
					break;
				case CLOSEDIALOG:
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					break;
				// Listing folders is network work, so it is moved off the UI thread again.
				case GETFOLDER:
					getFolderOnThread();				
					break;
					
				case SHOWFOLDER:
					// The unread and inbox entries come first with indexes 0 and 1 and are always
					// checked; server folders matching them are skipped below so each appears
					// once.
					ArrayList<EmailFolderModel> serverFolders = new ArrayList<EmailFolderModel>();
					EmailFolderModel unread = new EmailFolderModel();
					unread.folderName ="未读邮件";
					unread.isCheck =true;
					unread.sortIndex = 0;
					
					EmailFolderModel inbox = new EmailFolderModel();
					inbox.folderName ="收件箱";
					inbox.isCheck =true;
					inbox.sortIndex = 1;

					serverFolders.add(unread);
					serverFolders.add(inbox);
					
					 for(int i=0;i<folderArrayList.size();i++ ){
						 Folder folder = folderArrayList.get(i);
						 String folderName =folder.getFullName();
						 if(folderName.contains("未读邮件") ||folderName.contains("收件箱")||folderName.toUpperCase().equals("INBOX"))
							 continue;
						 else
						 {
							 // English names of common folders are replaced with display labels
							 // before matching, because the saved rows store the labels.
							 if(folderName.toLowerCase().equals("drafts"))
								 folderName ="草稿箱";
							 if(folderName.toLowerCase().equals("junk"))
								 folderName ="垃圾箱";
							 if(folderName.toLowerCase().equals("sent messages"))
								 folderName ="已发送";
							 if(folderName.toLowerCase().equals("deleted messages"))
								 folderName ="已删除";
							 
							 EmailFolderModel emailFolderModel = new EmailFolderModel();
							 emailFolderModel.folderName = folderName;
							 // New folders get 1000 plus their position in the walk, so the fourth
							 // folder walked gets 1003, well above the pinned 0 and 1. If several
							 // saved rows share the name, the last one wins.
							 emailFolderModel.sortIndex = 1000+i;
							 // keep the check state and order saved locally for this folder
							 for(EmailFolderModel entity : dataSrc)
							 {
								if(emailFolderModel.folderName.equals(entity.folderName))
								{
									emailFolderModel.isCheck = entity.isCheck;
									emailFolderModel.sortIndex = entity.sortIndex;
								}
							 }
							 serverFolders.add(emailFolderModel);
						 }
						 
					 }
					 // dataSrc is refilled in place rather than replaced, so the adapter built
					 // next and the drop listener work on the same list object.
					 Collections.sort(serverFolders,new SortEamailFolderByOrderIndex());
					 dataSrc.clear();
					 dataSrc.addAll(serverFolders);
					adapter= new FolderListAdapter(dataSrc);
					setListAdapter(adapter);

					
					// The drop listener is attached only once the list holds data.
					DragSortListView dslv = getListView();
					dslv.setDropListener(onDrop);
					dslv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					
					break;				
		}
	}

	
	private void getFolderOnThread()
	{	
		new Thread(new Runnable() {									
			@Override
			public void run() {
				getFolder(rootFolder);
				// The whole tree has been walked before this message is sent, so folderArrayList
				// is complete when SHOWFOLDER reads it; a failure anywhere in the walk shows
				// nothing and only closes the dialog.
				handle.sendEmptyMessage(folderListFailed ? CLOSEDIALOG : SHOWFOLDER);
			}
		}).start();	
	}
	private IMAPFolder rootFolder;
	private volatile boolean folderListFailed = false;
   /**
    * Walks the tree depth first and adds each folder after its children. An exception at one
    * folder sets folderListFailed and ends that branch only; the caller's loop carries on with the
    * siblings.
    */
   private void getFolder(Folder folder){		
		if(folder==null)
			return;			
		else
		{
			try {				
				Folder[] children ;
				// some servers list all folders, others only the subscribed ones
				if(loginUser.contains("@163.com") || loginUser.contains("@mail.example"))
					children = folder.list();
				else
				   children = folder.listSubscribed();					
				   if(children!=null && children.length>0)
				   {
					  for(Folder tempFolder:children)					  
						   getFolder(tempFolder);   
				   }				
				 // Folders with an empty full name, such as the IMAP default root, are left out.
				 if(!folder.getFullName().equals(""))
				   folderArrayList.add(folder);
				
			} catch (Exception E) {
				folderListFailed = true;
				E.printStackTrace();
			}
		}	
	}
   
   /**
    * Filled by the walk thread and read on the UI thread after SHOWFOLDER arrives; volatile covers
    * only the reference, not the list's contents.
    */
   volatile ArrayList<Folder> folderArrayList = new ArrayList<Folder>();
	
	  /**
	   * Shows each folder with an icon, name and checkbox; it holds dataSrc itself, so moves by
	   * the drop listener and checkbox clicks show up after notifyDataSetChanged.
	   */
	  public class FolderListAdapter extends BaseAdapter{
		  ArrayList<EmailFolderModel> dataList = new ArrayList<EmailFolderModel>();
		  
			FolderListAdapter(ArrayList<EmailFolderModel> dataList )
			{
				this.dataList = dataList;			
			}
			@Override
			public int getCount() {		
				if(dataList == null)
					return 0;
				return dataList.size();
			}

			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null ;
				String folderName;
				if (convertView == null) {
					convertView = LayoutInflater.from(EmailFolderSelectedActivity.this).inflate(
							R.layout.folderselected_item, null);
					holder = new ViewHolder();
					holder.name = (TextView) convertView.findViewById(R.id.folder_name);
					holder.iconView = (ImageView) convertView.findViewById(R.id.folder_ico);
					holder.dragView = (ImageView) convertView.findViewById(R.id.drag_handle);
					holder.checkBox = (CheckBox)convertView.findViewById(R.id.folder_check);					
					holder.checkBox.setOnClickListener(onCheckBoxClickListener);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			
				// A row named INBOX is shown with the inbox label, so the icon and checkbox rules
				// below see the label.
				EmailFolderModel item = dataList.get(position);
				if(item.folderName.equals("INBOX"))
					folderName = "收件箱";
				else
					folderName = item.folderName;
					
				holder.iconView.setImageResource(getFolderIcon(folderName));
				holder.name.setText(folderName);				
				
				// Names containing the unread or inbox labels are shown checked and cannot be
				// unchecked, matching setResult, which puts both into the result whatever their
				// state.
				if(!folderName.contains("未读") && !folderName.contains("收件箱"))
				{
					holder.checkBox.setChecked(item.isCheck);
					holder.checkBox.setEnabled(true);
				}					
				else
				{
					holder.checkBox.setChecked(true);
					holder.checkBox.setEnabled(false);
				}
				// The row's model rides on the checkbox tag so the click listener updates the
				// right entry even after the view is recycled for another position.
				holder.checkBox.setTag(item);
				
				convertView.setTag(holder);
				
				return convertView;
			}
			private final class ViewHolder {
				private TextView name;
				private ImageView iconView;
				private ImageView dragView;		
				private CheckBox checkBox;
			}
			/**
			 * Labels are matched by substring in this order, so the first match picks the icon;
			 * unmatched names fall back to the inbox icon.
			 */
			private int getFolderIcon(String filename) {
				if(filename.contains("收件") || filename.contains("标星")) {
					return R.drawable.inbox;
				} else if(filename.contains("未读邮件")) {
					return R.drawable.unread;
				} else if(filename.contains("已发送")) {
					return R.drawable.outbox;
				} else if(filename.contains("草稿箱")) {
					return R.drawable.draft;
				} else if(filename.contains("已删除")) {
					return R.drawable.deletemenu;
				} else {
					return R.drawable.inbox;
				}
			}
			
		   protected View.OnClickListener onCheckBoxClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox)v;
					EmailFolderModel item= (EmailFolderModel) v.getTag();
					item.isCheck = checkBox.isChecked();
				}
			};
		}
	  // the unread and inbox folders stay pinned and cannot be moved
	  private DragSortListView.DropListener onDrop =new DragSortListView.DropListener() {      
			@Override
		    public void drop(int from, int to) {
				// A drop onto or from a pinned row only redraws the list, which puts the dragged
				// row back. Otherwise the item moves: with [unread, inbox, A, B, C], dropping from
				// 2 to 4 removes A and inserts it at 4, giving [unread, inbox, B, C, A].
				if (from != to) {
					if (adapter != null) {						
		                DragSortListView list = getListView();
		                EmailFolderModel item = dataSrc.get(from);
		                EmailFolderModel toItem = dataSrc.get(to);
		                if(item.folderName.contains("未读") || item.folderName.contains("收件箱") ||
		                		toItem.folderName.contains("未读")||toItem.folderName.contains("收件箱"))
		                {
		                	adapter.notifyDataSetChanged();
		                }
		                else
		                {
		                	dataSrc.remove(item);
		                	dataSrc.add(to,item);
		                	adapter.notifyDataSetChanged();
		                	LogPrint.debug("DSLV", "Selected item is " + list.getCheckedItemPosition());
		                }  
		            }
		        }
		    }
		};		
		
		/**
		 * Builds the result from the unread and inbox labels followed by each checked folder name
		 * not already present, in the current list order. Inside one transaction it also deletes
		 * this account's saved rows and saves the pinned entries and the list in its on-screen
		 * order.
		 */
		protected void setResult(){
			ArrayList<String> selectBox =new ArrayList<String>();
			selectBox.add("未读邮件");
			selectBox.add("收件箱");
			ActiveAndroid.beginTransaction();
			// Saved rows are rewritten only once the list has been rebuilt from the server.
			boolean rebuilt = adapter != null;
			if (rebuilt)
				new Delete().from(EmailFolderModel.class).where("emailAccount=?", this.loginUser).execute();
			
			EmailFolderModel unread = new EmailFolderModel();
			unread.sortIndex = 0;
			unread.folderName ="未读邮件";
			unread.emailAccount = this.loginUser;
			if (rebuilt)
				unread.save();
			
			EmailFolderModel inbox = new EmailFolderModel();
			inbox.sortIndex = 1;
			inbox.folderName ="收件箱";
			inbox.emailAccount = this.loginUser;
			if (rebuilt)
				inbox.save();

			for(int i=0; i <dataSrc.size();i++)
			{
				EmailFolderModel emailFolderModel = dataSrc.get(i);
				// Indexes start at the list size, so a list of five gets 5 to 9, above the pinned
				// 0 and 1 and, for lists of a few hundred or fewer, below the 1000-based defaults
				// that SHOWFOLDER gives new folders.
				emailFolderModel.sortIndex = dataSrc.size()+i;
				emailFolderModel.emailAccount = this.loginUser;
				if (rebuilt)
					emailFolderModel.save();
				
				String str =emailFolderModel.folderName;
				//取出已选择的对象
				if(!selectBox.contains(str) && emailFolderModel.isCheck )
					selectBox.add(str);
			}
			

			ActiveAndroid.setTransactionSuccessful();
			ActiveAndroid.endTransaction();
			Intent intent =new Intent();
			// The caller reads the chosen names under the key selectBox.
			intent.putStringArrayListExtra("selectBox", selectBox);
			
			setResult(RESULT_OK,intent);
		}
		
}
