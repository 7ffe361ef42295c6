/*
 * Hosts a Weex page in a BingoWXFragment that fills the activity. The page URL comes from the
 * intent's data, and Back goes to the fragment first.
 */
package com.quaviro.weex.core;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows one Weex page full screen; the page URL is the intent's data.
 */
public class BingoWXPageActivity extends FragmentActivity {
    protected BingoWXFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The generated id lets the fragment transaction find the container, which has no id from
        // a layout.
        container.setId(View.generateViewId());
        setContentView(container);
        fragment = new BingoWXFragment();
        // Without intent data the fragment is added with no page set.
        if (getIntent().getData() != null)
            fragment.setWXPage(getIntent().getData(), null);
        getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment's back handling runs only once it has a Weex instance. The activity's own
        // back handling always follows.
        if (fragment != null && fragment.wxInstance != null)
            fragment.onBackPressed();
        super.onBackPressed();
    }
}
