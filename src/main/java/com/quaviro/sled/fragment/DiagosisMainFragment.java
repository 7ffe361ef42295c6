/*
 * Runs the diagnosis flow in content_layout. At start it adds the network check child. When the
 * check button is tapped it asks for READ_PHONE_STATE and, once that is granted, either starts the
 * check or shows the failure child if there is no network. When the check reports that it has
 * finished, its log is handed to the finish child, which is then added on top. All children are
 * added through setFragmentManager.
 */
package com.quaviro.sled.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.PermissionsDispatcherUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class DiagosisMainFragment extends CMBaseFragment {

    private ImageView backImg;
    private DiagnosisNetworkFragment networkFragment;
    private DiagosisFinshFragment finshFragment;
    private DiagosisFailFragment failFragment;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_about_diagosis_main_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backImg = (ImageView) findViewById(R.id.back_img);
        initFragment();
    }

    /**
     * The listeners are set before the network child is added, because its initListeners reads the
     * stored click listener only once.
     */
    private void initFragment() {
        finshFragment = new DiagosisFinshFragment();
        failFragment = new DiagosisFailFragment();
        networkFragment = new DiagnosisNetworkFragment();
        networkFragment.setOnCheckedViewClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                RxPermissions rxPermissions = new RxPermissions(getBaseActivity());
                // requestEach emits one Permission per requested name, so accept runs once for
                // this single permission.
                rxPermissions.requestEach(Manifest.permission.READ_PHONE_STATE)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) throws Exception {
                                if (permission.granted) {
                                    doNetworkCheck();
                                }else{
                                    String positiveText = UITools.getLocaleTextResource(R.string.setting_text);
                                    String message = UITools.getLocaleTextResource(R.string.don_not_have_access_to_your_phone_information_common);
                                    // If permission is denied the check does not start; the
                                    // dialog's positive action only opens the system permission
                                    // settings.
                                    CommonDialog2.showDialog(getActivity2(), true, true,message, positiveText, new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            PermissionsDispatcherUtil.openPermissionSetting(getActivity2());
                                        }
                                    }, null, null);

                                }
                            }
                        });
            }
        });
        networkFragment.setOnNetDiagnoFinishedListener(new Method.Action() {
            @Override
            public void invoke() {
                // 诊断完成代码
                if(getActivity()!=null){
                    String info=networkFragment.getLogInfo();
                    finshFragment.setInfo(info);

                    // The finish screen goes on the back stack as "finsh", so going back removes
                    // it.
                    setFragmentManager(finshFragment, "finsh");
                }

            }
        });
        // A null tag keeps the first child off the back stack.
        setFragmentManager(networkFragment, null);
    }

    private void doNetworkCheck()
    {
        if (getActivity() != null) {
            if (NetworkUtil.networkIsAvailable(getActivity()))
            {
                // The child's views are used directly, so its initViews must already have run.
                networkFragment.progressBarView.setVisibility(View.VISIBLE);
                networkFragment.checkedView.setEnabled(false);
                networkFragment.progressbar.setProgress(10);
                // The progress here is simulated and not tied to the real check: 10 at once, then
                // 20, 40, 60, 80 and 100, one second apart, for about five seconds in all.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 20; i <= 100; i += 20) {
                            networkFragment.progressbar.setProgress(i);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

                // The real check starts at the same time as the simulated progress, without
                // waiting for it.
                networkFragment.executePing();
            } else {
                setFragmentManager(failFragment,"fail");
            }
        }
    }

    /**
     * The isAdded guard skips a second add of the same instance, e.g. a repeated failure or a
     * second finish. A null or empty tag means no back-stack entry. commitAllowingStateLoss lets
     * the add go through even after state has been saved.
     */
    private void setFragmentManager(Fragment fragment, String backTag) {
        if(!fragment.isAdded()){
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if(!TextUtils.isEmpty(backTag)){
                ft.addToBackStack(backTag);
            }
            ft.add(R.id.content_layout, fragment);
            ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }

}
