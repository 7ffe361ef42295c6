/*
 * Bridges Android GPS location to a Cordova web page. execute turns each JS action into a call to
 * the protected method of that name taking (JSONArray, CallbackContext). requestLocationUpdates
 * stores the update interval and distance, registers the GPS listener, and from then on pushes
 * every fix to the page's onLocationChanged function. getLastLocation answers once, either from
 * the last known fix or by waiting up to ten seconds for the listener. The listener and both
 * actions share lastLocation, checkRegistListener keeps at most one listener registered, and
 * onDestroy removes it.
 */
package bingo.touch.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.webview.WebviewUtil;

import java.lang.reflect.InvocationTargetException;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {
	
	protected CallbackContext callbackContext;
	protected CordovaWebView webView;
	protected LocationManager lm;
	protected LocationListener locationListener;
	/**
	 * These zero defaults apply when getLastLocation registers the listener before any
	 * requestLocationUpdates call.
	 */
	protected long minTime = 0;
	protected float minDistance = 0;
	/**
	 * The listener writes this and the waiting thread in getLastLocation polls it; volatile lets
	 * that loop see the new fix.
	 */
	protected volatile Location lastLocation;
	/**
	 * Only ever set to true, by requestLocationUpdates; after that every fix is pushed to JS.
	 */
	protected boolean triggerJs;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.webView = webView;
		
		lm = (LocationManager)cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
		// The manager is kept even when GPS is off, so later actions still run against it; the
		// user is only sent to the location settings screen.
		if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			BaseApplication.Instance.postToast("请开启GPS定位...", Toast.LENGTH_SHORT);
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			cordova.getActivity().startActivity(intent);
			return;
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy(); 
		if(locationListener != null)
			lm.removeUpdates(locationListener);
	}
	
	@Override
	public boolean execute(String name, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		final Activity activity = cordova.getActivity();
		try {
			// Exceptions thrown inside the target method go to callbackContext.error and are shown
			// as a toast. Other failures go to callbackContext.error. True is returned in every case.
			Reflector.tryGet(this, name + "({0},{1})", new Object[]{args,callbackContext}
						, new Class<?>[]{JSONArray.class, CallbackContext.class});
		}catch(InvocationTargetException e) {
			e.printStackTrace();
			callbackContext.error(wrapException(e.getTargetException()));
			Toast.makeText(activity, e.getTargetException().getMessage(), Toast.LENGTH_SHORT).show();
		}catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(wrapException(e));
		}
		return true;
	}

	/**
	 * Yields the class name, plus ":message" when a message exists, e.g.
	 * java.lang.IllegalStateException:busy.
	 */
	protected String wrapException(Throwable ex) {
		String msg = ex.getClass().getName();
		if(ex.getMessage() != null)
			msg += ":" + ex.getMessage();
		return msg;
	}
	
	protected void requestLocationUpdates(JSONArray args, CallbackContext callbackContext) throws Exception {
		// Index 0 is the minimum time between updates in milliseconds and index 1 the minimum
		// distance in metres; both must be set before checkRegistListener, which reads them.
		minTime = args.getInt(0);
		minDistance = args.getInt(1);
		checkRegistListener();
		triggerJs = true;
		
		callbackContext.success();
		
		// A cached fix is pushed right away instead of waiting for the next update.
		if(lastLocation != null)
			triggerJs(lastLocation);
	}

	protected void getLastLocation(JSONArray args, final CallbackContext callbackContext) throws Exception {
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(false); 
		criteria.setBearingRequired(false);
		criteria.setAltitudeRequired(true); 
		criteria.setPowerRequirement(Criteria.POWER_LOW); 
		// Chooses among enabled providers only; the listener still always uses GPS whatever this
		// returns.
		String bestProvider = lm.getBestProvider(criteria, true);
		lastLocation = lm.getLastKnownLocation(bestProvider);
		// Re-registering starts fresh GPS updates, whose first fix ends the wait below.
		checkRegistListener();
		// Replies with a JSON object holding longitude, latitude and altitude.
		final Method.Action1E<Location> callSuccess = new Method.Action1E<Location>() {
			@Override
			public void invoke(Location data) throws Exception {
				JSONObject obj = new JSONObject();
				obj.put("longitude", data.getLongitude());
				obj.put("latitude", data.getLatitude());
				obj.put("altitude", data.getAltitude());
				callbackContext.success(obj);
			}
		};
		if(lastLocation != null) {
			callSuccess.invoke(lastLocation);
		}else {
			// 等待定位结果，最多10秒
			new Thread() {
				public void run() {
					super.run();
					try {
						long currTime = System.currentTimeMillis();
						// Polls every 200 ms for up to 10000 ms, about 50 checks, before replying
						// with an error.
						while(lastLocation == null && System.currentTimeMillis() - currTime < 10000)
							SystemClock.sleep(200);
						if(lastLocation != null) {
							callSuccess.invoke(lastLocation);
						}else  {
							callbackContext.error("fail!");
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				};
			}.start();;
		}
	}
	
	/**
	 * Calls the global JS function onLocationChanged with the fix as a quoted JSON string, e.g.
	 * onLocationChanged("{\"longitude\":...}"), so the page must parse it; any failure is only
	 * logged.
	 */
	protected void triggerJs(Location location) {
		try{
			JSONObject obj = new JSONObject();
			obj.put("longitude", location.getLongitude());
			obj.put("latitude", location.getLatitude());
			obj.put("altitude", location.getAltitude());
			WebviewUtil.evaluateJavascript(webView, StringUtil.format("onLocationChanged(%s);",obj == null?"null" : JSONObject.quote(obj.toString())));
		}catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Synchronized, and it always removes the previous listener first, so repeated calls never
	 * stack listeners; the new one listens to GPS with the current minTime and minDistance.
	 */
	protected synchronized void checkRegistListener() {
		if(locationListener != null) {
			lm.removeUpdates(locationListener);
		}
		locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}
			
			@Override
			public void onProviderEnabled(String provider) {
				
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				
			}
			
			@Override
			public void onLocationChanged(Location location) {
				// Null fixes are skipped, so the listener never resets lastLocation to null.
				if(location == null)
					return;
				lastLocation = location;
				if(triggerJs) {
					triggerJs(lastLocation);
				}
			}
		};
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
	}
}
