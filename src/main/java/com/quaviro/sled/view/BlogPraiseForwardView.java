/*
 * Shows up to two tappable lines under a blog, one for praise and one for forwards, each with
 * names and a count, and an optional separator strip below them. refrehsView stores the blog id
 * and both counts. It decides from the show-type bits and the counts which lines appear, and hides
 * the whole view when neither does. A later tap passes those stored values on to the list screen,
 * so taps before the first refresh do nothing.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.BlogForwardPraiseListFragment;
import com.quaviro.sled.model.BlogPraiseModel;

import java.util.List;

/**
 * Under a blog's detail: who praised it and how often it was forwarded. A tap on either line
 * opens the full list (type 2 praise, 1 forward).
 */
public class BlogPraiseForwardView extends LinearLayout {

    /**
     * These values double as the bits that refrehsView tests in showType, so they must stay
     * distinct powers of two.
     */
    public static final int TYPE_FORWARD = 1;
    public static final int TYPE_PRAISE = 2;
    /**
     * Caps the names listed on a line; entries past this are not read.
     */
    protected static final int MAX_NAMES = 10;

    protected TextView praiseView;
    protected TextView forwardView;
    protected View separatorView;
    protected boolean commentDetailedFragment;
    protected String blogId;
    protected int praiseCount, forwardCount;

    public BlogPraiseForwardView(Context context) {
        super(context);
        initialize();
    }

    public BlogPraiseForwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        // line() adds each view as it is made, so this order puts praise above forward, and the
        // separator, added next, below both.
        praiseView = line(pad);
        forwardView = line(pad);
        separatorView = new View(getContext());
        separatorView.setBackgroundColor(0xFFF2F2F2);
        // The separator is half the 12 dp padding tall.
        addView(separatorView, new LayoutParams(LayoutParams.MATCH_PARENT, pad / 2));
        praiseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openList(TYPE_PRAISE, praiseCount);
            }
        });
        forwardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openList(TYPE_FORWARD, forwardCount);
            }
        });
    }

    protected TextView line(int pad) {
        TextView tv = new TextView(getContext());
        tv.setTextColor(0xFF576B95);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        // Each line starts hidden until refrehsView finds something to show.
        tv.setVisibility(GONE);
        addView(tv);
        return tv;
    }

    /** In the comment detail screen the view shows no separator. */
    public void setCommentDetailedFragment(boolean commentDetailedFragment) {
        this.commentDetailedFragment = commentDetailedFragment;
        // This only hides the separator. Clearing the flag does not show it again; the next
        // refrehsView decides, and it checks the flag.
        if(commentDetailedFragment)
            separatorView.setVisibility(GONE);
    }

    /**
     * @param showType which lines may show: 1 forward, 2 praise, 3 both
     */
    public void refrehsView(boolean isPraise, int showType, String blogId, List<BlogPraiseModel> praiseList, int praiseCount,
                            List<BlogPraiseModel> forwardList, int forwardCount, boolean showSeparator) {
        this.blogId = blogId;
        this.praiseCount = praiseCount;
        this.forwardCount = forwardCount;
        // A line needs both its bit and a positive count. For example, showType 3 with praiseCount
        // 0 and forwardCount 4 shows only the forward line.
        boolean showPraise = (showType & TYPE_PRAISE) != 0 && praiseCount > 0;
        boolean showForward = (showType & TYPE_FORWARD) != 0 && forwardCount > 0;
        // The praise count is appended only when more than MAX_NAMES people praised. A count of 12
        // gives the listed names, an ellipsis and "(12)", while 3 gives just the names. The
        // forward line always ends with its count.
        praiseView.setText("\u2661 " + names(praiseList) + (praiseCount > MAX_NAMES ? " \u2026 (" + praiseCount + ")" : ""));
        praiseView.setVisibility(showPraise ? VISIBLE : GONE);
        forwardView.setText("\u21AA " + names(forwardList) + " (" + forwardCount + ")");
        forwardView.setVisibility(showForward ? VISIBLE : GONE);
        // The separator needs all three: not the comment detail screen, the caller asking for it,
        // and at least one visible line.
        separatorView.setVisibility(!commentDetailedFragment && showSeparator && (showPraise || showForward) ? VISIBLE : GONE);
        setVisibility(showPraise || showForward ? VISIBLE : GONE);
    }

    protected static String names(List<BlogPraiseModel> list) {
        if(list == null)
            return "";
        StringBuilder sb = new StringBuilder();
        // Only the first MAX_NAMES entries are read, and empty names are skipped without
        // replacement, so fewer names may appear. A null list gives an empty string.
        for(int i = 0; i < list.size() && i < MAX_NAMES; i++) {
            String name = list.get(i).getUserName();
            if(TextUtils.isEmpty(name))
                continue;
            if(sb.length() > 0)
                sb.append(", ");
            sb.append(name);
        }
        return sb.toString();
    }

    protected void openList(int type, int number) {
        // Without a blog id from refrehsView the tap is ignored.
        if(TextUtils.isEmpty(blogId))
            return;
        Intent intent = NormalFragmentActivity.makeIntent(getContext(), BlogForwardPraiseListFragment.class);
        intent.putExtra("blogId", blogId);
        // The list screen gets the line's type and count; the blog id goes under two keys.
        intent.putExtra("show_type_flat", type);
        intent.putExtra("show_number_flat", number);
        intent.putExtra("show_blog_model_id_flat", blogId);
        getContext().startActivity(intent);
    }
}
