package com.quaviro.sled.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quaviro.sled.fragment.ITargetScrollToTopFragment;
import com.quaviro.sled.view.SearchBarView;

/**
 * Opens a search page so that it seems to grow out of the previous screen's search bar: the page
 * starts where the bar was and slides to the top; then the fragment (an
 * ITargetScrollToTopFragment) is told, e.g. to focus its search field.
 */
public class TargetScrollToTopActivity extends NormalFragmentActivity {
    public static final String EXTRA_START_Y = "targetScrollStartY";
    protected static final long SCROLL_DURATION = 250;

    /**
     * Makes a tap on the search bar (its text box included) open the search page from where the bar
     * is; without a bar the page opens at once.
     */
    public static void initWithSearchBar(final Context context, final Class<?> fragmentClass, final View searchBar) {
        if (searchBar == null) {
            start(context, fragmentClass, null);
            return;
        }
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(context, fragmentClass, searchBar);
            }
        };
        searchBar.setOnClickListener(open);
        if (searchBar instanceof SearchBarView) {
            ((SearchBarView) searchBar).getTextboxView().setFocusable(false);
            ((SearchBarView) searchBar).getTextboxView().setOnClickListener(open);
        }
    }

    protected static void start(Context context, Class<?> fragmentClass, View searchBar) {
        Intent intent = makeIntent(context, TargetScrollToTopActivity.class, fragmentClass);
        if (searchBar != null) {
            int[] location = new int[2];
            searchBar.getLocationInWindow(location);
            intent.putExtra(EXTRA_START_Y, location[1]);
        }
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int startY = getIntent().getIntExtra(EXTRA_START_Y, 0);
        if (startY <= 0) {
            containerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyScrollEnd();
                }
            });
            return;
        }
        containerView.setTranslationY(startY);
        ObjectAnimator animator = ObjectAnimator.ofFloat(containerView, "translationY", startY, 0f);
        animator.setDuration(SCROLL_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyScrollEnd();
            }
        });
        animator.start();
    }

    protected void notifyScrollEnd() {
        Fragment f = getFragment();
        if (f instanceof ITargetScrollToTopFragment && f.isAdded()) {
            ((ITargetScrollToTopFragment) f).onScrollEnd();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
