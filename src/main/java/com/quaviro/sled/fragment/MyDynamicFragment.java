/*
 * Shows the signed-in user's own posts by placing a BlogListFragment set to the MINE display type
 * in a FrameLayout, checking the "blogs" tag first so a child fragment that already exists is not
 * added twice. loadData is posted to the container instead of being called straight after the
 * transaction is queued.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.quaviro.link.business.MicroblogBusiness;

/**
 * The signed-in user's own blog posts ("my dynamics"), listed by BlogListFragment.
 */
public class MyDynamicFragment extends SimplePageFragment {
    protected FrameLayout contentLayout;

    @Override
    protected String getDefaultTitle() {
        return "我的动态";
    }

    @Override
    protected View createContentView(Context context) {
        contentLayout = new FrameLayout(context);
        // A generated id is needed because the child fragment is attached by container id.
        contentLayout.setId(View.generateViewId());
        return contentLayout;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        if (getChildFragmentManager().findFragmentByTag("blogs") == null) {
            final BlogListFragment fragment = new BlogListFragment();
            fragment.setDisplayType(MicroblogBusiness.DisplayTypeV1.MINE);
            getChildFragmentManager().beginTransaction()
                    .add(contentLayout.getId(), fragment, "blogs")
                    .commitAllowingStateLoss();
            contentLayout.post(new Runnable() {
                @Override
                public void run() {
                    fragment.loadData();
                }
            });
        }
    }
}
