/*
 * Builds a vertical drop-down menu from a list of items and shows or hides it with animations,
 * together with an optional MaskView. The items are either passed to setViewItem or read from a
 * group in the XML config by loadFromExtend. Both paths end in setViewItem, which stores the list
 * and inflates one row per item. Each row's tag holds its list index, which onClick reads back. A
 * row click hides the menu at once and offers the item to the listener. If the listener does not
 * intercept it, the item's actionParams go to the discovery API. A click on the mask instead hides
 * the menu with its animation.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreOperationDropDownView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "MoreOperationDropDownView";
    /**
     * Rows map back into this list by the index in their tag, so it must stay the list that the
     * current rows were built from.
     */
    private List<MoreOperationItem> mMoreOperationItems;
    /**
     * Flipped at the start of show and hide, not when the animation ends. A repeated call in the
     * same direction during an animation therefore returns early.
     */
    private boolean isShowing = false;
    /**
     * True from the start of a show or hide animation until its end callback runs; hideWithoutAnim
     * clears it directly.
     */
    private boolean isAmin = false;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private MaskView mMaskView;
    /**
     * Milliseconds; applied to both the view animation and the mask on each show or hide call, so
     * setAnimDura takes effect from the next call.
     */
    private long animDura = 300;

    public MoreOperationDropDownView(Context context) {
        super(context);
        init(context, null);
    }

    public MoreOperationDropDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.more_operation_drop_down_bg);
    }
    /**
     * clearAnimation drops any running hide animation first. The mask's target is made visible and
     * bringToFront runs before the animation starts, so the menu draws above its siblings from the
     * first frame.
     */
    public void show(){
        if (isShowing) {
            return;
        }
        isShowing = true;
        clearAnimation();
        if(mMaskView != null){
            mMaskView.setDurationMillis(animDura);
        }
        setVisibility(VISIBLE);
        Animation an =  AnimationUtils.loadAnimation(getContext(), R.anim.bar_show_from_topright_to_bottomleft);
        an.setDuration(animDura);
        isAmin = true;
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                isAmin = false;
                super.onAnimationEnd(animation);
            }
        });
        if(mMaskView != null && mMaskView.targetView != null){
            mMaskView.targetView.setVisibility(VISIBLE);
        }
        bringToFront();
        if(mMaskView != null){
            mMaskView.show();
        }
        startAnimation(an);
    }

    /**
     * The view is set INVISIBLE only in the end callback, so it stays on screen while animating
     * out; the mask hides at the same time.
     */
    public void hide(){
        if (!isShowing) {
            return;
        }
        isShowing = false;
        clearAnimation();
        if(mMaskView != null){
            mMaskView.setDurationMillis(animDura);
        }
        Animation an =  AnimationUtils.loadAnimation(getContext(), R.anim.bar_hide_from_bottomleft_to_topright);
        an.setDuration(animDura);
        isAmin = true;
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                isAmin = false;
                setVisibility(INVISIBLE);
                if(mMaskView != null && mMaskView.targetView != null){
                    mMaskView.targetView.setVisibility(INVISIBLE);
                }
            }
        });
        if(mMaskView != null){
            mMaskView.hide();
        }
        startAnimation(an);
    }

    /**
     * Same state changes as hide, but applied at once. Row clicks use it so the menu is gone
     * before the item's action runs.
     */
    public void hideWithoutAnim(){
        if (!isShowing) {
            return;
        }
        isShowing = false;
        clearAnimation();
        isAmin = false;
        setVisibility(INVISIBLE);
        if(mMaskView != null && mMaskView.targetView != null){
            mMaskView.targetView.setVisibility(INVISIBLE);
        }
        if(mMaskView != null){
            mMaskView.hide();
        }
    }
    /**
     * Decides by isShowing rather than isAmin, so a call during a show animation starts a hide
     * straight away.
     */
    public void switchVisibility(){
        if(isShowing){
            hide();
        }else{
            show();
        }
    }


    public boolean isShowing() {
        return isShowing;
    }


    public boolean isAmin() {
        return isAmin;
    }

    /**
     * Plain holder for one row; actionParams is what onClick hands to the discovery API when no
     * listener intercepts.
     */
    public static class MoreOperationItem{
        private int drawableResId;
        private String name;
        private String actionParams;

        public int getDrawableResId() {
            return drawableResId;
        }

        public void setDrawableResId(int drawableResId) {
            this.drawableResId = drawableResId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getActionParams() {
            return actionParams;
        }

        public void setActionParams(String actionParams) {
            this.actionParams = actionParams;
        }
    }

    /**
     * A null or empty list clears the rows and sets the view GONE; show later sets it VISIBLE
     * again.
     */
    public void setViewItem(List<MoreOperationItem> moreOperationItems){
        this.mMoreOperationItems = moreOperationItems;
        if(this.mMoreOperationItems == null || this.mMoreOperationItems.isEmpty()){
            removeAllViews();
            setVisibility(GONE);
            return;
        }
        removeAllViews();

        View itemView;
        for (int i = 0; i < moreOperationItems.size(); i++) {
            MoreOperationItem moreOperationItem = moreOperationItems.get(i);
            itemView = LayoutInflater.from(mContext).inflate(R.layout.more_operation_drop_down_item_layout, null);
            if(moreOperationItems.size() == 0){
                itemView.setBackgroundResource(R.drawable.default_selector);
            }else{
                // The first row gets top rounded corners and the last gets bottom ones. With 3
                // items, index 0 gets the top, 1 keeps the layout's own background and 2 gets the
                // bottom. A single item matches i == 0, so it gets only the top corners.
                if(i == 0){
                    itemView.setBackgroundResource(R.drawable.default_selector_corners_top);
                }else if(i == moreOperationItems.size() - 1){
                    itemView.setBackgroundResource(R.drawable.default_selector_corners_bottom);
                }
            }
            View separateView = itemView.findViewById(R.id.separate_line_view);
            ImageView iconImageView = (ImageView) itemView.findViewById(R.id.iv_icon_more_operation_drop_down_item);
            TextView nameTextView = (TextView) itemView.findViewById(R.id.tv_name_more_operation_drop_down_item);
            iconImageView.setBackgroundResource(moreOperationItem.getDrawableResId());
            nameTextView.setText(moreOperationItem.getName());
            // The Integer index stored here is unboxed in onClick to look up the item.
            itemView.setTag(i);
            itemView.setOnClickListener(this);
            // Only the last row hides its separator, so there is no line under the bottom edge.
            if(i == moreOperationItems.size() - 1){
                separateView.setVisibility(GONE);
            }else{
                separateView.setVisibility(VISIBLE);
            }

           addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

    }
    /**
     * Each map under groupName + "/item" supplies the keys "text", "icon" and "actionParams". If
     * anything throws, the error is printed and setViewItem is not reached, so the previous rows
     * stay.
     */
    public void loadFromExtend(String groupName){
        try{
            List<HashMap<String, String>> menus = ATCompileUtil.getMapList(groupName + "/item", XmlConfig.loadDocument());
            List<MoreOperationItem> menuItems = new ArrayList<MoreOperationItem>();
            for(HashMap<String, String> item: menus){
                MoreOperationItem mitem = new MoreOperationItem();
                // The locale change is applied before each text lookup below.
                UITools.changeLocaleLanguage(BaseApplication.Instance);
                String text = ATCompileUtil.getString(item.get("text"));
                mitem.setName(text);
                // The icon name is resolved as a drawable in AppGlobal.packageName; getIdentifier
                // gives 0 when no such drawable exists.
                int imageResId = getResources().getIdentifier(item.get("icon"), "drawable", AppGlobal.packageName);
                mitem.setDrawableResId(imageResId);
                mitem.setActionParams(item.get("actionParams"));
                menuItems.add(mitem);
                LogPrint.debug(TAG, "item:" + item);
            }
            setViewItem(menuItems);
        }catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles both the rows and the mask, since setMaskView registers this view as the mask's
     * click listener.
     */
    @Override
    public void onClick(View v) {
        if(v != null && v.equals(mMaskView)){
            hide();
            return;
        }
        hideWithoutAnim();
        int position = (int) v.getTag();
        MoreOperationItem item = mMoreOperationItems.get(position);
        LogPrint.debug(TAG, "item:" + item);
        if(mOnItemClickListener != null){
            // A true result consumes the click and skips the default dispatch below.
            boolean isIntercept = mOnItemClickListener.onItemClick(position, item);
            if(isIntercept){
                return;
            }
        }

        try {
            // Exceptions from the dispatch are printed and swallowed, so the menu stays hidden
            // either way.
            ModuleApiManager.getDiscoveryApi().invoke(getContext(), item.getActionParams(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener){
        this.mOnItemClickListener = itemClickListener;
    }

    /**
     * Counts the stored list, or gives 0 when setViewItem has not stored one yet.
     */
    public int getSize() {
        return mMoreOperationItems == null ? 0 : mMoreOperationItems.size();
    }

    public long getAnimDura() {
        return animDura;
    }

    public void setAnimDura(long animDura) {
        this.animDura = animDura;
    }

    public MaskView getMaskView() {
        return mMaskView;
    }

    /**
     * Registers this view as the mask's click listener, so a tap on the mask reaches onClick and
     * hides the menu with animation.
     */
    public void setMaskView(MaskView maskView) {
        this.mMaskView = maskView;
        if(this.mMaskView != null){
            this.mMaskView.setOnClickListener(this);
        }
    }

    /**
     * Return true to take over handling of the clicked item.
     */
    public interface OnItemClickListener {
        boolean onItemClick(int position, MoreOperationItem moreOperationItem);
    }
}
