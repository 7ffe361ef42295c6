/*
 * Shows a three-tab screen of to-do, to-read and done lists. An IndicatorView tab strip is kept in
 * step with a ViewPager whose pages are list views created lazily and cached in fields. The filter
 * button opens UnityFilterFragment with the current UnityFilterModel. On an OK result, onFilter
 * switches the ViewAnimator to child 1 and builds one list of the chosen type there, and reset
 * switches back to child 0. The filter model's type follows the selected page, and the tab header
 * TextViews captured by the strip adapter are relabelled by the lists' count callbacks.
 */
package com.quaviro.sled.unitytodo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.UnityTodoModel;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.IndicatorView;

import java.util.ArrayList;
import java.util.List;

/**
 * Views found in initViews are used by initListeners and onViewCreated, so both must run after it;
 * the three page list views, once built, are reused for the fragment's life.
 */
public class UnityTodoFragment extends CMBaseFragment {
    protected View backView;
    protected IndicatorView tabsView;
    protected ViewPager listViewPager;
    protected UnityTodoListView todoView;
    /**
     * Set by the tab adapter for position 0 only; the to-do count callback writes its label here
     * and skips updates while it is null.
     */
    protected TextView todoHeadTextView;
    protected UnityToReadListView toReadView;
    /**
     * Set by the tab adapter for position 1; the done tab has no such field, so it never shows a
     * count.
     */
    protected TextView toReadHeadTextView;
    protected UnityDoneListView doneView;
    protected FrameLayout mFilterContentLayout;
    protected ViewAnimator mViewAnimator;
    /**
     * Index must equal tab position, because onPageSelected highlights tabTextViews.get(position).
     */
    protected List<TextView> tabTextViews = new ArrayList<>();
    /**
     * Its type holds the page index 0 to 2; the whole object is replaced by a filter result and by
     * reset.
     */
    protected UnityFilterModel mUnityFilterModel = new UnityFilterModel();
    /**
     * Page shown first; stays 0 unless the "defaultIndex" intent extra is set.
     */
    protected int mDefaultIndex = 0;

