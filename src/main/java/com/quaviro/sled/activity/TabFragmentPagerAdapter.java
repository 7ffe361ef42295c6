/*
 * ViewPager calls startUpdate, then instantiateItem and destroyItem for each changed page, then
 * setPrimaryItem, and finishUpdate last. instantiateItem and destroyItem queue their work on one
 * shared transaction, which is opened on first need and committed synchronously in finishUpdate.
 * Each fragment is found by a tag built from the container id and the item id, so a page that
 * comes back reattaches its existing fragment. saveState returns null, so the adapter keeps no
 * state of its own.
 */
package com.quaviro.sled.activity;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter for the main tabs: every page is a fragment that stays in the fragment manager
 * once created; leaving a page only detaches it. The pending transaction is open to subclasses
 * (mCurTransaction), which TabActivity reads to know whether a pass added fragments.
 */
public abstract class TabFragmentPagerAdapter extends PagerAdapter {
    protected final FragmentManager mFragmentManager;
    protected FragmentTransaction mCurTransaction = null;
    protected Fragment mCurrentPrimaryItem = null;

    public TabFragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * By default the position is the id. Overriding it changes the tag, and so which stored
     * fragment a page reuses.
     */
    public long getItemId(int position) {
        return position;
    }

    protected static String makeFragmentName(int viewId, long id) {
        // For example, view id 2131 and id 0 give "link:tab:2131:0".
        return "link:tab:" + viewId + ":" + id;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container id is part of every tag and is where fragments are added, so a container
        // without an id cannot be used.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), getItemId(position));
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment == null) {
            fragment = getItem(position);
        }
        // A fragment that a manager already knows is attached again. A new one is added to the
        // container under its tag.
        if (fragment.isAdded() || fragment.getFragmentManager() != null) {
            mCurTransaction.attach(fragment);
        } else {
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // Pages other than the current primary one start with their menu hidden and user-visible
        // hint false, until setPrimaryItem selects them.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detaching tears down the fragment's view but keeps the fragment in the manager, so
        // instantiateItem finds it again by tag.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Runs the queued work at once, even after state was saved. Clearing the field makes
            // the next pass open a new transaction.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
