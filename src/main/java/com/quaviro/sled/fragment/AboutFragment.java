/*
 * Shows the about screen with the app version and a menu built from the XmlConfig "MySelf"/"about"
 * node, and adds two hidden gestures on the logo. Ten quick taps by a logged-in user turn on
 * developer mode and save it through UserSettingUtil. A 3-second long press opens
 * DebugMainFragment in a NormalFragmentActivity. The tap counter and developEnabled are fields
 * shared between onViewCreated, which seeds the flag, and the logo listener set up in
 * initListeners.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UserSettingUtil;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.sled.view.extend.EMenuView;
import com.fatangare.logcatviewer.utils.LogcatViewer;

import org.dom4j.Element;

public class AboutFragment extends CMBaseFragment implements View.OnClickListener {
    /**
     * Created in onCreateView2 and used here only to schedule the tap-counter reset, so it must
     * exist before initListeners runs.
     */
    protected Handler uiHandler;
    protected boolean developEnabled = false;
    /**
     * Taps still needed to unlock developer mode; it goes back to 10 whenever a second passes
     * without a tap.
     */
    protected int developClickCount = 10;

    private ImageView backImg;
    private LinearLayout contentLlyt;
    private TextView versionTx;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        uiHandler = new Handler();
        return inflater.inflate(R.layout.activity_settings_about_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The saved developer flag is read only for a logged-in user; otherwise developEnabled
        // stays false.
        if (ModuleApiManager.getAuthApi().isLogin()) {
            developEnabled = UserSettingUtil.isDevelopMode();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        backImg = (ImageView) this.findViewById(R.id.back_img);
        contentLlyt = (LinearLayout) this.findViewById(R.id.content_lyt);
        versionTx = (TextView) findViewById(R.id.version_tx);
        versionTx.setText("V" + AppGlobal.versionName);
        logoView = findViewById(R.id.logo_view);

        initExtendsView();

        LogcatViewer.attachViewForEggshell(versionTx);
    }

    /**
     * Assigned in initViews and given its click and long-click handlers in initListeners, so
     * initViews has to run first.
     */
    protected View logoView;

    @Override
    protected void initListeners() {
        super.initListeners();
        backImg.setOnClickListener(this);
        logoView.setOnClickListener(new View.OnClickListener() {
            String key = "developClick";
            // One toast is reused for the whole listener, so each tap replaces the previous
            // message instead of queueing another toast.
            Toast toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

            @Override
            public void onClick(View v) {
                if (developEnabled)
                    return;
                if (!ModuleApiManager.getAuthApi().isLogin())
                    return;
                developClickCount--;
                // Each tap cancels the pending reset posted under the same token and schedules a
                // new one a second ahead. The count reaches zero only if every tap comes within
                // one second of the previous one; pausing after 7 taps, for example, puts it back
                // to 10.
                uiHandler.removeCallbacksAndMessages(key);
                uiHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        developClickCount = 10;
                    }
                }, key, SystemClock.uptimeMillis() + 1000);
                if (developClickCount == 0) {
                    developEnabled = true;
                    UserSettingUtil.setDevelopMode(true);
                    toast.setText(UITools.getLocaleTextResource(R.string.developer_mode_opened));
                    toast.show();
                }
                // Hints appear only for the last four taps, showing 4, 3, 2 and 1; at zero the
                // opened message is shown instead and no hint follows.
                if (developClickCount > 0 && developClickCount < 5) {
                    toast.setText(StringUtil.format(getString2(R.string.press_n_open_once_again_to_open_developer_mode), developClickCount + ""));
                    toast.show();
                }
            }
        });
        // A 3000 ms hold opens the debug screen whatever the login or developer state.
        ViewUtil.setLongClick(logoView, 3000, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity2(), DebugMainFragment.class);
                AboutFragment.this.startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back_img) {
            finish();
        }
    }

    public void initExtendsView() {
        // The menu's entries come from the config node, not from the layout file.
        Element node = XmlConfig.getMenuNode("MySelf", "about");
        EMenuView eMenuView = (EMenuView) findViewById(R.id.ev_about_fragment);
        eMenuView.setMenuNode(node);
    }


}
