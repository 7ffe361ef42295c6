/*
 * Keeps the local group and group-membership tables in step with the server, either by a full
 * reload when no group is stored yet or by an incremental update based on the newest stored
 * lastUpdatedDate, and can also refresh a single group by id. Every entry point can synchronize on
 * ContactApi.SYNC_LOCK, the monitor shared with the other contact sync classes, and each database
 * pass runs inside one ActiveAndroid transaction so a failure rolls it back. Groups are stored
 * through saveGroup, which also copies flags onto an existing chat conversation and maintains the
 * top message for the group's bulletin via saveTopMessageModel.
 */
package com.quaviro.sled.module;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupModel_Table;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DGroupUserRelationModel_Table;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.Date;
import java.util.List;

import rx.extension.RxHelper;

public class ContactGroupSync {
	
	/**
	 * The single-argument form always takes the lock.
	 */
	public static void syncGroupData(ContactApi.DataSyncListener lis) throws Throwable {
		syncGroupData(true, lis);
	}
	public static void syncGroupData(boolean lock,	ContactApi.DataSyncListener lis) throws Throwable {
		if(lock) {
			synchronized (ContactApi.SYNC_LOCK) {
				syncGroupDataWithoutLock(lis);
			}
		} else {
			syncGroupDataWithoutLock(lis);
		}
	}

	private static void syncGroupDataWithoutLock(ContactApi.DataSyncListener lis) throws Throwable {
		try {
			if(lis == null)
				lis = new ContactApi.DataSyncListener();
			IAuthApi rmsAuthApi = ModuleApiManager.getAuthApi();
			if(rmsAuthApi.getLoginInfo() == null)
				throw new CustomException("login cancel");
			// The row count picks the path: an empty DGroupModel table gets the full download, any
			// stored group leads to the incremental update.
			long groupCount = new Select(Method.count()).from(DGroupModel.class).count();
			if(groupCount == 0) {
				initGroupDataFirst(false, lis);
			} else {
				updateGroupData(false, lis);
			}
		} catch(Throwable e) {
			// Any failure is printed and replaced by a CustomException with a fixed message, so
			// callers do not receive the original cause.
			e.printStackTrace();
			throw new CustomException("同步群组失败！");
		}
	}

