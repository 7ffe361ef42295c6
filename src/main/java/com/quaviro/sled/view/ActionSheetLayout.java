package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A screen area holding a dimming {@link MaskView}; the panel it goes with is shown over it by
 * the owner. A tap on the mask hides the mask.
 */
public class ActionSheetLayout extends android.widget.FrameLayout {

    protected MaskView maskView;

    public ActionSheetLayout(Context context) {
        super(context);
        initialize();
    }

    public ActionSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        maskView = new MaskView(getContext());
        maskView.setCanCancel(true);
        addView(maskView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MaskView getMaskView() {
        return maskView;
    }

    public boolean isShow() {
        return maskView.isShow();
    }

    public void show() {
        setVisibility(View.VISIBLE);
        maskView.show();
    }

    public void hide() {
        maskView.hide();
    }
}
