/*
 * Hosts two child lists, shares made by the user and shares made to the user, with a header
 * dropdown to switch between them. A per-user cached ClientMenuShareModel decides what is offered.
 * When either list is disabled, the arrow is hidden, the dropdown will not open, and the enabled
 * list is shown directly. mCurType records the active list, so the clear action can pick the
 * user-id role and reload the right child. Both child fragments are created lazily on first use
 * and then kept, and switching only hides and shows them.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.disk.Disk2Util;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.model.ClientMenuShareModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.ViewUtil;

import java.util.List;

public class Disk2SharedMainFragment extends CMBaseFragment {
    protected View backView,sharedClearView,arrowView,viewTypeChooseView,sharedByMeLayoutView,sharedToMeLayoutView;
    protected TextView sharedByMeTextView,sharedToMeTextView,titleView;
    protected View viewTypeChooseLayout;
    protected MaskView viewTypeMaskView;
    /**
     * Duration in milliseconds shared by the dropdown slide, the mask fade and the arrow rotation.
     */
    protected long animDura = 300;

    protected Disk2SharedByMeFragment sharedByMeFragment;
    protected Disk2SharedToMeFragment sharedToMeFragment;
    /**
     * These default values match the literal 0 and 1 that the text-view listeners pass and that
     * switchViewType compares against.
     */
    protected int TYPE_SHARED_BY_ME = 0,TYPE_SHARED_TO_ME = 1,mCurType = TYPE_SHARED_BY_ME;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disk2_shared_main_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        titleView = (TextView) findViewById(R.id.title_view);
        arrowView = findViewById(R.id.arrow_view);
        sharedClearView = findViewById(R.id.shared_clear_view);

        viewTypeChooseView = findViewById(R.id.view_type_choose_view);
        viewTypeMaskView = (MaskView) findViewById(R.id.view_type_mask_view);
        viewTypeChooseLayout = findViewById(R.id.view_type_choose_layout);
        sharedByMeLayoutView = findViewById(R.id.shared_by_me_layout_view);
        sharedToMeLayoutView = findViewById(R.id.shared_to_me_layout_view);
        sharedByMeTextView = (TextView) findViewById(R.id.shared_by_me_text_view);
        sharedToMeTextView = (TextView) findViewById(R.id.shared_to_me_text_view);

        // Sets the arrow's visibility from the cache before the initial list is picked.
        uploadArrowView();

        ClientMenuShareModel model = loadClientMenuShareModelCache();
        // Trace: if by-me is disabled and to-me is enabled, the to-me list opens and mCurType
        // becomes 1. If only by-me is enabled, that list opens and mCurType keeps its default of
        // 0. With no cache or both enabled, the else branch selects by-me through changeViewType,
        // which also colors the options.
        if (model != null && (!model.isMyShareAble() || !model.isShareToMeAble())) {
            if (model.isShareToMeAble()) {
                switchViewType(TYPE_SHARED_TO_ME);
                mCurType = TYPE_SHARED_TO_ME;
            } else if (model.isMyShareAble()) {
                switchViewType(TYPE_SHARED_BY_ME);
            }
        }else {
            changeViewType(sharedByMeTextView, TYPE_SHARED_BY_ME);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sharedClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one of the two ids is set, to the current user as sharer or as recipient,
                // depending on the active list. The other stays null.
                String shareToId = null, shareById = null;
                if (mCurType == TYPE_SHARED_BY_ME) {
                    shareById = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                } else if (mCurType == TYPE_SHARED_TO_ME) {
                    shareToId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                }
                Disk2Util.clearShare(getBaseActivity(), shareToId, shareById, new Method.Action() {
                    @Override
                    public void invoke() {
                        // After clearing, only the list currently on screen is reloaded, and only
                        // if it has been created.
                        if (mCurType == TYPE_SHARED_BY_ME && sharedByMeFragment != null) {
                            sharedByMeFragment.reloadData();
                        } else if (mCurType == TYPE_SHARED_TO_ME && sharedToMeFragment != null) {
                            sharedToMeFragment.reloadData();
                        }
                    }
                });
            }
        });
        viewTypeChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the cache limits the user to one list, taps do nothing. The arrow
                // visibility is also refreshed from the current cache on each tap.
                if(uploadArrowView()){
                    return;
                }
                toggleViewTypeChooseLayout();
            }
        });
        viewTypeMaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideViewTypeChooseLayout();
            }
        });
        sharedByMeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeViewType(v, 0);
            }
        });
        sharedToMeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeViewType(v, 1);
            }
        });
    }

    /**
     * Returns true when the cache disables either list, which callers read as "no dropdown". A
     * missing cache counts as both lists enabled.
     */
    private boolean uploadArrowView() {
        ClientMenuShareModel model = loadClientMenuShareModelCache();
        if (model != null && (!model.isShareToMeAble() || !model.isMyShareAble())) {
            arrowView.setVisibility(View.GONE);
            return true;
        } else {
            arrowView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    protected void toggleViewTypeChooseLayout() {
        // VISIBLE means open. The hide animation leaves the layout INVISIBLE when it ends, so the
        // next tap opens it again.
        if(viewTypeChooseLayout.getVisibility()==View.VISIBLE)
            hideViewTypeChooseLayout();
        else
            showViewTypeChooseLayout();
    }

    protected void showViewTypeChooseLayout() {
        // Stops any slide still running before the opening slide starts.
        viewTypeChooseLayout.clearAnimation();
        viewTypeMaskView.setDurationMillis(animDura);
        viewTypeChooseLayout.setVisibility(View.VISIBLE);
        // Slides in from one full height above its own position (Y from -1 to 0 of its height).
        TranslateAnimation an = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        an.setDuration(animDura);
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
            }
        });
        viewTypeMaskView.show();
        viewTypeChooseLayout.startAnimation(an);
        // Turns the arrow 180 degrees about its center. fillAfter keeps it flipped after the
        // animation ends.
        Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDura);
        animation.setFillAfter(true);
        arrowView.startAnimation(animation);
    }

    protected void hideViewTypeChooseLayout() {
        viewTypeChooseLayout.clearAnimation();
        viewTypeMaskView.setDurationMillis(animDura);
        // Slides up by its own height. Visibility switches to INVISIBLE only in onAnimationEnd, so
        // the slide stays visible while it runs.
        TranslateAnimation an = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1);
        an.setDuration(animDura);
        an.setAnimationListener(new EmptyAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                viewTypeChooseLayout.setVisibility(View.INVISIBLE);
            }
        });
        viewTypeMaskView.hide();
        viewTypeChooseLayout.startAnimation(an);
        Animation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDura);
        animation.setFillAfter(true);
        arrowView.startAnimation(animation);
    }

    protected void changeViewType(View clickView, int viewTypeIndex) {
        // The clicked view must be a TextView. switchViewType then overwrites this title with the
        // matching string resource.
        TextView textView = (TextView) clickView;
        titleView.setText(textView.getText());
        for(TextView tv : ViewUtil.findViewsByType(viewTypeChooseLayout, TextView.class)) {
            // Every TextView inside the dropdown is reset to gray first, so only the clicked
            // option keeps the highlight color.
            tv.setTextColor(0xFF808080);
        }
        textView.setTextColor(getResources2().getColor(R.color.common_bg));
        hideViewTypeChooseLayout();
        switchViewType(viewTypeIndex);
        mCurType = viewTypeIndex;
    }

    /**
     * Index 0 selects the by-me list and 1 the to-me list. Each is created on first request and
     * reused afterwards.
     */
    protected void switchViewType(int viewTypeIndex){
        Fragment f = null;
        if(viewTypeIndex == 0){
            if(sharedByMeFragment == null){
                sharedByMeFragment = new Disk2SharedByMeFragment();
            }
            f = sharedByMeFragment;
            titleView.setText(UITools.getLocaleTextResource(R.string.share_by_me));
        }else if(viewTypeIndex == 1){
            if(sharedToMeFragment == null){
                sharedToMeFragment = new Disk2SharedToMeFragment();
            }
            f = sharedToMeFragment;
            titleView.setText(UITools.getLocaleTextResource(R.string.share_to_me));
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        List<Fragment> fragments = fm.getFragments();
        // Hides every child before showing the chosen one. The other list stays added, keeping its
        // loaded rows for the next switch.
        if(fragments != null) {

            for(Fragment fragment : fragments){
                ft.hide(fragment);
            }
        }
        // Adds the fragment only on its first selection. Later switches just show the existing
        // instance.
        if(!f.isAdded())
            ft.add(R.id.fragment_layout, f);
        ft.show(f);
        ft.commitAllowingStateLoss();
    }

    /**
     * The cache key is the current user id. Any exception while looking up the user, reading the
     * value or casting it returns null, and callers treat null as no restriction.
     */
    public static ClientMenuShareModel loadClientMenuShareModelCache() {
        try{
            return (ClientMenuShareModel) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance, "ClientMenuShareModel", ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Writes under the same key and user id that loadClientMenuShareModelCache reads. Exceptions
     * here are not caught.
     */
    public static void saveClientMenuShareModelCache(ClientMenuShareModel data){
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance, "ClientMenuShareModel", ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), data);
    }
}
