/*
 * Implements the contact module's API over local database rows, server calls and selector screens.
 * The sync methods pull organisations, users, groups, service accounts, fields and friend
 * companies from the server and write them while holding SYNC_LOCK. After a full sync, shared
 * preferences record that this user has base data. Screen methods build intents for
 * NormalFragmentActivity hosts, passing ids as extras and handing selector listeners over through
 * static calls before the screen starts. Group creation, joining and friend requests run their
 * server calls on an IO thread through background, report back on the main thread, and show a
 * toast on failure.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quaviro.contact.selector.CSProjectUserSelectFragment;
import com.quaviro.contact.selector.ContactSelectorFragment;
import com.quaviro.contact.selector.ContactSelectorOrganUserFragment;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.empty.EmptyContactApi;
import com.quaviro.sled.rx.DataResultFlatMap;
import com.quaviro.sled.selectorold.CSGroupUserActivity;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.contact.selector.SelectorModel;
import com.google.gson.extension.GsonFactory;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import java.util.Properties;

import java.util.ArrayList;
import java.util.List;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import rx.extension.RxHelper;

/**
 * Contact API installed by ContactModule, built from the contact parts in the tree: the data
 * syncs (fields, groups, service accounts, friend companies, user-organisation relations), the
 * contact selector (ContactSelectorFragment), avatars from the local contact data, the
 * enterprise lookups, the cards of users, groups, units and service accounts, the contact lists (the
 * selector, where a tap opens a card), group creation and joining, friend requests and enterprise
 * invitations, the service-account list and application screens, and the bulletin screens.
 *
 * SYNC_LOCK and DataSyncListener are shared by the Contact*Sync classes.
 */
public class ContactApi extends EmptyContactApi {

    /**
     * Held while contact data is written, so that two syncs never interleave.
     */
    public static final Object SYNC_LOCK = new Object();

    /**
     * Progress of a sync; onChanged receives a text such as "syncing groups 3/10". The default
     * ignores it.
     */
    public static class DataSyncListener {
        /**
         * Called with each progress text; this base version does nothing, so the instance syncData
         * creates discards all progress.
         */
        public void onChanged(String progressText) {

        }
    }

