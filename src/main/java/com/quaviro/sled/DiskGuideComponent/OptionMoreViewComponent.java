/*
 * Guide component that inflates its layout and, when given a positive top padding, sizes a spacer
 * view at the top to that height in pixels; otherwise the spacer is dropped from layout.
 */
package com.quaviro.sled.DiskGuideComponent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.disk2.R;

public class OptionMoreViewComponent extends LinkComponent {

    private int paddingTop = 0;

    public OptionMoreViewComponent() {
    }

    public OptionMoreViewComponent(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    @Override
    public View getView(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.option_more_view_component_layout, null);

        View topView = view.findViewById(R.id.padding_top_view_option_more_component);
        // A positive value keeps the spacer INVISIBLE, so it still takes space but draws nothing;
        // zero or a negative value uses GONE, so it takes none. For example, 48 gives a blank
        // full-width row 48 pixels tall.
        if (paddingTop > 0) {
            topView.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams vglp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingTop);
            topView.setLayoutParams(vglp);
        }
        else
            topView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public int getAnchor() {
        return 1;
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
