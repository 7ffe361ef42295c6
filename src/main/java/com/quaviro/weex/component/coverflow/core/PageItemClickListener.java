/*
 * Callback for a tap on a pager page, given its view and index.
 */
package com.quaviro.weex.component.coverflow.core;

import android.view.View;

public interface PageItemClickListener {
    void onItemClick(View itemView, int position);
}
