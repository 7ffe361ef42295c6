/*
 * Screen showing BlogFromSharedFragment, whose class it hands to initWithFragmentClass when
 * NormalFragmentActivity asks for its fragment.
 */
package com.quaviro.sled.activity;

import android.view.View;

import com.quaviro.sled.fragment.BlogFromSharedFragment;

public class BlogFromSharedActivityNormal extends NormalFragmentActivity {

    protected View containerView;

    @Override
    protected void initFragment() {
        initWithFragmentClass(BlogFromSharedFragment.class);
    }
}
