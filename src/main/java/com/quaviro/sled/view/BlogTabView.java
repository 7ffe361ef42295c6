/*
 * A horizontally scrolling strip of checkable tabs, one per label, with an indicator view that
 * slides under the selected tab. setData sorts the items, measures every label so that all tabs
 * share the widest width, builds one CheckedTextView per item tagged with its model, and then
 * selects the first. loadFromExtend builds the items from the stored label list and keeps that
 * list in mLabelModels. While the view is attached, receiveBlogLabelList sets isNeedNotify
 * whenever a label list from the bus differs from that copy, and callers read the flag through
 * isNeedNotify. Each selection checks the matching tab, animates the indicator, may scroll after
 * the animation, and reports the model and its index to a single listener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.google.common.eventbus.Subscribe;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class BlogTabView extends FrameLayout
{
    /**
     * Prefix of the SharedPreferences file name; the current user id is appended, so each user
     * gets a separate file.
     */
    protected static final String BLOG_TAB_VIEW_SP_KEY = "blog_tab_view_sp_key";
    /**
     * Key of the boolean flag stored inside that per-user file.
     */
    protected static final String BLOG_TAB_VIEW_VALUE_SP_KEY = "blog_tab_view_value_sp_key";

    private static final String TAG = "BlogTabView";
    protected HorizontalScrollView mHorizontalScrollView;
    protected ViewGroup tabContentLayout;
    protected View indicatorView;
    protected OnSelectedListener onSelectedListener;

    /**
     * Holds the model most recently handled by setSelected, after any fallback to the first tab.
     */
    protected TabItemModel mCurTabItemModel;

    /**
     * Starting tab width in pixels, taken from a dimension resource; setData can only widen it,
     * and the wider value carries over to later calls.
     */
    protected int itemWidth = BaseApplication.Instance.getResources().getDimensionPixelSize(R.dimen.blog_tab_item_width);
    /**
     * setData replaces this with the caller's list, while loadFromExtend clears and refills it in
     * place.
     */
    protected List<TabItemModel> mAlldata = new LinkedList<>();
    /**
     * The label list last loaded by loadFromExtend; incoming bus events are compared against it.
     */
    protected List<DBlogLabelModel> mLabelModels = new ArrayList<>();

    /**
     * Set by receiveBlogLabelList when the labels have changed and cleared by each setData call.
     */
    protected boolean isNeedNotify = false;

    public BlogTabView(Context context) {
        super(context);
        initialize();
    }

    public BlogTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BlogTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * The layout is inflated without a parent and then added, so the lookups on this view also
     * search inside the added child.
     */
    protected void initialize()
    {
        View view = inflate(getContext(), R.layout.blog_tab_view, null);
        addView(view);
        mHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.hsv_blog_tab_view);
        tabContentLayout = (ViewGroup) findViewById(R.id.tab_content_layout);
        indicatorView = findViewById(R.id.indicator_view);
    }

    // Hears bus events only while attached, so the bus lets go of the view once its screen is gone.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BlogEventBus.getInstance().registerEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BlogEventBus.getInstance().unregisterEventBus(this);
    }

    /**
     * Skips events that arrive while loadFromExtend is running.
     */
    @Subscribe
    public void receiveBlogLabelList(DBlogLabelModel.AllBlogLabelModelList labelModelList){
        if (isInitializingData) return;

        // Raises the flag when the lists differ in either direction, using List.equals to compare
        // them element by element; an equal list, or null on both sides, leaves the flag as it is,
        // and nothing here ever clears it.
        if ((labelModelList.getBlogLabelModels() != null && (!labelModelList.getBlogLabelModels().equals(mLabelModels))) || (mLabelModels != null) && (!mLabelModels.equals(labelModelList.getBlogLabelModels()))){
                isNeedNotify = true;
        }
    }

    public boolean isNeedNotify() {
        return isNeedNotify;
    }

    public void setNeedNotify(boolean needNotify) {
        isNeedNotify = needNotify;
    }

    /**
     * Sorts the given list in place, so the caller's own list is reordered; it then makes two
     * passes over it: the first only measures, the second builds the real tabs.
     */
    public void setData(List<TabItemModel> data)
    {
        sortList(data);
        isNeedNotify = false;
        mAlldata = data;
        tabContentLayout.removeAllViews();
        int maxItemWidth = 0;

        for (final TabItemModel itemModel : mAlldata){
            CheckedTextView itemView = (CheckedTextView) inflate(getContext(), R.layout.blog_tab_item_view, null);
            itemView.setText(itemModel.getText());
            // An UNSPECIFIED spec of size 0 lets each label report its natural, unclipped width.
            final int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            itemView.measure(w, h);
            int measuredItemWidth = itemView.getMeasuredWidth();
            if (measuredItemWidth > maxItemWidth){
                maxItemWidth = measuredItemWidth;
            }
        }

        // Example: with itemWidth 120 and a widest label of 150, every tab and the indicator
        // become 158 wide; a widest label of 100 keeps 120. Because all tabs are equal, position *
        // itemWidth gives a tab's offset, and the scroll code relies on this.
        if (maxItemWidth > itemWidth){
            itemWidth  = maxItemWidth + 8;
            ViewGroup.LayoutParams lp = indicatorView.getLayoutParams();
            if(lp == null)
                lp = new ViewGroup.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = itemWidth;
            indicatorView.setLayoutParams(lp);
        }


        // Fresh views are inflated here, because the views measured in the first pass were never
        // attached.
        for(final TabItemModel itemModel : mAlldata)
        {
            CheckedTextView itemView = (CheckedTextView) inflate(getContext(), R.layout.blog_tab_item_view, null);
            itemView.setText(itemModel.getText());
            // The tag carries the model, and setSelected finds the tab by comparing it with
            // equals.
            itemView.setTag(itemModel);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(itemModel);
                }
            });
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            if(lp == null)
                lp = new ViewGroup.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = itemWidth;
            itemView.setLayoutParams(lp);
            // addView with a width and height installs new layout params, so each tab ends up
            // itemWidth wide with match-parent height.
            tabContentLayout.addView(itemView, itemWidth, LayoutParams.MATCH_PARENT);
        }
        // Selecting the first item also notifies the listener with index 0.
        if (!mAlldata.isEmpty())
            setSelected(mAlldata.get(0));
    }

    /**
     * Sorts ascending by labelOrder parsed as an integer, breaking ties by text; for example,
     * orders "2" and "10" give 2 before 10, where plain string order would give "10" first. A
     * labelOrder that is not numeric makes parseInt throw, which loadFromExtend catches.
     */
    private void sortList(List<TabItemModel> data) {
        if (data != null && data.size() > 0){
            Collections.sort(data, new Comparator<TabItemModel>() {
                @Override
                public int compare(TabItemModel lhs, TabItemModel rhs) {
                    if (lhs != null && rhs != null){
                        int order = Integer.parseInt(lhs.getLabelOrder()) - Integer.parseInt(rhs.getLabelOrder());
                        if (order == 0){
                            order = lhs.getText().compareTo(rhs.getText());
                        }
                        return order;
                    }
                    return 0;
                }
            });
        }
    }

    public List<TabItemModel> getData()
    {
        return mAlldata;
    }

    public void setSelected(TabItemModel model)
    {
        setSelected(model, true);
    }

    public void setSelected(DBlogLabelModel model)
    {
        // The built model takes labelId and labelOrder from the label, as loadFromExtend does, so
        // it matches the loaded tab; otherwise the next call selects the first tab.
        TabItemModel tabItemModel = TabItemModel.createTabItemModel(model);
        tabItemModel.setLabelId(model.getId());
        tabItemModel.setLabelOrder(String.valueOf(model.getLabelOrder()));
        setSelected(tabItemModel, true);
    }


    /**
     * A model missing from the list is replaced by the first item, so every call ends with some
     * tab selected.
     */
    public void setSelected(TabItemModel model, boolean startAnim)
    {
        if(this.mAlldata != null && !this.mAlldata.contains(model))
            model = this.mAlldata.get(0);

        // The first and last tabs and the display width are captured here for use in the animation
        // callback.
        final CheckedTextView lastItemView = (CheckedTextView) tabContentLayout.getChildAt(tabContentLayout.getChildCount() - 1);
        final CheckedTextView firstItemView = (CheckedTextView) tabContentLayout.getChildAt(0);
        final int displayWidth = UnitConverter.getDisplayWidth(getContext());
        final int len = tabContentLayout.getChildCount();
        for(int i = 0; i < len; i++)
        {
            final int position = i;
            final CheckedTextView itemView = (CheckedTextView) tabContentLayout.getChildAt(i);
            // Matching uses TabItemModel.equals, so the given model must agree on all five fields.
            if(model.equals(itemView.getTag()))
            {
                itemView.setChecked(true);
                if (startAnim) {
                    // Slides the indicator's translationX to the tab's left edge over 300 ms;
                    // scrolling only starts after the slide ends.
                    ValueAnimator anim = ObjectAnimator.ofFloat(indicatorView, "translationX", itemView.getLeft());

                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            LogPrint.debug(TAG, "onAnimationEnd:" + animator);
                            // Only scroll when the tabs are wider than the screen
                            if (tabContentLayout.getWidth() - displayWidth >= itemWidth) {
                                int[] firstItemViewLocal = new int[2];
                                int[] selectItemViewLocal = new int[2];
                                int[] lastItemViewLocal = new int[2];
                                int[] tabContentLocal = new int[2];
                                itemView.getLocationOnScreen(selectItemViewLocal);
                                firstItemView.getLocationOnScreen(firstItemViewLocal);

                                tabContentLayout.getLocationOnScreen(tabContentLocal);
                                lastItemView.getLocationOnScreen(lastItemViewLocal);
                                // Example with itemWidth 158: if the last tab reaches the screen's
                                // right edge and the selected tab at position 3 starts at least
                                // one tab width from the left, the view scrolls to 474, putting
                                // that tab at the left. Otherwise, if the first tab is off the
                                // left edge and the selected tab fits on screen, it scrolls to
                                // 316, leaving the previous tab visible.
                                if (lastItemViewLocal[0] + itemWidth >= displayWidth && selectItemViewLocal[0] - itemWidth >= 0) {
                                    mHorizontalScrollView.smoothScrollTo(position * itemWidth, 0);
                                } else if (firstItemViewLocal[0] < 0 && selectItemViewLocal[0] + itemWidth <= displayWidth) {
                                    mHorizontalScrollView.smoothScrollTo((position - 1) * itemWidth, 0);
                                }
                                LogPrint.debug(TAG, "tabContentLayout");
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    anim.setDuration(300);
                    anim.start();
                }
            }else{
                itemView.setChecked(false);
            }
        }
        mCurTabItemModel = model;
        if(onSelectedListener != null)
        {
            // indexOf uses equals on the sorted list; -1 becomes 0. The listener is called on
            // every call, even when the tab was already selected.
            int index = 0;
            if(this.mAlldata != null)
                index = this.mAlldata.indexOf(model);

            if(index < 0)
                index = 0;
            onSelectedListener.onSelected(model, index);
        }
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener)
    {
        this.onSelectedListener = onSelectedListener;
    }

    protected boolean isInitializingData = false;
    /**
     * Sets the guard for receiveBlogLabelList, then builds one item per stored label in label
     * order. Any Throwable, including a parse error thrown while sorting, is caught and logged,
     * and finally always clears the guard.
     */
    public void loadFromExtend(){
        try {
            isInitializingData = true;
            List<TabItemModel> items = new ArrayList<>();
            // mLabelModels is replaced before the items are built, so a later failure still leaves
            // the new list as the comparison copy.
            mLabelModels = DBlogLabelModel.getAllBlogLabelModel();
            if (mLabelModels != null && mLabelModels.size() > 0){
                if (mAlldata == null)
                    mAlldata = new LinkedList<>();
                mAlldata.clear();
                TabItemModel tabItemModel;
                for (DBlogLabelModel model : mLabelModels){
                    tabItemModel = new TabItemModel();
                    // Every item gets the same key, so items differ only in their other fields.
                    tabItemModel.setKey(DBlogLabelModel.getDataKey());
                    tabItemModel.setText(model.getName());
                    tabItemModel.setLabelId(model.getId());
                    tabItemModel.setLabelOrder(String.valueOf(model.getLabelOrder()));
                    tabItemModel.setModel(model);
                    mAlldata.add(tabItemModel);
                }
                // mAlldata is passed to setData, which sorts it and assigns it back to itself.
                setData(mAlldata);
            }else {
                // With no labels, setData still removes the old tabs and selects nothing.
                setData(items);
            }
        }catch (Throwable e){
            ThrowableExtension.printStackTrace(e);
            LogPrint.debug("BlogTabViewLog", "items:" + e.toString());
        }finally {
            isInitializingData = false;
        }
    }

    /**
     * Reads the per-user flag and returns false if it was never written; the file name depends on
     * the logged-in user's id.
     */
    public static boolean isUpdate(){
        SharedPreferences sp = BaseApplication.Instance.getSharedPreferences(BLOG_TAB_VIEW_SP_KEY + ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), Context.MODE_PRIVATE);
        return sp.getBoolean(BLOG_TAB_VIEW_VALUE_SP_KEY, false);
    }

    public static void setUpdate(boolean isUpdate){
        SharedPreferences sp = BaseApplication.Instance.getSharedPreferences(BLOG_TAB_VIEW_SP_KEY + ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), Context.MODE_PRIVATE);
        // commit writes synchronously; its success result is not checked.
        sp.edit().putBoolean(BLOG_TAB_VIEW_VALUE_SP_KEY, isUpdate).commit();
    }

    /**
     * Value holder for one tab. equals and hashCode cover the same five fields, which keeps
     * contains, indexOf and tag matching consistent with each other.
     */
    public static class TabItemModel
    {
        String key;
        String text;
        DBlogLabelModel model;
        String labelId;
        String labelOrder;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public DBlogLabelModel getModel() {
            return model;
        }

        public void setModel(DBlogLabelModel model) {
            this.model = model;
        }

        public String getLabelOrder() {
            return labelOrder;
        }

        public void setLabelOrder(String labelOrder) {
            this.labelOrder = labelOrder;
        }

        public String getLabelId() {
            return labelId;
        }

        public void setLabelId(String labelId) {
            this.labelId = labelId;
        }

        /**
         * Leaves labelId and labelOrder null, so on its own the result never equals an item built
         * by loadFromExtend.
         */
        public static TabItemModel createTabItemModel(DBlogLabelModel model){
            TabItemModel tabItemModel = new TabItemModel();
            tabItemModel.setModel(model);
            tabItemModel.setText(model.getName());
            tabItemModel.setKey(DBlogLabelModel.getDataKey());
            return tabItemModel;
        }

        /**
         * Fields are compared null-safely, and two nulls count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TabItemModel that = (TabItemModel) o;

            if (key != null ? !key.equals(that.key) : that.key != null) return false;
            if (text != null ? !text.equals(that.text) : that.text != null) return false;
            if (labelId != null ? !labelId.equals(that.labelId) : that.labelId != null) return false;
            if (labelOrder != null ? !labelOrder.equals(that.labelOrder) : that.labelOrder != null)
                return false;
            return model != null ? model.equals(that.model) : that.model == null;
        }

        /**
         * Combines the same fields with the multiplier 31, so models that are equal produce equal
         * hashes.
         */
        @Override
        public int hashCode() {
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (text != null ? text.hashCode() : 0);
            result = 31 * result + (labelId != null ? labelId.hashCode() : 0);
            result = 31 * result + (labelOrder != null ? labelOrder.hashCode() : 0);
            result = 31 * result + (model != null ? model.hashCode() : 0);
            return result;
        }
    }

    /**
     * Receives the selected model and its position in the sorted list.
     */
    public interface OnSelectedListener
    {
        void onSelected(TabItemModel tabItemModel, int index);
    }

}
