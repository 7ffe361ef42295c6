/*
 * Represents one mail message both as an EmailMessage table row and as a Parcelable passed between
 * Android components. It also carries in-memory attachment data that is neither stored as columns
 * nor parcelled. Attachment descriptions given through setAttachments become
 * EmailAttachmentFileModel objects in attachmentModels, and saveAttachmentModels writes them,
 * keyed by the message UID and account. getUID assigns a random UID to messages that have none, so
 * attachment keys, equality and hashing depend on whether it has been called. Static helpers count
 * and delete cached rows per account, folder or UID.
 */
package com.quaviro.sled.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.sled.util.Util;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

@Table(name = "EmailMessage")
public class EmailMessageModel extends Model implements Parcelable,Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * UID
	 */
	@Column(name = "UID")
	private long UID;


	/**
	 * 服务端的邮件ID
	 */
	@Column(name = "messageID")
	private String messageID;

	/**
	 * 发件人
	 */
	@Column(name = "fromWho")
	private String fromWho;
	/*
	 * 收件人
	 */
	@Column(name = "toWho")
	private String toWho;
	/*
	 * cc
	 */
	@Column(name = "cc")
	private String cc;
	/*
	 * bcc
	 */
	@Column(name = "bcc")
	private String bcc;
	/*
	 * 主题
	 */
	@Column(name = "subject")
	private String subject;
	/*
	 * 发送时间
	 */
	@Column(name = "sentdata")
	private Date sentdata= null;
	@Column(name = "content")
	private String content;
	
	/*
	 * 是否回复标志
	 */
	@Column(name = "isReplysign")
	private boolean isReplysign;
	
	
	/*
	 * 是否html内容
	 */
	@Column(name = "isHtml")
	private boolean isHtml;
	
	/*
	 * 是否新邮件
	 */
	@Column(name = "isNew")
	private boolean isNew;
	
	/*
	 * 是否是搜索的结果
	 */
	@Column(name = "isSearchResult")
	private boolean isSearchResult;
	
	/*
	 * 是否有附件
	 */
	@Column(name = "hasAttchment")
	private boolean hasAttchment;
	
	/*
	 * 是否是草稿
	 */
	@Column(name = "isLoacalDraft")
	private boolean isLoacalDraft;
	
	@Column(name = "charset")
	private String charset;
	
	/**
	 * 邮箱账户
	 */
	@Column(name = "emailAccount")
	private String emailAccount;
	
	/**
	 * 所在文件夹
	 */
	@Column(name = "emailBox")
	private String emailBox;
	
	/**
	 * 接收时间
	 */
	@Column(name = "receivedDate")
	private Date receivedDate;
	
	/**
	 * 邮件序号
	 */
	@Column(name = "msgNumber")
	private int msgNumber;

	/**
	 * 邮件的本地附件
	 */
	private ArrayList<String[]> attachments;
	
	/**
	 * 邮件的本地附件大小
	 */
	private ArrayList<Integer> attachmentSize = new ArrayList<Integer>();
	
	
	private ArrayList<DiskModel> diskModelAttachments;

	/**
	 * 内容中的图片信息，格式为contentID,地址
	 */
	private HashMap<String, String> imageMap = new HashMap<String, String>();


	/**
	 * 邮件正文的图片附件
	 */
	private ArrayList<EmailAttachmentFileModel> contentPicList = new ArrayList<EmailAttachmentFileModel>();

	private MimeMessage message;

	private ArrayList<ArrayList<InputStream>> attachmentsInputStreamsList = new ArrayList<ArrayList<InputStream>>();
	
	// 实例化List集合
	private List<EmailAttachmentFileModel> attachmentModels = new ArrayList<EmailAttachmentFileModel>();
	
	public EmailMessageModel() {
	}

	/**
	 * Copies the row id mId and most fields, so the copy refers to the same stored row. Lists and
	 * the MimeMessage are shared by reference; charset, isReplysign, attachmentSize,
	 * diskModelAttachments, image data and attachment models keep their defaults.
	 */
	public EmailMessageModel(EmailMessageModel email) {
		mId = email.mId;
		messageID = email.getMessageID();
		fromWho = email.getFrom();
		toWho = email.getTo();
		cc = email.getCc();
		bcc = email.getBcc();
		subject = email.getSubject();
		sentdata = email.getSentdata();
		content = email.getContent();
		isHtml = email.isHtml();
		isNew = email.isNews();
		// getAttachments turns a null list into a new empty one, so the copy never holds null
		// here.
		attachments = email.getAttachments();
		attachmentsInputStreamsList = email.getAttachmentsInputStreamsList();
		message = email.getMessage();
		emailAccount = email.emailAccount;
		UID = email.UID;
		emailBox = email.emailBox;
		receivedDate = email.getReceivedDate();
		msgNumber = email.getMsgNumber();
		isSearchResult = email.isSearchResult;
		hasAttchment = email.hasAttchment;
		isLoacalDraft = email.isLoacalDraft;
	}

	/**
	 * Sets only sender, subject, body and sent date; everything else, UID included, keeps its
	 * default.
	 */
	public EmailMessageModel(String from, String title, String content, Date time) {
		setFrom(from);
		setSentdata(time);
		setSubject(title);
		setContent(content);
	}

	public void setEmailAccount(String account) {
		this.emailAccount = account;
	}

	/**
	 * Returns "" instead of null, as the box, sender, recipient, subject and content getters do;
	 * attachment queries and deletes bind this value.
	 */
	public String getEmailAccount() {
		return emailAccount == null ? "" : emailAccount;
	}

	public void setEmailBox(String box) {
		this.emailBox = box;
	}

	public String getEmailBox() {
		return emailBox == null ? "" : emailBox;
	}
	
	public List<EmailAttachmentFileModel> getAttachmentModels(){
		// Loads from the database only while the in-memory list is empty. An empty result leaves
		// it empty, so the query repeats on each call; a list built by setAttachments is returned
		// as is, saved or not.
		if(attachmentModels.size() == 0){
			// getUID may first assign a random UID to a model that has none.
			List<EmailAttachmentFileModel> ls = new Select().from(EmailAttachmentFileModel.class)
					.where("emailUID=? and emailAccount=?", getUID(), getEmailAccount())
					.execute();
			attachmentModels = ls;
		}
		return attachmentModels;

	}


	public ArrayList<EmailAttachmentFileModel> getContentPicList() {
		return contentPicList;
	}

	public HashMap<String, String> getImageMap() {
		return imageMap;
	}

	public void setImageMap(HashMap<String, String> imageMap) {
		this.imageMap = imageMap;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public long getUID() {

		// Example: a local draft with UID 0 gets nextInt(100000), a value from 0 to 99999, kept in
		// the field so later calls return it; a roll of 0 rolls again next call.
		if (UID == 0) {
			// 本地存储的草稿没有UID，
			// 这里如果是没有UID的对象，就生成随机的UID，用于区分邮件，
			UID = new Random().nextInt(100000);
		}
		return UID;
	}

	public void setUID(long uid) {
		this.UID = uid;
	}

	public int getMsgNumber() {
		return msgNumber;
	}

	public void setMsgNumber(int msgNumber) {
		this.msgNumber = msgNumber;
	}

	public void setAttachmentSize(ArrayList<Integer> attachmentSize) {
		this.attachmentSize = attachmentSize;
	}

	public ArrayList<Integer> getAttachmentSize() {
		return attachmentSize;
	}
	
	public ArrayList<DiskModel> getDiskModelAttachments() {
		return diskModelAttachments;
	}
	
	public void setDiskModelAttachments(ArrayList<DiskModel> diskModelAttachments) {
		this.diskModelAttachments = diskModelAttachments;
	}

	public void setMessage(MimeMessage message) {
		this.message = message;
	}

	public MimeMessage getMessage() {

		return message;
	}

	public ArrayList<ArrayList<InputStream>> getAttachmentsInputStreamsList() {
		return attachmentsInputStreamsList;
	}

	public String getFrom() {
		return fromWho == null ? "" : fromWho;
	}

	public void setFrom(String from) {
		this.fromWho = from;
	}

	public String getTo() {
		return toWho == null ? "" : toWho;
	}

	public void setTo(String to) {
		this.toWho = to;
	}

	public String getCc() {
		return cc == null ? "" : cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc == null ? "" : bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject == null ? "" : subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getSentdata() {
		return sentdata;
	}

	public void setSentdata(Date sentdata) {
		this.sentdata = sentdata;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public String getContent() {
		return content == null ? "" : content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isReplysign() {
		return isReplysign;
	}

	public void setReplysign(boolean replysign) {
		this.isReplysign = replysign;
	}

	public boolean isHtml() {
		return isHtml;
	}

	public void setHtml(boolean html) {
		this.isHtml = html;
	}

	public boolean isNews() {
		return isNew;
	}

	public void setNews(boolean news) {
		this.isNew = news;
	}
	
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public ArrayList<String[]> getAttachments() {
		return attachments == null ? new ArrayList<String[]>() : attachments;
	}

	public Boolean getIsSearchResult() {
		return isSearchResult;
	}

	public void setIsSearchResult(boolean isSearchResult) {
		this.isSearchResult = isSearchResult;
	}

	public Boolean getHasAttchment() {
		return hasAttchment;
	}

	public void setHasAttchment(boolean hasAttchment) {
		this.hasAttchment = hasAttchment;
	}

	public Boolean getIsLoacalDraft() {
		return isLoacalDraft;
	}

	public void setIsLoacalDraft(boolean isLoacalDraft) {
		this.isLoacalDraft = isLoacalDraft;
	}

	/**
	 * Wraps each name or path into a one-element array, so ["/storage/a.jpg"] becomes
	 * [["/storage/a.jpg"]]. Null or empty input returns early and leaves existing attachments
	 * untouched.
	 */
	public void setAttachments1(ArrayList<String> attachments1) {
		if (attachments1 == null || attachments1.isEmpty()) {
			return;
		}
		ArrayList<String[]> attachments2 = new ArrayList<String[]>();
		for (String string : attachments1) {
			attachments2.add(new String[] { string });
		}
		setAttachments(attachments2);
	}

	/**
	 * 组装附件，每项的第0位为文件路径或文件名
	 */
	public void setAttachments(ArrayList<String[]> attachments) {
		// The list is kept as given, not copied; null stores null and leaves attachmentModels as
		// they were.
		this.attachments = attachments;
		if(this.attachments == null){
			return;
		}
		
		// Rebuilds attachmentModels from scratch, dropping models loaded earlier by
		// getAttachmentModels.
		attachmentModels.clear();
		
		for (int i = 0; i < this.attachments.size(); i++) {
			EmailAttachmentFileModel model = new EmailAttachmentFileModel();
			// Each model is keyed by getUID, which may assign a random UID on first use.
			model.setEmailUID(getUID());
			String path = attachments.get(i)[0];
			// 判断是否为本地文件路径，来设置附件路径
			if (path.startsWith("/storage/") || path.startsWith("/system/")) {
				// 如果是，直接赋值path
				model.setSaveFileName(path);
				// For a local path like "/storage/0/a.pdf", the shown name is "a.pdf", the part
				// after the last slash, and the save name is the full path.
				model.setShowFileName(path.substring(path.lastIndexOf("/") + 1));
				File f = new File(path);
				// Size comes from the file on disk and is cast to int; File.length gives 0 when
				// the file does not exist.
				model.setFileSize((int) f.length());
			} else {
				// 不设置路径，只设置带随机后缀的文件名
				if(path != null && path.length()>0 && path.contains(".")){
					// Inserts "__" plus a random UUID before the last dot, so "report.v2.pdf"
					// becomes "report.v2__<uuid>.pdf" and each saved copy gets a distinct name.
					String fileFix = path.substring(0, path.lastIndexOf("."));
					String fix = path.substring(path.lastIndexOf("."), path.length());
					String newPath = fileFix+"__" + UUID.randomUUID().toString() + fix;
					model.setSaveFileName(newPath);
				}else{
					// Without a dot, the name is dropped from the save name, so "notes" becomes
					// "__<uuid>"; the shown name still reads "notes".
					String newPath = "__" + UUID.randomUUID().toString();
					model.setSaveFileName(newPath);
				}
				
				// Sizes are used only when attachmentSize holds exactly one entry per attachment,
				// matched by index; otherwise setFileSize is not called.
				if (attachmentSize != null && attachmentSize.size() == attachments.size()) {
					model.setFileSize(attachmentSize.get(i));
				}
				model.setShowFileName(path);
			}
			
			// Uses the raw emailAccount field, so null passes through rather than "".
			model.setEmailAccount(emailAccount);
			model.setFromWhoAccount(getFrom());
			attachmentModels.add(model);
		}
	}

	/**
	 * Calls deleteByUid for this UID first. It then saves each model whose UID, account, save name
	 * and sender match no stored row, so an entry repeated in the list is written once.
	 */
	public void saveAttachmentModels(){
		if(attachmentModels!=null){
			EmailAttachmentFileModel.deleteByUid(getUID());
			for (int i = 0; i < attachmentModels.size(); i++) {
				EmailAttachmentFileModel item = attachmentModels.get(i);
				List<EmailAttachmentFileModel> oldItems = EmailAttachmentFileModel.getEmailAttachmentFileModel(item.getEmailUID(), item.getEmailAccount(), item.getSaveFileName(), getFrom());
				if(oldItems==null || oldItems.size()==0){
					item.save();
				}
			}
		}
	}

	/**
	 * With true, attachment rows with this UID and account are deleted first, then the message row
	 * through Model.delete; with false, attachment rows remain.
	 */
	public void delete(boolean isDelAttachment) {
		if(isDelAttachment){
			new Delete().from(EmailAttachmentFileModel.class)
			.where("emailUID=? and emailAccount=?", getUID(), getEmailAccount())
			.execute();
		}
		super.delete();
	}

	/**
	 * 得到邮箱某个文件夹的全部邮件的数量
	 *
	 * @param emailAccount
	 *            邮箱账户
	 * @param folderName
	 *            文件夹
	 * @return 邮件的数量
	 */
	public static int getSize(String emailAccount, String folderName) {
		return new Select().from(EmailMessageModel.class).where("emailAccount=? AND emailBox=?", emailAccount, folderName).count();
	}

	/**
	 * 删除一封未读邮件
	 *
	 * @param mailID
	 *            邮件的唯一id
	 */
	public static void deleteUnReadEmailByUID(long mailID, String emailAccount) {
		// Only removes the row filed under the "未读邮件" box; the same UID in other boxes remains.
		new Delete().from(EmailMessageModel.class).where("UID=? AND emailBox='未读邮件' AND emailAccount=?", mailID, emailAccount).execute();
	}

	/**
	 * 删除邮箱账户下的所有邮件缓存
	 *
	 * @param emailAccount
	 *            邮箱账户
	 */
	public static void deleteAll(String emailAccount) {
		// Attachment rows go before message rows, both selected by account alone.
		new Delete().from(EmailAttachmentFileModel.class).where("emailAccount=?", emailAccount).execute();
		new Delete().from(EmailMessageModel.class).where("emailAccount=?", emailAccount).execute();
	}

	/**
	 * 根据UID删除邮箱账户下的邮件缓存
	 *
	 * @param uid
	 *            邮件的UID
	 * @param monitoringMailBox
	 *            邮箱账户
	 */
	public static void deleteEmailByUID(long uid, String monitoringMailBox) {
		// Removes message rows for this UID in every box of the account but leaves attachment rows
		// in place.
		new Delete().from(EmailMessageModel.class).where("UID=? AND emailAccount=?", uid, monitoringMailBox).execute();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor field by field, so a
		// new field goes in both places at the same position. The raw UID is written, so 0 stays
		// 0.
		dest.writeLong(UID);
		dest.writeString(messageID);
		dest.writeString(fromWho);
		dest.writeString(toWho);
		dest.writeString(cc);
		dest.writeString(bcc);
		dest.writeString(subject);
		// A null date is written as 0, which the reader turns into Date(0), the epoch, not null;
		// receivedDate below works the same way.
		dest.writeLong(sentdata == null ? 0 : sentdata.getTime());
		dest.writeString(content);
		dest.writeByte((byte) (isReplysign ? 1 : 0));
		dest.writeByte((byte) (isHtml ? 1 : 0));
		dest.writeByte((byte) (isNew ? 1 : 0));
		dest.writeByte((byte) (isSearchResult ? 1 : 0));
		dest.writeByte((byte) (hasAttchment ? 1 : 0));
		dest.writeByte((byte) (isLoacalDraft ? 1 : 0));
		dest.writeString(charset);
		dest.writeString(emailAccount);
		dest.writeString(emailBox);
		dest.writeLong(receivedDate != null ? receivedDate.getTime() : 0);
		dest.writeInt(msgNumber);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android rebuilds instances from a Parcel through this CREATOR, which calls the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<EmailMessageModel> CREATOR = new Parcelable.Creator<EmailMessageModel>() {
		@Override
		public EmailMessageModel[] newArray(int size) {
			return new EmailMessageModel[size];
		}

		@Override
		public EmailMessageModel createFromParcel(Parcel in) {
			return new EmailMessageModel(in);
		}
	};

	public EmailMessageModel(Parcel in) {
		this.UID = in.readLong();
		this.messageID = in.readString();
		this.fromWho = in.readString();
		this.toWho = in.readString();
		this.cc = in.readString();
		this.bcc = in.readString();
		this.subject = in.readString();
		this.sentdata = new Date(in.readLong()) ;
		this.content = in.readString();
		this.isReplysign =in.readByte() != 0;
		this.isHtml = in.readByte() != 0;
		this.isNew = in.readByte() != 0;
		this.isSearchResult = in.readByte() != 0;
		this.hasAttchment = in.readByte() != 0;
		this.isLoacalDraft = in.readByte() != 0;
		this.charset = in.readString();
		this.emailAccount = in.readString();
		this.emailBox = in.readString();
		this.receivedDate = new Date(in.readLong()) ;
		this.msgNumber = in.readInt();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		EmailMessageModel email = (EmailMessageModel) o;
		
		// Two models without UID are equal when their messageIDs are, and TextUtils.equals treats
		// two nulls as equal. Otherwise the UIDs decide, so a model with UID 0 never equals one
		// with a UID.
		if(UID == 0 && email.UID == 0){
			return TextUtils.equals(messageID, email.messageID);
		}
		
		if(UID != 0 && email.UID != 0 && messageID == null && email.messageID == null){
			return UID == email.UID;
		}

		return UID == email.UID;
	}
	
	@Override
	public int hashCode() {
		// Mirrors equals: with UID 0 and a non-empty messageID the hash comes from messageID,
		// otherwise from UID. A model changes its hash once getUID assigns it a random UID.
		if(UID == 0 && (!TextUtils.isEmpty(messageID))){
			return Util.hash(messageID);
		}
		
		return Util.hash(UID);
	}
}
