/*
 * Two child pages share one FrameLayout, and show switches between them in one transaction. The
 * categories page is created on first use and the edit page only when first asked for. Each switch
 * hides one page and shows the other rather than replacing it, so both keep their state.
 * switchListener is given to both children: a call naming the edit page returns to the categories,
 * and any other name opens the edit page. Back while editing also returns to the categories.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.util.Method;

/**
 * The service market: the categories page (DcAppCategoryFragment) and its edit page
 * (DcAppCategoryEditFragment) in one screen; each tells this page when to switch to the other
 * (the name it passes is the page that asks to leave).
 */
public class DcAppCategoryMainFragment extends TabItemFragment {
    protected static final String TAG_CATEGORY = "category";
    protected static final String TAG_EDIT = "edit";

    protected FrameLayout contentLayout;
    protected DcAppCategoryFragment categoryFragment;
    protected DcAppCategoryEditFragment editFragment;

    public DcAppCategoryMainFragment() {
        // Mode is set in the constructor so that the categories page created in show receives it
        // through setMode.
        mode = Mode.NORMAL;
    }

    protected Method.Action1<String> switchListener = new Method.Action1<String>() {
        @Override
        public void invoke(String from) {
            if (DcAppCategoryEditFragment.class.getSimpleName().equals(from)) {
                show(TAG_CATEGORY);
            } else {
                show(TAG_EDIT);
            }
        }
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentLayout = new FrameLayout(inflater.getContext());
        // A generated id gives the child transactions a container to target, since this layout is
        // built in code.
        contentLayout.setId(View.generateViewId());
        return contentLayout;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        show(TAG_CATEGORY);
    }

    protected void show(String tag) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (categoryFragment == null) {
            categoryFragment = new DcAppCategoryFragment();
            categoryFragment.setToSwitchListener(switchListener);
            categoryFragment.setMode(mode);
            ft.add(contentLayout.getId(), categoryFragment, TAG_CATEGORY);
        }
        if (TAG_EDIT.equals(tag) && editFragment == null) {
            editFragment = new DcAppCategoryEditFragment();
            editFragment.setToSwitchListener(switchListener);
            ft.add(contentLayout.getId(), editFragment, TAG_EDIT);
        }
        Fragment showing = TAG_EDIT.equals(tag) ? editFragment : categoryFragment;
        Fragment hiding = TAG_EDIT.equals(tag) ? categoryFragment : editFragment;
        if (hiding != null) ft.hide(hiding);
        ft.show(showing);
        // commitAllowingStateLoss lets a switch go through even after state was saved. The commit
        // is queued, not run at once.
        ft.commitAllowingStateLoss();
        // On the first show the add is still queued, so isAdded is false and onFragmentResume is
        // skipped. Later switches back to the categories do call it.
        if (showing == categoryFragment && categoryFragment.isAdded()) {
            categoryFragment.onFragmentResume();
        }
        // the edit page shows the categories and home services as they are now, each time it opens
        if (showing == editFragment) {
            // Running the queued transaction first makes sure a just-added edit page is in place
            // before refreshData.
            getChildFragmentManager().executePendingTransactions();
            editFragment.refreshData();
        }
    }

    @Override
    public boolean onBackPressedIntercept() {
        if (editFragment != null && editFragment.isVisible()) {
            show(TAG_CATEGORY);
            return true;
        }
        return super.onBackPressedIntercept();
    }
}
