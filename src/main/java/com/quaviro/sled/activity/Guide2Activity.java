/*
 * Shows a swipeable guide made of images stored in the app assets, then hands off to the login
 * screen or the main screen. In onCreate, initData picks the "new" or "update" asset folder from
 * AppSharedPreferences.isNewApp and lists its files. If none are found, the guide is skipped and
 * startApp runs at once. Each pager page decodes one asset image, and the dot indicator follows
 * the selected page. Only the last page shows the start button, which also calls startApp.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.BitmapLoadUtil;
import com.quaviro.sled.util.StatusBarUtil;
import com.quaviro.sled.view.AnimChildView;
import com.quaviro.sled.view.GuideDotView;
import com.quaviro.sled.view.GuideViewPager;

import java.io.IOException;
import java.io.InputStream;

/**
 * 引导页面
 */
public class Guide2Activity extends CMBaseActivity{
    private GuideViewPager viewPager;
    private GuideDotView dotView;

    private String root;
    private String[] paths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guide layout is set only when initData found at least one asset. Otherwise the
        // activity leaves straight away.
        if(initData()){
            setContentView(R.layout.activity_guide);
        }else{
            startApp();
        }
    }

    /**
     * The tintColor argument is ignored. A dark status bar is applied only when the compile-time
     * status-bar flag is on.
     */
    protected void initTintStatusBar(int tintColor){
        if(ATCompileUtil.ATGlobal.STATUS_BAR_COLOR_ENABLED) {
              StatusBarUtil.setStatusBarDar(this);
        }
    }

    private boolean initData() {
        try {
            if(AppSharedPreferences.isNewApp)
                root = "new";
            else
                root = "update";
            paths = getAssets().list(root);
            // The code falls back to the "new" folder only when listing "update" returns null. An
            // empty array is not retried and makes initData return false.
            if (paths == null && !"new".equals(root)) {
                root = "new";
                paths = getAssets().list(root);
            }
            return paths != null && paths.length > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void initViews() {
        viewPager = (GuideViewPager) findViewById(R.id.anim_view);

        dotView = (GuideDotView) findViewById(R.id.dot_view);
        // There is one dot per guide image. For example, three files in the folder give three
        // dots.
        dotView.setLength(paths.length);

        bindViewPager();
    }

    @Override
    protected void initListeners() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                dotView.setCurrIndex(i);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    private void startApp() {
        // Both flags are cleared before leaving, whichever screen comes next.
        AppSharedPreferences.isNewApp = false;

        AppSharedPreferences.isNewVersion = false;

        Intent intent;
        // A logged-in user goes to the main activity intent, and anyone else goes to the login
        // activity.
        if(ModuleApiManager.getAuthApi().isLogin()) {
            intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(this);
        }
        else {
            intent = new Intent(this, ModuleApiManager.getAuthApi().getLoginActivityClass());
        }
        intent.putExtra("isFromSystemLauncher", true);
        startActivity(intent);
        finish();
    }

    private void bindViewPager() {
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View guideView = getLayoutInflater().inflate(R.layout.guide_page, null);
                ImageView imageView = guideView.findViewById(R.id.iv_guide_image);
                AnimChildView acv_guide_view = guideView.findViewById(R.id.acv_guide_view);
                acv_guide_view.setAlpha(true);
                acv_guide_view.setScaleX(true);
                acv_guide_view.setScaleY(true);
                container.addView(guideView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

                View startView = guideView.findViewById(R.id.start_app);

                try {
                    // The asset path is the folder plus the file name, for example "new/" followed
                    // by paths[0] for the first page. A failed open or decode leaves the image
                    // empty but still adds the page.
                    InputStream is = getAssets().open(root + "/" + paths[position]);
                    Bitmap bm = BitmapLoadUtil.decode(is,guideView);
                    imageView.setImageBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // With three images, only position 2 shows the start button. The other pages keep
                // it invisible, but it still takes up layout space.
                startView.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
                startView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startApp();
                    }
                });
                // The view is registered by position so that destroyItem can find it again through
                // findViewFromObject.
                viewPager.setObjectForPosition(guideView, position);
                return guideView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page to remove is looked up by position in the GuideViewPager, not taken
                // from the object argument.
                container.removeView(viewPager.findViewFromObject(position));
            }

            @Override
            public boolean isViewFromObject(View v, Object obj) {
                // instantiateItem returns the page view itself as its key, so a view matches only
                // itself.
                return v == obj;
            }

            @Override
            public int getCount() {
                return paths.length;
            }
        });
    }
}
