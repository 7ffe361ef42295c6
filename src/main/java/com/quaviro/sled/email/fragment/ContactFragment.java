/*
 * Hosts an EmailContactCtrl view, created and initialised in onCreateView, and applies the shared
 * text-size adjustment once the view exists. When the fragment becomes visible while the contact
 * list in LoginEnvironment is empty, it calls getDate on the view; otherwise it only refreshes the
 * view's data.
 */
package com.quaviro.sled.email.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.wedget.EmailContactCtrl;
import com.quaviro.sled.util.TextSizeChangeUtil;

public class ContactFragment extends Fragment {
    EmailContactCtrl view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new EmailContactCtrl(getActivity());
        view.init();
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TextSizeChangeUtil.changeTextSize(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // This also runs when the fragment is hidden. Hiding it, or showing it with contacts
        // already present, takes the else branch and only calls notifyDataSetChanged.
        if (!hidden && LoginEnvironment.getInstance().getContactList().size()==0) {
            view.getDate();
        } else {
            view.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
