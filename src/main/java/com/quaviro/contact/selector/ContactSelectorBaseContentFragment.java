/*
 * Base for the pages of the contact selector: it holds the host ContactSelectorFragment and
 * forwards every navigation, selection and parameter call to it, so all pages of one screen share
 * one selection. A page registers itself with the host when attached and unregisters when
 * detached. Subclasses fill dataList with rows of several model types, call setDataListChecked to
 * copy the host's selection into the rows' checked flags, and use the query builders to read
 * organisations, groups and accounts from the local database, already filtered by the selector's
 * ignore lists and group mode.
 */
package com.quaviro.contact.selector;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.db.SqlUtils;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DAccountModel_Table;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupModel_Table;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DGroupUserRelationModel_Table;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DOrganizationModel_Table;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A page of the contact selector (conversations, organisation tree, search, groups...). The
 * selection state and the selector parameters live in the host ContactSelectorFragment; the
 * page reads them and reports taps through the methods here. dataList holds the rows the page
 * shows.
 */
public abstract class ContactSelectorBaseContentFragment extends CMBaseFragment {
    /**
     * Created lazily by getContactSelectorFragment when never set; such a new instance is not the
     * host the screen shows, so its selection is not shared with the other pages.
     */
    protected ContactSelectorFragment contactSelectorFragment;
    /**
     * Rows of mixed types; setDataListChecked handles user, group, organisation, account and
     * conversation rows and leaves any other object untouched.
     */
    protected List<Object> dataList = new ArrayList<Object>();

    public void setContactSelectorFragment(ContactSelectorFragment contactSelectorFragment) {
        this.contactSelectorFragment = contactSelectorFragment;
    }

    public ContactSelectorFragment getContactSelectorFragment() {
        if (contactSelectorFragment == null)
            contactSelectorFragment = new ContactSelectorFragment();
        return contactSelectorFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration happens here, so setContactSelectorFragment must be called before the page
        // is attached, or the page registers with a lazily made instance instead.
        getContactSelectorFragment().registerContentFragment(this);
    }

    @Override
    public void onDetach() {
        // Checks the field rather than calling the getter, so detaching never creates a host just
        // to unregister from it.
        if (contactSelectorFragment != null)
            contactSelectorFragment.unregisterContentFragment(this);
        super.onDetach();
    }

    protected IContactApi.SelectorParamContext getParamContext() {
        return getContactSelectorFragment().getParamContext();
    }

    /**
     * The selection changed: the page redraws its check marks.
     */
    void notifyDataSetChanged() {

    }

    /**
     * An item was removed from the selected area of the host.
     */
    public void onRemoveFromArea(SelectorModel selectorModel) {
        // Recomputes the flag of every row from the host's result rather than looking for the
        // removed row, then asks the page to redraw.
        setDataListChecked(dataList);
        notifyDataSetChanged();
    }

    // ---- navigation inside the selector

    public void pushContentFragment(ContactSelectorBaseContentFragment fragment) {
        // Navigation goes through the host, which owns the stack of pages and the close view.
        getContactSelectorFragment().pushContentFragment(fragment);
    }

    public void popBackStackContentFragment() {
        getContactSelectorFragment().popBackStackContentFragment();
    }

    public void showCloseView(boolean isRoot, View.OnClickListener onCloseListener) {
        getContactSelectorFragment().showCloseView(isRoot, onCloseListener);
    }

    public void hideCloseView() {
        getContactSelectorFragment().hideCloseView();
    }

    // ---- selection

    public boolean isMulitSelectMode() {
        return getContactSelectorFragment().isMulitSelectMode();
    }

    public ArrayList<SelectorModel> getResult() {
        return getContactSelectorFragment().getResult();
    }

    public IContactApi.OnSelectedListener getSelectedListener() {
        return getContactSelectorFragment().getSelectedListener();
    }

    /**
     * true when the tap is consumed (the item may not be chosen now).
     */
    public boolean chooseBefore(SelectorModel selectorModel) {
        // A tap handler asks this first and goes on to choose only when it returns false.
        return getContactSelectorFragment().chooseBefore(selectorModel);
    }

    public void choose(SelectorModel selectorModel) {
        getContactSelectorFragment().choose(selectorModel);
    }

    public boolean isChoosed(SelectorModel selectorModel) {
        return getContactSelectorFragment().isChoosed(selectorModel);
    }

    public void addChoose(List<SelectorModel> selectorModels) {
        getContactSelectorFragment().addChoose(selectorModels);
    }

    public void removeChoose(List<SelectorModel> selectorModels) {
        getContactSelectorFragment().removeChoose(selectorModels);
    }

    public void clear() {
        getContactSelectorFragment().clear();
    }

    /**
     * Marks the rows that are in the result as checked (their models carry a checked flag).
     */
    public void setDataListChecked(List<Object> list) {
        if (list == null)
            return;
        // A null list does nothing; null elements fail every instanceof test below and are
        // skipped.
        for (Object object : list)
            setDataListChecked(object);
    }

