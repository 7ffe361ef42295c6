/*
 * Shows a network check screen with a button and a progress area, runs an LDNetDiagnoService
 * against the server's embedded TCP host, and passes the resulting log to a listener. The hosting
 * fragment must call both setters before initListeners runs, because initListeners attaches
 * whatever click listener is stored at that moment. executePing creates and starts the service.
 * OnNetDiagnoFinished takes its log, hides the progress area and re-enables the button. onDestroy
 * stops the service if one was created.
 */
package com.quaviro.sled.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.quaviro.netease.LDNetDiagnoService.LDNetDiagnoListener;
import com.quaviro.netease.LDNetDiagnoService.LDNetDiagnoService;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.ServerConfigManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class DiagnosisNetworkFragment extends CMBaseFragment implements LDNetDiagnoListener {
    /**
     * Protected so the hosting fragment in this package can disable the button and show progress
     * while a check runs.
     */
    protected Button checkedView;
    protected View.OnClickListener onCheckedViewClickListener;
    protected View progressBarView;

    protected LDNetDiagnoService _netDiagnoService;
    protected ProgressBar progressbar;
    private String info;

    protected Method.Action onNetDiagnoFinishedListener;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_about_diagosis_network_layout, null);
    }


    @Override
    protected void initViews() {
        super.initViews();

        checkedView = (Button) findViewById(R.id.checked_view);
        progressBarView = findViewById(R.id.progress_bar_layout);
        progressbar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Attaches the listener stored by setOnCheckedViewClickListener; a listener set after this
        // call is never attached, and a null one leaves the button without a click handler.
        checkedView.setOnClickListener(onCheckedViewClickListener);

    }


    protected void executePing()
    {
        // Stays null if the lookup throws; only its versionName is used below.
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = CMBaseApplication.Instance.getPackageManager().getPackageInfo(CMBaseApplication.Instance.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null when nobody is logged in or the auth API throws, and that null is passed on
        // to the service as the user id.
        String userid = null;
        try{
            IAuthApi authApi=ModuleApiManager.getAuthApi();
            if(authApi.isLogin()){
                userid=authApi.getLoginInfo().getUserId();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // The host is the text before the first colon of the embedded TCP URI, e.g. "host:9000"
        // gives "host", and a URI without a colon is passed whole; "" + versionName turns a null
        // name into "null".
        _netDiagnoService = new LDNetDiagnoService(CMBaseApplication.Instance,
                AppGlobal.packageName.toString(),
                "" + pkgInfo.versionName,
                userid,
                ServerConfigManager.getServerConfigModel().getEmbTcpUri().split(":")[0],
                this);
        _netDiagnoService.setIfUseJNICTrace(true);
        _netDiagnoService.execute();
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first IPv4 address
     * that is not loopback; IPv6 addresses are skipped, and it returns an empty string when none
     * is found or the enumeration throws.
     */
    public String getPhoneIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no check was ever started, so a stop is only sent to a service that
        // executePing created.
        if(_netDiagnoService!=null){
            _netDiagnoService.stopNetDialogsis();
        }
    }

    public String getLogInfo() {
        return info;
    }

    public void setLogInfo(String info) {
        this.info = info;
    }

    @Override
    public void OnNetDiagnoFinished(String log) {
        // Undoes what the host did when starting the check, by hiding the progress area and
        // re-enabling the button.
        progressBarView.setVisibility(View.GONE);
        checkedView.setEnabled(true);
        // The log is stored only when a listener exists, so without one getLogInfo keeps its
        // earlier value.
        if(onNetDiagnoFinishedListener!=null){
            setLogInfo(log);
            onNetDiagnoFinishedListener.invoke();
        }

    }


    public void setOnNetDiagnoFinishedListener(Method.Action listener){
        onNetDiagnoFinishedListener=listener;
    }
    public void setOnCheckedViewClickListener(View.OnClickListener listener){
        onCheckedViewClickListener=listener;
    }
}
