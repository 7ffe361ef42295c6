package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.BGTheme;

/**
 * Base of the app's fragments: keeps the title, the display mode (normal page or tab content),
 * binds the optional head bar (head_bar_layout / head_bar_title_view) like CMBaseActivity does,
 * paints it with the theme and tells an OnFragmentListener once the view exists.
 */
public abstract class CMBaseFragment extends BaseFragment {
    public static final String INTENT_TITLE_FLAG = "title";

    public enum Mode {
        NORMAL,
        TAB
    }

    /**
     * Told once the fragment's view exists (e.g. to start loading into it).
     */
    public static class OnFragmentListener {
        public void onViewCreated(CMBaseFragment fragment, View view, Bundle savedInstanceState) {
        }
    }

    protected Mode mode = Mode.NORMAL;
    protected String title;
    protected OnFragmentListener onFragmentListener;

    protected View headBarLayout;
    protected TextView headBarTitleView;
    protected BGTheme theme;
    private boolean themeReady = false;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setTitle(String title) {
        this.title = title;
        if (headBarTitleView != null && title != null) {
            headBarTitleView.setText(title);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setOnFragmentListener(OnFragmentListener onFragmentListener) {
        this.onFragmentListener = onFragmentListener;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The theme exists before the subclass binds its views, so they can paint with it.
        if (theme == null) {
            theme = new BGTheme(getActivity2()) {
                @Override
                protected void init() {
                    if (themeReady) {
                        CMBaseFragment.this.initWithThemes();
                    }
                }
            };
        }
        headBarLayout = findViewById(R.id.head_bar_layout);
        View headBarTitleViewCandidate = findViewById(R.id.head_bar_title_view);
        if (headBarTitleViewCandidate instanceof TextView) {
            headBarTitleView = (TextView) headBarTitleViewCandidate;
            // An explicit title wins; otherwise the "title" extra of the hosting activity.
            String headTitle = title;
            if (TextUtils.isEmpty(headTitle)) {
                Intent intent = getActivity2() == null ? null : getActivity2().getIntent();
                if (intent != null) {
                    headTitle = intent.getStringExtra(INTENT_TITLE_FLAG);
                }
            }
            if (!TextUtils.isEmpty(headTitle)) {
                headBarTitleView.setText(headTitle);
            }
        }
    }

    @Override
    protected void initWithThemes() {
        super.initWithThemes();
        if (headBarLayout != null && theme != null) {
            theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);
        }
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        themeReady = true;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Repaints when the theme colours changed while this page was hidden.
        if (theme != null && themeReady && ATCompileUtil.ATColor.VERSION != theme.getVersion()) {
            theme.change(ATCompileUtil.ATColor.VERSION);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (onFragmentListener != null) {
            onFragmentListener.onViewCreated(this, view, savedInstanceState);
        }
    }
}
