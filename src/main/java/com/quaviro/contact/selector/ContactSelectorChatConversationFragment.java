/*
 * Shows the user's recent chat conversations as selectable rows inside a contact selector, under a
 * header row that opens fuller pickers (contacts, labels, extra light-app items), with a search
 * bar that lays a child search fragment over the list. loadData filters a snapshot of
 * conversations on a computation thread, using the data-type bit mask and the ignore, fixed and
 * pre-selected lists, and appends the rows to the inherited dataList on the main thread. The
 * adapter draws dataList position 0 as the shared headerView and every other position as a
 * conversation row. Tapping a row toggles it and passes a ChatConversationSelectorModel to choose.
 * setAdapter and loadData rely on recyclerView and headerView already being set by initViews.
 */
package com.quaviro.contact.selector;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IDiscoveryApi;
import com.quaviro.sled.module.ISelectModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ChatConversationSelectorListItemView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class ContactSelectorChatConversationFragment  extends ContactSelectorBaseContentFragment{
    /**
     * List view whose items are the inherited dataList: the header view followed by
     * CheckChatConversationModel rows.
     */
    protected RecyclerView recyclerView;
    /**
     * The anonymous adapter built in setAdapter; loadData and notifyDataSetChanged refresh the
     * list through it.
     */
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;
    protected SearchBarView searchBarView;
    /**
     * Handle of the load currently running, kept so the next loadData call can cancel it before it
     * rebuilds dataList.
     */
    protected Disposable subscription;
    /**
     * Inflated once and reused: it is stored in dataList as an element and also serves as the
     * holder view for view type 1.
     */
    protected View headerView;
    protected View selectFromContactView;
    protected ViewGroup headItemsLayout;

    /**
     * Created on the first text change and reused afterwards; it is only attached while the search
     * text is non-empty.
     */
    protected ContactSelectorSearchFragment searchFragment;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not applied from a parent.
        return inflater.inflate(R.layout.contact_selector_chat_conversation_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must be attached first, because loadData scrolls the list and calls
        // adapter.notifyDataSetChanged when it completes.
        setAdapter();
        loadData(null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        recyclerView  = findViewById(R.id.recycler_view);
        searchBarView = findViewById(R.id.search_bar_view);
        setSearchBarView();
        initListView();

        // Inflated with a null root, so it has no layout params until onCreateViewHolder gives it
        // MATCH_PARENT by WRAP_CONTENT.
        headerView = inflater.inflate(R.layout.contact_selector_chat_conversation_header_view, null);
        selectFromContactView = headerView.findViewById(R.id.select_from_contact_view);
        headItemsLayout = headerView.findViewById(R.id.head_items_layout);

        // The title stays null when the intent or the extra is absent, and the click handler then
        // falls back to the localized "select contact" text.
        String title = null;
        if(getIntent() != null && getIntent().hasExtra(CMBaseFragment.INTENT_TITLE_FLAG))
            title = getIntent().getStringExtra(CMBaseFragment.INTENT_TITLE_FLAG);

        // Copied into a final local because title is reassigned above, and the anonymous listener
        // can only capture an unchanging variable.
        final String finalTitle = title;
        selectFromContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactSelectorBaseContentFragment fragment = initContentFragment();
                fragment.setTitle(TextUtils.isEmpty(finalTitle)?UITools.getLocaleTextResource(R.string.select_contact):finalTitle);
                pushContentFragment(fragment);
            }
        });

        View selectLabelView = headerView.findViewById(R.id.select_from_label_view);
        // The label entry is made visible and clickable only when hasLabelSelect is true;
        // otherwise it keeps the visibility set in the layout.
        if(hasLabelSelect()){
            selectLabelView.setVisibility(View.VISIBLE);
            selectLabelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactSelectorBaseContentFragment fragment = new ContactSelectorLabelFragment();
                    fragment.setTitle(UITools.getLocaleTextResource(R.string.select_the_label));
                    pushContentFragment(fragment);
                }
            });
        }


        // Each map in the extra list becomes one clickable row in headItemsLayout, in list order.
        if(getExtraHeadItems() != null){
            for(Map<String, Object> map : getExtraHeadItems()){
                View itemView = createExtraItemView(map);
                headItemsLayout.addView(itemView);
            }
        }

        // Runs after the extra rows are added, so the item style also covers them.
        ViewUtil.setItemStyle(headItemsLayout, ViewUtil.BG_RES3);
    }

    /**
     * Compares the whole data type, not single bits. Only exactly 2, 4 or 8 open the group,
     * organization or account picker. A combined mask such as 3 (users plus groups), or 1, opens
     * ContactSelectorMainContentFragment.
     */
    protected ContactSelectorBaseContentFragment initContentFragment(){
        int dataType = getDataType();
        if(dataType == 2)
            return contactSelectorFragment.createSelectorGroupFragment();
        else if(dataType == 4)
            return contactSelectorFragment.createSelectorOrganTreeFragment(null);
        else if(dataType == 8)
            return contactSelectorFragment.createSelectorAccountFragment();
        else
            return new ContactSelectorMainContentFragment();
    }

    /**
     * Each edit to the search text either shows and reloads the search overlay or removes it,
     * depending on whether the text is empty.
     */
    protected void setSearchBarView(){
        searchBarView.setHint(UITools.getLocaleTextResource(R.string.search_for_name));
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The overlay lives in the child fragment manager, inside R.id.search_framelayout
                // of this fragment's layout.
                FragmentManager fm = getChildFragmentManager();
                if(searchFragment == null){
                    searchFragment = new ContactSelectorSearchFragment();
                    // The search fragment shares this selector's contactSelectorFragment, so
                    // choices made there go to the same selection.
                    searchFragment.setContactSelectorFragment(contactSelectorFragment);
                }
                String key = s.toString();
                if(TextUtils.isEmpty(key)){
                    // Guarded by isAdded, so clearing text that is already empty does not try to
                    // remove a fragment that is not attached.
                    if(searchFragment.isAdded()){
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(searchFragment);
                        // commitAllowingStateLoss does not throw when the state has already been
                        // saved; the transaction may instead be lost on restore.
                        ft.commitAllowingStateLoss();
                    }
                }else {
                    if (!searchFragment.isAdded()){
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        // All four animations are zero, so the overlay appears and pops with no
                        // transition.
                        ft.setCustomAnimations(0,0,0,0);
                        ft.add(R.id.search_framelayout, searchFragment);
                        ft.commitAllowingStateLoss();
                    }

                    // Reloads on every change, including while the overlay is already showing,
                    // using the full current text.
                    searchFragment.loadData(searchBarView.getText().toString());
                }
            }
        });
    }

    /**
     * Expects String values under the "title" and "action" keys. A value of another type makes the
     * cast throw; a missing key gives null.
     */
    protected View createExtraItemView(Map<String, Object> map){
        String itemTitle = (String )map.get("title");
        final String itemAction = (String )map.get("action");
        View itemView = inflater.inflate(R.layout.contact_selector_chat_conversation_header_extra_view, null);
        TextView titleView = itemView.findViewById(R.id.title_view);
        titleView.setText(itemTitle);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // onInvokeBefore takes over the action: it converts the action's parameters
                    // and opens a light-app page inside the selector instead of leaving the
                    // selector.
                    ModuleApiManager.getDiscoveryApi().invoke(getActivity(), itemAction, null, null, new IDiscoveryApi.onActionInvokeListener() {
                        @Override
                        public boolean onInvokeBefore(String actionName, Properties params) {
                            HashMap<String, String> appParam = new HashMap<String, String>();
                            // Properties holds Object keys and values, so each one is turned into
                            // a String through toString for the light-app parameter map.
                            for(Map.Entry<Object, Object> entry : params.entrySet()){
                                appParam.put(entry.getKey().toString(), entry.getValue().toString());
                            }

                            // appCode and appUrl are read from the same params. getProperty
                            // returns null when a key is absent or its value is not a String.
                            String appCode = params.getProperty("appCode");
                            String appUrl = params.getProperty("appUrl");
                            ContactSelectorLightAppExtraFragment extraFragment = new ContactSelectorLightAppExtraFragment();
                            extraFragment.setTitle(itemTitle);
                            extraFragment.init(appCode, appUrl, appParam);
                            pushContentFragment(extraFragment);
                            // Returns true after pushing the light-app fragment.
                            return true;
                        }

                        @Override
                        public void onInvokeAfter(String actionName, Properties params) {

                        }
                    });
                } catch (Throwable e) {
                    // Any Throwable from the discovery API lookup or invoke is only printed, so a
                    // failed action leaves the screen as it was.
                    e.printStackTrace();
                }
            }
        });

        return itemView;
    }

    protected void initListView(){
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    protected void setAdapter(){
        // Two view types: 0 for conversation rows and 1 for the single header view.
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = null;
                switch (viewType){
                    case 0:
                        ChatConversationSelectorListItemView itemView = new ChatConversationSelectorListItemView(getContext());
                        // ViewHolder is abstract, so an empty anonymous subclass wraps the view.
                        holder = new RecyclerView.ViewHolder(itemView) {};
                        break;
                    case 1:
                        holder = new RecyclerView.ViewHolder(headerView){};
                        break;
                }

                // Only fills in layout params when the view has none, which is the case for the
                // parent-less header and for the row view created in code.
                if(holder.itemView.getLayoutParams() == null){
                    holder.itemView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                // Only conversation rows are bound; the header's content is set once in initViews.
                if(holder.getItemViewType() == 0) {
                    final CheckChatConversationModel checkChatConversationModel = (CheckChatConversationModel) dataList.get(position);
                    ChatConversationSelectorListItemView chatConversationSelectorListItemView = (ChatConversationSelectorListItemView)holder.itemView;
                    final CheckedTextView checkedView = chatConversationSelectorListItemView.checkedView;
                    // The check mark shows only in multi-select mode; in single mode the row can
                    // still be tapped and chosen.
                    if(isMulitSelectMode())
                        checkedView.setVisibility(View.VISIBLE);
                    else
                        checkedView.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new state comes from the view and is copied into the model, so a
                            // later bind of this position still sees it.
                            boolean isChecked = !checkedView.isChecked();
                            checkedView.setChecked(isChecked);
                            checkChatConversationModel.setChecked(isChecked);

                            ChatConversationSelectorModel selectorModel = new ChatConversationSelectorModel(checkChatConversationModel);
                            // A conversation whose talk-with id equals the logged-in user id is
                            // treated as file transfer, and the chosen item is renamed to match.
                            if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(checkChatConversationModel.getChatConversationModel().getTalkWithId()))
                                selectorModel.setName(UITools.getString(R.string.file_transfer));
                            choose(selectorModel);
                        }
                    });
                    chatConversationSelectorListItemView.setModel(checkChatConversationModel);

                    if (checkChatConversationModel.isChecked()) {
                        chatConversationSelectorListItemView.setEnabled(true);
                        chatConversationSelectorListItemView.checkedView.setChecked(true);
                    }

                    chatConversationSelectorListItemView.setSecondViewGone();
                    // Enabled state is reset on every bind because holders are recycled; without
                    // this, a row bound after a fixed one would stay disabled.
                    holder.itemView.setEnabled(true);
                    chatConversationSelectorListItemView.checkedView.setEnabled(true);
                    if(checkChatConversationModel.isFix()){
                        holder.itemView.setEnabled(false);
                        chatConversationSelectorListItemView.checkedView.setEnabled(false);
                    }

                    // Decides the final check state, overriding the earlier one: fixed rows and
                    // rows whose SelectorModel is found in getResult() show checked, all others
                    // unchecked.
                    if (checkChatConversationModel.isFix() || getResult().contains(new SelectorModel(checkChatConversationModel))) {
                        chatConversationSelectorListItemView.checkedView.setChecked(true);
                    }else{
                        chatConversationSelectorListItemView.checkedView.setChecked(false);
                    }
                }

            }

            @Override
            public int getItemCount() {
                // Includes the header, so an empty search still gives a count of 1 after loadData.
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // The header is found by reference identity with headerView; any other object gets
                // Integer.MIN_VALUE.
                Object obj = dataList.get(position);
                if(obj instanceof CheckChatConversationModel)
                    return 0;
                else if(obj == headerView)
                    return 1;
                return Integer.MIN_VALUE;
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 8));
    }

    protected void loadData(final String keyword){
        // Cancels a load still running, so its late rows cannot be added to the list that is
        // rebuilt below.
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();

        // The list is reset and the header is put back at once; conversation rows arrive later and
        // the adapter is notified only on completion.
        dataList.clear();
        dataList.add(headerView);
        recyclerView.scrollToPosition(0);
        // defer moves the whole filtering pass to subscription time, which subscribeOn puts on the
        // computation scheduler instead of the caller's thread.
        Observable.defer(new Callable<ObservableSource<CheckChatConversationModel>>() {
            @Override
            public ObservableSource<CheckChatConversationModel> call() throws Exception {
                // The data type is a bit mask: 1 users, 2 groups, 4 organizations, 8 accounts. For
                // example, 5 keeps private and organization conversations and skips group and
                // account ones.
                boolean hasUserData = (getDataType() & 1) != 0;
                boolean hasGroupData = (getDataType() & 2) != 0;
                boolean hasOrgData = (getDataType() & 4) != 0;
                boolean hasAccountData = (getDataType() & 8) != 0;

                // The snapshot's order is kept, because rows are emitted in the order they pass
                // the filters.
                List<DChatConversationModel> conversationModelList = ChatConversationManager.getInstance().copy2ByOrder();
                DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                List<CheckChatConversationModel> chatConversationModelList = new ArrayList<>();
                for (DChatConversationModel chatConversationModel : conversationModelList) {
                    DMessageModel messageModel = chatConversationModel.getMessageModel();
                    // A case-sensitive substring match on the talk-with name; a null or empty
                    // keyword keeps every conversation, as in the first load.
                    if(!TextUtils.isEmpty(keyword))
                        if(!messageModel.getTalkWithName().contains(keyword))
                            continue;
                    // Each case ends with break, both to skip a conversation and after adding its
                    // row; types not listed are dropped.
                    switch (messageModel.getTalkWithType()){
                        case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
                            if(!hasUserData)
                                break;
                            // The local user record, when found, takes priority; otherwise the
                            // message's own talk-with fields are used for the checks.
                            DUserModel userModel = DUserModel.getUserById(messageModel.getTalkWithId());

                            // 本地有用户信息时以本地用户数据为准，查不到时按会话消息中的信息判断
                            if(userModel != null) {
                                // When file transfer is ignored, the conversation with oneself is
                                // skipped before any other check.
                                if (isIgnoreFileTransfer() &&
                                        userModel.getUserId() != null && userModel.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                                    break;
                                }
                                else if((getSearchScope() == 0 &&
                                        !StringUtil.isEqualsNoCaseEmptyOrNull(self.getECode(), userModel.getECode()) &&
                                        !LoginInfo.isSameCompanyOrIsFriend(userModel)) ||
                                        (getSearchScope() == 2 &&
                                                !StringUtil.isEqualsNoCaseEmptyOrNull(self.getECode(), userModel.getECode())) ||
                                        (getUserIgnoreList() != null && getUserIgnoreList().contains(userModel.getUserId())) ||
                                        (!isShowDisableUser() && !userModel.isEnable())) {
                                    // Skipped when: scope 0 and the user's company code differs
                                    // from self's and they are not same-company or friends; scope
                                    // 2 and the company code differs at all; the id is ignored; or
                                    // the user is disabled and disabled users are hidden. Example:
                                    // scope 2, self code A, user code B, so the row is skipped.
                                    break;
                                }
                            }
                            else{
                                // Without a local record the company comes from the message's
                                // talk-with company, and there is no enabled check because there
                                // is no record to ask.
                                if((getSearchScope() == 0 &&
                                        !StringUtil.isEqualsNoCaseEmptyOrNull(self.getECode(), messageModel.getTalkWithCompany()) &&
                                        !LoginInfo.isSameCompanyOrIsFriend(userModel)) ||
                                        (getSearchScope() == 2 &&
                                                !StringUtil.isEqualsNoCaseEmptyOrNull(self.getECode(), messageModel.getTalkWithCompany())) ||
                                        (getUserIgnoreList() != null && getUserIgnoreList().contains(messageModel.getTalkWithId()))) {
                                    break;
                                }
                            }

                            CheckChatConversationModel privateChatModel = new CheckChatConversationModel(chatConversationModel);
                            // Fixed status can be computed only with a user record; a fixed row is
                            // shown checked and cannot be toggled.
                            if(userModel != null) {
                                //  判断是否可选择
                                boolean canChoose = isUserCanChoose(userModel, getUserFixSelectedList(),
                                        checkVisible(), onlyChatEnable());
                                if (!canChoose) {
                                    privateChatModel.setFix(true);
                                }
                            }
                            //  用于判断是否之前已选
                            List<String> userList = getUserSelectedList();
                            // User pre-selection is matched by id string, while group and account
                            // pre-selection compare SelectorModel objects.
                            if(userList != null && userList.contains(messageModel.getTalkWithId()))
                                privateChatModel.setChecked(true);

                            chatConversationModelList.add(privateChatModel);
                            break;
                        case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                            if(!hasGroupData)
                                break;
                            DGroupModel groupModel = DGroupModel.getById(messageModel.getTalkWithId());
                            // A group conversation is kept only when the group exists, self is a
                            // member whenever the group record loads, and its id is not ignored.
                            if(!DGroupModel.isExists(messageModel.getTalkWithId()) // 存不存在
                                    || (groupModel != null && !groupModel.hasUser(self.getUserId()))   // 自己是否在群里
                                    || (getGroupIgnoreList() != null && getGroupIgnoreList().contains(messageModel.getTalkWithId()))) // 是否在忽略的群聊列表里面
                                break;

                            CheckChatConversationModel groupChatModel = new CheckChatConversationModel(chatConversationModel);
                            if(getGroupFixSelectedList() != null && getGroupFixSelectedList().contains(messageModel.getTalkWithId()))
                                groupChatModel.setFix(true);

                            ArrayList<SelectorModel> groupList = getGroupSelectedList();
                            // Matched by building a SelectorModel from the row and looking it up
                            // in the selected list.
                            if(groupList != null && groupList.contains(new SelectorModel(groupChatModel)))
                                groupChatModel.setChecked(true);
                            chatConversationModelList.add(groupChatModel);
                            break;
                        case BaseMessageModel.TALK_WITH_TYPE_ORG:
                            if(!hasOrgData)
                                break;
                            DOrganizationModel organizationModel = DOrganizationModel.getById(messageModel.getTalkWithId());
                            // Organizations need a loaded record that allows chat for self; a
                            // missing record drops the conversation.
                            if(organizationModel == null || !organizationModel.isChatEnableForUser(self)
                                    || (getOrganizationIgnoreList() != null && getOrganizationIgnoreList().contains(messageModel.getTalkWithId())))
                                break;
                            CheckChatConversationModel orgChatModel = new CheckChatConversationModel(chatConversationModel);
                            if(getOrganizationFixSelectedList() != null && getOrganizationFixSelectedList().contains(messageModel.getTalkWithId()))
                                orgChatModel.setFix(true);
                            List<String> orgList = getOrganizationSelectedList();
                            if(orgList != null && orgList.contains(messageModel.getTalkWithId()))
                                orgChatModel.setChecked(true);

                            chatConversationModelList.add(orgChatModel);
                            break;
                        case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
                            if(!hasAccountData)
                                break;
                            // Account conversations are filtered only by the ignore list, with no
                            // lookup of a record.
                            if(getAccountIgnoreList() != null && getAccountIgnoreList().contains(messageModel.getTalkWithId()))
                                break;
                            CheckChatConversationModel accountChatModel = new CheckChatConversationModel(chatConversationModel);
                            if(getAccountFixSelectedList() != null && getAccountFixSelectedList().contains(messageModel.getTalkWithId()))
                                accountChatModel.setFix(true);
                            ArrayList<SelectorModel> accountList = getAccountSelectedList();
                            if(accountList != null && accountList.contains(new SelectorModel(accountChatModel)))
                                accountChatModel.setChecked(true);
                            chatConversationModelList.add(accountChatModel);
                            break;
                    }
                }
                // The filtered rows are emitted one by one, so each reaches onNext on the main
                // thread in order.
                return Observable.fromIterable(chatConversationModelList);
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CheckChatConversationModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored as soon as the subscription starts, so a loadData call made
                        // during filtering can dispose it.
                        subscription = d;
                    }

                    @Override
                    public void onNext(CheckChatConversationModel value) {
                        // Rows are appended after the header, so the list position of each row
                        // matches its adapter position.
                        dataList.add(value);

                        setDataListChecked(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the stack trace is printed; onComplete does not run, so this
                        // observer makes no notifyDataSetChanged call.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        // One full refresh after the last row, rather than one per item.
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    void notifyDataSetChanged(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Selection item for a conversation; choose receives it when a row is tapped, and it can be
     * passed in serialized form.
     */
    public static class ChatConversationSelectorModel extends SelectorModel implements ISelectModel, Serializable{
        public ChatConversationSelectorModel(Object raw) {
            super(raw);
        }

        @Override
        public void setAvatar(ImageView imageView) {
            // The item for one's own id shows the file-transfer icon; every other item delegates
            // to the contact API with its talk-with type, id and name.
            if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(id))
                imageView.setImageResource(R.drawable.ic_file_transfer);
            else
                ModuleApiManager.getContactApi().setAvatar(imageView,talkWithType, id, name);
        }
    }
}
