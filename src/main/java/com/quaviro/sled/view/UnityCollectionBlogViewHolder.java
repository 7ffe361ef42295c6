/*
 * A RecyclerView row for one collected blog entry. The item view is either built by createItemView
 * or supplied by the caller. It must contain photo_view, name_view and date_view, which the shared
 * header reads, and a TextView with id content_view. setModel fills the header and the text and
 * must run before taps do anything. A tap opens blog detail through ModuleApiManager with the
 * model's item id. A long press shows a one-entry delete popup whose choice runs the action given
 * to setOnDeleteMenuClickListener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.BlogCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

/**
 * Row for a collected blog: the header (author, time) and the blog text. A tap opens the blog
 * (its id is the collection's item id); a long press offers delete.
 */
public class UnityCollectionBlogViewHolder extends RecyclerView.ViewHolder implements UnityCollectionFragment.IUnityCollectionViewHolder {

    protected Context context;
    protected UnityCollectionModel model;
    protected TextView contentView;
    protected UnityCollectionViewHolderHeader header;
    protected Method.Action onDeleteMenuClickListener;

    /**
     * Builds the default layout in code, then continues as if that view had been passed in.
     */
    public UnityCollectionBlogViewHolder(Context context) {
        this(createItemView(context));
    }

    public UnityCollectionBlogViewHolder(View itemView) {
        super(itemView);
        // The item view's context is kept for starting the detail screen on tap.
        this.context = itemView.getContext();
        initialize();
    }

    /** photo_view, name_view and date_view for the shared header, then the text. */
    protected static View createItemView(Context context) {
        // Sizes are dp times density, truncated: at density 1.5 the 12 dp padding is 18 px and the
        // 32 dp photo is 48 px.
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (12 * d), (int) (10 * d), (int) (12 * d), (int) (10 * d));
        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView photo = new ImageView(context);
        photo.setId(R.id.photo_view);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams((int) (32 * d), (int) (32 * d));
        plp.rightMargin = (int) (8 * d);
        head.addView(photo, plp);
        TextView name = new TextView(context);
        name.setId(R.id.name_view);
        name.setTextColor(0xFF333333);
        head.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView date = new TextView(context);
        date.setId(R.id.date_view);
        date.setTextColor(0xFF999999);
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        head.addView(date);
        root.addView(head);
        TextView content = new TextView(context);
        content.setId(R.id.content_view);
        content.setTextColor(0xFF333333);
        // Long blog text is cut to three lines ending in an ellipsis.
        content.setMaxLines(3);
        content.setEllipsize(TextUtils.TruncateAt.END);
        content.setPadding(0, (int) (8 * d), 0, 0);
        root.addView(content);
        return root;
    }

    protected void initialize() {
        // A supplied item view must hold a TextView with id content_view, or this cast fails.
        contentView = (TextView) itemView.findViewById(R.id.content_view);
        header = new UnityCollectionViewHolderHeader(itemView);
        // These go through this class's own setters, which forward to itemView, so a later call by
        // a caller replaces the built-in tap or long press.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setModel a tap does nothing; afterwards it opens the blog whose id is the
                // collection's item id.
                if(model != null)
                    ModuleApiManager.getMicroblogApi().startBlogDetail(context, model.getItemId());
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final String[] items = {UITools.getLocaleTextResource(R.string.delete)};
                // The popup is anchored to the pressed view and lists only the delete entry.
                new CommonPopupWindow(CMBaseApplication.Instance).showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
                    @Override
                    public void itemClick(int index) {
                        // The index is not checked because the menu has a single entry; without a
                        // delete action the choice does nothing.
                        if(onDeleteMenuClickListener != null)
                            onDeleteMenuClickListener.invoke();
                    }
                });
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
    }

    @Override
    public void setModel(UnityCollectionModel model) {
        this.model = model;
        header.setModel(model);
        String text = null;
        // The model must not be null. Blog content supplies the raw blog text; any other content
        // type, or empty text, falls back to the model's keyword.
        if(model.getCollectionContent() instanceof BlogCollectionContent)
            text = ((BlogCollectionContent) model.getCollectionContent()).getRawBlogContent();
        if(TextUtils.isEmpty(text))
            text = model.getKeyword();
        contentView.setText(text);
    }

    @Override
    public UnityCollectionModel getModel() {
        return model;
    }

    @Override
    public void setOnDeleteMenuClickListener(Method.Action action) {
        // The action is read when the menu entry is chosen, so it can be set or changed after the
        // holder is built.
        this.onDeleteMenuClickListener = action;
    }

    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        itemView.setOnClickListener(clickListener);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener clickListener) {
        itemView.setOnLongClickListener(clickListener);
    }
}
