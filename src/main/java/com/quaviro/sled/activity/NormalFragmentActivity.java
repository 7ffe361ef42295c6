package com.quaviro.sled.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.fragment.CMBaseFragment;

/**
 * Generic host for one fragment. Callers build the intent with makeIntent(context, FragmentClass)
 * (or with a subclass of this activity) and put the fragment's parameters as intent extras; the
 * fragment reads them through getIntent() and also gets them as its arguments. An optional
 * "title" extra becomes the fragment's title.
 */
public class NormalFragmentActivity extends CMBaseActivity {
    public static final String EXTRA_FRAGMENT_CLASS = "fragmentClass";
    protected static final int CONTAINER_ID = 0x7f7f0001;

    protected FrameLayout containerView;
    protected Fragment fragment;

    public static Intent makeIntent(Context context, Class<?> fragmentClass) {
        return makeIntent(context, NormalFragmentActivity.class, fragmentClass);
    }

    public static Intent makeIntent(Context context, Class<?> activityClass, Class<?> fragmentClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Opens the fragment with a shared-element transition from the given views (plain start
     * before Android 5).
     */
    @SafeVarargs
    public static void startActivityWithSceneTransition(Activity activity, Class<?> fragmentClass, Pair<View, String>... sharedElements) {
        Intent intent = makeIntent(activity, fragmentClass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedElements != null && sharedElements.length > 0) {
            Bundle options = ActivityOptions.makeSceneTransitionAnimation(activity, sharedElements).toBundle();
            activity.startActivity(intent, options);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerView = new FrameLayout(this);
        containerView.setId(CONTAINER_ID);
        setContentView(containerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initFragment();
    }

    /** Shows the fragment named by the intent; an intent without one closes the screen. */
    protected void initFragment() {
        String className = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
        if (TextUtils.isEmpty(className)) {
            finish();
            return;
        }
        try {
            initWithFragmentClass(Class.forName(className));
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }
    }

    protected void initWithFragmentClass(Class<?> fragmentClass) {
        try {
            Fragment newFragment = (Fragment) fragmentClass.newInstance();
            initWithFragment(newFragment);
        } catch (Exception e) {
            throw new RuntimeException("can not create fragment " + fragmentClass.getName(), e);
        }
    }

    protected void initWithFragment(Fragment newFragment) {
        Bundle extras = getIntent().getExtras();
        if (extras != null && newFragment.getArguments() == null) {
            newFragment.setArguments(new Bundle(extras));
        }
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title) && newFragment instanceof CMBaseFragment) {
            ((CMBaseFragment) newFragment).setTitle(title);
        }
        fragment = newFragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(CONTAINER_ID, newFragment);
        ft.commitAllowingStateLoss();
    }

    public Fragment getFragment() {
        return fragment;
    }

    /** The hosted page is shown or hidden with the screen (BaseFragment's resume and pause hooks). */
    @Override
    protected void onResume() {
        super.onResume();
        if (fragment instanceof BaseFragment)
            ((BaseFragment) fragment).onTabAttach();
    }

    @Override
    protected void onPause() {
        if (fragment instanceof BaseFragment)
            ((BaseFragment) fragment).onTabDetach();
        super.onPause();
    }
}
