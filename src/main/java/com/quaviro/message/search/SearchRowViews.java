/*
 * Builds one search result row in code and exposes its views as package-private fields, which both
 * search view holders fill in. root is the view handed to RecyclerView.ViewHolder; dp converts
 * sizes for the layout, and highlight produces the styled detail text that
 * MessageUnitySearchViewHolder sets.
 */
package com.quaviro.message.search;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;

/**
 * The row layout shared by the message search results: a title line with an optional date on the
 * right, and a detail line below, with the search text highlighted.
 */
class SearchRowViews {
    /**
     * Passed as itemView by both view holders.
     */
    final LinearLayout root;
    final TextView titleView;
    final TextView dateView;
    final TextView detailView;

    SearchRowViews(Context context) {
        int pad = dp(context, 12);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        // RecyclerView.LayoutParams set up front so the row fills the list width when attached.
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(0xff333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take all space the date leaves and ellipsize at its
        // end, while the date keeps its natural width.
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dateView = new TextView(context);
        dateView.setTextColor(0xff999999);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        top.addView(dateView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        detailView = new TextView(context);
        detailView.setTextColor(0xff888888);
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        detailView.setSingleLine();
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(detailView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Example: 12dp at density 2.0 gives 24px; any fraction is dropped by the int cast.
     */
    static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /** text with every case-insensitive occurrence of keyword in the theme colour. */
    static CharSequence highlight(String text, String keyword) {
        // null text becomes an empty string and an empty keyword returns the text unstyled, so
        // callers need no null checks.
        if (text == null) return "";
        if (TextUtils.isEmpty(keyword)) return text;
        SpannableString spannable = new SpannableString(text);
        // Both sides are lowered so matching ignores case, while the spans go on the original
        // text.
        String lower = text.toLowerCase();
        String key = keyword.toLowerCase();
        int index = lower.indexOf(key);
        while (index >= 0) {
            // Same theme colour as the fragment's title bar.
            spannable.setSpan(new ForegroundColorSpan(ATCompileUtil.ATColor.COMMON_BG), index, index + key.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the end of each match, so matches never overlap: "aaaa"
            // with key "aa" gets spans 0–2 and 2–4, never one at 1–3.
            index = lower.indexOf(key, index + key.length());
        }
        return spannable;
    }
}
