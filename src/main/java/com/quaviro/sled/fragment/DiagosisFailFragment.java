/*
 * Shows the failed-check screen. Its retry view calls onBackPressed instead of starting a new
 * check.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.settings.R;

public class DiagosisFailFragment extends CMBaseFragment {
    private TextView retryView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_about_diagosis_fail_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        retryView = (TextView) findViewById(R.id.retry_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting fragment adds this screen with the back-stack tag "fail", so going
                // back leaves it and returns to the check screen.
                onBackPressed();
            }
        });
    }
}
