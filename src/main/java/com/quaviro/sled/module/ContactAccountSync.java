/*
 * Syncs service-account records from the server into the local database and copies each account's
 * settings onto its chat conversation. A full sync fetches the whole list and, inside one
 * transaction, marks every stored account deleted and unfollowed. It then writes back what the
 * server returned and purges whatever is still marked, so the table ends up matching the response.
 * A single-account variant fetches and saves one record. Entry points take ContactApi.SYNC_LOCK
 * either always or when storageLock is true; the WithoutLock variants run without taking it.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DAccountModel_Table;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;
import com.google.gson.Gson;
import com.google.gson.extension.GsonFactory;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Update;

import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAccountSync {

    /**
     * 同步服务号数据
     */
    public static void syncAccountData(boolean storageLock, ContactApi.DataSyncListener listener) throws Throwable {
        // Passing false skips locking for callers that manage SYNC_LOCK themselves.
        if(storageLock) {
            synchronized (ContactApi.SYNC_LOCK) {
                syncAccountDataWithoutLock(listener);
            }
        }
        else {
            syncAccountDataWithoutLock(listener);
        }
    }

    public static void syncAccountDataWithoutLock(ContactApi.DataSyncListener listener) throws Throwable {
        try {
            // A null listener is replaced with a default one, so updateAccountData always gets a
            // listener for its progress calls.
            if(listener == null)
                listener = new ContactApi.DataSyncListener();
            IAuthApi authApi = ModuleApiManager.getAuthApi();
            if(authApi.getLoginInfo() == null) {
                throw new CustomException("login cancel");
            }
            // The user id is captured before the sync so the check afterwards can tell whether the
            // login ended or switched to another user in the meantime.
            String userId = authApi.getLoginInfo().getUserId();
            // Passes false, so no lock is taken here beyond what the caller already chose.
            updateAccountData(false, listener);
            if(authApi.getLoginInfo() == null
                    || !authApi.getLoginInfo().getUserId().equals(userId)) {
                throw new CustomException("login cancel");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new CustomException("同步服务号失败！");
        }
    }

    /**
     * 同步服务号数据
     */
    public static DAccountModel syncAccountData(String accountId) throws Exception {
        // Always takes SYNC_LOCK, unlike the full sync, which lets the caller choose.
        synchronized (ContactApi.SYNC_LOCK) {
            {
                JSONObject params = new JSONObject();
                params.put("terminalType", 1);
                params.put("accountId", accountId);
                JSONObject d = HttpRequestClient.doRequest("odata/getServiceNo?$format=json", HttpRequest.HttpType.POST, params, null);
                // The response carries its payload under the getServiceNo key as a string that
                // DataResult parses. An unsuccessful result throws with the server's message.
                DataResult<JSONObject> dataResult = new DataResult<>(d.getString("getServiceNo"));

                if (!dataResult.isS())
                    throw new CustomException(dataResult.getM());

                JSONObject results = dataResult.getR();

                // Final and static fields are excluded from Gson mapping, so only instance fields
                // are filled from the JSON.
                Gson gson = GsonFactory.createGsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC).create();
                DAccountModel accountModel = gson.fromJson(results.toString(), DAccountModel.class);
                DAccountModel oldAccountModel = DAccountModel.getById(accountModel.getAccountId());
                String oldIcon = null;
                if (oldAccountModel != null)
                    oldIcon = oldAccountModel.getIcon();
                // When StringUtil reports that the stored and incoming icons differ, the account's
                // entry is removed from ContactAvatarManager. A first-time account has a null old
                // icon.
                if (!StringUtil.isEqualsNoCaseEmptyOrNull(oldIcon, accountModel.getIcon()))
                    ContactAvatarManager.getInstance().remove(5, accountModel.getAccountId());
                saveAccount(accountModel);
                return accountModel;
            }
        }
    }

    /**
     * 服务号变化
     */
    public static void updateAccountData(boolean storageLock, ContactApi.DataSyncListener listener)  throws Throwable{
        if(storageLock){
            synchronized (ContactApi.SYNC_LOCK){
                updateAccountDataWithoutLock(listener);
            }
        }else{
            updateAccountDataWithoutLock(listener);
        }
    }

    public static void updateAccountDataWithoutLock(ContactApi.DataSyncListener listener) throws Throwable{
        // Timing is logged at error level under CONTACT_SYNC_TAG, with separate figures for the
        // HTTP call and the database work.
        LogPrint.error(CONTACT_SYNC_TAG, "UPDATE_ACCOUNT");
        //请求服务
        long t1 = System.currentTimeMillis();
        LogPrint.error(CONTACT_SYNC_TAG, "HTTP_BEGIN:" + System.currentTimeMillis());
        JSONObject params = new JSONObject();
        params.put("terminalType", 1);
        JSONObject d = HttpRequestClient.doRequest("odata/getServiceNos?$format=json", HttpRequest.HttpType.GET, params, null);
        long t2 = System.currentTimeMillis();
        LogPrint.error(CONTACT_SYNC_TAG, "HTTP_END:" + System.currentTimeMillis());
        LogPrint.error(CONTACT_SYNC_TAG, "HTTP_TIME:" + (t2 - t1));
        DataResult<JSONArray> dataResult = new DataResult(d.getString("getServiceNos"));
        if (!dataResult.isS())
            throw new CustomException(dataResult.getM());
        JSONArray results = dataResult.getR();
        {
            t1 = System.currentTimeMillis();
            //result不为空则保存结果
            int m =0;
            int n = results.length();
            LogPrint.error(CONTACT_SYNC_TAG, "DB_BEGIN:" + System.currentTimeMillis());
            Gson gson = GsonFactory.createGsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC).create();
            ActiveAndroid.beginTransaction();
            try {
                // Marks every stored account unfollowed and deleted first. Rows the response does
                // not mention keep that mark and are removed by the delete after the loop.
                new Update<>(DAccountModel.class)
                        .set(DAccountModel_Table.isFollow.eq(false), DAccountModel_Table.isDeleted.eq(true))
                        .execute();
                for (int i = 0, len = results.length(); i < len; i++) {
                    JSONObject jsonObject = results.getJSONObject(i);
                    DAccountModel accountModel;
                    String accountId = jsonObject.getString("accountId");
                    {
                        DAccountModel oldAccountModel = DAccountModel.getById(accountId);
                        String oldIcon = null;
                        if (oldAccountModel != null)
                            oldIcon = oldAccountModel.getIcon();
                        // The stored icon is read before the incoming record is parsed, so the
                        // avatar check compares stored and incoming values.
                        accountModel = gson.fromJson(jsonObject.toString(), DAccountModel.class);
                        if (!StringUtil.isEqualsNoCaseEmptyOrNull(oldIcon, accountModel.getIcon()))
                            ContactAvatarManager.getInstance().remove(5, accountModel.getAccountId());
                    }

                    // Server-deleted and disabled accounts are both deleted locally, and only
                    // enabled ones are saved. Saving writes the record's isDeleted of false, so
                    // the row survives the final purge.
                    if (accountModel.isDeleted()) {
                        accountModel.delete();
                    } else if (accountModel.isEnabled()) {//只同步有效的服务号数据
                        saveAccount(accountModel);
                        m++;
                        // m counts saved accounts and n the whole response: with 10 records, the
                        // third save reports progress for 3 of 10. Deleted and disabled records
                        // never advance m, so the count can end below n.
                        listener.onChanged(StringUtil.format(UITools.getLocaleTextResource(R.string.being_sync_account_data), Util.getProgress(m, n)));
                    } else {
                        accountModel.delete();
                    }
                }
                {
                    new Delete().from(DAccountModel.class).where(DAccountModel_Table.isDeleted.eq(true)).execute();
                }
                // Reached only when every step succeeded. Any throw skips it, and endTransaction
                // in the finally block then closes the transaction without marking it successful.
                ActiveAndroid.setTransactionSuccessful();
                Model.notifyDChange(DAccountModel.class);
                long t21 = System.currentTimeMillis();
                LogPrint.error(CONTACT_SYNC_TAG, "DB_END:" + System.currentTimeMillis());
                LogPrint.error(CONTACT_SYNC_TAG, "DB_TIME:" + (t21 - t1));
            } catch (Throwable e) {
                throw  e;
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * 保存服务号并同步其会话设置
     */
    protected static void saveAccount(DAccountModel accountModel) {
        // The account is saved even when it has no conversation; the settings below are copied
        // only when a conversation exists.
        accountModel.save();
        //更新服务号的飘车和是否免打扰
        DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(accountModel.getAccountId());
        if (chatConversationModel != null) {
            chatConversationModel.setNoNotify(accountModel.isNoDisturbing());//免打扰
            chatConversationModel.setForcedTop(accountModel.isSticky());//飘车
            //未关注的非系统服务号归入订阅分类
            if(accountModel.isFollow() || accountModel.isSystem()){
                chatConversationModel.setCategoryId(null);
            }else{
                chatConversationModel.setCategoryId("subscription");
            }
            chatConversationModel.save();
        }
    }

    /**
     * Log tag shared by the sync timing messages.
     */
    protected static final String CONTACT_SYNC_TAG = "CONTACT_SYNC_TAG";
}
