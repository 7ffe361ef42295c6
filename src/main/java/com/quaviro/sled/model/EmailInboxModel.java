/*
 * Stores received mail rows keyed by emailId and links them to recipient rows in the To, Cc and
 * Bcc tables through that same id. Deleting is soft: rows are flagged with isDelete instead of
 * removed. Content observers of the EmailInbox URI are then notified, and a local broadcast tells
 * listeners which id went away.
 */
package com.quaviro.sled.model;

import android.content.Intent;

import com.activeandroid.Cache;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.BaseApplication;

import java.util.List;

@Table(name = "EmailInbox")
public class EmailInboxModel extends EMailAddressModel {

	private static final long serialVersionUID = -7432844042173346137L;

	@Column(name = "emailId")
	protected String emailId;

	@Column(name = "subject")
	protected String subject;

	@Column(name = "content")
	protected String content;

	@Column(name = "sentDate", defalut = "0")
	protected long sentDate;

	@Column(name = "receiveDate", defalut = "0")
	protected long receiveDate;

	@Column(name = "description")
	protected String description;

	@Column(name = "isSeen")
	protected boolean isSeen;

	@Column(name = "isDelete")
	protected boolean isDelete;
	
	/**
	 * Counts rows with this emailId, so it is true for one or more matches and duplicates still
	 * report true.
	 */
	public static boolean exists(String emailId){
		return new Select()
		.from(EmailInboxModel.class)
		.where("emailId=?", emailId)
		.count() > 0;
	}
	
	/**
	 * Gives the first matching row, or null when none exists.
	 */
	public static EmailInboxModel getByEmailId(String emailId){
		return new Select()
		.from(EmailInboxModel.class)
		.where("emailId=?", emailId)
		.executeSingle();
	}

	/**
	 * Each recipient getter runs a fresh query on every call, so callers that loop should keep the
	 * returned list.
	 */
	public List<EmailToModel> getTos() {
		return new Select().from(EmailToModel.class).where("emailId=?", emailId).execute();
	}

	public List<EmailCcModel> getCcs() {
		return new Select().from(EmailCcModel.class).where("emailId=?", emailId).execute();
	}

	public List<EmailBccModel> getBccs() {
		return new Select().from(EmailBccModel.class).where("emailId=?", emailId).execute();
	}

	/**
	 * Marks every row with this emailId as deleted without removing it, so exists and getByEmailId
	 * still find it; readers that hide deleted mail have to check isDelete.
	 */
	public static void delete(String emailId) {
		new Update(EmailInboxModel.class).set("isDelete=1").where("emailId=?", emailId).execute();
		// Notify and broadcast run after the update, so listeners that reload already see the flag
		// set.
		Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(EmailInboxModel.class, null),
				null);
		Intent intent = new Intent("delete.email.ACTION");
		// Listeners read the id under the key "emialId", spelled as here; clear sends "all" under
		// the same key.
		intent.putExtra("emialId", emailId);
		BaseApplication.Instance.sendLocalBroadcast(intent);
	}
	
	public static void clear(){
		// With no where clause, this flags every row in the table, across all emailIds.
		new Update(EmailInboxModel.class).set("isDelete=1").execute();
		Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(EmailInboxModel.class, null),
				null);
		Intent intent = new Intent("delete.email.ACTION");
		intent.putExtra("emialId", "all");
		BaseApplication.Instance.sendLocalBroadcast(intent);
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getSentDate() {
		return sentDate;
	}

	public void setSentDate(long sentDate) {
		this.sentDate = sentDate;
	}

	public long getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(long receiveDate) {
		this.receiveDate = receiveDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isSeen() {
		return isSeen;
	}

	public void setSeen(boolean isSeen) {
		this.isSeen = isSeen;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
}
