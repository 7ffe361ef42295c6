package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.view.BlogTabView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The blog homepage (IMicroblogApi.getBlogMainActivityIntent): tabs of the blog lists (all, the
 * accounts followed, mine, favourites) above a BlogListFragment that shows the chosen list, and a
 * head-bar action that opens the editor; the list reloads after a post was sent. With a "blogType"
 * extra (a DisplayTypeV1 data key) it shows that one list, queried with the "blogListExtraParam" map.
 */
public class BlogMainFragment extends SimplePageFragment {
    protected BlogTabView tabView;
    protected FrameLayout listLayout;
    protected BlogListFragment blogListFragment;
    protected final List<BlogTabView.TabItemModel> tabs = new ArrayList<BlogTabView.TabItemModel>();

    @Override
    protected String getDefaultTitle() {
        return getString2(R.string.blog_homepage);
    }

    @Override
    protected String getActionText() {
        return getString2(R.string.blog_publish);
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // while attached it hears the blog bus, where it notes a changed label list
        tabView = new BlogTabView(context, null);
        layout.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listLayout = new FrameLayout(context);
        listLayout.setId(View.generateViewId());
        layout.addView(listLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        blogListFragment = (BlogListFragment) getChildFragmentManager().findFragmentByTag("blogs");
        if (blogListFragment == null) {
            blogListFragment = new BlogListFragment();
            blogListFragment.setHasTopBlog(true);
            getChildFragmentManager().beginTransaction().add(listLayout.getId(), blogListFragment, "blogs").commitNow();
        }
        tabView.setOnSelectedListener(new BlogTabView.OnSelectedListener() {
            @Override
            public void onSelected(BlogTabView.TabItemModel model, int index) {
                blogListFragment.setDisplayType(MicroblogBusiness.DisplayTypeV1.getTypeByKey(model));
                blogListFragment.loadData();
            }
        });
        String blogType = getIntent() == null ? null : getIntent().getStringExtra("blogType");
        if (blogType != null) {
            // one list (a group's, a topic's, an account's...): its data key and query params
            final HashMap<String, String> extraParams = (HashMap<String, String>) getIntent().getSerializableExtra("blogListExtraParam");
            blogListFragment.setOnBlogListFragmentListener(new BlogListFragment.OnBlogListFragmentListener() {
                @Override
                void initParams(Map<String, Object> params) {
                    if (extraParams != null)
                        params.putAll(extraParams);
                }
            });
            BlogTabView.TabItemModel only = new BlogTabView.TabItemModel();
            only.setKey(blogType);
            only.setText(getDefaultTitle());
            tabs.add(only);
            tabView.setVisibility(View.GONE);
        } else {
            // ordered before the stored labels' tabs, whose labelOrder counts from 0 up
            tabs.add(tab(MicroblogBusiness.DisplayTypeV1.ALL, R.string.blog_tab_all, -4));
            tabs.add(tab(MicroblogBusiness.DisplayTypeV1.ATTENTION, R.string.blog_tab_attention, -3));
            tabs.add(tab(MicroblogBusiness.DisplayTypeV1.MINE, R.string.blog_tab_mine, -2));
            tabs.add(tab(MicroblogBusiness.DisplayTypeV1.FAVOR, R.string.blog_tab_favor, -1));
        }
        // the list's own view exists once this page is on screen; the first tab loads then
        listLayout.post(new Runnable() {
            @Override
            public void run() {
                setTabs();
            }
        });
    }

    /** The tabs, and on the homepage beside them one tab for each stored label (BlogTabView.loadFromExtend). */
    protected void setTabs() {
        List<BlogTabView.TabItemModel> all = new ArrayList<BlogTabView.TabItemModel>(tabs);
        if (tabView.getVisibility() == View.VISIBLE) {
            tabView.loadFromExtend();
            all.addAll(tabView.getData());
        }
        tabView.setData(all);
    }

    /**
     * Back on the page after the label list changed (the login sync posts it), or after a label was renamed (which
     * keeps its id, all that the labels' equals and so receiveBlogLabelList compare), the tabs are built again.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        if (tabView != null && (tabView.isNeedNotify() || renamed()))
            setTabs();
    }

    /** Whether a stored label's name differs from the name on its tab. */
    protected boolean renamed() {
        for (DBlogLabelModel label : DBlogLabelModel.getAllBlogLabelModel())
            for (BlogTabView.TabItemModel tab : tabView.getData())
                if (label.equals(tab.getModel()) && !TextUtils.equals(label.getName(), tab.getText()))
                    return true;
        return false;
    }

    @Override
    public void onDestroyView() {
        BlogEventBus.getInstance().unregisterEventBus(tabView);
        super.onDestroyView();
    }

    protected BlogTabView.TabItemModel tab(MicroblogBusiness.DisplayTypeV1 type, int text, int order) {
        BlogTabView.TabItemModel model = new BlogTabView.TabItemModel();
        model.setKey(type.getDataKey());
        model.setText(getString2(text));
        model.setLabelOrder(String.valueOf(order));
        return model;
    }

    /** The head-bar action: write a post; the list shows it once it was sent. */
    @Override
    protected void onActionClick() {
        BaseActivity activity = getBaseActivity();
        Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(activity);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && blogListFragment != null)
                    blogListFragment.onRefresh();
            }
        });
    }
}
