/*
 * Implements IContactApi with no behavior: navigation, photo and avatar setters, sync and
 * group-creation calls do nothing, and each query returns a fixed value whatever its arguments.
 * Methods that return an Intent, model, view, URL or JSON object give null, the two Observables
 * are empty, the synchronous getUsersByIds gives a new empty ArrayList, postUser gives false and
 * hasBaseData gives true. No fields are kept, so nothing one method does is seen by another.
 * Callbacks passed in, such as selection listeners, sync completion, group-creation and result
 * listeners, are never invoked.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.util.Method;
import io.reactivex.Observable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IContactApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyContactApi extends EmptyApi implements IContactApi {

    @Override
    public void startAddFriend(Context context) {
    }

    @Override
    public void startFriendApplyList(Context context) {
    }

    /**
     * The user and token are not stored, so later calls such as hasBaseData do not see them.
     */
    @Override
    public void initSettings(DUserModel user, String token) {
    }

    @Override
    public void startContactMainActivity(Context context) {
    }

    /**
     * Both overloads return without reading the id or remarkEnable; no card activity starts.
     */
    @Override
    public void startContactOrganizationCardActivity(Context context, String organizationId) {
    }

    @Override
    public void startContactOrganizationCardActivity(Context context, String organizationId, boolean remarkEnable) {
    }

    @Override
    public void startContactGroupCardActivity(Context context, String groupId) {
    }

    @Override
    public void startContactGroupCardActivity(Context context, String groupId, boolean remarkEnable) {
    }

    /**
     * Both code-based overloads return without looking the code up, so an unknown or null code is
     * handled the same as a valid one.
     */
    @Override
    public void startContactAccountCardActivityByCode(Context context, String code) {
    }

    @Override
    public void startContactAccountCardActivityByCode(Context context, String code, boolean isShowToolBar) {
    }

    @Override
    public void startContactAccountCardActivity(Context context, String id) {
    }

    @Override
    public void startContactAccountCardActivity(Context context, String id, boolean isShowUnsubscribe) {
    }

    @Override
    public void startContactAccountListActivity(Context context) {
    }

    @Override
    public void startContactAccountAddActivity(Context context) {
    }

    @Override
    public void startContactGroupJoinActivity(Context context) {
    }

    @Override
    public void startContactInviteActivity(Context context) {
    }

    @Override
    public void startFriendUsersActivity(Context context, String title) {
    }

    /**
     * No activity starts for any userId, null included; getContactUserCardIntent likewise returns
     * null instead of an Intent.
     */
    @Override
    public void startContactUserCardActivity(Context context, String userId) {
    }

    @Override
    public void startContactUserCardActivity(Context context, String userId, boolean addUserVisible) {
    }

    /**
     * The ImageView is left untouched, so whatever drawable it already shows stays; a view reused
     * in a list keeps its previous image.
     */
    @Override
    public void setOrganizationPhoto(ImageView imageView, String organizationId) {
    }

    @Override
    public void setOrganizationPhoto(ImageView imageView, DOrganizationModel organizationModel) {
    }

    @Override
    public void setUserPhoto(ImageView imageView, String userId) {
    }

    /**
     * cornerSize is ignored as well; no loading or rounding happens.
     */
    @Override
    public void setUserPhoto(ImageView imageView, String userId, int cornerSize) {
    }

    @Override
    public void setUserPhoto(ImageView imageView, DUserModel userModel) {
    }

    @Override
    public void setAccountPhoto(ImageView imageView, String accountId) {
    }

    @Override
    public void setAccountPhoto(ImageView imageView, DAccountModel accountModel) {
    }

    @Override
    public void setGroupPhoto(ImageView imageView, String groupId) {
    }

    @Override
    public void setGroupPhoto(ImageView imageView, DGroupModel groupModel) {
    }

    /**
     * Width and height are not used; this overload and the one without a size both leave the view
     * as it is.
     */
    @Override
    public void setAvatar(ImageView imageView, int dataType, String id, String name, int w, int h) {
    }

    @Override
    public void setAvatar(ImageView imageView, int dataType, String id, String name) {
    }

    /**
     * No cache is held here, so nothing is removed for any dataType and id.
     */
    @Override
    public void removeImageCache(int dataType, String id) {
    }

    @Override
    public String getAvatarUrl(int dataType, String id, int w, int h) {
        // Null rather than an empty string, so a caller that hands the URL to an image loader or
        // joins it into text has to check for null first.
        return null;
    }

    @Override
    public void setSelfAvatar(ImageView imageView) {
    }

    @Override
    public DEnterpriseModel getSelfEnterpriseSync(String enterpriseId) throws Throwable {
        // Declared to throw, but returns null without throwing; null is the only sign that no
        // enterprise was found.
        return null;
    }

    @Override
    public void joinGroup(Context context, String enterpriseCode, String groupId) {
    }

    @Override
    public DEnterpriseModel getEnterpriseByCode(String enterpriseCode) throws Exception {
        return null;
    }

    /**
     * The selected listener is not kept and no Intent is built, so a caller that starts the result
     * has to check it for null first.
     */
    @Override
    public Intent makeContact2SingleSelectorIntent(Context context, String title, int dataType, OnSingleSelectedListener selectedListener, ArrayList<String> userInList, ArrayList<String> groupInList, ArrayList<String> organizationInList, ArrayList<String> accountInList) {
        return null;
    }

    @Override
    public Intent makeProjectMembersSelectorIntent(Context context, String projectId) {
        return null;
    }

    @Override
    public Intent makeContact2SingleSelectorIntent(Context context, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener) {
        return null;
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, String title, int dataType) {
        return null;
    }

    /**
     * None of the include or ignore lists is read; they may be null or empty with the same result.
     */
    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, String title, int dataType, OnMulitSelectedListener selectedListener, ArrayList<String> userInList, ArrayList<String> groupInList, ArrayList<String> organizationInList, ArrayList<String> accountInList, ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList, ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList) {
        return null;
    }

    @Override
    public Intent makeContact2MulitSelectorIntent(Context context, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener) {
        return null;
    }

    @Override
    public Intent makeEmailReceiverSelectIntent(Context context, SelectorParamContext paramContext, boolean mulit) {
        return null;
    }

    /**
     * No activity starts, so no result ever arrives for this requestCode and the listener is never
     * called.
     */
    @Override
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener selectedListener) {
    }

    @Override
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener selectedListener, ArrayList<String> userInList, ArrayList<String> groupInList, ArrayList<String> organizationInList, ArrayList<String> accountInList, ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList, ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList) {
    }

    @Override
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener selectedListener, ArrayList<String> userInList, ArrayList<String> groupInList, ArrayList<String> organizationInList, ArrayList<String> accountInList) {
    }

    @Override
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener selectedListener) {
    }

    @Override
    public Intent makeGroupInviteFragmentIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeCreateOrJoinCompanyFragmentIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeEnterpriseInviteFragmentIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeContactGroupListIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeContactOrganizationListIntent(Context context) {
        return null;
    }

    /**
     * The completion callback is never called, so code that waits for it before going on gets no
     * signal; the no-argument overload does nothing either.
     */
    @Override
    public void syncData(final Method.Action1<String> completed) throws Throwable {
    }

    @Override
    public void syncData() throws Throwable {
    }

    /**
     * The async flag makes no difference; each sync method here returns at once and throws
     * nothing.
     */
    @Override
    public void syncFieldsData(boolean async) throws Throwable {
    }

    @Override
    public void syncOrganizationData(boolean async) throws Throwable {
    }

    @Override
    public void syncUserData() throws Throwable {
    }

    @Override
    public void syncFriendCompanyData(boolean async) throws Throwable {
    }

    @Override
    public void syncGroupData(boolean async) throws Throwable {
    }

    @Override
    public void syncGroupData(String groupId) throws Throwable {
    }

    @Override
    public void syncAccountData(boolean async) throws Throwable {
    }

    /**
     * This overload has a return value, but it is always null; the boolean overload above returns
     * nothing.
     */
    @Override
    public DAccountModel syncAccountData(String accountId) throws Exception {
        return null;
    }

    @Override
    public void showUserCardView(Context context, DUserModel user) {
    }

    /**
     * Returns null even when a convertView is given, so an adapter cannot hand the result back as
     * a row view without its own fallback.
     */
    @Override
    public View getUserListItemView(Context context, View convertView, String userId) {
        return null;
    }

    /**
     * No group is created and the callback never receives a JSONObject, whatever skipAfterCreated
     * says.
     */
    @Override
    public void createGroup(Context context, boolean skipAfterCreated, Properties userProperties, final Method.Action1<JSONObject> callback) {
    }

    /**
     * The Intent callback is never invoked, so no Intent reaches the caller through this path.
     */
    @Override
    public void makeCreateGroupIntent(Context context, Properties userProperties, final Method.Action1<Intent> callback) {
    }

    @Override
    public void userLoginMark() {
    }

    @Override
    public void intoMain(BaseActivity activity) {
    }

    /**
     * Without a contact module there is no contact base data to wait for, so the start flow
     * (WelcomeActivity, LoginActivity) goes on.
     */
    @Override
    public boolean hasBaseData(String userToken) {
        // userToken is ignored, so the answer is true for every token, null included, and
        // resetHasBaseDataFlag has no flag to clear.
        return true;
    }

    @Override
    public void resetHasBaseDataFlag(String userToken) {
    }

    @Override
    public void goOnlineServicerChat(Context context) {
    }

    @Override
    public void startBulletinListActivity(Context context, String orgId) {
    }

    @Override
    public void startBulletinDetailActivity(Context context, String msgId) {
    }

    @Override
    public void startChatActivity(BaseActivity context) {
    }

    @Override
    public void startBulletinSendActivity(Context context, String general, final BulletinModel editBulletinModel) {
    }

    /**
     * This and the other bulletin Intent builders below return null for any orgId, msgId or type.
     */
    @Override
    public Intent makeBulletinEditActivityIntent(Context context, String orgId) {
        return null;
    }

    @Override
    public Intent makeBulletinSelectorActivityIntent(Context context, String orgId) {
        return null;
    }

    @Override
    public Intent makeBulletinVoiceActivityIntent(Context context, String orgId, int type) {
        return null;
    }

    @Override
    public Intent makeOrgBulletinDetailActivityIntent(Context context, String msgId) {
        return null;
    }

    @Override
    public Intent makeBulletinDetailActivityIntent(Context context, String msgId) {
        return null;
    }

    @Override
    public Intent makeBulletinPicActivityIntent(Context context, String orgId) {
        return null;
    }

    /**
     * No search runs; neither the keyword nor orgId is read.
     */
    @Override
    public Intent makeUserSearchIntent(Context context, String orgId, String keyword) {
        return null;
    }

    @Override
    public Intent makeContactCompanyGroupListIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeContactGroupCardActivity(Context context, String groupId, boolean isAllowRemark) {
        return null;
    }

    /**
     * The four group and organization user selector builders return null and keep neither the
     * listener nor paramContext.
     */
    @Override
    public Intent makeContactGroupUserSingleSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener) {
        return null;
    }

    @Override
    public Intent makeContactOrganUserSingleSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener) {
        return null;
    }

    @Override
    public Intent makeContactGroupUserMulitSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener) {
        return null;
    }

    @Override
    public Intent makeContactOrganUserMulitSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener) {
        return null;
    }

    /**
     * Neither the url nor the default resource is applied, so the background view keeps its
     * current content.
     */
    @Override
    public void setChatBackground(ImageView bgImageView, Context context, int type, String url, boolean isDefaultResource) {
    }

    /**
     * No request is made and no users are added; null comes back in place of a JSON response.
     */
    @Override
    public JSONObject joinGroup(String groupId, List<String> users) throws Throwable {
        return null;
    }

    /**
     * Both the add and remove lists are ignored; null comes back for any input.
     */
    @Override
    public JSONObject updateGroup(String groupId, List<String> addUsers,List<String> remvoeUsers) throws Throwable {
        return null;
    }

    /**
     * false for any user and linker, since nothing is posted.
     */
    @Override
    public boolean postUser(DUserModel user, JSONObject linker) {
        return false;
    }

    @Override
    public Observable<DUserModel> getUserByIdRemote(String userId) {
        // Completes without emitting, so a subscriber's onNext never runs and no error is raised;
        // rxGetUserById below behaves the same.
        return io.reactivex.Observable.empty();
    }

    @Override
    public Observable<DUserModel> rxGetUserById(String userId) {
        return io.reactivex.Observable.empty();
    }

    @Override
    public List<DUserModel> getUsersByIds(List<String> userIds) throws Throwable {
        // A new, mutable empty list per call, not null, so callers can iterate without a check;
        // its size is zero even when ids are given.
        return new java.util.ArrayList<>();
    }

    /**
     * Neither resultListener nor errorListener is called, so a caller waiting on one of them gets
     * no signal at all.
     */
    @Override
    public void getUsersByIds(List<String> userIds, Method.Action1<List<DUserModel>> resultListener, Method.Action1<String> errorListener) {
    }

    @Override
    public Intent getContactUserCardIntent(Context context, String userId, boolean addUserVisible) {
        return null;
    }
}
