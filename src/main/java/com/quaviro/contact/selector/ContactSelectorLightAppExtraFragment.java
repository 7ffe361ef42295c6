/*
 * Embeds a light app page in the contact selector. The caller stores the app code, URL and
 * parameters with init, and the view is only an empty container. Once the view exists, a wrapper
 * fragment is built from those stored values and added as a child. When an entry leaves the
 * selected area, the removal is passed to the wrapped page as a global event carrying the entry's
 * id, name and type, but only if that page is a BingoWXFragment.
 */
package com.quaviro.contact.selector;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bingo.touch.link.BingoTouchLinkTabItemFragment;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.weex.core.BingoWXFragment;

import java.util.HashMap;
import java.util.Map;

public class ContactSelectorLightAppExtraFragment extends ContactSelectorBaseContentFragment {

    protected String appCode;
    protected String appUrl;
    protected HashMap<String, String> params;

    protected FrameLayout frameLayout;
    protected BingoTouchLinkTabItemFragment lightAppWrapperFragment;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The container gets a fixed id so the child fragment manager can place the wrapper in it
        // and find it again after the fragment is recreated.
        frameLayout = new FrameLayout(getContext());
        frameLayout.setId(R.id.fragment_container);
        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // If a wrapper already sits in the container, as after the child manager restores state,
        // it is reused so that a second one is not stacked on top.
        if (fm.findFragmentById(R.id.fragment_container) instanceof BingoTouchLinkTabItemFragment) {
            lightAppWrapperFragment = (BingoTouchLinkTabItemFragment) fm.findFragmentById(R.id.fragment_container);
            return;
        }

        lightAppWrapperFragment = new BingoTouchLinkTabItemFragment();
        lightAppWrapperFragment.setMode(CMBaseFragment.Mode.NORMAL);
        // Reads the values stored by init, so init must run before the view is created; otherwise
        // all three arguments are still null.
        lightAppWrapperFragment.init(appCode, appUrl, params);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_container, lightAppWrapperFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    void notifyDataSetChanged() {

    }

    @Override
    public void onRemoveFromArea(final SelectorModel selectorModel) {
        super.onRemoveFromArea(selectorModel);

        // Needs onViewCreated to have run, since lightAppWrapperFragment is only set there. Any
        // other kind of light page gets no notice of the removal.
        if(lightAppWrapperFragment.getLightFragment() instanceof BingoWXFragment){

            BingoWXFragment bingoWXFragment = (BingoWXFragment) lightAppWrapperFragment.getLightFragment();
            Map<String, Object> param = new HashMap<>();
            param.put("id", selectorModel.getId());
            param.put("name", selectorModel.getName());
            param.put("type", selectorModel.getTalkWithType());
            bingoWXFragment.wxInstance.fireGlobalEventCallback("onRemoveFromSelectedArea",param);
        }
    }

    /**
     * Only stores the values; a call made after onViewCreated does not reach the wrapper that was
     * already built.
     */
    public void init(String appCode, String appUrl, HashMap<String, String> params){
        this.appCode = appCode;
        this.appUrl = appUrl;
        this.params = params;
    }
}