    public void setDataListChecked(Object object) {
        // Each row is wrapped in a new SelectorModel just for the lookup; the row's own checked
        // flag receives the answer.
        if (object instanceof DUserModel) {
            ((DUserModel) object).setChecked(isChoosed(new SelectorModel(object)));
        } else if (object instanceof DGroupModel) {
            ((DGroupModel) object).setChecked(isChoosed(new SelectorModel(object)));
        } else if (object instanceof DOrganizationModel) {
            ((DOrganizationModel) object).setChecked(isChoosed(new SelectorModel(object)));
        } else if (object instanceof DAccountModel) {
            ((DAccountModel) object).setChecked(isChoosed(new SelectorModel(object)));
        } else if (object instanceof CheckChatConversationModel) {
            // For a conversation row the wrapper itself, not its inner conversation model, is
            // passed to SelectorModel and receives the flag.
            CheckChatConversationModel model = (CheckChatConversationModel) object;
            model.setChecked(isChoosed(new SelectorModel(model)));
        }
    }

    /**
     * Whether a user row may be ticked: not a fixed selection, visible (when checkVisible) and
     * able to chat (when onlyChatEnable).
     */
    public boolean isUserCanChoose(DUserModel userModel, List<String> fixSelectedList, boolean checkVisible, boolean onlyChatEnable) {
        // The checks run in order and the first failure returns false; the listener is asked last,
        // only for rows that pass the local rules, and a missing listener allows the row. For
        // example, a user whose id is in fixSelectedList is refused even if the listener would
        // accept it.
        if (userModel == null)
            return false;
        if (fixSelectedList != null && fixSelectedList.contains(userModel.getUserId()))
            return false;
        if (checkVisible && !userModel.isVisible())
            return false;
        if (onlyChatEnable && !userModel.isEnable())
            return false;
        IContactApi.OnSelectedListener listener = getSelectedListener();
        return listener == null || listener.canSelect(new SelectorModel(userModel));
    }

    /**
     * Drops the ignored users, and the disabled ones unless those are shown.
     */
    public void handleUserIgnoreList(List<DUserModel> users) {
        if (users == null)
            return;
        // Both settings are read once before the loop rather than for every user.
        List<String> ignoreList = getUserIgnoreList();
        boolean showDisable = isShowDisableUser();
        // Iterator.remove deletes in place while iterating; removing through the list inside a
        // for-each loop would throw ConcurrentModificationException.
        for (Iterator<DUserModel> it = users.iterator(); it.hasNext(); ) {
            DUserModel userModel = it.next();
            // Null entries go too. With showDisable false a disabled user is dropped; with it true
            // the user stays unless its id is ignored.
            if (userModel == null || ignoreList.contains(userModel.getUserId()) || (!showDisable && !userModel.isEnable()))
                it.remove();
        }
    }

    // ---- queries for the local contact data

    public Where<DOrganizationModel> getOrgQuery(String keyword) {
        // Non-deleted organisations, optionally matching the keyword by name, minus the ignored
        // ids, ordered by orderNo and then by name, both ascending.
        Where<DOrganizationModel> query = new Select().from(DOrganizationModel.class)
                .where(DOrganizationModel_Table.isDeleted.eq(false));
        // A null or empty keyword adds no name condition, so every organisation that passes the
        // other filters is returned.
        if (!TextUtils.isEmpty(keyword))
            query.and(DOrganizationModel_Table.name.like(SqlUtils.formatFuzzySearch(keyword)));
        // The NOT IN condition is added only when there are ids to exclude.
        if (!getOrganizationIgnoreList().isEmpty())
            query.and(DOrganizationModel_Table.orgId.notIn(getOrganizationIgnoreList()));
        return query.orderBy(DOrganizationModel_Table.orderNo, true).orderBy(DOrganizationModel_Table.name, true);
    }

