/*
 * Gets a location fix for JavaScript requests from the Baidu location client. When Baidu reports a
 * type code from 162 to 167, it falls back to Android's last known GPS or network location. Each
 * execute call queues its callback, asks for location permissions when the activity is a
 * FragmentActivity, and starts the client on the UI thread. The listener answers every queued
 * callback with the same result or error and then stops the client, so concurrent requests share
 * one fix. The client is created once in initialize and released in onDestroy.
 */
package bingo.touch.newcore.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.util.UITools;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LocationPlugin extends ExCordovaPlugin {
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();
    public CallbackContext cc = null;
    private JSONObject result = new JSONObject();
    /**
     * Callbacks waiting for the next fix. The list is guarded by its own monitor because execute
     * and the Baidu listener can run on different threads.
     */
    private final List<CallbackContext> pendingCallbacks = new ArrayList<CallbackContext>();

    @Override
    public void onDestroy() {
        // Releases the client built in initialize; mLocationClient starts as null, so this relies
        // on initialize having run.
        this.mLocationClient.stop();
        this.mLocationClient.unRegisterLocationListener(myListener);
        super.onDestroy();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);
        // One client per plugin instance, bound to the activity and reused by every request.
        this.mLocationClient = new LocationClient(cordova.getActivity()); //声明LocationClient类
        mLocationClient.registerLocationListener(myListener); //注册监听函数
    }

    @Override
    public boolean execute(String actions, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        cc = callbackContext;
        synchronized (pendingCallbacks) {
            // Queued before any work starts, so a fix that arrives for an earlier request also
            // answers this one.
            pendingCallbacks.add(callbackContext);
        }
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity a = cordova.getActivity();
                // The permission request runs only for FragmentActivity hosts; any other host
                // starts the client without a check. A denial and a redirect to the settings
                // screen both fail every pending callback with the same localized message.
                if(a instanceof FragmentActivity) {
                    new PermissionDetector((FragmentActivity)a).setSuccessCallback(new Method.Action() {
                        @Override
                        public void invoke() {
                            setLocationOption();
                            mLocationClient.start();
                        }
                    }).setFailCallback(new Method.Action() {
                        @Override
                        public void invoke() {
                            sendError(UITools.getLocaleTextResource(R.string.get_execute_permission_fail));
                        }
                    }).setOpenPermissionSettingCallback(new Method.Action() {
                        @Override
                        public void invoke() {
                            sendError(UITools.getLocaleTextResource(R.string.get_execute_permission_fail));
                        }
                    }).requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                else {
                    setLocationOption();
                    mLocationClient.start();
                }
            }
        });
        return true;
    }

    private void setLocationOption(){
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); //打开gps
        option.setCoorType("bd09ll"); //设置坐标类型
        option.setServiceName("com.baidu.location.service_v2.9");
        option.setAddrType("all");
        // A scan span of 3000 asks for repeated fixes, but takePending stops the client after the
        // first answer it sends.
        option.setScanSpan(3000);
        option.setPriority(LocationClientOption.GpsFirst);
        option.disableCache(true);
        mLocationClient.setLocOption(option);
    }

    private void sendSuccess(JSONObject r) {
        for (CallbackContext c : takePending()) {
            c.success(r);
        }
    }

    private void sendError(String message) {
        for (CallbackContext c : takePending()) {
            c.error(message);
        }
    }

    /**
     * Copies and clears the list under the lock, then stops the client outside it. A fix that
     * arrives with nothing pending still stops the client and goes to an empty list.
     */
    private List<CallbackContext> takePending() {
        List<CallbackContext> taken;
        synchronized (pendingCallbacks) {
            taken = new ArrayList<CallbackContext>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        mLocationClient.stop();
        return taken;
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // A null location fails every pending callback.
            if(location==null) {
                sendError(UITools.getLocaleTextResource(R.string.check_location_server_open));
                return;
            }
            // A new object for each fix keeps values from an earlier fix out of this one.
            result = new JSONObject();
            int locatetype = location.getLocType();
            Log.w("Location", "location type:"+locatetype);
            // GPS, network and cache types count as success. Cache fixes carry coordinates but no
            // locType field.
            if(BDLocation.TypeGpsLocation == locatetype ||
                    BDLocation.TypeNetWorkLocation == locatetype ||
                    BDLocation.TypeCacheLocation == locatetype){
                try
                {
                    result.put("longitude", location.getLongitude());
                    result.put("latitude", location.getLatitude());
                    result.put("locFrom", "baidu");

                    if (BDLocation.TypeGpsLocation == locatetype) {
                        result.put("locType", "gps");
                    }else if (BDLocation.TypeNetWorkLocation ==  locatetype) {
                        result.put("locType", "network");
                    }

                    sendSuccess(result);
                } catch (JSONException e) {
                    sendError(e.getMessage());
                    e.printStackTrace();
                }

            }else if(162 <=  locatetype && locatetype <= 167){
                // 百度定位服务错误, 改用android自带定位
                Log.w("Location", "Baidu locate failed.");

                // The native fallback uses GPS when that provider is enabled, and otherwise
                // network. It reads only the cached last-known location, so an enabled provider
                // with no stored fix reports an error instead of waiting.
                LocationManager lm = null;
                lm = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(loc!=null) {
                        try {
                            result.put("longitude", loc.getLongitude());
                            result.put("latitude", loc.getLatitude());
                            // locFrom "native" tells the page that the Baidu result was not used.
                            result.put("locFrom", "native");
                            result.put("locType", "gps");

                            sendSuccess(result);
                        } catch (JSONException e) {
                            sendError(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    else{
                        sendError(UITools.getLocaleTextResource(R.string.check_location_server_open));
                    }
                }
                else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(loc!=null) {
                        try {
                            result.put("longitude", loc.getLongitude());
                            result.put("latitude", loc.getLatitude());
                            result.put("locFrom", "native");
                            result.put("locType", "network");

                            sendSuccess(result);
                        } catch (JSONException e) {
                            sendError(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    else{
                        sendError(UITools.getLocaleTextResource(R.string.check_location_server_open));
                    }
                }else{
                    sendError(UITools.getLocaleTextResource(R.string.check_location_server_open));
                }

            }else{
                // Any other type code fails every pending callback.
                sendError(UITools.getLocaleTextResource(R.string.check_location_server_open));
            }

        }

        /**
         * Does nothing; point-of-interest results are ignored.
         */
        public void onReceivePoi(BDLocation poiLocation) {

        }
    }
}
