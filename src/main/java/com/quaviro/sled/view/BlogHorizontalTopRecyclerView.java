/*
 * Shows a horizontally scrolling strip of pinned blog cards, with a read-only SeekBar beneath it
 * acting as a scroll indicator. setData stores the caller's list in the shared datas field, which
 * the inner adapter, the thumb sizing and removal all read, and then rewinds to the first card.
 * Each scroll event passes the RecyclerView's offset, extent and range to updateSeekBar so the
 * thumb follows the position. Long-pressing a card opens blog operations; a successful delete or
 * unpin removes it, and emptying the list hides the view and fires cancelTopAction. Tapping a card
 * hands navigation to BlogItemUtil.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;

import java.util.Iterator;
import java.util.List;

public class BlogHorizontalTopRecyclerView extends LinearLayout{

    private RecyclerView recyclerView;
    private TopListAdapter adapter;
    /**
     * Holds the list handed to setData by reference, so removeModel deletes from that same object.
     * It is null before any data is set and after an empty set.
     */
    private List<BlogModelV1<BlogCommentModel>> datas;
    /**
     * Acts as a scroll indicator, not a user control: its max and progress mirror the scroll range
     * and offset.
     */
    private SeekBar seekBar;
    public BlogHorizontalTopRecyclerView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public BlogHorizontalTopRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        initViews();
    }

    public BlogHorizontalTopRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BlogHorizontalTopRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Called from every constructor. It starts with zero bottom padding; setData keeps that for
     * two or more cards and switches to 10dp for a single card.
     */
    private void initViews(){
        setBackgroundColor(Color.parseColor("#F2F2F2"));
        setPadding(0, UnitConverter.dip2px(10), 0, UnitConverter.dip2px(0));

        // The layout is inflated with a null parent, so its root's own layout params are dropped
        // and the params given to addView at the end apply instead.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.blog_horizontal_top_recycler_view_layout, null);
        seekBar = rootView.findViewById(R.id.slide_indicator_point);
        // Zero padding and zero thumb offset let the thumb run the full track edge to edge.
        // Disabling the bar stops touches from moving it, so only scrolling changes progress.
        seekBar.setPadding(0,0,0,0);
        seekBar.setThumbOffset(0);
        seekBar.setEnabled(false);
        recyclerView = rootView.findViewById(R.id.rv_blog_horizontal_top_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.addItemDecoration(new SpaceItemDecoration(UnitConverter.dip2px(10), 0, 0, 0, new SpaceItemDecoration.GetItemOffsetsListener() {
            @Override
            public void getItemOffsets(Rect outRect, View view, int allCount, int position) {
                // One card gets a 14dp margin on both sides. With several cards, only the first
                // gets a left margin and only the last a right margin, so the 14dp margins appear
                // just at the two ends of the strip.
                if(allCount == 1){
                    outRect.right = UnitConverter.dip2px(14);
                    outRect.left = UnitConverter.dip2px(14);
                }else if(allCount >= 2){
                    if(position == allCount-1){
                        outRect.right = UnitConverter.dip2px(14);
                    }else if(position == 0){
                        outRect.left = UnitConverter.dip2px(14);
                    }
                }else{
                    outRect.right = 0;
                }
            }
        }));
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new TopListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll step; dx is the horizontal change in pixels since the
                // previous callback.
                updateSeekBar(recyclerView, dx);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Maps the scroll position onto the indicator: max is range minus extent, the largest offset
     * scrolling can reach, and progress is the current offset. For example, a range of 3000 and an
     * extent of 1000 give a max of 2000, and an offset of 500 puts the thumb a quarter of the way
     * along.
     */
    private void updateSeekBar(RecyclerView recyclerView, int dx){
        int extent = recyclerView.computeHorizontalScrollExtent();
        int range = recyclerView.computeHorizontalScrollRange();
        int offset = recyclerView.computeHorizontalScrollOffset();
        // The thumb in the layout must be a GradientDrawable, or this cast throws
        // ClassCastException; resizing it changes the thumb's length.
        GradientDrawable drawable = (GradientDrawable)seekBar.getThumb();
        if(datas != null && !datas.isEmpty()){
            // The track width is the display width less 68dp on each side, and the thumb length is
            // that width times 2 over the item count. With a track of 600px, three items give 400
            // and four give 300. Two items would give 600 by the formula and are set to 300; one
            // item fills the track.
            int sw = UnitConverter.getDisplayWidth(getContext());
            sw -= UnitConverter.dip2px(68)*2;
            int width = (int)(sw/((double)datas.size() / (double)2));
            if(datas.size()==1){
                width = sw;
            }else if(datas.size()==2){
                width = sw/2;
            }
            // The thumb height is fixed at 6dp.
            drawable.setSize(width, UnitConverter.dip2px(6));
        }
        seekBar.setMax(range-extent);
        // dx == 0 comes from setData and from relayouts, so the thumb follows the current offset.
        if(dx == 0){
            seekBar.setProgress(offset);
        }else if(dx > 0){
            seekBar.setProgress(offset);
        }else if(dx < 0){
            seekBar.setProgress(offset);
        }
    }

    /**
     * Null or empty input clears datas, hides the whole view and returns before the adapter or the
     * indicator is touched.
     */
    public void setData(List<BlogModelV1<BlogCommentModel>> datas){
        this.datas = null;
        if(datas != null && !datas.isEmpty()){
            this.datas = datas;
            setVisibility(VISIBLE);
        }else{
            setVisibility(GONE);
            return;
        }
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        recyclerView.scrollToPosition(0);
        // A single card hides the indicator and adds 10dp of bottom padding in its place; two or
        // more cards show it with no bottom padding.
        if(datas == null || datas.isEmpty() || datas.size()==1){
            seekBar.setVisibility(GONE);
            setPadding(0, UnitConverter.dip2px(10), 0, UnitConverter.dip2px(10));
        }else{
            seekBar.setVisibility(VISIBLE);
            setPadding(0, UnitConverter.dip2px(10), 0, UnitConverter.dip2px(0));
        }
        // Sizes the thumb and sets max for the new item count.
        updateSeekBar(recyclerView, 0);
        // Forces the thumb back to the start. The scroll to position 0 requested above is applied
        // at the next layout, so the offset read by updateSeekBar may still be the old one.
        seekBar.setProgress(0);
    }

    /**
     * Removes every entry whose blog id equals the model's, so duplicates all go, and it removes
     * them from the same list object given to setData. Null models, models with an empty id and a
     * missing or empty list are ignored. When nothing is left the view hides and cancelTopAction
     * runs; otherwise the adapter redraws.
     */
    private void removeModel(BlogModelV1<BlogCommentModel> model){
        if(model == null || TextUtils.isEmpty(model.getBlogId())
                || datas == null || datas.isEmpty()){
            return;
        }
        Iterator<BlogModelV1<BlogCommentModel>> iterator = datas.iterator();
        while(iterator.hasNext()){
            BlogModelV1<BlogCommentModel> one = iterator.next();
            if(one.getBlogId().equals(model.getBlogId())){
                iterator.remove();
            }
        }
        if(datas.isEmpty()){
            setVisibility(GONE);
            if(cancelTopAction != null){
                cancelTopAction.invoke();
            }
        }else{
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs when a removal leaves the list empty; it may be null.
     */
    private Method.Action cancelTopAction;

    public Method.Action getCancelTopAction() {
        return cancelTopAction;
    }

    public void setCancelTopAction(Method.Action cancelTopAction) {
        this.cancelTopAction = cancelTopAction;
    }

    /**
     * Binds cards from the outer datas field, and getItemCount reports 0 while datas is null.
     */
    private class TopListAdapter extends RecyclerView.Adapter{

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            BlogTopItemView itemView = new BlogTopItemView(getContext());
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed to
            // wrap the card.
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(itemView) {
            };
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // With two or more cards, each card is five sixths of the display width so the next
            // one peeks in; a 1080px display gives 1080 - 180 = 900. A single card is the display
            // width minus 28dp, which matches its two 14dp side margins.
            int width = UnitConverter.getDisplayWidth(getContext());
            if(datas != null && datas.size() >= 2){
                int w = (int)(width*((double) 1/6));
                width = width - w;
                viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }else{
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width-UnitConverter.dip2px(14)*2, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.itemView.setLayoutParams(params);
            }
            BlogModelV1<BlogCommentModel> model = datas.get(position);
            BlogTopItemView itemView = (BlogTopItemView)viewHolder.itemView;
            itemView.setBackgroundResource(R.drawable.white_circular_bg);
            itemView.setModel(model);
            itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // For a deleted blog, the long press is consumed without showing the menu.
                    if(model.isDeleted()){
                        return true;
                    }
                    boolean isShowDeleteView = false;
                    // Delete is offered to the blog's own author. For account type 3 it is also
                    // offered when the logged-in user has a microblog account.
                    if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(model.getAccountId())) {
                        isShowDeleteView = true;
                    }else if(model.getAccountType() == 3 && MicroblogOperateApi.getMicroblogAccountByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())!=null){
                        isShowDeleteView = true;
                    }
                    if(model.isDeleted()){
                        isShowDeleteView = false;
                    }
                    MicroblogBusiness.showBlogLongClickOperations(getContext(), itemView, itemView, isShowDeleteView, model, new Method.Action2<String, Boolean>(){

                        @Override
                        public void invoke(String operateTitle, Boolean succeed) {
                            // The chosen operation is found by comparing its title with localized
                            // strings. A delete or unpin that succeeds removes the card locally;
                            // cancelling a favourite only clears the model's flag, with no redraw.
                            if(UITools.getLocaleTextResource(R.string.delete_blog).equals(operateTitle) && succeed) {
                                removeModel(model);
                            }else if(UITools.getLocaleTextResource(R.string.cancel_favorite).equals(operateTitle) && succeed){
                                model.setFavor(false);
                            }else if(UITools.getLocaleTextResource(R.string.cancel_the_top).equals(operateTitle) && succeed) {
                                removeModel(model);
                            }
                        }
                    });
                    return true;
                }
            });
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation uses the blog's action string when it has one, and falls back to
                    // the detail page by id.
                    BlogItemUtil.handleBlogItemClick(getContext(), model.getBlogId(), model.getBlogAction());
                }
            });
        }

        @Override
        public int getItemCount() {
            return datas == null ? 0 : datas.size();
        }
    }
}
