/*
 * Stores and restores microblog drafts. A TweetInfo is turned into Java-serialized bytes encoded
 * as Base64 text, and that text is kept in a DraftModel saved through DraftOperateApi. Reading
 * goes the other way: drafts loaded by user, or by user and date, are decoded back into TweetInfo
 * objects in the order the API returns them. A draft's title is derived from its content, its
 * pictures or its location.
 */
package com.quaviro.sled.blog;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.dao.DraftOperateApi;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DraftModel;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class DraftsUtil {

	public static void saveDraftInTweet(String draftId,String userId,int type,TweetInfo tweetInfo,String date){
		DraftModel draftModel = new DraftModel();
		String data = tweetToString(tweetInfo);
		draftModel.setDraftId(draftId);
		draftModel.setUserId(userId);
		draftModel.setDraftType(type);
		draftModel.setDraftTitle(generateTitle(tweetInfo));
		draftModel.setDraftData(data);
		draftModel.setDraftDate(date);
		DraftOperateApi.saveDraft(draftModel);
	}
	
	/**
	 * Picks the first available of text content, pictures and location. For example, blank content
	 * with two pictures gives the localized picture label in angle brackets, and blank content
	 * with no pictures but a location gives <label:location>.
	 */
	private static String generateTitle(TweetInfo tweetInfo) {
		if(!StringUtil.isNullOrWhiteSpace(tweetInfo.getContent())) {
			return tweetInfo.getContent();
		} else if(tweetInfo.getTweetPics().size() > 0) {
			return "<"+UITools.getLocaleTextResource(R.string.picture_draft)+">";
		} else if(tweetInfo.getLocation() != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("<"+UITools.getLocaleTextResource(R.string.location)+":");
			sb.append(tweetInfo.getLocation());
			sb.append(">");
			return sb.toString();
		} else {
			return "<"+UITools.getLocaleTextResource(R.string.dynamic_draft)+">";
		}
	}

	public static ArrayList<TweetInfo> getTweetInfoByUserId(String userId){
		ArrayList<TweetInfo> tweetList = new ArrayList<>();
		List<DraftModel> draftList = DraftOperateApi.getDraftsByUserId(userId);
		// A draft whose data fails to decode adds a null entry, so the result keeps one element
		// per stored draft.
		for (DraftModel model: draftList) {
			TweetInfo tweet = StringTotweet(model.getDraftData());
			tweetList.add(tweet);
		}
		return tweetList;
	}

	public static ArrayList<TweetInfo> getTweetInfoByUserDate(String userId,String date){
		ArrayList<TweetInfo> tweetList = new ArrayList<>();
		List<DraftModel> draftList = DraftOperateApi.getDraftsByUserDate(userId, date);
		for (DraftModel model: draftList) {
			TweetInfo tweet = StringTotweet(model.getDraftData());
			tweetList.add(tweet);
		}
		return tweetList;
	}

	/**
	 * Returns null when serialization throws, and that null becomes the stored draft data.
	 */
	public static String tweetToString(TweetInfo tweetInfo){
		String data = null;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(tweetInfo);
			data=new String(Base64.encodeBase64(baos.toByteArray()));//要保存的字符串
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Every decoding failure is printed and swallowed, and the method returns null instead of
	 * throwing.
	 */
	public static TweetInfo StringTotweet(String data){
		TweetInfo tweetInfo = null;
		byte[] mobileBytes=Base64.decodeBase64(data.getBytes());
		ByteArrayInputStream bais=new ByteArrayInputStream(mobileBytes);
		ObjectInputStream bis = null;
		try {
			bis = new ObjectInputStream(bais);
			try {
				tweetInfo = (TweetInfo) bis.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tweetInfo;
	}

}
