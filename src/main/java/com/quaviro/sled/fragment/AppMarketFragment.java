/*
 * Builds the app market screen: a three-page ViewPager kept in step with a SegmentView, whose
 * pages are built on first use as a paged app list, a top list and a category list. The first page
 * carries a header with a banner pager, filled from a recommendations request that loadHot starts.
 * Each banner opens an app detail screen, and its indicator dots follow the banner page.
 * createAppView must assign hotView, hotViewPager and hotIndicatorView before calling loadHot,
 * because the response handler writes into all three. Back finishes the host, and search opens a
 * screen for AppSearchFragment.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.link.moel.AppHotModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.AppCategoryListView;
import com.quaviro.sled.view.AppFuncView;
import com.quaviro.sled.view.AppListView;
import com.quaviro.sled.view.IndicatorView;
import com.quaviro.sled.view.SegmentView;
import com.quaviro.sled.view.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppMarketFragment extends CMBaseFragment
{
    protected SegmentView segmentView;
    protected ViewPager listViewPager;
    protected View backView;
    protected View searchView;
    /**
     * hotViewPager, hotView and hotIndicatorView are assigned only in createAppView, when page 0
     * is first instantiated, and stay null until then; the handler in loadHot depends on them.
     */
    protected ViewPager hotViewPager;
    protected View hotView;
    protected IndicatorView hotIndicatorView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the layout root's own layout attributes are not turned
        // into layout params here.
        return inflater.inflate(R.layout.app_market, null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume and reaches only the AppFuncView instances currently attached under
        // rootView; pager pages removed by destroyItem are not visited until they are added again.
        for(AppFuncView funcView : ViewUtil.findViewsByType(rootView, AppFuncView.class))
            funcView.updateStatus();
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        backView = findViewById(R.id.back_view);
        searchView = findViewById(R.id.search_view);

        segmentView = (SegmentView) findViewById(R.id.segment_view);
        listViewPager = (ViewPager) findViewById(R.id.list_viewpager);

        // Segment and pager drive each other: a segment tap animates the pager to that index, and
        // a swipe selects the same index on the segment, with 0 for apps, 1 for top and 2 for
        // categories.
        segmentView.setOnIndexChangedListener(new SegmentView.OnIndexChangedListener() {
            @Override
            public void onChanged(SegmentView view, int index) {
                listViewPager.setCurrentItem(index, true);
            }
        });

        listViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                segmentView.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Each page view is created once and cached in views, so when the pager destroys a
        // position and later asks for it again, the same view, with its already loaded list, is
        // re-added instead of rebuilt.
        listViewPager.setAdapter(new PagerAdapter() {
            View[] views = new View[3];

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view==object;
            }

            @Override
            public int getCount() {
                return views.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = views[position];
                if(view==null) {
                    // Only positions 0 to 2 are handled; getCount returns 3, so the pager never
                    // asks for another position, which would leave view null.
                    switch (position)
                    {
                        case 0:
                            view = createAppView();
                            break;
                        case 1:
                            view = createTopView();
                            break;
                        case 2:
                            view = createCategoryView();
                            break;
                    }
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    views[position] = view;
                }

                // destroyItem removed the cached view from the container, so it has no parent here
                // and can be added again.
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    protected void loadHot()
    {
        // The query string is built by hand with supportPlat fixed to 2; the request runs
        // asynchronously once execute is called, and nothing is shown until handleSuccess runs.
        StringBuilder url = new StringBuilder("odata/$query?q=market.getAppRecommends&$inlinecount=allpages&x$verbose=1");
        url.append("&supportPlat=2");

        HttpRequestClient.HttpRequestClientAsyncTask httpUploadImage = new HttpRequestClient.HttpRequestClientAsyncTask(url.toString(), HttpRequest.HttpType.GET, null)
        {
            // Rebuilt on each success and read later by both adapters below, which index into it
            // by position.
            List<AppHotModel> hotModels;
            @Override
            public void handleSuccess(JSONObject result) {
                super.handleSuccess(result);

                try {
                    hotModels = new ArrayList<AppHotModel>();
                    // Each element of results becomes one AppHotModel; the model is added before
                    // ModelHelper.fill, but if fill throws, the catch below skips both adapters,
                    // so the partial list is never shown.
                    JSONArray resultsArray = result.getJSONArray("results");
                    for(int i=0,len=resultsArray.length(); i<len; i++) {
                        AppHotModel hotModel = new AppHotModel();
                        JSONObject jsonObject = resultsArray.getJSONObject(i);
                        hotModels.add(hotModel);
                        ModelHelper.fill(hotModel, jsonObject);
                    }

                    // With no results, neither adapter is set and the banner header stays empty.
                    if(hotModels.size()>0) {
                        hotViewPager.setAdapter(new PagerAdapter() {
                            // Banner views are cached per position like the outer pages, so each
                            // image is requested at most once per adapter.
                            ImageView[] views = new ImageView[hotModels.size()];

                            @Override
                            public boolean isViewFromObject(View view, Object object) {
                                return view == object;
                            }

                            @Override
                            public int getCount() {
                                return views.length;
                            }

                            @Override
                            public Object instantiateItem(ViewGroup container, int position) {
                                ImageView view = views[position];
                                if (view == null) {
                                    final AppHotModel model = hotModels.get(position);
                                    final ImageView finalImageView = new ImageView(getActivity());
                                    view = finalImageView;
                                        // The bitmap is loaded without a target view; the listener
                                        // applies it to the captured ImageView itself.
                                        ImageLoader.getInstance().loadImage(HttpRequestClient.getFileUrl(model.getImagePath()), new EmptyImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                // Scales to hotView's width and keeps the aspect
                                                // ratio: a 1080x540 image in a 720-pixel-wide header
                                                // gives 720 / 1080 * 540 = 360. Math.max lets the
                                                // header only grow, so it ends as tall as the
                                                // tallest scaled banner, and a negative size
                                                // constant such as WRAP_CONTENT (-2) is replaced by
                                                // the first positive height.
                                                int height = (int) (hotView.getWidth() * 1.0 / loadedImage.getWidth() * loadedImage.getHeight());
                                                ViewGroup.LayoutParams vlp = hotView.getLayoutParams();
                                                vlp.height = Math.max(vlp.height, height);

                                                finalImageView.setImageBitmap(loadedImage);
                                                hotView.setLayoutParams(vlp);
                                            }
                                        });
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Each banner opens the detail of the app whose id it carries.
                                                startActivity(NormalFragmentActivity.makeIntent(getActivity(), AppDetailFragment.class).putExtra("appId", model.getAppId()));
                                            }
                                        });
                                        // Asks the outer pager not to intercept the gesture, so a
                                        // drag on a banner moves the banners instead of switching
                                        // outer pages; returning false still lets the click
                                        // listener fire.
                                        view.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                listViewPager.requestDisallowInterceptTouchEvent(true);
                                                return false;
                                            }
                                        });

                                        views[position] = view;
                                }

                                // Applied each time the page is added, whether the view is new or
                                // cached.
                                view.setBackgroundColor(Color.WHITE);
                                container.addView(view);
                                return view;
                            }

                            @Override
                            public void destroyItem(ViewGroup container, int position, Object object) {
                                container.removeView((View) object);
                            }
                        });

                        // getView builds one inactive dot for each banner, with getCount taken
                        // from hotModels, and getIndicatorView supplies the separate active-dot
                        // view; the banner pager's onPageSelected passes its index to setIndex.
                        hotIndicatorView.setAdapter(new IndicatorView.Adapter() {
                            // Both margins are 3dp.
                            int horizontalMargin = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 3);
                            int verticalMargin = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 3);

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                ImageView iv = new ImageView(getActivity());
                                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                llp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                                iv.setLayoutParams(llp);
                                iv.setImageResource(R.drawable.dot_unabled);
                                return iv;
                            }

                            @Override
                            public long getItemId(int position) {
                                return position;
                            }

                            @Override
                            public Object getItem(int position) {
                                return null;
                            }

                            @Override
                            public int getCount() {
                                return hotModels.size();
                            }

                            @Override
                            public View getIndicatorView() {
                                ImageView indicatorView = new ImageView(getActivity());
                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                indicatorView.setLayoutParams(lp);
                                indicatorView.setImageResource(R.drawable.dot_abled);
                                return indicatorView;
                            }
                        });
                    }
                }catch (Exception e){
                    // Any parse or view error is only logged, and the header keeps whatever it
                    // had.
                    e.printStackTrace();
                }
            }
        };
        httpUploadImage.execute();
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new screen built by NormalFragmentActivity.makeIntent for
                // AppSearchFragment; this fragment stays underneath.
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), AppSearchFragment.class);
                startActivity(intent);
            }
        });
    }

    protected View createAppView()
    {
        // Exceptions from AppBusiness are logged and turned into a null page, so how an empty or
        // failed load looks is left to AppListView.
        AppListView appListView = new AppListView(getActivity())
        {
            @Override
            protected List<AppModel> loadRemoteData(int top, int skip)
            {
                try {
                    return AppBusiness.getAppList(top, skip);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        // Captured for the banner touch listener below, which must reach the inner ListView.
        final ListView actualListView = appListView.getActualListView();
        // Inflated with the inherited inflater; the three banner fields are assigned here, before
        // loadHot's handler can read them.
        hotView = inflater.inflate(R.layout.app_hot, null);
        hotViewPager = (ViewPager) hotView.findViewById(R.id.hot_viewpager);
        hotIndicatorView = (IndicatorView) hotView.findViewById(R.id.hot_indicator_view);
        hotIndicatorView.setAnimEnabled(false);

        // Keeps the indicator on the same index as the visible banner.
        hotViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                hotIndicatorView.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        hotViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both the outer pager and the list are told not to intercept, so a banner drag is
                // taken neither as a page switch nor as a list scroll; false lets the banner pager
                // handle the event itself.
                listViewPager.requestDisallowInterceptTouchEvent(true);
                actualListView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Started before the header is attached; the request is asynchronous, so the adapters are
        // set later, on success.
        loadHot();
        // ListView on older platform releases rejects addHeaderView once an adapter is set, so the
        // header goes in before bindListView.
        appListView.getActualListView().addHeaderView(hotView);
        appListView.bindListView();
        return appListView;
    }

    protected View createTopView()
    {
        AppListView appListView = new AppListView(getActivity())
        {
            @Override
            protected List<AppModel> loadRemoteData(int top, int skip) {
                try {
                    // Same handling as the first page: a failure is logged and yields null.
                    return AppBusiness.getAppTopList(top, skip);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        appListView.bindListView(true);
        return appListView;
    }

    protected View createCategoryView()
    {
        AppCategoryListView categoryListView = new AppCategoryListView(getActivity());
        categoryListView.bindListView();
        return categoryListView;
    }
}
