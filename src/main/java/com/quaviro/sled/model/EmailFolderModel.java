/*
 * Persists a mail folder row with its account, sort position and isCheck flag, and resolves it to
 * the matching IMAP folder on the store held by LoginEnvironment. If needed, it connects that
 * store and opens the folder read-write before returning it.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.util.LogPrint;
import com.sun.mail.imap.IMAPFolder;

import javax.mail.Folder;
import javax.mail.MessagingException;

@Table(name = "EmailFolder")
public class EmailFolderModel extends Model {
	@Column(name = "folderName")
	public String folderName;
	@Column(name = "sortIndex")
	public int sortIndex;
	@Column(name = "emailAccount")
	public String emailAccount;
	@Column(name = "isCheck")
	public boolean isCheck;
	
	/**
	 * Returns null when no store exists yet, or when connecting, the lookup or the IMAPFolder cast
	 * throws. A failed open is only printed, so the folder can come back closed.
	 */
	public IMAPFolder getServerIMAPFolder() {
		if (LoginEnvironment.getInstance().store == null) {
			// 还未登录
			return null;
		} else {
			IMAPFolder folder = null;
			try {
				// 未读邮件和收件箱都对应服务端的INBOX
				if (folderName.equals("未读邮件") || folderName.equals("收件箱")) {
					// Both local names "未读邮件" and "收件箱" are rewritten in the field itself, so
					// after this call the model's folderName stays "INBOX".
					folderName = "INBOX";
				}
				if (!LoginEnvironment.getInstance().store.isConnected()) {
					LoginEnvironment.getInstance().store.connect();
				}
				folder = (IMAPFolder) LoginEnvironment.getInstance().store.getFolder(folderName);
			} catch (Exception e) {
				LogPrint.debug("获取文件夹失败:" + folderName, e.getMessage());
			}
			if (folder != null && !folder.isOpen()) {
				try {
					folder.open(Folder.READ_WRITE);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}

			return folder;
		}
	}
}
