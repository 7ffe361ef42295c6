/*
 * Shows an organisation tree for the contact selector, with one list fragment per level stacked on
 * the child back stack and mirrored by a breadcrumb indicator. onCreate settles the root
 * organisation, and onViewCreated pushes the starting level. pushOrg adds a list fragment and a
 * breadcrumb entry under the same tag, and tapping a breadcrumb pops the back stack to that tag.
 * Typing in the search bar lays a search fragment over the tree and hides the breadcrumb; clearing
 * the text removes it again. Rows in both the tree and the search results are built by the same
 * two item methods, which apply the base class's selection rules.
 */
package com.quaviro.contact.selector;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckedTextView;

import com.quaviro.sled.authentication.PermissionInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ContactTreeIndicator;
import com.quaviro.sled.view.OrganizationSelectorListItemView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.UserSelectorListItemView;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectorOrganTreeFragment extends ContactSelectorBaseContentFragment {

    /**
     * The level being shown; it is reassigned by pushOrg, by breadcrumb taps and by
     * pushOrgRecursive.
     */
    protected DOrganizationModel currentOrganizationModel;
    /**
     * The level the breadcrumb treats as its top. back() and the close button rewind to it, and
     * the tag-changed listener compares against it by reference.
     */
    protected DOrganizationModel rootOrganizationModel;


    protected SearchBarView searchBarView;
    protected ContactTreeIndicator treeIndicator;
    protected View mSplitLineView;
    protected View organizationFrameLayout;
    protected ContactSelectorSearchOrganFragment searchFragment;

    public ContactSelectorOrganTreeFragment() {
    }

    /**
     * Must be called before onCreate to take part in choosing the root when the viewer may not see
     * other organisations; it is also where onViewCreated starts.
     */
    public void setOrgModel(DOrganizationModel currentOrganizationModel) {
        this.currentOrganizationModel = currentOrganizationModel;
    }

    /**
     * A non-null value given here before onCreate skips all of onCreate's default root logic.
     */
    public void setRootOrgModel(DOrganizationModel currentOrganizationModel) {
        this.rootOrganizationModel = currentOrganizationModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root is worked out here only when none was supplied through setRootOrgModel.
        if (rootOrganizationModel == null) {
            // 默认根model为当前登录者公司
            rootOrganizationModel = new DOrganizationModel();
            // Later steps overwrite earlier ones: the localized tab label, then the user's
            // enterprise short name if not empty, then the rootModel extra, or otherwise the model
            // extra.
            rootOrganizationModel.setName(UITools.getLocaleTextResource(R.string._contact_tab_organization_text));

            DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
            if (!TextUtils.isEmpty(self.getEShortName())) {
                rootOrganizationModel.setName(self.getEShortName());
            }

            Intent intent = getActivity().getIntent();
            if (getActivity().getIntent().hasExtra("rootModel")) {
                rootOrganizationModel = (DOrganizationModel) intent.getSerializableExtra("rootModel");
            } else if (getActivity().getIntent().hasExtra("model")) {
                rootOrganizationModel = (DOrganizationModel) intent.getSerializableExtra("model");
            }

            // 无权限查看其它公司时，以当前组织为根
            PermissionInfo permissionInfo = ModuleApiManager.getAuthApi().getLoginInfo().getPermissionInfo();
            // This override only takes effect when setOrgModel supplied an organisation; otherwise
            // the root chosen above stays.
            if (permissionInfo != null && !permissionInfo.isCanSeeOtherOrg()) {
                if (currentOrganizationModel != null) {
                    rootOrganizationModel = currentOrganizationModel;
                }
            }

        }
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_selector_organ_tree_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts from the organisation given to setOrgModel, or from the root when none was given.
        pushOrgRecursive(currentOrganizationModel);
    }

    @Override
    protected void initViews() {
        super.initViews();

        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        treeIndicator = (ContactTreeIndicator) findViewById(R.id.tree_indicator);
        mSplitLineView = findViewById(R.id.cti_split_line_view);
        organizationFrameLayout = findViewById(R.id.organization_framelayout);

        searchBarView.setHint(getString2(R.string.search_for_department_contact));
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        treeIndicator.setOnBackListener(new ContactTreeIndicator.OnBackListener() {
            // popBackStack with flag 0 pops every entry above the one with this tag and keeps that
            // entry, so the tapped level shows again; init then reloads its list.
            public void backto(Object tag) {
                DOrganizationModel model = (DOrganizationModel) tag;
                currentOrganizationModel = model;

                myShowCloseView();
                String fragmentTag = getFragmentTagByModel(model);
                FragmentManager fm = getChildFragmentManager();

                fm.popBackStack(fragmentTag, 0);
                Fragment backToFragment = fm.findFragmentByTag(fragmentTag);
                if (backToFragment instanceof ContactSelectorOrganListFragment) {
                    ContactSelectorOrganListFragment orgListF = (ContactSelectorOrganListFragment) backToFragment;
                    orgListF.init();
                }

                // A null tag stands for a level with no organisation, so the close button is
                // hidden.
                if (model == null) {
                    hideCloseView();
                }
            }
        });

        treeIndicator.setOnTagChangedListener(new ContactTreeIndicator.OnTagChangedListener() {
            public void changed(Object tag) {
                // Tags are compared by reference. Leaving the root shows the breadcrumb bar at
                // once, while returning to the root hides it only when the animation ends.
                if (tag != rootOrganizationModel) {
                    myShowCloseView();
                    treeIndicator.setVisibility(View.VISIBLE);
                    mSplitLineView.setVisibility(View.VISIBLE);
                    Animation animation = new Animation() {
                    };
                    animation.setDuration(300);
                    organizationFrameLayout.startAnimation(animation);
                } else {
                    myShowCloseView();
                    Animation animation = new Animation() {
                    };
                    animation.setAnimationListener(new EmptyAnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            treeIndicator.setVisibility(View.GONE);
                            mSplitLineView.setVisibility(View.GONE);
                        }
                    });
                    organizationFrameLayout.startAnimation(animation);
                }
            }
        });

        searchBarView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The search fragment is created on the first edit and then kept for later searches.
            public void afterTextChanged(Editable s) {
                FragmentManager fm = getChildFragmentManager();
                if (searchFragment == null) {
                    initSearchFragment();
                }

                String key = s.toString();

                // Clearing the text removes the overlay. The breadcrumb comes back only when some
                // level is current.
                if (TextUtils.isEmpty(key)) {
                    if (searchFragment.isAdded()) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(searchFragment);
                        ft.commitAllowingStateLoss();
                    }

                    if (currentOrganizationModel == null) {
                        treeIndicator.setVisibility(View.GONE);
                        mSplitLineView.setVisibility(View.GONE);
                    } else {
                        treeIndicator.setVisibility(View.VISIBLE);
                        mSplitLineView.setVisibility(View.VISIBLE);
                    }
                } else {

                    // The isAdded check lets repeated keystrokes reuse one overlay, and every
                    // keystroke reloads the results with the full text.
                    if (!searchFragment.isAdded()) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.setCustomAnimations(0, 0, 0, 0);
                        ft.add(R.id.organization_framelayout, searchFragment);
                        ft.commitAllowingStateLoss();
                    }

                    treeIndicator.setVisibility(View.GONE);
                    mSplitLineView.setVisibility(View.GONE);

                    searchFragment.loadData(searchBarView.getText().toString());
                }
            }
        });
    }

    @Override
    void notifyDataSetChanged() {

    }

    /**
     * Returns true when it used up the back press. For example, with the text "ab" two levels
     * deep, the first call clears the search, the second steps up one level, and the third, now at
     * the root, returns false so the caller handles back.
     */
    public boolean back() {
        if (!TextUtils.isEmpty(searchBarView.getText())) {
            searchBarView.setText("");
            return true;
        }

        if (treeIndicator.getCurrentTag() == rootOrganizationModel) {
            return false;
        } else {
            treeIndicator.back();
            return true;
        }
    }

    /**
     * A null model shows the root level. Users who may not see other organisations are taken
     * straight into the model's list without touching the breadcrumb history. Otherwise the model
     * becomes current before the tree is reset.
     */
    protected void pushOrgRecursive(DOrganizationModel model) {
        if (model == null) {
            pushOrg();
            return;
        }

        // 无权限查看其它公司时直接进入该组织
        PermissionInfo permissionInfo = ModuleApiManager.getAuthApi().getLoginInfo().getPermissionInfo();
        if (permissionInfo != null && !permissionInfo.isCanSeeOtherOrg()) {
            pushOrg(model);
            return;
        }

        this.currentOrganizationModel = model;
        DOrganizationModel currentOrganizationModel = this.currentOrganizationModel;

        List<DOrganizationModel> parentList = new ArrayList<DOrganizationModel>();

        // On first use the breadcrumb is empty, so the root level is pushed and loaded; otherwise
        // the breadcrumb is rewound to the root entry.
        if (treeIndicator.size() == 0) {
            pushOrg(null, parentList.size() == 0);
        } else {
            //默认显示当前的根
            treeIndicator.back(rootOrganizationModel);
        }
        int len = parentList.size();
        for (int i = 0; i < len; i++) {
            DOrganizationModel m = parentList.get(i);
            pushOrg(m, i == len - 1);
        }
    }

    protected void pushOrg() {
        pushOrg(null);
    }

    protected void pushOrg(DOrganizationModel model) {
        pushOrg(model, true);
    }

    /**
     * A null model means the root. Each push adds a new list fragment over the previous one rather
     * than replacing it, and records a back-stack entry with the same tag, which backto uses to
     * return. The init flag decides whether the new list loads its data right away.
     */
    protected void pushOrg(DOrganizationModel model, boolean init) {
        if (model == null) {
            model = rootOrganizationModel;
        }

        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction ft;
        ContactSelectorOrganListFragment fragment;

        // Reached only when there is also no root: the list gets no org id, is told whether to
        // show the user's own enterprise, and appears without a slide.
        if (model == null) {
            ft = fm.beginTransaction();
            ft.setCustomAnimations(0, 0, 0, 0);
            fragment = new ContactSelectorOrganListFragment();
            fragment.setHasSelfEnterprise(hasSelfEnterprise());

            hideCloseView();
        } else {
            ft = fm.beginTransaction();
            // Deeper levels slide in from the right; the pop animations reverse this when going
            // back.
            ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fragment = new ContactSelectorOrganListFragment();
            fragment.setOrgId(model.getOrgId());
            myShowCloseView();
        }

        fragment.setContactSelectorFragment(contactSelectorFragment);
        ft.add(R.id.organization_framelayout, fragment,
                getFragmentTagByModel(model));
        ft.addToBackStack(getFragmentTagByModel(model));
        ft.commitAllowingStateLoss();
        ft.setCustomAnimations(0, 0, 0, 0);
        currentOrganizationModel = model;
        // The model itself becomes the breadcrumb tag, and it is what backto and the tag-changed
        // listener receive.
        treeIndicator.add(model.getName(), model);

        fragment.setOnListener(new ContactSelectorOrganListFragment.OnListener() {
            @Override
            public View onCreateUserItemView(DUserModel userModel, View convertView) {
                return createUserItemView(userModel, convertView);
            }

            @Override
            public View onCreateOrgItemView(DOrganizationModel model, View convertView) {
                return createOrgItemView(model, convertView);
            }
        });

        // Loads the new list only when init is true, which both single-argument overloads pass.
        if (init) {
            fragment.init();
        }
    }

    private void myShowCloseView() {
        boolean isRootOrg = false;
        // True when both are null, or when both have the same non-null org id. For example, root
        // id "A" with current id "A" gives true, while current id "B" gives false.
        if ((rootOrganizationModel == null && currentOrganizationModel == null)
                || (rootOrganizationModel != null && currentOrganizationModel != null
                && rootOrganizationModel.getOrgId() != null && rootOrganizationModel.getOrgId().equals(currentOrganizationModel.getOrgId()))) {
            isRootOrg = true;
        }


        // The close button rewinds the breadcrumb to the root, pops the content fragment and hides
        // itself.
        showCloseView(isRootOrg, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                treeIndicator.back(rootOrganizationModel);
                popBackStackContentFragment();
                hideCloseView();

            }
        });
    }

    /**
     * pushOrg uses this as both the fragment tag and the back-stack name, so a level is found
     * again from the same model instance the breadcrumb holds.
     */
    protected String getFragmentTagByModel(DOrganizationModel model) {
        return Integer.toString(model.hashCode());
    }

    /**
     * Builds or recycles a user row. A click toggles the check, mirrors it onto the model and
     * passes the choice on; if chooseBefore returns true, the click is cancelled before anything
     * changes.
     */
    protected View createUserItemView(final DUserModel userModel, View convertView) {
        View view = UserSelectorListItemView.getView(getActivity(), convertView, userModel,
                UserSelectorListItemView.POST_DESCRIPTION);

        final CheckedTextView checkedView = (CheckedTextView) view.findViewById(R.id.checked_view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SelectorModel selectorModel = new SelectorModel(userModel);
                if (chooseBefore(selectorModel)) {
                    return;
                }
                boolean isChecked = !checkedView.isChecked();
                checkedView.setChecked(isChecked);
                userModel.setChecked(isChecked);
                ContactSelectorOrganTreeFragment.this.choose(selectorModel);
            }
        });

        // A selected listener that returns true from onBindViewHolder takes over the binding, and
        // the multi-select check drawing below is skipped.
        if (getSelectedListener() != null && getSelectedListener().onBindViewHolder(new SelectorModel(userModel), view))
            return view;

        if (isMulitSelectMode()) {
            checkedView.setVisibility(View.VISIBLE);
            // A recycled row may still carry the not-selectable drawable.
            checkedView.setBackgroundDrawable(null);
            // A user who cannot be chosen is shown as checked if they are in the fixed-selected
            // list, or with the not-selectable drawable otherwise.
            boolean isCanChoose = isUserCanChoose(userModel, getUserFixSelectedList(), checkVisible(), onlyChatEnable());
            if (!isCanChoose) {
                if (getUserFixSelectedList() != null && getUserFixSelectedList().contains(userModel.getUserId())) {
                    checkedView.setChecked(true);
                } else {
                    checkedView.setBackgroundDrawable(checkedView.getResources().getDrawable(
                            R.drawable.ic_selected_can_not_select_green));
                }
            }
            // Order of precedence: a user already in the result is checked and enabled; otherwise
            // an unchoosable user is checked and disabled; anyone else is unchecked. For example,
            // a fixed-selected user not in the result ends up checked and disabled.
            checkedView.setEnabled(true);
            if (getResult().contains(new SelectorModel(userModel))) {
                checkedView.setChecked(true);
            } else if (!isCanChoose) {
                checkedView.setChecked(true);
                checkedView.setEnabled(false);
            } else {
                checkedView.setChecked(false);
            }
        }
        // The row follows the checkbox's enabled state, so a disabled check also blocks clicks on
        // the row.
        view.setEnabled(checkedView.isEnabled());
        return view;
    }

    protected OrganizationSelectorListItemView createOrgItemView(final DOrganizationModel model, View convertView) {
        OrganizationSelectorListItemView organizationSelectorListItemView
                = (OrganizationSelectorListItemView) OrganizationSelectorListItemView.getView(getActivity(),
                convertView, model);

        final CheckedTextView checkedView = organizationSelectorListItemView.checkedView;
        // The checkbox appears and reacts only when the bit value 4 is set in getDataType and
        // chat-only mode is off; otherwise it is hidden and loses its listener.
        if ((getDataType() & 4) > 0 && !onlyChatEnable()) {
            checkedView.setVisibility(View.VISIBLE);
            checkedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click does nothing only when the box is both checked and disabled.
                    // Multi-select mode toggles the box and the model first, but choose is called
                    // in every mode.
                    if (checkedView == null || checkedView == null
                            || !checkedView.isChecked() || checkedView.isEnabled()) {
                        if (isMulitSelectMode()) {
                            boolean isChecked = !checkedView.isChecked();
                            checkedView.setChecked(isChecked);
                            model.setChecked(isChecked);
                        }
                        choose(new SelectorModel(model));
                    }
                }
            });
        } else {
            checkedView.setVisibility(View.GONE);
            checkedView.setOnClickListener(null);
        }
        if (isMulitSelectMode() && model != null) {
            // Organisations in the fixed-selected list are locked as checked.
            if (getOrganizationFixSelectedList().contains(model.getOrgId())) {
                checkedView.setEnabled(false);
                checkedView.setChecked(true);
            } else {
                checkedView.setEnabled(true);
            }
        }
        // In multi-select mode a chosen organisation loses its arrow and its row click, so the
        // user cannot open a level that is already selected.
        if (isMulitSelectMode() && isChoosed(new SelectorModel(model))) {
            organizationSelectorListItemView.arrowView.setVisibility(View.INVISIBLE);
            organizationSelectorListItemView.setOnClickListener(null);
        } else {
            organizationSelectorListItemView.arrowView.setVisibility(View.VISIBLE);
            organizationSelectorListItemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A disabled check also stops the user from opening that organisation.
                    if (!checkedView.isEnabled()) {
                        return;
                    }
                    // With bit 4 set, bit 1 clear and no child organisations, tapping the row acts
                    // like tapping the checkbox. For example, dataType 4 toggles a childless
                    // organisation, while dataType 5 opens it.
                    if ((getDataType() & 4) > 0
                            && (getDataType() & 1) == 0
                            && model.getChildOrgCount() == 0) {
                        checkedView.performClick();
                        return;
                    }
                    pushOrg(model);
                }
            });
        }

        // This runs last, so it decides whether the arrow shows. A chosen organisation in
        // multi-select mode keeps its arrow hidden.
        if ((hasSelfEnterprise() && model.getChildOrgCount() <= 0)
                || (isMulitSelectMode() && isChoosed(new SelectorModel(model)))) {
            //如果显示自己的公司并且模型的子组织为空，不显示箭头
            organizationSelectorListItemView.arrowView.setVisibility(View.INVISIBLE);
        } else {
            //否则显示箭头
            organizationSelectorListItemView.arrowView.setVisibility(View.VISIBLE);
        }

        return organizationSelectorListItemView;
    }

    /**
     * Search rows reuse the tree's item builders, so they follow the same selection rules.
     */
    protected void initSearchFragment() {
        searchFragment = new ContactSelectorSearchOrganFragment();
        searchFragment.setOnContactSelectorSearchOrganFragmentListener(new ContactSelectorSearchOrganFragment.OnContactSelectorSearchOrganFragmentListener() {
            @Override
            public RecyclerView.ViewHolder onCreateUserViewHolder(ViewGroup parent) {
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(new UserSelectorListItemView(getContext())) {
                };
                return viewHolder;
            }

            @Override
            public void onBindUserViewHolder(RecyclerView.ViewHolder holder, final DUserModel userModel) {
                createUserItemView(userModel, holder.itemView);
            }

            @Override
            public RecyclerView.ViewHolder onCreateOrganViewHolder(ViewGroup parent) {
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(new OrganizationSelectorListItemView(getContext())) {
                };
                return viewHolder;
            }

            @Override
            public void onBindOrganViewHolder(RecyclerView.ViewHolder holder, final DOrganizationModel organModel) {
                // This replaces the row click set by createOrgItemView, so a search result does
                // not push onto the current stack.
                final OrganizationSelectorListItemView orgItemView = createOrgItemView(organModel, holder.itemView);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is ignored when the box is checked and disabled.
                        if (orgItemView == null || orgItemView.checkedView == null
                                || !orgItemView.checkedView.isChecked() || orgItemView.checkedView.isEnabled()) {
                            if (!isMulitSelectMode() || !orgItemView.checkedView.isChecked()) {
                                // 多选模式 已选中的无需在点击，其他模式为跳转到该部门
                                searchBarView.setText("");
                                rootOrganizationModel = organModel;
                                treeIndicator.clear();
                                pushOrgRecursive(organModel);
                            }
                        }
                    }
                });
            }
        });
        // The search fragment shares the same selector as the tree, so choices made from either
        // view land in one result.
        searchFragment.setContactSelectorFragment(contactSelectorFragment);
    }
}
