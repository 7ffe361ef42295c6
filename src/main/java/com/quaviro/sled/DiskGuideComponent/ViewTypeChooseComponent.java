/*
 * Guide component that inflates its own layout with no parent view, with a constant anchor and fit
 * position and no x or y offset; the guide and next action come from LinkComponent.
 */
package com.quaviro.sled.DiskGuideComponent;

import android.view.LayoutInflater;
import android.view.View;

import com.quaviro.sled.disk2.R;

public class ViewTypeChooseComponent extends LinkComponent {

    @Override
    public View getView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.view_type_choose_component_layout, null);
    }

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 32;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return 0;
    }

}
