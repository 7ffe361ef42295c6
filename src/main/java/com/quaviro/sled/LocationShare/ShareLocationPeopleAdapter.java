/*
 * Adapts the fragment's list of sharing users for a horizontal RecyclerView. Each item's view is
 * built in code as a vertical stack of avatar and name. Views are created once in
 * onCreateViewHolder and reused through PeopleViewHolder. onBindViewHolder fills them in for the
 * item at each position and attaches the click handler.
 */
package com.quaviro.sled.LocationShare;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.util.List;

/**
 * Horizontal row of the people sharing their location (avatar and name). The list is the
 * fragment's own list, so the fragment refreshes the adapter after changing it. Tapping a
 * person calls onItemClick with the position and the person.
 */
public class ShareLocationPeopleAdapter extends RecyclerView.Adapter<ShareLocationPeopleAdapter.PeopleViewHolder> {

    protected Context context;
    /**
     * The same list object the fragment owns, with no copy taken. After any change to it, the
     * fragment must call a notify method, or positions and counts drift apart.
     */
    protected List<LocationPostion> locationPostions;
    /**
     * May be null; clicks are then ignored.
     */
    protected Method.Action2<Integer, LocationPostion> onItemClick;

    public ShareLocationPeopleAdapter(Context context, List<LocationPostion> locationPostions,
                                      Method.Action2<Integer, LocationPostion> onItemClick) {
        this.context = context;
        this.locationPostions = locationPostions;
        this.onItemClick = onItemClick;
    }

    /**
     * Converts dip to whole pixels, for example dp(40) at density 3.0 gives 120.
     */
    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    @Override
    public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each item has a 40 dp avatar above a single-line name of at most 64 dp, which is cut
        // with an ellipsis when longer.
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER_HORIZONTAL);
        itemView.setPadding(dp(8), dp(8), dp(8), dp(8));
        ImageView avatarView = new ImageView(context);
        itemView.addView(avatarView, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setMaxWidth(dp(64));
        itemView.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // RecyclerView needs its own LayoutParams type on item views. Wrapping the content lets
        // each item take only its natural width in the row.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new PeopleViewHolder(itemView, avatarView, nameView);
    }

    @Override
    public void onBindViewHolder(final PeopleViewHolder holder, int position) {
        // Binding only happens when getItemCount is above zero, so a null list never reaches this
        // line.
        final LocationPostion locationPostion = locationPostions.get(position);
        holder.nameView.setText(locationPostion.getUserName());
        ModuleApiManager.getContactApi().setAvatar(holder.avatarView, 1, locationPostion.getUserId(), locationPostion.getUserName());
        // The click listener is replaced on every bind, so a recycled view never keeps a handler
        // for its old item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the tap happens instead of capturing the bind position,
                // so an item that moved since binding reports its current index. NO_POSITION, seen
                // during removals or pending layouts, is skipped.
                int index = holder.getAdapterPosition();
                if (onItemClick != null && index != RecyclerView.NO_POSITION)
                    onItemClick.invoke(index, locationPostions.get(index));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return locationPostions == null ? 0 : locationPostions.size();
    }

    /**
     * Holds the avatar and name views so that binding needs no view lookups.
     */
    public static class PeopleViewHolder extends RecyclerView.ViewHolder {
        public final ImageView avatarView;
        public final TextView nameView;

        public PeopleViewHolder(View itemView, ImageView avatarView, TextView nameView) {
            super(itemView);
            this.avatarView = avatarView;
            this.nameView = nameView;
        }
    }
}