    public Where<DGroupModel> getGroupQuery(String keyword) {
        // Starts with no condition; each filter below is appended with and().
        Where<DGroupModel> query = new Select().from(DGroupModel.class).where();
        if (!TextUtils.isEmpty(keyword))
            query.and(DGroupModel_Table.name.like(SqlUtils.formatFuzzySearch(keyword)));
        int groupDataMode = getParamContext().getGroupDataMode();
        // Only-public mode keeps public groups; only-in mode keeps the groups the signed-in user
        // has a non-deleted membership in; any other mode adds no restriction here.
        if (groupDataMode == IContactApi.GROUP_DATA_MODE_ONLY_PUBLIC) {
            query.and(DGroupModel_Table.isPublic.eq(true));
        } else if (groupDataMode == IContactApi.GROUP_DATA_MODE_ONLY_IN) {
            List<String> groupIds = new ArrayList<String>();
            String userId = ModuleApiManager.getAuthApi().getLoginInfo() == null ? null
                    : ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            if (userId != null) {
                List<DGroupUserRelationModel> relations = new Select().from(DGroupUserRelationModel.class)
                        .where(DGroupUserRelationModel_Table.userId.eq(userId))
                        .and(DGroupUserRelationModel_Table.isDeleted.eq(false))
                        .queryList();
                for (DGroupUserRelationModel relation : relations)
                    groupIds.add(relation.getGroupId());
            }
            // Keeps the IN list from being empty when there is no login or no membership.
            if (groupIds.isEmpty())
                groupIds.add("");
            query.and(DGroupModel_Table.groupId.in(groupIds));
        }
        // the groups of one friend company, when the opener names it ("model")
        Object company = getActivity() == null ? null : getActivity().getIntent().getSerializableExtra("model");
        // Only a FriendCompanyModel extra narrows the groups to its eCode; a missing or different
        // extra, or a page without an activity, adds no filter.
        if (company instanceof com.quaviro.sled.model.FriendCompanyModel)
            query.and(DGroupModel_Table.eCode.eq(((com.quaviro.sled.model.FriendCompanyModel) company).getECode()));
        if (!getGroupIgnoreList().isEmpty())
            query.and(DGroupModel_Table.groupId.notIn(getGroupIgnoreList()));
        return query.orderBy(DGroupModel_Table.name, true);
    }

    public Where<DAccountModel> getAccountQuery(String keyword) {
        // Only accounts that are followed and not deleted; keyword and ignore list work as in
        // getOrgQuery.
        Where<DAccountModel> query = new Select().from(DAccountModel.class)
                .where(DAccountModel_Table.isDeleted.eq(false))
                .and(DAccountModel_Table.isFollow.eq(true));
        if (!TextUtils.isEmpty(keyword))
            query.and(DAccountModel_Table.name.like(SqlUtils.formatFuzzySearch(keyword)));
        if (!getAccountIgnoreList().isEmpty())
            query.and(DAccountModel_Table.accountId.notIn(getAccountIgnoreList()));
        return query.orderBy(DAccountModel_Table.name, true);
    }

    // ---- selector parameters

    public int getDataType() {
        // Parameter getters read the host's param context on each call, so they always reflect its
        // current values.
        return getParamContext().getDataType();
    }

    public int getSearchScope() {
        return getParamContext().getSearchScope();
    }

    public boolean checkVisible() {
        return getParamContext().isCheckVisible();
    }

    public boolean onlyChatEnable() {
        return getParamContext().isOnlyChatEnable();
    }

    public boolean hasSelfEnterprise() {
        return getParamContext().isHasSelfEnterprise();
    }

    public boolean isShowDisableUser() {
        return getParamContext().isShowDisableUser();
    }

    public boolean hasLabelSelect() {
        return getParamContext().isHasLabelSelect();
    }

    public boolean isIgnoreFileTransfer() {
        return getParamContext().isIgnoreFileTransfer();
    }

    public List<Map<String, Object>> getExtraHeadItems() {
        return getParamContext().getExtraHeadItems();
    }

    /**
     * A null list becomes a new empty one so callers can use contains and isEmpty; additions to
     * that empty list are not kept anywhere, while a non-null list is returned as the getter gave
     * it.
     */
    protected static ArrayList<String> nonNull(ArrayList<String> list) {
        return list == null ? new ArrayList<String>() : list;
    }

    public ArrayList<String> getUserIgnoreList() {
        return nonNull(getParamContext().getUserIgnoreList());
    }

    public ArrayList<String> getGroupIgnoreList() {
        return nonNull(getParamContext().getGroupIgnoreList());
    }

    public ArrayList<String> getOrganizationIgnoreList() {
        return nonNull(getParamContext().getOrganizationIgnoreList());
    }

    public ArrayList<String> getAccountIgnoreList() {
        return nonNull(getParamContext().getAccountIgnoreList());
    }

    public ArrayList<String> getUserFixSelectedList() {
        return nonNull(getParamContext().getUserFixSelectedList());
    }

    public ArrayList<String> getGroupFixSelectedList() {
        return nonNull(getParamContext().getGroupFixSelectedList());
    }

    public ArrayList<String> getOrganizationFixSelectedList() {
        return nonNull(getParamContext().getOrganizationFixSelectedList());
    }

    public ArrayList<String> getAccountFixSelectedList() {
        return nonNull(getParamContext().getAccountFixSelectedList());
    }

    /**
     * The selected lists are passed through without the null guard, so these may return null.
     */
    public List<String> getUserSelectedList() {
        return getParamContext().getUserSelectedList();
    }

    public ArrayList<SelectorModel> getGroupSelectedList() {
        return getParamContext().getGroupSelectedList();
    }

    public List<String> getOrganizationSelectedList() {
        return getParamContext().getOrganizationSelectedList();
    }

    public ArrayList<SelectorModel> getAccountSelectedList() {
        return getParamContext().getAccountSelectedList();
    }
}
