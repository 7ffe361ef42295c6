/*
 * Blog item view sized by layout params and filled from JSON text.
 */
package com.quaviro.sled.module;

import android.view.ViewGroup;

public interface IBlogItemView{
    void setLayoutParams(ViewGroup.LayoutParams lp);
    void setModelByJsonString(String jsonString);
}
