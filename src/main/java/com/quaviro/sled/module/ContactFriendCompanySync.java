/*
 * Replaces the local FriendCompanyModel table with the list returned by the getEnterpriseFriends
 * query and reports progress through a ContactApi.DataSyncListener. Each entry point comes in a
 * locking and a non-locking form keyed on ContactApi.SYNC_LOCK. syncFriendCompanyDataWithoutLock
 * wraps the update in a check that the same user is logged in before and after it, and
 * updateFriendCompanyDataWithoutLock does the HTTP call, the transactional delete-and-insert and
 * the change notification.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.FriendCompanyModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFriendCompanySync {

	public static void syncFriendCompanyData(boolean lock, ContactApi.DataSyncListener lis) throws Throwable {
		if(lock) {
			synchronized (ContactApi.SYNC_LOCK) {
				syncFriendCompanyDataWithoutLock(lis);
			}
		} else {
			syncFriendCompanyDataWithoutLock(lis);
		}
	}
	public static void syncFriendCompanyDataWithoutLock(ContactApi.DataSyncListener lis) throws Throwable {
		// A null listener is replaced by a default instance so the progress calls further down
		// need no null checks.
		if(lis == null)
			lis = new ContactApi.DataSyncListener();
		IAuthApi rmsAuthApi = ModuleApiManager.getAuthApi();
		if(rmsAuthApi.getLoginInfo() == null)
			throw new CustomException("login cancel");
		// The user id is captured before the update so the check after it detects a logout or a
		// switch to another account made while the request ran; either case throws "login cancel"
		// after the new data was already written.
		String userId = rmsAuthApi.getLoginInfo().getUserId();
		updateFriendCompanyData(false, lis);
		if(rmsAuthApi.getLoginInfo() == null || !rmsAuthApi.getLoginInfo().getUserId().equals(userId))
			throw new CustomException("login cancel");
	}
	public static void updateFriendCompanyData(boolean lock, ContactApi.DataSyncListener lis) throws Throwable {
		if(lock) {
			synchronized (ContactApi.SYNC_LOCK) {
				updateFriendCompanyDataWithoutLock(lis);
			}
		} else {
			updateFriendCompanyDataWithoutLock(lis);
		}
	}
	public static void updateFriendCompanyDataWithoutLock(ContactApi.DataSyncListener lis) throws Throwable {
		LogPrint.error("CONTACT_SYNC_TAG", "UPDATE_COMPANY");
		long startTime = System.currentTimeMillis();
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:" + System.currentTimeMillis());
		JSONObject responseObject = HttpRequestClient.doRequest("odata/getEnterpriseFriends?$format=json", HttpRequest.HttpType.GET, null, null);
		long endTime = System.currentTimeMillis();
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:" + System.currentTimeMillis());
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:" + (endTime - startTime));
		// The payload is a string under the "getEnterpriseFriends" key of the response and is
		// parsed by DataResult; if the key is absent, getString throws before anything is deleted.
		DataResult<JSONArray> result = new DataResult<>(responseObject.getString("getEnterpriseFriends"));
		if(!result.isS())
			throw new Exception(result.getM());
		JSONArray datas = result.getR();
		try {
			startTime = System.currentTimeMillis();
			final int total = datas.length();
			LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:" + System.currentTimeMillis());
			ActiveAndroid.beginTransaction();
			// Every stored company is deleted, not only changed ones, so once the transaction
			// commits the table holds exactly the downloaded list.
			new Delete().from(FriendCompanyModel.class).execute();
			final int size = datas.length();
			int i = 0;
			for(; i<size; i++) {
				JSONObject data = datas.getJSONObject(i);
				FriendCompanyModel model = new FriendCompanyModel();
				model.loadFromJSONObject(data);
				model.save(false);
				// Progress is passed as items done and total, e.g. after the third of 10 companies
				// this calls getProgress(3, 10).
				lis.onChanged(StringUtil.format(UITools.getLocaleTextResource(R.string.being_sync_business_data), Util.getProgress(i+1,total)));
			}
			ActiveAndroid.setTransactionSuccessful();
			// Listeners of FriendCompanyModel are notified only after the whole list was saved and
			// the transaction marked successful.
			Model.notifyChange(FriendCompanyModel.class);
			endTime = System.currentTimeMillis();
			LogPrint.error("CONTACT_SYNC_TAG", "DB_END:" + System.currentTimeMillis());
			LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:" + (endTime - startTime));
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

}
