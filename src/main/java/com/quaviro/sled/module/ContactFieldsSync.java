/*
 * Downloads the field definitions for the "user" entity from the meta fields endpoint and replaces
 * the locally stored EntityFieldModel rows for that entity with them. syncFieldsData decides
 * whether to hold ContactApi.SYNC_LOCK, the monitor shared with the other contact sync classes,
 * and initDataFirst does the request and the database rewrite.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.EntityFieldModel;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFieldsSync {
	
	public static void syncFieldsData(boolean lock) throws Throwable {
		try {
			if(lock) {
				synchronized (ContactApi.SYNC_LOCK) {
					initDataFirst();
				}
			} else {
				initDataFirst();
			}
		} catch(Throwable e) {
			e.printStackTrace();
			throw new CustomException("同步扩展字段失败！");
		}
	}

	protected static void initDataFirst() throws Throwable {
		LogPrint.error("CONTACT_SYNC_TAG", "INIT_FIELDS");
		long startTime = System.currentTimeMillis();
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:" + System.currentTimeMillis());
		JSONObject responseObject = HttpRequestClient.doRequest("api/user/meta/fields");
		DataResult<JSONArray> result = new DataResult<>(responseObject.toString());
		// When isS() is false, getM() becomes the exception message and no local row has been
		// touched yet.
		if(!result.isS()) 
			throw new CustomException(result.getM());
		JSONArray datas = result.getR();
		long endTime = System.currentTimeMillis();
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:" + System.currentTimeMillis());
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:" + (endTime - startTime));
		try {
			startTime = System.currentTimeMillis();
			LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:" + System.currentTimeMillis());
			ActiveAndroid.beginTransaction();
			// Only rows tagged "user" are removed, and each row saved below is tagged "user"
			// again, so fields stored for other entity names survive.
			new Delete().from(EntityFieldModel.class).where("entityName=?","user").execute();
			for(int i= 0, size = datas.length() ; i< size; i++ ) {
				JSONObject data = datas.getJSONObject(i);
				EntityFieldModel model = new EntityFieldModel();
				model.loadFromJSONObject(data);
				model.setEntityName("user");
				model.save();
			}
			ActiveAndroid.setTransactionSuccessful();
			endTime = System.currentTimeMillis();
			LogPrint.error("CONTACT_SYNC_TAG", "DB_END:" + System.currentTimeMillis());
			LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:" + (endTime - startTime));
		} finally {
			// If any step threw before setTransactionSuccessful, ending the transaction here rolls
			// back the delete, leaving the previous fields in place.
			ActiveAndroid.endTransaction();
		}
	}
}
