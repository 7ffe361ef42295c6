/*
 * Builds a list row in code: a padded inner row with a 44dp icon and a stacked name and category,
 * followed by a favourite mark at the right edge. setModel fills every part from a ServiceModel
 * and may be called again on a recycled row, so each field is reset each time instead of only
 * being set when present.
 */
package com.quaviro.sled.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaviro.sled.model.ServiceModel;

/**
 * A service row: icon, name, category, and a favourite mark. {@link #itemView} is the tappable
 * part of the row.
 */
public class DcServiceListItemView extends LinearLayout {

    /**
     * Points only at the inner row, so a click handler set here does not fire for taps on
     * favoriteView.
     */
    public View itemView;
    public CheckedTextView favoriteView;
    protected ImageView iconView;
    protected TextView nameView;
    protected TextView categoryView;
    protected ServiceModel model;

    public DcServiceListItemView(Context context) {
        super(context);
        initialize();
    }

    public DcServiceListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Converts dp to pixels for the screen density and truncates the result, so at density 1.5,
     * dp(44) is 66 pixels.
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        iconView = new ImageView(getContext());
        LayoutParams ilp = new LayoutParams(dp(44), dp(44));
        ilp.rightMargin = dp(12);
        row.addView(iconView, ilp);
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        nameView = new TextView(getContext());
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setTextColor(0xFF333333);
        texts.addView(nameView);
        categoryView = new TextView(getContext());
        categoryView.setTextColor(0xFF999999);
        categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(categoryView);
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        itemView = row;
        // Weight 1 with zero width gives the inner row all the space the favourite mark leaves,
        // which keeps the mark at the right edge.
        addView(row, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        favoriteView = new CheckedTextView(getContext());
        favoriteView.setText("\u2605");
        favoriteView.setGravity(Gravity.CENTER);
        favoriteView.setPadding(dp(12), 0, dp(12), 0);
        addView(favoriteView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The model must not be null.
     */
    public void setModel(ServiceModel model) {
        this.model = model;
        nameView.setText(model.getName());
        categoryView.setText(model.getCategoryName());
        // An empty category is hidden so the name sits alone.
        categoryView.setVisibility(TextUtils.isEmpty(model.getCategoryName()) ? GONE : VISIBLE);
        favoriteView.setChecked(model.isFavorite());
        favoriteView.setTextColor(model.isFavorite() ? 0xFFFFB300 : 0xFFCCCCCC);
        if(!TextUtils.isEmpty(model.getIcon()))
            ImageLoader.getInstance().displayImage(model.getIcon(), iconView);
        else {
            // A reused row may still have a load running for its previous model, and cancelling it
            // stops that image from landing on this row.
            ImageLoader.getInstance().cancelDisplayTask(iconView);
            iconView.setImageDrawable(null);
        }
    }

    public ServiceModel getModel() {
        return model;
    }
}
