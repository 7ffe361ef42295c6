/*
 * Shows a project's members by user id and lets the project's publisher add or remove members. The
 * project id, the current account id and a BlogProjectTopicModel come from the host intent, and
 * usersList is taken from that model's blog accounts. Mode 0 lists members, and tapping a row
 * opens that user's microblog card. Mode 1 lets rows be checked into selectedList for deletion.
 * Adding opens a contact multi-selector with the current members fixed as selected, then sends the
 * merged list. Both server calls run on a new thread and update usersList, detailsData and the
 * adapter on the UI thread only when the call returns 1.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.SquareData;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ProjectUserListItemView;
import com.quaviro.sled.view.SlideView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;

/**
 * 项目成员
 */
public class ProjectDetailMembersFragment extends CMBaseFragment {
    /**
     * In mode 0 it shows page 0 and in delete mode page 1. It is made invisible for anyone but the
     * publisher.
     */
    protected SlideView headRightSlideView;
    /**
     * prjectId and accountId are filled from intent extras in initData.
     */
    private String prjectId, accountId;
    private ListView membersListView;
    private ArrayList<String> usersList;
    private View backView, optionView, okView;
    private BaseAdapter adapter;
    private BlogProjectTopicModel detailsData;
    private ProgressDialog progressDialog = null;
    /**
     * 0 is browsing, where a tap opens the user card. 1 is delete selection, where a tap toggles
     * the row's check. Only setMode changes it.
     */
    private int typeMode = 0;
    /**
     * Holds the user ids checked for deletion. Entering delete mode clears it, and it is the exact
     * list sent to delProjectParticipant.
     */
    protected ArrayList<String> selectedList = new ArrayList<>();

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the extras here; initViews and the adapter depend on accountId, detailsData and
        // usersList.
        initData();
        return inflater.inflate(R.layout.activity_project_members, null);
    }

    private void initData() {
        Intent intent = getIntent();
        prjectId = intent.getStringExtra("prjectId");
        accountId = intent.getStringExtra("accountId");//账户ID
        detailsData = (BlogProjectTopicModel) intent.getSerializableExtra("detailsData");
        usersList = detailsData.getBlogAccount();
    }

    @Override
    protected void initViews() {
        super.initViews();
        headRightSlideView = (SlideView) findViewById(R.id.head_right_slide_view);
        backView = findViewById(R.id.back_view);
        optionView = findViewById(R.id.option_view);
        okView = findViewById(R.id.ok_view);
        membersListView = (ListView) findViewById(R.id.list_members);
        // Only the account that published the project (getAccountInstanceId) can reach the add and
        // delete options. For everyone else the header control is hidden.
        if (!accountId.equals(detailsData.getAccountInstanceId())) {//判断当前用户是否是发布人
            headRightSlideView.setVisibility(View.INVISIBLE);
        }
        bindListView();
        ViewUtil.initListViewStyle(membersListView);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {//返回键
            @Override
            public void onClick(View v) {
                // In delete mode, back returns to the member list instead of leaving the screen.
                if (typeMode != 0) {
                    setMode(0);
                } else {
                    onBackPressed();
                }
            }
        });

        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionClick();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {//确定删除成员
            @Override
            public void onClick(View v) {
                // An empty selection gets a toast and no request.
                if (selectedList.size() == 0) {
                    Toast.makeText(getActivity(), R.string.please_select_operate_object, Toast.LENGTH_SHORT).show();
                } else {
                    delProjectMember();
                }
            }
        });
    }

    private void bindListView() {
        // The adapter is built once. Later calls only notify it, and it re-reads its count and
        // items from usersList.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new BGAdapter() {
                @Override
                protected int getPaddingLeftDip() {
                    return 53;
                }

                @Override
                public View getView2(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = new ProjectUserListItemView(getActivity());
                    }
                    // Each bind looks up the DUserModel by the id at this position in usersList.
                    final DUserModel userModel = (DUserModel) this.getItem(position);
                    final ProjectUserListItemView itemView = (ProjectUserListItemView) convertView;
                    // Rows are recycled, so the check box is set from selectedList on every bind.
                    // Selection lives only in selectedList.
                    itemView.selectView.setChecked(selectedList.contains(userModel.getUserId()));
                    itemView.setModel(userModel);
                    // The last argument is true only for the publisher's own row.
                    itemView.setMode(typeMode, 0, userModel.getUserId().equals(detailsData.getAccountInstanceId()));
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (typeMode != 1) {     //打开微博名片
                                ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(getActivity(),userModel.getName(),userModel.getUserId(), -1);
                            } else {
                                //打开编辑，是否是复选判断
                                if (itemView.slideView.getCurrent() == 0) {
                                    // In delete mode a tap flips the check only when the row's
                                    // slide view is on page 0, and the id is added to or removed
                                    // from selectedList to match. Tapping an unchecked row adds
                                    // its id; tapping it again removes it.
                                    boolean isChecked = !itemView.selectView.isChecked();
                                    itemView.selectView.setChecked(isChecked);
                                    if (isChecked) {
                                        selectedList.add(userModel.getUserId());
                                    } else {
                                        selectedList.remove(userModel.getUserId());
                                    }
                                }
                            }
                        }
                    });
                    return convertView;
                }

                @Override
                public long getItemId(int position) {
                    // Positions serve as ids, so ids are not stable across changes to usersList.
                    return position;
                }

                @Override
                public Object getItem(int position) {
                    // Resolves the user id at this position through DUserModel.getUserById.
                    return DUserModel.getUserById(usersList.get(position));
                }

                @Override
                public int getCount() {
                    return usersList.size();
                }
            };
            membersListView.setAdapter(adapter);
        }
    }

    protected void optionClick() {
        final ActionSheet actionSheet = new ActionSheet(getActivity());
        // Index 0 of the sheet adds members and index 1 enters delete mode.
        String uiStrings[] = {UITools.getLocaleTextResource(R.string.add_project_members), getString2(R.string.delete_project_members)};
        actionSheet.show(uiStrings, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                switch (index) {
                    case 0://添加项目成员
                        // Puts the current account first, then every other existing member,
                        // skipping the current account so it is not listed twice. For account A
                        // and members [B, A, C] this gives [A, B, C], which is passed as the
                        // selector's fixed selected list.
                        ArrayList<String> selectedUser = new ArrayList<String>();
                        selectedUser.add(accountId);
                        for (int i = 0; i < detailsData.getBlogAccount().size(); i++) {
                            if (!accountId.equals(detailsData.getBlogAccount().get(i))) {
                                selectedUser.add(detailsData.getBlogAccount().get(i));
                            }
                        }
                        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                        paramContext.setTitle(getString2(R.string.add_project_members));
                        paramContext.setDataType(1);
                        paramContext.setGroupDataMode(0);
                        paramContext.setUserFixSelectedList(selectedUser);
                        Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getActivity(), paramContext, null);
                        startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                            @Override
                            public void run(Integer requestCode, Integer result, Intent data) {
                                if (result == Activity.RESULT_OK) {
                                    // Collects the ids of the users returned under "user", then
                                    // appends the existing members. If the selector returns [D]
                                    // and the members are [A, B], the list becomes [D, A, B].
                                    ArrayList<String> blogAccountList = new ArrayList<String>();
                                    if (data != null) {
                                        ArrayList<SelectorModel> list = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
                                        for (SelectorModel selectorModel : list) {
                                            blogAccountList.add(selectorModel.getId());
                                        }
                                        // Nothing is sent when the selector returned no users.
                                        if (blogAccountList != null && !blogAccountList.isEmpty()) {
                                            blogAccountList.addAll(detailsData.getBlogAccount());
                                            // The whole merged list is sent, not only the new ids.
                                            // The local lists take it only on success.
                                            addProjectMember(blogAccountList);
                                        }
                                    }
                                }
                            }

                        });
                        break;
                    case 1://删除项目成员
                        setMode(1);
                        break;
                }
                // The sheet is hidden after either choice.
                actionSheet.hide();
            }
        });
    }

    /**
     * Mode 0 shows header page 0. Any other mode shows page 1 and clears selectedList so each
     * delete session starts empty. Rebinding then redraws every row for the new mode.
     */
    protected void setMode(int mode) {
        this.typeMode = mode;
        if (this.typeMode == 0) {
            headRightSlideView.setCurrentItem(0);
        } else {
            headRightSlideView.setCurrentItem(1);
            selectedList.clear();
        }
        bindListView();
    }

    /**
     * A result of 1 means success. The local lists then take the merged members and the list is
     * rebound to show them.
     */
    private void addProjectMember(final ArrayList<String> blogAccountList) {
        // The request runs on a new thread. The result is handled through runOnUiThread because it
        // changes lists the adapter reads and touches views.
        showLoader();
        new Thread() {
            public void run() {
                final int verification = SquareData.addProjectParticipant(prjectId, blogAccountList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoader();
                        if (verification == 1) {
                            detailsData.setBlogAccount(blogAccountList);
                            usersList.clear();
                            usersList.addAll(blogAccountList);
                            bindListView();
                            Toast.makeText(getActivity(), R.string.already_added, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.problem_with_network_please_check_and_retry, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Sends selectedList for removal. On a result of 1, each selected id is removed from usersList
     * and from detailsData's accounts, and setMode(0) rebinds and returns to browsing. On any
     * other result the screen stays in delete mode with the selection unchanged.
     */
    private void delProjectMember() {
        showLoader();
        new Thread() {
            public void run() {
                final int verification = SquareData.delProjectParticipant(prjectId, selectedList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoader();
                        if (verification == 1) {
                            for (int i = 0; i < selectedList.size(); i++) {
                                String userId = selectedList.get(i);
                                usersList.remove(userId);
                                detailsData.getBlogAccount().remove(userId);
                            }
                            // setMode(0) does not clear selectedList, but the removed ids are no
                            // longer in usersList, so no remaining row shows them as checked.
                            setMode(0);

                            Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    private void showLoader() {
        // Indeterminate and cancelable. Cancelling only closes the dialog; the request thread
        // keeps running and still updates the list when it returns.
        progressDialog = ProgressDialog.show(getActivity(), null, UITools.getLocaleTextResource(R.string.data_posting), true, true);
        progressDialog.show();
    }

    private void hideLoader() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