	public static void initGroupDataFirst(boolean lock, ContactApi.DataSyncListener lis) throws Throwable {
		if(lis == null)
			lis = new ContactApi.DataSyncListener();
		if(lock) {
			synchronized (ContactApi.SYNC_LOCK) {
				initGroupDataFirstWithoutLock(lis);
			}
		} else {
			initGroupDataFirstWithoutLock(lis);
		}
	}
	public static void initGroupDataFirstWithoutLock(ContactApi.DataSyncListener lis) throws Throwable {
		LogPrint.error("CONTACT_SYNC_TAG", "INIT_GROUP");
		long startTime = System.currentTimeMillis();
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:" + System.currentTimeMillis());
		// Each request is reduced to the list carried inside its DataResult through getR().
		Observable<List<DGroupModel>> groupDataObservable = ContactService.Instance.getContextGroups()
				.flatMap(new Function<DataResult<List<DGroupModel>>, Observable<List<DGroupModel>>>() {
					@Override
					public Observable<List<DGroupModel>> apply(DataResult<List<DGroupModel>> result) throws Exception {
						return Observable.just(result.getR());
					}
				});
		Observable<List<DGroupUserRelationModel>> groupUserDataObservable = ContactService.Instance.getContextGroupsUsers()
				.flatMap(new Function<DataResult<List<DGroupUserRelationModel>>, ObservableSource<List<DGroupUserRelationModel>>>() {
					@Override
					public ObservableSource<List<DGroupUserRelationModel>> apply(DataResult<List<DGroupUserRelationModel>> listDataResult) throws Exception {
						return Observable.just(listDataResult.getR());
					}
				});
		// Both lists are fetched before the transaction opens, so the existing tables are cleared
		// only after both downloads returned.
		List<DGroupModel> groupList = RxHelper.getNextFirstResult(groupDataObservable);
		List<DGroupUserRelationModel> groupUserRelationList = RxHelper.getNextFirstResult(groupUserDataObservable);

		long endTime = System.currentTimeMillis();
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:" + System.currentTimeMillis());
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:" + (endTime - startTime));

		try {
			startTime = System.currentTimeMillis();
			int total = groupList.size();
			LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:" + System.currentTimeMillis());
			ActiveAndroid.beginTransaction();
			// Groups and memberships are wiped together so the reload cannot mix old and new rows;
			// items flagged deleted in the download are simply not saved back.
			new Delete().from(DGroupModel.class).execute();
			new Delete().from(DGroupUserRelationModel.class).execute();
			int i = 0;
			for(DGroupModel group : groupList){
				if (!group.isDeleted()){
					saveGroup(group);
					// i counts only saved groups while total counts the whole list, so 10 groups
					// of which 2 are deleted end at getProgress(8, 10).
					lis.onChanged(StringUtil.format(UITools.getLocaleTextResource(R.string.being_sync_group_data), Util.getProgress(i+1, total)));
					i++;
				}
			}

			total = groupUserRelationList.size();
			i = 0;
			for(DGroupUserRelationModel model : groupUserRelationList) {
				if(!model.isDeleted()) {
					model.save();
					i++;
					// Here i is incremented before reporting, so it already equals the number of
					// memberships saved so far.
					lis.onChanged(StringUtil.format(UITools.getLocaleTextResource(R.string.being_sync_group_member_data), Util.getProgress(i, total)));
				}
			}
			ActiveAndroid.setTransactionSuccessful();
			// Change listeners for both tables fire after the transaction was marked successful,
			// before endTransaction runs.
			Model.notifyDChange(DGroupModel.class);
			Model.notifyDChange(DGroupUserRelationModel.class);
			endTime = System.currentTimeMillis();
			LogPrint.error("CONTACT_SYNC_TAG", "DB_END:" + System.currentTimeMillis());
			LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:" + (endTime - startTime));
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	public static void updateGroupData(boolean lock, ContactApi.DataSyncListener lis) throws Throwable {
		if(lis == null)
			lis = new ContactApi.DataSyncListener();
		if(lock) {
			synchronized (ContactApi.SYNC_LOCK) {
				updateGroupDataWithoutLock(lis);
			}
		} else {
			updateGroupDataWithoutLock(lis);
		}
	}
	public static void updateGroupDataWithoutLock(ContactApi.DataSyncListener lis) throws Throwable {
		LogPrint.error("CONTACT_SYNC_TAG", "UPDATE_GROUP");
		long startTime = System.currentTimeMillis();
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:" + System.currentTimeMillis());
		// The largest stored lastUpdatedDate of each table is passed to that table's request, so
		// it has to be read before any of the changes below are saved.
		long maxDate = new Select(Method.max(DGroupModel_Table.lastUpdatedDate)).from(DGroupModel.class).count();
		Observable<List<DGroupModel>> groupDataObservable = ContactService.getLatestUpdatedContextGroups(maxDate);
		// Memberships use their own table's maximum, independent of the value used for groups.
		maxDate = new Select(Method.max(DGroupUserRelationModel_Table.lastUpdatedDate)).from(DGroupUserRelationModel.class).count();
		Observable<List<DGroupUserRelationModel>> groupUserDataObservable = ContactService.Instance.getLatestUpdatedContextGroupsUsers(maxDate)
				.flatMap(new Function<DataResult<List<DGroupUserRelationModel>>, ObservableSource<List<DGroupUserRelationModel>>>() {
					@Override
					public ObservableSource<List<DGroupUserRelationModel>> apply(DataResult<List<DGroupUserRelationModel>> listDataResult) throws Exception {
						return Observable.just(listDataResult.getR());
					}
				});

		List<DGroupModel> groupList = RxHelper.getNextFirstResult(groupDataObservable);
		List<DGroupUserRelationModel> groupUserRelationList = RxHelper.getNextFirstResult(groupUserDataObservable);

		long endTime = System.currentTimeMillis();
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:" + System.currentTimeMillis());
		LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:" + (endTime - startTime));
		try {
			startTime = System.currentTimeMillis();
			LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:" + System.currentTimeMillis());
			ActiveAndroid.beginTransaction();
			// Groups flagged deleted are removed locally; every other group is saved through
			// saveGroup after its stored avatar is compared with the incoming one.
			for (DGroupModel group : groupList){
				if(group.isDeleted()) {
					DGroupModel.delete(group.getGroupId());
				} else {
					// Only the avatar column of the stored row is read; a null result means the
					// group is not stored yet, so no cached icon is removed.
					DGroupModel oldIconModel = new Select(DGroupModel_Table.avatar).from(DGroupModel.class)
							.where(DGroupModel_Table.groupId.eq(group.getGroupId())).querySingle();
					// a changed avatar invalidates the cached group icon
					if(oldIconModel != null && !StringUtil.isEqualsNoCaseEmptyOrNull(group.getAvatar(), oldIconModel.getAvatar())) {
						ContactAvatarManager.getInstance().remove(2, group.getGroupId());
					}
					saveGroup(group);
				}
			}
			// Memberships are applied one at a time, so a removal of the current user's own
			// membership also drops the group row, as updateGroupUserRelationForMe shows.
			for(DGroupUserRelationModel model : groupUserRelationList) {
				updateGroupUserRelationForMe(model);
			}
			ActiveAndroid.setTransactionSuccessful();
			Model.notifyDChange(DGroupModel.class);
			Model.notifyDChange(DGroupUserRelationModel.class);
			endTime = System.currentTimeMillis();
			LogPrint.error("CONTACT_SYNC_TAG", "DB_END:" + System.currentTimeMillis());
			LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:" + (endTime - startTime));
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Refreshes one group and its members from the server, always under the lock; both results are
	 * read before the transaction starts.
	 */
	public static void syncGroupData(String groupId) throws Throwable {
		synchronized (ContactApi.SYNC_LOCK) {
			Observable<DGroupModel> groupDataObservable = ContactService.getGroupByGroupId(groupId);
			Observable<List<DGroupUserRelationModel>> groupUserDataObservable = ContactService.Instance.getGroupUsersByGroupId(groupId)
					.flatMap(new Function<DataResult<List<DGroupUserRelationModel>>, ObservableSource<List<DGroupUserRelationModel>>>() {
						@Override
						public ObservableSource<List<DGroupUserRelationModel>> apply(DataResult<List<DGroupUserRelationModel>> result) throws Exception {
							return Observable.just(result.getR());
						}
					});

			DGroupModel group = RxHelper.getNextFirstResult(groupDataObservable);
			List<DGroupUserRelationModel> groupUserRelationList = RxHelper.getNextFirstResult(groupUserDataObservable);

			// Rows written here get lastUpdatedDate set to the epoch, so they do not raise the
			// maximum that updateGroupDataWithoutLock uses as its starting point.
			if (group != null)
				group.setLastUpdatedDate(new Date(0));
			try {
				ActiveAndroid.beginTransaction();
				if (group != null) {
					// The stored group and its cached icon are dropped first; a group the server
					// flags deleted is then not saved again.
					DGroupModel.delete(groupId);
					ContactAvatarManager.getInstance().remove(2, groupId);
					boolean isMyGroup = true;
					if (!group.isDeleted()) {
						saveGroup(group);
					}
					// Each returned membership is saved unless it is flagged deleted.
					for (DGroupUserRelationModel groupUserRelationModel : groupUserRelationList) {
						groupUserRelationModel.setLastUpdatedDate(new Date(0));
						if(!groupUserRelationModel.isDeleted()){
							groupUserRelationModel.save();
						}
					}

					// If the logged-in user is not among the group's users, the group row saved
					// above is removed again and saveTopMessageModel is not called a second time.
					if (!group.hasUser(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
						isMyGroup = false;
						DGroupModel.delete(groupId);
					}
					if (isMyGroup) {
						saveTopMessageModel(group);
					}
				}
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
			// The broadcast and the location-share update run after the transaction ended, and
			// also when the server returned no group.
			DGroupModel.sendGroupChangedBroadcast(groupId);
			ModuleApiManager.getMsgCenterApi().actionLocationShareStateChange(2, groupId);
		}
	}

	/**
	 * Applies one incremental membership record: a deleted record is removed, and when it belongs
	 * to the logged-in user the whole group row goes too; any other record is saved.
	 */
	protected static void updateGroupUserRelationForMe(DGroupUserRelationModel relationModel){
		if(relationModel.isDeleted()) {
			relationModel.delete();
			if(relationModel.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
				DGroupModel.delete(relationModel.getGroupId());
			}
		} else {
			relationModel.save();
		}
	}

	/**
	 * Saves the group, then, if a chat conversation for the group id already exists, copies
	 * isNoDisturbing and isSticky onto it as noNotify and forcedTop; the bulletin's top message is
	 * handled last.
	 */
	protected static void saveGroup(DGroupModel group){
		group.save();
		DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(group.getGroupId());
		if(chatConversationModel != null){
			chatConversationModel.setNoNotify(group.isNoDisturbing());
			chatConversationModel.setForcedTop(group.isSticky());
			chatConversationModel.save();
		}
		saveTopMessageModel(group);
	}

	/**
	 * Acts only for a non-deleted group with both a bulletin id and a title. A new top message
	 * uses the bulletin id as refId and "top_msg" plus that id as msgId, starts read and
	 * important, and is linked to the group; an existing one is only marked important again and
	 * keeps its title.
	 */
	private static void saveTopMessageModel(DGroupModel group){
		if(!group.isDeleted() && !TextUtils.isEmpty(group.getBulletinId()) && !TextUtils.isEmpty(group.getTitle())){
			TopMessageModel topMessage = TopMessageModel.getByRefId(group.getBulletinId());
			if(topMessage == null){
				topMessage = new TopMessageModel();
				topMessage.setReaded(true);
				topMessage.setImportant(true);
				topMessage.setDeleted(false);
				topMessage.setUpdate(true);
				topMessage.setCreatedDate(new Date());
				topMessage.setTalkWithId(group.getGroupId());
				topMessage.setRefId(group.getBulletinId());
				topMessage.setTitle(group.getTitle());
				topMessage.setMsgId("top_msg"+group.getBulletinId());
				topMessage.save();
			}else{
				topMessage.setImportant(true);
				topMessage.save();
			}
		}
	}
}