    /**
     * Non-null only while a filter result is displayed, so doResume also refreshes it and reset
     * can drop it.
     */
    protected BaseUnityListView mFilterUnityListView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unity_todo_fragment, null);
    }

    public UnityFilterModel getUnityFilterModel() {
        return mUnityFilterModel;
    }

    public void setUnityFilterModel(UnityFilterModel unityFilterModel) {
        this.mUnityFilterModel = unityFilterModel;
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        tabsView = (IndicatorView) findViewById(R.id.tabs_view);
        listViewPager = (ViewPager) findViewById(R.id.list_viewpager);
        // With three pages, a limit of 3 keeps every created page attached, so the pager normally
        // does not tear lists down while the user swipes.
        listViewPager.setOffscreenPageLimit(3);
        mViewAnimator = (ViewAnimator) findViewById(R.id.va_unity_todo);
        mFilterContentLayout = (FrameLayout) findViewById(R.id.filter_content_layout_unity_todo);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView filterView = (ImageView) findViewById(R.id.filter_view_unity_to_do);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), UnityFilterFragment.class);
                // The current criteria go out under "filterModel", but the result is read back
                // under "value" in onFilter.
                intent.putExtra("filterModel", mUnityFilterModel);
                startActivityForResult(intent, baseActivity.new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        // Any other result code leaves the current view and model unchanged.
                        if (resultCode == Activity.RESULT_OK) {
                            onFilter(data);
                        }
                    }
                });
            }
        });

        findViewById(R.id.filter_reset_view_unity_todo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab lists and the filtered list are refreshed before the filtered list is
                // dropped. The pager is shown again, and the filter model is reset to a fresh
                // instance carrying the visible tab's type.
                doResume();
                mFilterUnityListView = null;
                mViewAnimator.setDisplayedChild(0);
                mUnityFilterModel = new UnityFilterModel();
                mUnityFilterModel.setType(listViewPager.getCurrentItem());
            }
        });
    }

    private void onFilter(Intent data) {
        //处理筛选结果
        mUnityFilterModel = (UnityFilterModel) data.getSerializableExtra("value");
        BaseUnityListView listView = null;

        // Child 1 holds the filter container; removeAllViews keeps at most one filtered list in
        // it.
        mViewAnimator.setDisplayedChild(1);
        mFilterContentLayout.removeAllViews();
        int type = mUnityFilterModel.getType();

        // Type 0 gives a to-do list and 1 a to-read list; any other value, for example 2 or 5,
        // falls to the done list.
        if (type == 0) {
            listView = new UnityTodoListView(getContext());
            ((UnityTodoListView)listView).setUnityFilterModel(mUnityFilterModel);
        } else if (type == 1) {
            listView = new UnityToReadListView(getContext());
            ((UnityToReadListView)listView).setUnityFilterModel(mUnityFilterModel);
        } else  {
            listView = new UnityDoneListView(getContext());
            ((UnityDoneListView)listView).setUnityFilterModel(mUnityFilterModel);
        }

        // Counts from the filtered list are ignored so the tab headers keep their unfiltered
        // counts. A removal is relayed by id to the matching tab list's addCheckStatusData for
        // type 0 or 1; type 2 and null models are skipped, as is a tab list not yet built.
        listView.setListener(new BaseUnityListView.TodoListViewListener() {

            @Override
            public void onCountLoaded(int count) {

            }

            @Override
            public void onItemRemoved(UnityTodoModel todoModel) {
                if (type == 1) {
                    if (toReadView != null && todoModel != null) {
                        toReadView.addCheckStatusData(todoModel.getId());
                    }
                }else if (type == 0) {
                    if (todoView != null && todoModel != null) {
                        todoView.addCheckStatusData(todoModel.getId());
                    }
                }

            }
        });

        // Kept so doResume can refresh it and the reset button can release it.
        mFilterUnityListView = listView;
        mFilterContentLayout.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getIntent();
        // The extra is a string; if it is present and not a decimal integer, parseInt throws. If
        // it is missing or empty, the index stays 0.
        String defaultIndex = getIntent().getStringExtra("defaultIndex");
        if (!TextUtils.isEmpty(defaultIndex)) {
            mDefaultIndex = Integer.parseInt(defaultIndex);
        }

        // Cleared before the adapter fills it again, so a second onViewCreated does not double the
        // entries.
        tabTextViews.clear();

        tabsView.setAdapter(new IndicatorView.Adapter() {
            // Pixel sizes are computed once per adapter from dp; at density 2.0 the tab row is 88
            // px, and the indicator line is 480 by 6 px.
            int tabsHeight = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 44);
            int lineWidth = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 240);
            int lineHeight = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 3);

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            public View getIndicatorView() {
                RelativeLayout indicatorView = new RelativeLayout(getActivity());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabsHeight);
                View view = new View(getActivity());
                view.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lineWidth, lineHeight);
                // RelativeLayout.TRUE turns the rule on.
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                indicatorView.addView(view, rlp);
                indicatorView.setLayoutParams(lp);
                return indicatorView;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(Color.WHITE);
                // One params object, weight 1, is shared by the container, the TextView and
                // addView, so the tabs split the row width evenly.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabsHeight);
                llp.weight = 1;
                linearLayout.setLayoutParams(llp);
                TextView tv = new TextView(getActivity());
                tv.setLayoutParams(llp);
                tv.setGravity(Gravity.CENTER);
                Resources resource = getActivity().getResources();
                tv.setTextColor(resource.getColor(R.color.li_name_color));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resource.getDimensionPixelSize(R.dimen.li_name_size));

                switch (position) {
                    case 0:
                        todoHeadTextView = tv;
                        tv.setText(UITools.getLocaleTextResource(R.string.gtasks));
                        break;
                    case 1:
                        toReadHeadTextView = tv;
                        tv.setText(UITools.getLocaleTextResource(R.string.wait_read));
                        break;
                    case 2:
                        tv.setText(UITools.getLocaleTextResource(R.string.have_handle_not_bracket));
                        break;
                }

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves both the strip and the pager; the pager's onPageSelected then
                        // recolours the tabs and sets the filter type.
                        tabsView.setIndex(position);
                        listViewPager.setCurrentItem(position, true);
                    }
                });

                linearLayout.addView(tv, llp);
                View view = new View(getActivity());
                linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
                tabTextViews.add(tv);

                return linearLayout;
            }
        });
        // Relies on setAdapter having already built the tab views; if it has not, the list is
        // empty and get(0) throws.
        tabTextViews.get(0).setTextColor(ATCompileUtil.ATColor.COMMON_BG);

        listViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabsView.setIndex(position);
                // Every tab is reset to grey 0xFF333333 first, so only the selected tab keeps the
                // highlight colour.
                for (TextView textView : tabTextViews) {
                    textView.setTextColor(0xFF333333);
                }
                tabTextViews.get(position).setTextColor(ATCompileUtil.ATColor.COMMON_BG);
                // The filter type copies the page index, so a filter opened from the to-read page
                // starts with type 1.
                if (position == 0) {
                    mUnityFilterModel.setType(0);
                } else if (position == 1) {
                    mUnityFilterModel.setType(1);
                } else if (position == 2) {
                    mUnityFilterModel.setType(2);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        listViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                switch (position) {
                    case 0:
                        view = getTodoView();
                        break;
                    case 1:
                        view = getToReadView();
                        break;
                    case 2:
                        view = getDoneView();
                        break;
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; the cached field is kept so the next instantiateItem
                // re-adds the same instance.
                container.removeView((View) object);
            }
        });

        // The page-change listener is registered above, so a non-zero default index also updates
        // the tab highlight and the filter type.
        listViewPager.setCurrentItem(mDefaultIndex);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        doResume();
    }

    /**
     * Null checks cover pages not yet built. The done list is not refreshed here; it reloads only
     * when a to-do or to-read item is removed.
     */
    private void doResume() {
        if(todoView != null)
            todoView.onResume();
        if(toReadView != null)
            toReadView.onResume();
        if (mFilterUnityListView != null)
            mFilterUnityListView.onResume();
    }

    /**
     * Built once on first request. The count callback labels the header: a count of 7 shows "(7)",
     * and 100 or more shows "(99+)". Removing an item reloads the done list, if it exists, so the
     * item can show up there.
     */
    protected UnityTodoListView getTodoView() {
        if(todoView == null) {
            todoView = new UnityTodoListView(getContext());
            todoView.setListener(new BaseUnityListView.TodoListViewListener() {
                @Override
                public void onCountLoaded(int count) {
                    if(todoHeadTextView != null){
                        if(count >= 100)
                            todoHeadTextView.setText(UITools.getLocaleTextResource(R.string.gtasks) + "(99+)");
                        else
                            todoHeadTextView.setText(UITools.getLocaleTextResource(R.string.gtasks) + "(" + count + ")");
                    }
                }

                @Override
                public void onItemRemoved(UnityTodoModel todoModel) {
                    if (doneView != null) {
                        doneView.reloadData();
                    }
                }
            });
        }
        return todoView;
    }

    /**
     * Same lazy pattern as getTodoView, with the to-read header and label; removals also reload
     * the done list.
     */
    protected UnityToReadListView getToReadView() {
        if(toReadView == null) {
            toReadView = new UnityToReadListView(getContext());
            toReadView.setListener(new BaseUnityListView.TodoListViewListener() {
                @Override
                public void onCountLoaded(int count) {
                    if(toReadHeadTextView != null){
                        if(count >= 100)
                            toReadHeadTextView.setText(UITools.getLocaleTextResource(R.string.wait_read) + "(99+)");
                        else
                            toReadHeadTextView.setText(UITools.getLocaleTextResource(R.string.wait_read) + "(" + count + ")");
                    }
                }

                @Override
                public void onItemRemoved(UnityTodoModel todoModel) {
                    if (doneView != null) {
                        doneView.reloadData();
                    }
                }
            });
        }
        return toReadView;
    }

    /**
     * No listener is attached, so the done tab never gets a count and its data is reloaded only by
     * the other two lists' removal callbacks.
     */
    protected UnityDoneListView getDoneView() {
        if(doneView == null) {
            doneView = new UnityDoneListView(getContext());
        }
        return doneView;
    }
}