    /**
     * Preferences file holding one boolean per user, keyed by KEY_BASE_DATA plus the user id, e.g.
     * hasBaseData_42.
     */
    protected static final String PREFS = "contact_api";
    protected static final String KEY_BASE_DATA = "hasBaseData_";

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "Contact";
    }

    protected SharedPreferences prefs() {
        // Private-mode preferences fetched from the application instance on each call; the edits
        // below use apply, which writes to disk asynchronously.
        return BaseApplication.Instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- base data and sync

    /**
     * Whether the contact data of this user was synced once (set by userLoginMark).
     */
    @Override
    public boolean hasBaseData(String userToken) {
        // Reads the key built from the given value; userLoginMark writes the key from the
        // signed-in user id, so the two match when the value is that id. An unknown value reads
        // false.
        return prefs().getBoolean(KEY_BASE_DATA + userToken, false);
    }

    /** Marks the base data of the signed-in user as synced (after syncData or SyncService's full sync). */
    @Override
    public void userLoginMark() {
        // No login info gives a null id, and then nothing is written.
        String userId = ModuleApiManager.getAuthApi().getLoginInfo() == null ? null
                : ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        if (userId != null)
            prefs().edit().putBoolean(KEY_BASE_DATA + userId, true).apply();
    }

    @Override
    public void resetHasBaseDataFlag(String userToken) {
        // Removing the key makes hasBaseData read false again until the next full sync marks it.
        prefs().edit().remove(KEY_BASE_DATA + userToken).apply();
    }

    /**
     * Syncs the contact data; completed gets null on success, else the error text.
     */
    @Override
    public void syncData(Method.Action1<String> completed) throws Throwable {
        // Stays null on success. Any failure sets it to the throwable's message, or to an empty
        // string when there is none, so callers can tell failure from success even without text.
        String error = null;
        try {
            // The whole pull runs under SYNC_LOCK. syncOrganizations and syncUsers take the same
            // lock again inside, which works because Java monitors are reentrant for the thread
            // that holds them.
            synchronized (SYNC_LOCK) {
                DataSyncListener listener = new DataSyncListener();
                // The order is fields, organisations, users with their unit relations, groups,
                // service accounts, then friend companies. A failure at any step skips the
                // remaining steps and the login mark.
                ContactFieldsSync.syncFieldsData(false);
                syncOrganizations();
                syncUsers();
                // Passes false and the shared listener, where the public per-kind sync methods
                // pass true and no listener.
                ContactGroupSync.syncGroupData(false, listener);
                ContactAccountSync.syncAccountData(false, listener);
                ContactFriendCompanySync.syncFriendCompanyData(false, listener);
            }
            // Marked only after every step has succeeded, and outside the lock.
            userLoginMark();
        } catch (Throwable e) {
            e.printStackTrace();
            error = e.getMessage() == null ? "" : e.getMessage();
        }
        // The callback runs on the calling thread once the work ends, whether it succeeded or
        // failed.
        if (completed != null)
            completed.invoke(error);
    }

    @Override
    public void syncData() throws Throwable {
        // A one-slot array lets the lambda store a value that this method reads after the
        // synchronous call returns.
        final String[] error = new String[1];
        syncData(e -> error[0] = e);
        // An empty error text still throws, since only null means success.
        if (error[0] != null)
            throw new Exception(error[0]);
    }

    /**
     * A unit of sync work that may throw any Throwable, which Runnable does not allow.
     */
    protected interface SyncTask {
        void run() throws Throwable;
    }

    protected static void run(boolean async, final SyncTask task) throws Throwable {
        // Run synchronously, the task uses the caller's thread and its failure propagates to the
        // caller.
        if (!async) {
            task.run();
            return;
        }
        // Run asynchronously, the task gets its own named thread and a failure is only printed;
        // the caller learns neither the outcome nor when it ends.
        new Thread("ContactSync") {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Saves the units of the enterprise from the server; a unit the server marks deleted is removed.
     */
    protected static void syncOrganizations() throws Throwable {
        // Blocks until the first reply and unwraps its result through DataResultFlatMap. The fetch
        // happens before the lock is taken, so only the database writes are serialised.
        List<DOrganizationModel> organizations = RxHelper.getNextFirstResult(ContactService.Instance.getContextOrganizations()
                .flatMap(new DataResultFlatMap<List<DOrganizationModel>>())).getR();
        synchronized (SYNC_LOCK) {
            // One transaction covers the whole list: rows commit together, and if an exception
            // comes before setTransactionSuccessful, endTransaction rolls every change back.
            ActiveAndroid.beginTransaction();
            try {
                // A null list from the server throws here, inside the transaction, so nothing is
                // saved.
                for (DOrganizationModel organization : organizations) {
                    if (organization.isDeleted())
                        organization.delete();
                    else
                        organization.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        // The change notice for the organisation table is sent after the commit and outside the
        // lock.
        Model.notifyDChange(DOrganizationModel.class);
    }

    /**
     * Saves the users of the enterprise from the server (a user the server marks deleted is
     * removed), then their unit relations.
     */
    protected static void syncUsers() throws Throwable {
        // Same fetch-then-lock pattern as syncOrganizations, for the user table.
        List<DUserModel> users = RxHelper.getNextFirstResult(ContactService.Instance.getContextUsers()
                .flatMap(new DataResultFlatMap<List<DUserModel>>())).getR();
        synchronized (SYNC_LOCK) {
            ActiveAndroid.beginTransaction();
            try {
                for (DUserModel user : users) {
                    // the server's update time, as the login keeps it for the signed-in user (a chat row names a user by the newer of it and its message)
                    user.setLastUpdatedDateOnServer(user.getLastUpdatedDate());
                    if (user.isDeleted())
                        user.delete();
                    else
                        user.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        // Unit relations sync only after the users are committed and announced. A failure there
        // propagates out of syncUsers even though the users are already saved.
        Model.notifyDChange(DUserModel.class);
        ContactUserOrgRelationSync.syncData(null);
    }

    @Override
    public void syncOrganizationData(boolean async) throws Throwable {
        // Unlike syncData, this path holds SYNC_LOCK only inside syncOrganizations, around the
        // database writes.
        run(async, new SyncTask() {
            @Override
            public void run() throws Throwable {
                syncOrganizations();
            }
        });
    }

    @Override
    public void syncUserData() throws Throwable {
        // Always runs on the calling thread; users have no async variant.
        syncUsers();
    }

    @Override
    public void syncFieldsData(boolean async) throws Throwable {
        run(async, new SyncTask() {
            @Override
            public void run() throws Throwable {
                ContactFieldsSync.syncFieldsData(true);
            }
        });
    }

    @Override
    public void syncGroupData(boolean async) throws Throwable {
        run(async, new SyncTask() {
            @Override
            public void run() throws Throwable {
                // Passes no listener, so this path reports no progress.
                ContactGroupSync.syncGroupData(true, null);
            }
        });
    }

    @Override
    public void syncGroupData(String groupId) throws Throwable {
        // Syncs one group on the calling thread; createGroup and joinGroup call the same sync
        // after a server change.
        ContactGroupSync.syncGroupData(groupId);
    }

    @Override
    public void syncAccountData(boolean async) throws Throwable {
        run(async, new SyncTask() {
            @Override
            public void run() throws Throwable {
                ContactAccountSync.syncAccountData(true, null);
            }
        });
    }

    @Override
    public DAccountModel syncAccountData(String accountId) throws Exception {
        // Blocks on the calling thread and returns whatever ContactAccountSync yields for the id.
        return ContactAccountSync.syncAccountData(accountId);
    }

    @Override
    public void syncFriendCompanyData(boolean async) throws Throwable {
        run(async, new SyncTask() {
            @Override
            public void run() throws Throwable {
                ContactFriendCompanySync.syncFriendCompanyData(true, null);
            }
        });
    }

    // ---- enterprises

    @Override
    public DEnterpriseModel getSelfEnterpriseSync(String enterpriseId) throws Throwable {
        // ContactEnterpriseSync hands the row back unsaved; it is stored here (an upsert by eCode),
        // since XmlConfig loads the enterprise's UI config (indiviConfig) from the stored row.
        DEnterpriseModel enterprise = ContactEnterpriseSync.getSelfEnterpriseSync(enterpriseId);
        enterprise.save();
        return enterprise;
    }

    @Override
    public DEnterpriseModel getEnterpriseByCode(String enterpriseCode) throws Exception {
        return DEnterpriseModel.getEnterpriseByECode(enterpriseCode);
    }

    // ---- avatars: the name letter, then the stored picture address if there is one

    @Override
    public void setAvatar(ImageView imageView, int dataType, String id, String name, int w, int h) {
        // Width and height are not passed on; both overloads draw through ContactHelper the same
        // way.
        ContactHelper.setAvatar(imageView, dataType, id, name);
    }

    @Override
    public void setAvatar(ImageView imageView, int dataType, String id, String name) {
        ContactHelper.setAvatar(imageView, dataType, id, name);
    }

    @Override
    public String getAvatarUrl(int dataType, String id, int w, int h) {
        // Looks up the cached address by data type and id only.
        return ContactAvatarManager.getInstance().get(dataType, id);
    }

    @Override
    public void removeImageCache(int dataType, String id) {
        ContactAvatarManager.getInstance().remove(dataType, id);
    }

    @Override
    public void setUserPhoto(ImageView imageView, String userId) {
        setAvatar(imageView, DATATYPE_USER, userId, null);
    }

    @Override
    public void setUserPhoto(ImageView imageView, String userId, int cornerSize) {
        // cornerSize is not used; this draws exactly as the two-argument form does.
        setAvatar(imageView, DATATYPE_USER, userId, null);
    }

    @Override
    public void setUserPhoto(ImageView imageView, DUserModel userModel) {
        ContactHelper.setUserPhoto(imageView, userModel);
    }

    @Override
    public void setSelfAvatar(ImageView imageView) {
        // When no one is signed in, nothing is drawn and the view keeps its current image.
        if (ModuleApiManager.getAuthApi().getLoginInfo() != null)
            setUserPhoto(imageView, ModuleApiManager.getAuthApi().getLoginInfo().getUserModel());
    }

    @Override
    public void setGroupPhoto(ImageView imageView, String groupId) {
        setAvatar(imageView, DATATYPE_GROUP, groupId, null);
    }

    @Override
    public void setGroupPhoto(ImageView imageView, DGroupModel groupModel) {
        // A null model draws nothing, as in the account and organisation overloads below.
        if (groupModel != null)
            setAvatar(imageView, DATATYPE_GROUP, groupModel.getGroupId(), groupModel.getName());
    }

    @Override
    public void setAccountPhoto(ImageView imageView, String accountId) {
        // Service accounts use the chat talk-with type constant as their avatar data type.
        setAvatar(imageView, BaseMessageModel.TALK_WITH_TYPE_ACCOUNT, accountId, null);
    }

    @Override
    public void setAccountPhoto(ImageView imageView, DAccountModel accountModel) {
        if (accountModel != null)
            setAvatar(imageView, BaseMessageModel.TALK_WITH_TYPE_ACCOUNT, accountModel.getAccountId(), accountModel.getName());
    }

    @Override
    public void setOrganizationPhoto(ImageView imageView, String organizationId) {
        // Reads the unit's name from the local table so the letter avatar has a name; an unknown
        // id passes a null name.
        DOrganizationModel model = DOrganizationModel.getById(organizationId);
        setAvatar(imageView, DATATYPE_ORGANIZATION, organizationId, model == null ? null : model.getName());
    }

    @Override
    public void setOrganizationPhoto(ImageView imageView, DOrganizationModel organizationModel) {
        if (organizationModel != null)
            setAvatar(imageView, DATATYPE_ORGANIZATION, organizationModel.getOrgId(), organizationModel.getName());
    }

    // ---- contact selector

    protected static SelectorParamContext paramContext(String title, int dataType,
                                                       ArrayList<String> userInList, ArrayList<String> groupInList,
                                                       ArrayList<String> organizationInList, ArrayList<String> accountInList) {
        // Sets only the title, data type and four include lists; every other option keeps
        // SelectorParamContext's default.
        SelectorParamContext paramContext = new SelectorParamContext();
        paramContext.setTitle(title);
        paramContext.setDataType(dataType);
        paramContext.setUserInList(userInList);
        paramContext.setGroupInList(groupInList);
        paramContext.setOrganizationInList(organizationInList);
        paramContext.setAccountInList(accountInList);
        return paramContext;
    }

    protected static Intent makeSelectorIntent(Context context, SelectorParamContext paramContext,
                                               OnSelectedListener listener, boolean mulit) {
        // A null context is replaced by a default one, so callers may pass null.
        if (paramContext == null)
            paramContext = new SelectorParamContext();
        // The context, listener and single or multiple mode reach the fragment through a static
        // call rather than intent extras.
        ContactSelectorFragment.prepare(paramContext, listener, mulit);
        Intent intent = NormalFragmentActivity.makeIntent(context, com.quaviro.contact.selector.ContactSelectorActivity.class, ContactSelectorFragment.class);
        // An empty or null title adds no extra.
        if (!TextUtils.isEmpty(paramContext.getTitle()))
            intent.putExtra("title", paramContext.getTitle());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity, such as the application.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public Intent makeContact2SingleSelectorIntent(Context context, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener) {
        return makeSelectorIntent(context, paramContext, selectedListener, false);
    }

    @Override
    public Intent makeContact2SingleSelectorIntent(Context context, String title, int dataType, OnSingleSelectedListener selectedListener,
                                                   ArrayList<String> userInList, ArrayList<String> groupInList,
                                                   ArrayList<String> organizationInList, ArrayList<String> accountInList) {
        return makeSelectorIntent(context, paramContext(title, dataType, userInList, groupInList, organizationInList, accountInList),
                selectedListener, false);
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener) {
        return makeSelectorIntent(context, paramContext, selectedListener, true);
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, String title, int dataType) {
        return makeSelectorIntent(context, paramContext(title, dataType, null, null, null, null), null, true);
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, String title, int dataType, OnMulitSelectedListener selectedListener,
                                                  ArrayList<String> userInList, ArrayList<String> groupInList,
                                                  ArrayList<String> organizationInList, ArrayList<String> accountInList,
                                                  ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList,
                                                  ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList) {
        // Builds the include lists first, then adds the four ignore lists to the same context.
        SelectorParamContext paramContext = paramContext(title, dataType, userInList, groupInList, organizationInList, accountInList);
        paramContext.setUserIgnoreList(userIgnoreList);
        paramContext.setGroupIgnoreList(groupIgnoreList);
        paramContext.setOrganizationIgnoreList(organizationIgnoreList);
        paramContext.setAccountIgnoreList(accountIgnoreList);
        return makeSelectorIntent(context, paramContext, selectedListener, true);
    }

    @Override
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener selectedListener) {
        activity.startActivityForResult(makeContact2MulitSelectorIntent(activity, title, dataType, selectedListener,
                null, null, null, null, null, null, null, null), requestCode);
    }

    @Override
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener selectedListener,
                                                   ArrayList<String> userInList, ArrayList<String> groupInList,
                                                   ArrayList<String> organizationInList, ArrayList<String> accountInList,
                                                   ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList,
                                                   ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList) {
        activity.startActivityForResult(makeContact2MulitSelectorIntent(activity, title, dataType, selectedListener,
                userInList, groupInList, organizationInList, accountInList,
                userIgnoreList, groupIgnoreList, organizationIgnoreList, accountIgnoreList), requestCode);
    }

    @Override
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener selectedListener,
                                                    ArrayList<String> userInList, ArrayList<String> groupInList,
                                                    ArrayList<String> organizationInList, ArrayList<String> accountInList) {
        activity.startActivityForResult(makeContact2SingleSelectorIntent(activity, title, dataType, selectedListener,
                userInList, groupInList, organizationInList, accountInList), requestCode);
    }

    @Override
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener selectedListener) {
        startContact2SingleSelectorActivity(activity, requestCode, title, dataType, selectedListener, null, null, null, null);
    }

    /**
     * The members of a project, on their own screen; the picked members come back as ArrayList&lt;SelectorModel&gt;
     * extra "user".
     */
    @Override
    public Intent makeProjectMembersSelectorIntent(Context context, String projectId) {
        Intent intent = NormalFragmentActivity.makeIntent(context, CSProjectUserSelectFragment.class);
        intent.putExtra("projectId", projectId);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // ---- member selectors of one group (CSGroupUserActivity) or one organisation
    // (ContactSelectorOrganUserFragment); both take the listener from their static stack

    protected static Intent fillMemberSelectorIntent(Intent intent, SelectorParamContext paramContext, OnSelectedListener listener, boolean mulit) {
        // Accepts null like makeSelectorIntent. Only the title, the self-enterprise flag, the user
        // ignore list and the fixed-selected list travel as extras; the include lists and data
        // type do not.
        if (paramContext == null)
            paramContext = new SelectorParamContext();
        intent.putExtra("isMulitSelectMode", mulit);
        intent.putExtra("onlySelfEnterpriseUser", paramContext.isOnlySelfEnterpriseUser());
        if (!TextUtils.isEmpty(paramContext.getTitle()))
            intent.putExtra("title", paramContext.getTitle());
        // List extras are added only when set, so the screen finds them absent rather than empty.
        if (paramContext.getUserIgnoreList() != null)
            intent.putStringArrayListExtra("userIgnoreList", paramContext.getUserIgnoreList());
        if (paramContext.getUserFixSelectedList() != null)
            intent.putStringArrayListExtra("userFixSelectedList", paramContext.getUserFixSelectedList());
        return intent;
    }

    protected Intent makeGroupUserSelectorIntent(Context context, String groupId, SelectorParamContext paramContext, OnSelectedListener listener, boolean mulit) {
        // The listener is pushed before the intent is built, so each call adds one entry to the
        // shared stack even if the returned intent is never started.
        CSGroupUserActivity.onSelectedListenerStack.push(listener);
        Intent intent = new Intent(context, CSGroupUserActivity.class);
        intent.putExtra("groupId", groupId);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return fillMemberSelectorIntent(intent, paramContext, listener, mulit);
    }

    protected Intent makeOrganUserSelectorIntent(Context context, String orgId, SelectorParamContext paramContext, OnSelectedListener listener, boolean mulit) {
        // Same static stack hand-off as for groups, on the organisation fragment's own stack.
        ContactSelectorOrganUserFragment.onSelectedListenerStack.push(listener);
        Intent intent = NormalFragmentActivity.makeIntent(context, ContactSelectorOrganUserFragment.class);
        intent.putExtra("orgId", orgId);
        return fillMemberSelectorIntent(intent, paramContext, listener, mulit);
    }

    @Override
    public Intent makeContactGroupUserSingleSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener) {
        // typeInfoId is the group id here.
        return makeGroupUserSelectorIntent(context, typeInfoId, paramContext, selectedListener, false);
    }

    @Override
    public Intent makeContactOrganUserSingleSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener) {
        // typeInfoId is the organisation id here.
        return makeOrganUserSelectorIntent(context, typeInfoId, paramContext, selectedListener, false);
    }

    @Override
    public Intent makeContactGroupUserMulitSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener) {
        return makeGroupUserSelectorIntent(context, typeInfoId, paramContext, selectedListener, true);
    }

    @Override
    public Intent makeContactOrganUserMulitSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener) {
        return makeOrganUserSelectorIntent(context, typeInfoId, paramContext, selectedListener, true);
    }

    /** A colleague's card, with dial, e-mail and chat (ContactUserCardFragment); addUserVisible: adding them too. */
    @Override
    public Intent getContactUserCardIntent(Context context, String userId, boolean addUserVisible) {
        // The user id travels under the fragment's own extra key constant.
        Intent intent = NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.ContactUserCardFragment.class);
        intent.putExtra(com.quaviro.sled.fragment.ContactUserCardFragment.EXTRA_USER_ID, userId);
        intent.putExtra("addUserVisible", addUserVisible);
        return intent;
    }

    @Override
    public void startContactUserCardActivity(Context context, String userId) {
        // The add action is hidden by default.
        startContactUserCardActivity(context, userId, false);
    }

    @Override
    public void startContactUserCardActivity(Context context, String userId, boolean addUserVisible) {
        context.startActivity(getContactUserCardIntent(context, userId, addUserVisible));
    }

    /** A user of the local contacts, on subscription; nothing when they do not hold the user. */
    @Override
    public io.reactivex.Observable<DUserModel> rxGetUserById(final String userId) {
        // defer postpones the database read until subscription, so each subscriber gets a fresh
        // lookup on its subscribing thread.
        return io.reactivex.Observable.defer(new java.util.concurrent.Callable<io.reactivex.ObservableSource<DUserModel>>() {
            @Override
            public io.reactivex.ObservableSource<DUserModel> call() {
                DUserModel user = DUserModel.getUserById(userId);
                // An unknown id completes without emitting, rather than erroring.
                return user == null ? io.reactivex.Observable.<DUserModel>empty() : io.reactivex.Observable.just(user);
            }
        });
    }

    /** The service accounts the user follows ([OpenBuiltIn] key=ServiceAccountList). */
    @Override
    public void startContactAccountListActivity(Context context) {
        context.startActivity(NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.ContactAccountAttentFragment.class));
    }

    /** Applying for a new service account ([OpenBuiltIn] key=AddServiceAccount). */
    @Override
    public void startContactAccountAddActivity(Context context) {
        context.startActivity(NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.ContactAccountCreateFragment.class));
    }

    /** The bulletins of a group (part 8, bulletins). */
    @Override
    public void startBulletinListActivity(Context context, String orgId) {
        // The organisation id is passed under the extra name groupId.
        Intent intent = NormalFragmentActivity.makeIntent(context, com.quaviro.sled.bulletin.BulletinListFragment.class);
        intent.putExtra("groupId", orgId);
        context.startActivity(intent);
    }

    @Override
    public void startBulletinDetailActivity(Context context, String msgId) {
        context.startActivity(makeBulletinDetailActivityIntent(context, msgId));
    }

    /** Writes a group's bulletin; editBulletinModel fills it in (and with its id, changes that bulletin). */
    @Override
    public void startBulletinSendActivity(Context context, String general, final com.quaviro.sled.model.BulletinModel editBulletinModel) {
        // The same send screen serves service accounts in makeBulletinEditActivityIntent; here the
        // id goes under groupId, there under accountId.
        Intent intent = NormalFragmentActivity.makeIntent(context, com.quaviro.sled.bulletin.BulletinSendFragment.class);
        intent.putExtra("groupId", general);
        if (editBulletinModel != null)
            intent.putExtra("model", editBulletinModel);
        context.startActivity(intent);
    }

    /** A service account's bulletin (orgId: the account) to an audience. */
    @Override
    public Intent makeBulletinEditActivityIntent(Context context, String orgId) {
        Intent intent = NormalFragmentActivity.makeIntent(context, com.quaviro.sled.bulletin.BulletinSendFragment.class);
        // The account id goes under accountId, the key that separates account bulletins from group
        // bulletins on the shared send screen.
        intent.putExtra("accountId", orgId);
        return intent;
    }

    /** The bulletin a service account sends when no kind is named: the text form (a chooser of kinds is not in the tree). */
    @Override
    public Intent makeBulletinSelectorActivityIntent(Context context, String orgId) {
        return makeBulletinEditActivityIntent(context, orgId);
    }

    /** A service account's voice bulletin; type: the audience to start from (-1: the screen's default). */
    @Override
    public Intent makeBulletinVoiceActivityIntent(Context context, String orgId, int type) {
        // Chains extras onto the edit intent; putExtra returns the same intent.
        return makeBulletinEditActivityIntent(context, orgId).putExtra("voice", true).putExtra("defaultReceiveScope", type);
    }

    /** A service account's picture bulletin. */
    @Override
    public Intent makeBulletinPicActivityIntent(Context context, String orgId) {
        // Adds only a pic flag to the edit intent.
        return makeBulletinEditActivityIntent(context, orgId).putExtra("pic", true);
    }

    @Override
    public Intent makeBulletinDetailActivityIntent(Context context, String msgId) {
        // The message id is passed as bulletinId.
        Intent intent = NormalFragmentActivity.makeIntent(context, com.quaviro.sled.bulletin.BulletinDetailFragment.class);
        intent.putExtra("bulletinId", msgId);
        return intent;
    }

    // ---- cards of a group, an organisation and a service account

    protected static Intent makeCardIntent(Context context, Class<?> card, String key, String id) {
        // Shared by the three card screens: it adds one id extra under the given key, plus
        // FLAG_ACTIVITY_NEW_TASK for contexts that are not activities.
        Intent intent = NormalFragmentActivity.makeIntent(context, card);
        intent.putExtra(key, id);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public Intent makeContactGroupCardActivity(Context context, String groupId, boolean isAllowRemark) {
        // Only the group id goes into the intent; isAllowRemark adds no extra.
        return makeCardIntent(context, com.quaviro.sled.fragment.ContactGroupCardFragment.class, "groupId", groupId);
    }

    @Override
    public void startContactGroupCardActivity(Context context, String groupId) {
        // Remark editing defaults to off.
        startContactGroupCardActivity(context, groupId, false);
    }

    @Override
    public void startContactGroupCardActivity(Context context, String groupId, boolean remarkEnable) {
        context.startActivity(makeContactGroupCardActivity(context, groupId, remarkEnable));
    }

    @Override
    public void startContactOrganizationCardActivity(Context context, String organizationId) {
        startContactOrganizationCardActivity(context, organizationId, false);
    }

    @Override
    public void startContactOrganizationCardActivity(Context context, String organizationId, boolean remarkEnable) {
        context.startActivity(makeCardIntent(context, com.quaviro.sled.fragment.ContactOrganizationCardFragment.class, "orgId", organizationId));
    }

    @Override
    public void startContactAccountCardActivity(Context context, String id) {
        startContactAccountCardActivity(context, id, false);
    }

    @Override
    public void startContactAccountCardActivity(Context context, String id, boolean isShowUnsubscribe) {
        // isShowUnsubscribe adds no extra; only the account id travels.
        context.startActivity(makeCardIntent(context, com.quaviro.sled.fragment.ContactAccountCardFragment.class, "accountId", id));
    }

    // ---- contact lists: the selector, where a tap opens the card of the contact

    /** Opens the card of what is tapped in a contact list; the list stays open. */
    protected static class OpenCardListener extends OnSingleSelectedListener {
        @Override
        public boolean onSelected(Activity selectorActivity, SelectorModel selectorModel) {
            // Resolves the API through ModuleApiManager rather than this instance, so whichever
            // contact API is registered opens the cards.
            IContactApi api = ModuleApiManager.getContactApi();
            switch (selectorModel.getTalkWithType()) {
                case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                    // The selector activity is the context, so makeCardIntent adds no new-task
                    // flag.
                    api.startContactGroupCardActivity(selectorActivity, selectorModel.getId());
                    break;
                case BaseMessageModel.TALK_WITH_TYPE_ORG:
                    api.startContactOrganizationCardActivity(selectorActivity, selectorModel.getId());
                    break;
                case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
                    api.startContactAccountCardActivity(selectorActivity, selectorModel.getId());
                    break;
                // Any other talk-with type, users included, opens a user card for the id.
                default:
                    api.startContactUserCardActivity(selectorActivity, selectorModel.getId());
            }
            return true;
        }
    }

    protected static Intent makeContactListIntent(Context context, String title, int dataType) {
        SelectorParamContext paramContext = new SelectorParamContext();
        paramContext.setTitle(title);
        paramContext.setDataType(dataType);
        paramContext.setHasLatelyChatConversation(false);
        // Each list gets a fresh OpenCardListener and runs in single-pick mode.
        return makeSelectorIntent(context, paramContext, new OpenCardListener(), false);
    }

    @Override
    public void startContactMainActivity(Context context) {
        // The three data types are OR-ed into one value for the list.
        context.startActivity(makeContactListIntent(context, "联系人", DATATYPE_USER | DATATYPE_GROUP | DATATYPE_ORGANIZATION));
    }

    @Override
    public Intent makeContactGroupListIntent(Context context) {
        return makeContactListIntent(context, null, DATATYPE_GROUP);
    }

    /** The groups of the friend company of the "model" extra (FriendCompanyModel) that the caller adds. */
    @Override
    public Intent makeContactCompanyGroupListIntent(Context context) {
        // Builds the same group list as makeContactGroupListIntent; a "model" extra added by the
        // caller rides on the returned intent.
        return makeContactListIntent(context, null, DATATYPE_GROUP);
    }

    /** The organisation tree, opened at the unit of the "model" extra (DOrganizationModel) that the caller may add. */
    @Override
    public Intent makeContactOrganizationListIntent(Context context) {
        return makeContactListIntent(context, null, DATATYPE_ORGANIZATION);
    }

    /** The users who are the user's friends (of other enterprises); text: the title. */
    @Override
    public void startFriendUsersActivity(Context context, String title) {
        Intent intent = NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.ContactFriendUsersFragment.class);
        if (!TextUtils.isEmpty(title))
            intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /** Users that match the keyword, searched at once on the interaction node of orgId (all enterprises when it is null). */
    @Override
    public Intent makeUserSearchIntent(Context context, String orgId, String keyword) {
        SelectorParamContext paramContext = new SelectorParamContext();
        paramContext.setDataType(DATATYPE_USER);
        // Uses the ALL_USER search scope; the keyword and orgId extras are appended after the
        // selector intent is built.
        paramContext.setSearchScope(com.quaviro.contact.selector.ContactSelectorSearchFragment.ALL_USER);
        return makeSelectorIntent(context, paramContext, new OpenCardListener(), false)
                .putExtra("keyword", keyword).putExtra("orgId", orgId);
    }

    /**
     * Users picked for their e-mail addresses: one (the "id" extras) or, when mulit, several (the "user" list).
     */
    @Override
    public Intent makeEmailReceiverSelectIntent(Context context, SelectorParamContext paramContext, boolean mulit) {
        if (paramContext == null)
            paramContext = new SelectorParamContext();
        paramContext.setDataType(DATATYPE_USER);
        // selectType is a public field set directly, and the same SELECT_TYPE_EMAIL value also
        // goes into the intent extra.
        paramContext.selectType = SELECT_TYPE_EMAIL;
        return makeSelectorIntent(context, paramContext, null, mulit).putExtra(SELECT_TYPE_INTENT_FLAG, SELECT_TYPE_EMAIL);
    }

    // ---- groups: create, join, invitations

    /** The r of a server reply; a failed reply throws its message. */
    public static <T> T result(io.reactivex.Observable<DataResult<T>> call) throws Throwable {
        // Blocks the calling thread for the first emission, so it belongs off the main thread;
        // background wraps such calls.
        return RxHelper.getNextFirstResult(call.flatMap(new DataResultFlatMap<T>())).getR();
    }

    public interface Call<T> {
        T call() throws Throwable;
    }

    /** Runs the call off the main thread; its answer or failure comes back on the main thread. */
    public static <T> io.reactivex.Observable<T> background(final Call<T> call) {
        // Callable may throw only Exception, so any other Throwable, such as an Error, is wrapped
        // to compile, while Exceptions pass unchanged. The work runs on the io scheduler and the
        // result arrives on the Android main thread.
        return io.reactivex.Observable.fromCallable(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw e;
            } catch (Throwable e) {
                throw new Exception(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    protected static JSONObject toJson(Object value) throws Exception {
        // Round-trips the server object through Gson's JSON text to get an org.json object, so the
        // callers can use getString and optString on it.
        return new JSONObject(GsonFactory.getGson().toJson(value));
    }

    protected static List<String> ids(List<SelectorModel> models) {
        List<String> ids = new ArrayList<String>();
        // A null list gives an empty id list instead of failing.
        for (SelectorModel model : models == null ? new ArrayList<SelectorModel>() : models)
            ids.add(model.getId());
        return ids;
    }

    /**
     * Creates a group of the user and the users at the server (named after its members when name is empty), syncs
     * it into the local contacts and, with openChat, opens its chat. callback gets the group, or null after a toast.
     */
    protected void createGroup(final Context context, final String name, final List<String> userIds, final boolean isThirdGroup,
                               final boolean openChat, final Method.Action1<JSONObject> callback) {
        background(() -> {
            String groupName = name;
            if (TextUtils.isEmpty(groupName)) {
                List<String> names = new ArrayList<String>();
                // The default name starts with the signed-in user's name. With no one signed in
                // this throws, and the error branch shows the failure toast.
                names.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
                for (String userId : userIds) {
                    DUserModel user = DUserModel.getUserById(userId);
                    // Ids missing from the local contacts stand in for names. For example, ids 7
                    // and 9 with only 7 stored give the own name, user 7's name and 9, joined by
                    // 、.
                    names.add(user == null ? userId : user.getName());
                }
                groupName = TextUtils.join("、", names);
            }
            // Member ids go to the server as one comma-joined string, e.g. [7, 9] becomes 7,9.
            JSONObject group = toJson(result(ContactService.Instance.createGroup(groupName, TextUtils.join(",", userIds), isThirdGroup)));
            // The new group is synced into the local contacts before anything is reported, so the
            // chat or callback finds it stored. A sync failure fails the whole call even though
            // the server group exists.
            ContactGroupSync.syncGroupData(group.getString("groupId"));
            return group;
        }).subscribe(group -> {
            // Runs on the main thread; the chat opens before the callback runs.
            if (openChat)
                ModuleApiManager.getMsgCenterApi().goToActivityChat(context, group.optString("eCode"), group.getString("groupId"), group.getString("name"), BaseMessageModel.TALK_WITH_TYPE_GROUP);
            if (callback != null)
                callback.invoke(group);
        }, e -> {
            // A failure shows the error text that CustomException formats with a fixed default,
            // then passes null to the callback.
            BaseApplication.Instance.postToast(CustomException.formatMessage(e, "创建群失败"), Toast.LENGTH_SHORT);
            if (callback != null)
                callback.invoke(null);
        });
    }

    /**
     * Picks users; with one and chatWithOne, opens the chat with that user, else creates a group of them. The group
     * goes back to a caller that waits for a result ("groupJson"), else its chat opens.
     */
    protected Intent makeGroupMembersIntent(Context context, String title, final Properties properties, final boolean chatWithOne) {
        SelectorParamContext paramContext = new SelectorParamContext();
        paramContext.setTitle(title);
        // Only users can be picked.
        paramContext.setDataType(DATATYPE_USER);
        paramContext.setHasLatelyChatConversation(false);
        return makeSelectorIntent(context, paramContext, new OnMulitSelectedListener() {
            @Override
            public boolean onSelected(final Activity selectorActivity, MulitSelectedResultContext resultContext) {
                List<SelectorModel> users = resultContext.getUserList();
                // With chatWithOne, exactly one picked user opens a private chat and closes the
                // picker; zero or several users go on to a group.
                if (chatWithOne && users.size() == 1) {
                    ModuleApiManager.getMsgCenterApi().goToActivityChat(selectorActivity, null, users.get(0).getId(), users.get(0).getName(), BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                    selectorActivity.finish();
                    return true;
                }
                // A caller that used startActivityForResult gets the group back, and the chat does
                // not open.
                final boolean forResult = selectorActivity.getCallingActivity() != null;
                // isThirdGroup is true only for the exact property value 1.
                createGroup(selectorActivity, properties.getProperty("name"), ids(users), "1".equals(properties.getProperty("isThirdGroup")),
                        !forResult, group -> {
                            // On failure the toast has already shown, and the picker stays open.
                            if (group == null)
                                return;
                            // The group travels back as its JSON text under groupJson.
                            selectorActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("groupJson", group.toString()));
                            selectorActivity.finish();
                        });
                // Returns true at once, before the group exists; the picker closes later, in the
                // callback.
                return true;
            }
        }, true);
    }

    @Override
    public void makeCreateGroupIntent(Context context, Properties userProperties, Method.Action1<Intent> callback) {
        // The callback receives the intent synchronously; the default title applies when the title
        // property is absent.
        callback.invoke(makeGroupMembersIntent(context, userProperties.getProperty("title", "发起群聊"), userProperties, false));
    }

    /** A group of the users of "userIds" (ids joined by ","), named "name"; skipAfterCreated: its chat does not open. */
    @Override
    public void createGroup(Context context, boolean skipAfterCreated, Properties userProperties, Method.Action1<JSONObject> callback) {
        String userIds = userProperties.getProperty("userIds", "");
        // An empty userIds property gives an empty member list; otherwise ids are split on commas,
        // e.g. 7,9 gives 7 and 9.
        createGroup(context, userProperties.getProperty("name"), userIds.isEmpty() ? new ArrayList<String>() : java.util.Arrays.asList(userIds.split(",")),
                "1".equals(userProperties.getProperty("isThirdGroup")), !skipAfterCreated, callback);
    }

    /** The user joins the group (public, or one the user is invited to), whose chat then opens. */
    @Override
    public void joinGroup(final Context context, String enterpriseCode, final String groupId) {
        // The chat opens with the group id passed in and the enterprise code from the reply;
        // enterpriseCode is not used.
        background(() -> joinGroup(groupId, new ArrayList<String>())).subscribe(group ->
                        ModuleApiManager.getMsgCenterApi().goToActivityChat(context, group.optString("eCode"), groupId, group.getString("name"), BaseMessageModel.TALK_WITH_TYPE_GROUP),
                e -> BaseApplication.Instance.postToast(CustomException.formatMessage(e, "加入群失败"), Toast.LENGTH_SHORT));
    }

    /** Adds the users to the group at the server (none: the user joins) and syncs it; returns the group. */
    @Override
    public JSONObject joinGroup(String groupId, List<String> users) throws Throwable {
        // Users are sent comma-joined, and the group is re-synced locally before it is returned,
        // so a sync failure throws even after the server accepted the join.
        JSONObject group = toJson(result(ContactService.Instance.joinGroup(groupId, TextUtils.join(",", users))));
        ContactGroupSync.syncGroupData(groupId);
        return group;
    }

    /** The public groups, to join one. */
    @Override
    public void startContactGroupJoinActivity(Context context) {
        context.startActivity(NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.ContactGroupJoinFragment.class));
    }

    /** The invitations of the user into groups. */
    @Override
    public Intent makeGroupInviteFragmentIntent(Context context) {
        // Same fragment as the public-group list, switched by the invites flag.
        return NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.ContactGroupJoinFragment.class).putExtra("invites", true);
    }

    // ---- friends and enterprise invitations

    /** Users of all enterprises, searched; the one tapped gets a friend request. */
    @Override
    public void startAddFriend(Context context) {
        SelectorParamContext paramContext = new SelectorParamContext();
        paramContext.setTitle("添加好友");
        paramContext.setDataType(DATATYPE_USER);
        paramContext.setSearchScope(com.quaviro.contact.selector.ContactSelectorSearchFragment.ALL_USER);
        context.startActivity(makeSelectorIntent(context, paramContext, new OnSingleSelectedListener() {
            @Override
            public boolean onSelected(Activity selectorActivity, SelectorModel selectorModel) {
                final String userId = selectorModel.getId();
                // The request text is built in the listener from the signed-in user's name, before
                // any background work; with no login this throws here.
                final String content = "我是" + ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
                // Returns true because RxJava 2 treats a null result from fromCallable as an
                // error.
                background(() -> {
                    result(ContactService.Instance.friendApply(userId, content));
                    return true;
                }).subscribe(r -> BaseApplication.Instance.postToast("好友申请已发送", Toast.LENGTH_SHORT),
                        e -> BaseApplication.Instance.postToast(CustomException.formatMessage(e, "好友申请发送失败"), Toast.LENGTH_SHORT));
                // Returns at once; a toast reports the outcome later.
                return true;
            }
        }, false));
    }

    /** The friend requests to the user and the enterprises' invitations, to agree to. */
    @Override
    public void startFriendApplyList(Context context) {
        context.startActivity(makeEnterpriseInviteFragmentIntent(context));
    }

    @Override
    public Intent makeEnterpriseInviteFragmentIntent(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.ContactApplyListFragment.class);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Invites someone into the user's enterprise. */
    @Override
    public void startContactInviteActivity(Context context) {
        context.startActivity(NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.ContactInviteFragment.class));
    }

    // ---- chat

    /** Picks whom to chat with: one user's chat, or a new group of several. */
    @Override
    public void startChatActivity(BaseActivity context) {
        // chatWithOne is true, so a single pick opens a private chat. The empty Properties leave
        // name and isThirdGroup unset, so a new group gets the default name.
        context.startActivity(makeGroupMembersIntent(context, "发起聊天", new Properties(), true));
    }

    /** The chat with the enterprise's service desk: its system service account that takes replies (not a notices account). */
    @Override
    public void goOnlineServicerChat(Context context) {
        // Queries every stored service account through DBFlow on the calling thread and opens the
        // first one, in query order, that is a system account and allows replies.
        for (DAccountModel account : new com.raizlabs.android.dbflow.sql.language.Select().from(DAccountModel.class).queryList())
            if (account.isSystem() && account.isAllowReply()) {
                ModuleApiManager.getMsgCenterApi().goToActivityChat(context, account.getECode(), account.getAccountId(), account.getName(), BaseMessageModel.TALK_WITH_TYPE_ACCOUNT);
                return;
            }
        // Reached when no account qualifies, an empty table included.
        BaseApplication.Instance.postToast("暂无在线客服", Toast.LENGTH_SHORT);
    }

    /** The chat's own background: the picture set for the chat (UserSettingUtil), if any. */
    @Override
    public void setChatBackground(ImageView bgImageView, Context context, int type, String url, boolean isDefaultResource) {
        // Only a stored picture for the url changes the view; type and isDefaultResource are not
        // used, and an empty result leaves the view as it is.
        String image = com.quaviro.sled.util.UserSettingUtil.getChatBackgroudImage(url);
        if (!TextUtils.isEmpty(image))
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(com.quaviro.sled.httpclient.HttpRequestClient.getFileUrl(image), bgImageView);
    }

    /** Stores the user's settings of the JSON text (name: value), here and at the server. */
    @Override
    public void initSettings(DUserModel user, String token) {
        try {
            // token is parsed as JSON object text, e.g. {"fontSize":"2"} stores value 2 under
            // fontSize for the user's id.
            JSONObject settings = new JSONObject(token);
            for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // org.json's getString returns the text form of a non-string value, e.g. the
                // number 2 becomes "2".
                com.quaviro.sled.util.UserSettingUtil.setValue(key, user.getUserId(), settings.getString(key));
            }
        } catch (org.json.JSONException e) {
            // Bad JSON stops at the first failure; pairs already stored stay stored.
            e.printStackTrace();
        }
    }

    // ---- users from the server

    @Override
    public io.reactivex.Observable<DUserModel> getUserByIdRemote(final String userId) {
        // Unwraps the reply's result; a failed reply surfaces as an error on the stream.
        return ContactService.Instance.getUserById(userId).flatMap(new DataResultFlatMap<DUserModel>())
                .map(r -> r.getR());
    }

    /** The users of the ids: those of the local contacts, the others from the server. */
    @Override
    public List<DUserModel> getUsersByIds(List<String> userIds) throws Throwable {
        List<DUserModel> users = new ArrayList<DUserModel>();
        for (String userId : userIds) {
            DUserModel user = DUserModel.getUserById(userId);
            // Local hits avoid the network, while each miss blocks for a server fetch, so this
            // belongs off the main thread. The result keeps the input order and any duplicate ids.
            users.add(user != null ? user : getUserByIdRemote(userId).blockingFirst());
        }
        return users;
    }

    @Override
    public void getUsersByIds(final List<String> userIds, Method.Action1<List<DUserModel>> resultListener, Method.Action1<String> errorListener) {
        // Runs the blocking lookup through background, so both listeners run on the main thread;
        // errors reach errorListener as formatted text with a null default.
        background(() -> getUsersByIds(userIds))
                .subscribe(users -> resultListener.invoke(users), e -> errorListener.invoke(CustomException.formatMessage(e, null)));
    }
}
