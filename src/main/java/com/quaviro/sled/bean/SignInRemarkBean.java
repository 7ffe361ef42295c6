/*
 * Serializable carrier for a sign-in remark message. It holds user IDs and group IDs to share with
 * or send to, the pictures taken from the remark node, and a flag for forwarding to the microblog
 * after a roll call. The lists start null, and the setters keep the caller's list reference, so
 * later changes to that list show through the bean.
 */
package com.quaviro.sled.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * FileName: SignInRemarkBean Description: 签到备注消息
 */

public class SignInRemarkBean implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	//签到
	private ArrayList<String> shareToUserIdList;

	// 点名
	private ArrayList<String> sendMsgUserIdList;

	// 群发、各组
	private ArrayList<String> sendMsgGroupIdList;

	// 来自备注节点的图片
	private ArrayList<String> remarkPicList;

	// 是否点名后转发微博
	private boolean needTweetWb = false;

	public ArrayList<String> getShareToUserIdList() {
		return shareToUserIdList;
	}

	public void setShareToUserIdList(ArrayList<String> shareToUserIdList) {
		this.shareToUserIdList = shareToUserIdList;
	}

	public ArrayList<String> getSendMsgUserIdList() {
		return sendMsgUserIdList;
	}

	public void setSendMsgUserIdList(ArrayList<String> sendMsgUserIdList) {
		this.sendMsgUserIdList = sendMsgUserIdList;
	}

	public ArrayList<String> getSendMsgGroupIdList() {
		return sendMsgGroupIdList;
	}

	public void setSendMsgGroupIdList(ArrayList<String> sendMsgGroupIdList) {
		this.sendMsgGroupIdList = sendMsgGroupIdList;
	}

	public ArrayList<String> getRemarkPicList() {
		return remarkPicList;
	}

	public void setRemarkPicList(ArrayList<String> remarkPicList) {
		this.remarkPicList = remarkPicList;
	}

	public boolean isNeedTweetWb() {
		return needTweetWb;
	}

	public void setNeedTweetWb(boolean needTweetWb) {
		this.needTweetWb = needTweetWb;
	}
}
