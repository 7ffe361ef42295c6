/*
 * Runs a Weex component that shows a JSON list of images as a coverflow carousel in a ViewPager
 * and can advance it on a timer. The items property drives setup: it parses the list, builds the
 * pager, adapter and CoverFlow transform, jumps to the stored position and restarts the timer when
 * auto is on. pos and auto are read during that setup, radius when a page is built, and interval
 * each time the timer starts. A Timer thread picks the next page in a back-and-forth order and
 * posts the move to the UI thread, and touches on an image pause and resume that timer.
 */
package com.quaviro.weex.component.coverflow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaviro.weex.R;
import com.quaviro.weex.component.coverflow.core.CoverFlow;
import com.quaviro.weex.component.coverflow.core.PageItemClickListener;
import com.quaviro.weex.component.coverflow.core.PagerContainer;
import com.quaviro.weex.component.coverflow.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ImageCoverSlider extends WXComponent<LinearLayout> {

    LinearLayout root;
    PagerContainer container;
    ViewPager pager;
    ImageCoverSliderPagerAdapter adapter;
    Handler handler;
    TimerTask timerTask;
    Timer timer;
    JSONArray source = new JSONArray();
    /**
     * Start page applied in setItems; SlideTimerTask works from the pager's current item, not from
     * this field.
     */
    int poistion = 0;
    /**
     * Delay in milliseconds before the first slide and between later slides; it is read each time
     * resetTimer starts a timer.
     */
    int interval = 5000;
    boolean isAuto = false;
    int imgRadius = 10;
    /**
     * Direction flag for the back-and-forth slide: true while stepping toward page 0, false while
     * stepping toward the last page.
     */
    boolean isEnd = false;

    public ImageCoverSlider(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected LinearLayout initComponentHostView(@NonNull Context context) {
        root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.imagesliderlayout, null);
        return root;
    }

    /**
     * Replaces ViewPager's private mScroller field by reflection with a FixedSpeedScroller, so
     * page changes animate at that scroller's speed; if the field is missing or not accessible,
     * the exceptions are dropped and the default scroller stays.
     */
    private void setViewPagerScrollSpeed() {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext());
            mScroller.set(pager, scroller);

        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @WXComponentProp(name = "items")
    public void setItems(String items) {

        try {
            // An empty array returns before any view setup; existing pages are dropped and sliding stops.
            source = JSONObject.parseArray(items);

            if (source.size() == 0) {
                clearTimer();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The views are looked up and a new adapter is built on each non-empty items update,
            // so the pager always shows the latest source.
            container = (PagerContainer) root.findViewById(R.id.pager_container);
            pager = container.getViewPager();
            setViewPagerScrollSpeed();
            handler = new Handler();
            adapter = new ImageCoverSliderPagerAdapter();
            pager.setAdapter(adapter);
            pager.setClipChildren(false);
            // Every page stays attached to the pager, and with clipping off the side covers around
            // the current page are drawn as well.
            pager.setOffscreenPageLimit(adapter.getCount());


            new CoverFlow.Builder()
                    .with(pager)
                    .scale(0.3f)
                    .pagerMargin(getContext().getResources().getDimensionPixelSize(R.dimen.pager_margin))
                    .spaceSize(0f)
                    .build();

            container.setPageItemClickListener(new PageItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                }

            });
            pager.setCurrentItem(poistion);
            // Any running timer is cancelled first, so that repeated items updates leave at most
            // one timer sliding the pager.
            clearTimer();
            if (isAuto) {
                resetTimer();
            }

        } catch (Exception e) {
            // Bad JSON or a missing view is only logged, and setup stops at the step that failed.
            e.printStackTrace();
        }

    }

    /**
     * This can be called when nothing is scheduled, because each cancel checks for null first.
     */
    private void clearTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        timerTask = null;
        timer = null;
    }

    /**
     * Starts a new Timer whose task fires after interval ms and then every interval ms; setItems
     * clears the old timer before calling this.
     */
    private void resetTimer() {
        timer = new Timer();
        timerTask = new SlideTimerTask();
        timer.schedule(timerTask, interval, interval);
    }

    @Override
    public void destroy() {
        // Stopping the timer keeps its thread from moving the pager after the component is
        // destroyed.
        clearTimer();
        super.destroy();
    }

    @WXComponentProp(name = "pos")
    public void setPosition(String pos) {
        // Integer.valueOf throws NumberFormatException on text that is not a number; the value is
        // only used on the next items update.
        poistion = Integer.valueOf(pos).intValue();
    }

    @WXComponentProp(name = "interval")
    public void setInterval(String interval) {
        this.interval = Integer.valueOf(interval).intValue();
    }

    @WXComponentProp(name = "auto")
    public void setIsAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    @WXComponentProp(name = "radius")
    public void setRadius(String radius) {
        this.imgRadius = Integer.valueOf(radius).intValue();
    }

    /**
     * Load place holder
     */
    public void loadPlaceHolder(final ImageView view, String placeHolder) {
        // Loads the URL through Picasso and falls back to ic_camera on error. The Picasso instance
        // is then stored on the view with the URL's hashCode as the tag key, and any exception
        // from setTag is logged.
        if (!TextUtils.isEmpty(placeHolder)) {
            Picasso picasso = Picasso.with(WXEnvironment.getApplication());
            picasso.load(placeHolder).error(R.drawable.ic_camera).into(view);
            try {
                view.setTag(placeHolder.hashCode(), picasso);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one page for each element of source. Each page is inflated fresh, added to the
     * container and removed in destroyItem, with the page view itself serving as the key object.
     */
    private class ImageCoverSliderPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.imageslider_item_cover, null);
            RoundedImageView imageView = (RoundedImageView) view.findViewById(R.id.image_cover);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setCornerRadius(imgRadius);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            // Each element is read as an object with a url and an optional title.
            JSONObject obj = source.getJSONObject(position);
            String imgPath = obj.getString("url");
            String title = obj.getString("title");

            // When there is no title, the title view keeps the visibility its layout gives it.
            if (title != null) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }


            // An empty or missing url shows slider_def as the background, and a load that fails
            // shows slider_def as Picasso's error image.
            if (!TextUtils.isEmpty(imgPath)) {
                Picasso.with(WXEnvironment.getApplication()).load(imgPath).error(R.drawable.slider_def).into(imageView);
            } else {
                imageView.setBackgroundResource(R.drawable.slider_def);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index in source captured when the page was built, and it is
                    // sent as pos with onItemClick.
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("pos", position);
                    fireEvent("onItemClick", params);
                }
            });


            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Without auto sliding there is no timer to pause.
                    if (!isAuto) {
                        return false;
                    }
                    int action = event.getAction(); // 获取事件状态
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: // 按下事件
                        case MotionEvent.ACTION_MOVE: // 移动事件
                            // Pausing during a press or drag keeps the timer from moving the page
                            // under the finger. Returning false lets click handling and pager
                            // swipes go on.
                            clearTimer();
                            break;
                        case MotionEvent.ACTION_CANCEL: // 系统取消事件
                        case MotionEvent.ACTION_UP: // 抬起事件
                            // Lifting or cancelling restarts the timer, so a full interval passes
                            // before the next automatic slide.
                            resetTimer();
                            break;
                    }
                    return false;
                }
            });

            container.addView(view);


            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return source.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Runs on the Timer thread and posts the page change through the Activity, so getContext must
     * be an Activity. With 3 items starting at 0, the pages go 1 and 2; at 2 isEnd turns true,
     * giving 1 and then 0; at 0 it turns false again.
     */
    class SlideTimerTask extends TimerTask {

        @Override
        public void run() {
            int position = pager.getCurrentItem();
            if (position == 0) {
                isEnd = false;
            }
            if (position == source.size() - 1) {
                isEnd = true;

            }

            if (isEnd) {
                position = position - 1;
            } else {
                position = position + 1;
            }
            final int item = position;
            ((Activity) getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pager.setCurrentItem(item);
                }

            });
        }
    }

}
