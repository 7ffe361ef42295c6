/*
 * A right-aligned overlay that lets the user pick one of three video clarity levels. init inflates
 * the panel and makes a tap on its outer area hide the overlay. It also routes the three option
 * views to onClick, which maps the tapped view's id to CD, HD or SD and passes it to setSelecter.
 * setSelecter restyles the options so only the chosen one is highlighted, then reports the level
 * to the registered OnClaritySelectListener. setMode with MODE_PLAY removes the highest option
 * from the panel.
 */
package com.quaviro.videocomponent.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.videocomponent.R;

public class ResolutionSelecter extends RelativeLayout implements View.OnClickListener{

    public ResolutionSelecter (Context context) {
        super(context);
        init();
    }

    public ResolutionSelecter (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResolutionSelecter (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ResolutionSelecter (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * The panel is inflated without attaching so its layout params can be set first: its own
     * width, the full height, pinned to the right edge. The inflated root covers the whole
     * overlay, so a tap outside the inner panel hides the selector.
     */
    public void init(){
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.window_clarity, this, false);
        rootView.setOnClickListener(new OnClickListener () {
            @Override
            public void onClick (View view) {
                setVisibility(GONE);
            }
        });
        // swallow clicks on the panel itself so they don't close the selector
        rootView.findViewById(R.id.root).setOnClickListener(new OnClickListener () {
            @Override
            public void onClick (View view) {
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootView.setLayoutParams(layoutParams);
        addView(rootView);

        sc_clarity = (TextView) rootView.findViewById(R.id.sc_clarity);
        hs_clarity = (TextView) rootView.findViewById(R.id.hs_clarity);
        sd_clarity = (TextView) rootView.findViewById(R.id.sd_clarity);

        if(sd_clarity!=null){
            sc_clarity.setOnClickListener(this);
        }
        if(hs_clarity!=null){
            hs_clarity.setOnClickListener(this);
        }
        if(sd_clarity!=null){
            sd_clarity.setOnClickListener(this);
        }

    }

    /**
     * Only MODE_PLAY changes anything, by hiding the CD option; MODE_PUSH or any other value
     * leaves all three options visible.
     */
    public void setMode(int mode){
        if(mode==MODE_PLAY){
            sc_clarity.setVisibility(GONE);
        }

    }

    @Override
    public void onClick (View view) {
        // Ids other than the three option views fall through with no effect. Each branch styles
        // and reports the level before hiding, so the listener runs while the overlay is still
        // visible.
        int id = view.getId();
        if (id == R.id.sc_clarity) {//超清
            setSelecter(CD);
            setVisibility(GONE);
        } else if (id == R.id.hs_clarity) {//高清
            setSelecter(HD);
            setVisibility(GONE);
        } else if (id == R.id.sd_clarity) {//流畅
            setSelecter(SD);
            setVisibility(GONE);
        }
    }

    /**
     * isBeSelect is a boxed Boolean, so a null value throws when it is unboxed in the test.
     */
    public void setView(TextView textView,Boolean isBeSelect){
        if(isBeSelect){
            textView.setBackgroundResource(R.drawable.btn_blue_stroke);
            textView.setTextColor(getContext().getResources().getColor(R.color.main));
        }else{
            textView.setBackgroundResource(R.drawable.btn_gray_stroke);
            textView.setTextColor(getContext().getResources().getColor(R.color.white));
        }
    }

    /**
     * Can also be called from outside to set the initial highlight. It always notifies the
     * listener, even for a value other than CD, HD or SD, which changes no styling.
     */
    public void setSelecter(int type){
        switch (type){
            case CD:
                setView(sc_clarity,true);
                setView(hs_clarity,false);
                setView(sd_clarity,false);
                break;
            case HD:
                setView(sc_clarity,false);
                setView(hs_clarity,true);
                setView(sd_clarity,false);
                break;
            case SD:
                setView(sc_clarity,false);
                setView(hs_clarity,false);
                setView(sd_clarity,true);
                break;
            default:
                break;
        }
        if(listener!=null){
            listener.onClaritySelect(type);
        }
    }

    public static final int MODE_PUSH = 100;
    public static final int MODE_PLAY = 101;
    private View rootView;
    private TextView sc_clarity,hs_clarity,sd_clarity;

    public static final int CD = 0x4;
    public static final int HD = 0x3;
    public static final int SD = 0x2;


    /**
     * Receives the chosen level as CD, HD or SD, whether it came from a tap or a direct
     * setSelecter call.
     */
    public interface OnClaritySelectListener{
        public void onClaritySelect(int level);
    }

    public OnClaritySelectListener getListener () {
        return listener;
    }

    private OnClaritySelectListener listener;

    public void setOnClaritySelectListener(OnClaritySelectListener listener){
        this.listener = listener;
    }

}
