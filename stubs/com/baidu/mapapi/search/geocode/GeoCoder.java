/* Stand-in for the Baidu map SDK (not served): searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.search.geocode;

import android.location.Address;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.GeocoderSupport;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/** Address to point and point to address, answered on the main thread. */
public class GeoCoder {
    private OnGetGeoCoderResultListener listener;
    private volatile boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        new Thread("bd-reverse-geocode") {
            @Override
            public void run() {
                final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
                result.location = option.location;
                List<Address> list = GeocoderSupport.fromLocation(option.location, Math.max(1, option.pageSize));
                if (!list.isEmpty()) {
                    Address a = list.get(0);
                    result.error = SearchResult.ERRORNO.NO_ERROR;
                    result.address = GeocoderSupport.line(a);
                    ReverseGeoCodeResult.AddressComponent c = new ReverseGeoCodeResult.AddressComponent();
                    c.province = a.getAdminArea();
                    c.city = a.getLocality();
                    c.district = a.getSubLocality();
                    c.street = a.getThoroughfare();
                    c.streetNumber = a.getSubThoroughfare();
                    result.addressDetail = c;
                    // The place list holds only the Geocoder's addresses for this point, while the
                    // Baidu SDK fills it with the points of interest around it.
                    result.poiList = GeocoderSupport.toPois(list);
                }
                GeocoderSupport.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && listener != null) {
                            listener.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }.start();
        return true;
    }

    public boolean geocode(final GeoCodeOption option) {
        if (option == null || option.address == null) {
            return false;
        }
        new Thread("bd-geocode") {
            @Override
            public void run() {
                final GeoCodeResult result = new GeoCodeResult();
                String query = option.city == null ? option.address : option.city + " " + option.address;
                List<Address> list = GeocoderSupport.fromName(query, 1);
                if (!list.isEmpty() && list.get(0).hasLatitude()) {
                    result.error = SearchResult.ERRORNO.NO_ERROR;
                    result.location = new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());
                    result.address = GeocoderSupport.line(list.get(0));
                }
                GeocoderSupport.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && listener != null) {
                            listener.onGetGeoCodeResult(result);
                        }
                    }
                });
            }
        }.start();
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
