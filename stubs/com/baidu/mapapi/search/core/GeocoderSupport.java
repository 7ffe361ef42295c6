/* Stand-in for the Baidu map SDK (not served): searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.search.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Shared by the searches: android.location.Geocoder lookups and the main-thread hand-back. */
public class GeocoderSupport {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    private static Geocoder geocoder() {
        Context c = SDKInitializer.getContext();
        if (c == null || !Geocoder.isPresent()) {
            return null;
        }
        return new Geocoder(c, Locale.getDefault());
    }

    public static List<Address> fromLocation(LatLng p, int max) {
        Geocoder g = geocoder();
        if (g == null || p == null) {
            return Collections.emptyList();
        }
        // Unlike Geocoder.getFromLocation, which throws IOException on network or service failure
        // and IllegalArgumentException for out-of-range coordinates, any failure here gives an
        // empty list.
        try {
            List<Address> list = g.getFromLocation(p.latitude, p.longitude, max);
            return list == null ? Collections.<Address>emptyList() : list;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public static List<Address> fromName(String name, int max) {
        Geocoder g = geocoder();
        // A null name, which Geocoder.getFromLocationName rejects with IllegalArgumentException,
        // gives an empty list here, as does a blank one.
        if (g == null || name == null || name.trim().length() == 0) {
            return Collections.emptyList();
        }
        try {
            List<Address> list = g.getFromLocationName(name, max);
            return list == null ? Collections.<Address>emptyList() : list;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public static String line(Address a) {
        return a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getFeatureName();
    }

    public static PoiInfo toPoi(Address a) {
        PoiInfo p = new PoiInfo();
        p.name = a.getFeatureName() != null ? a.getFeatureName() : line(a);
        p.address = line(a);
        p.province = a.getAdminArea();
        p.city = a.getLocality();
        p.area = a.getSubLocality();
        p.phoneNum = a.getPhone();
        p.postCode = a.getPostalCode();
        if (a.hasLatitude() && a.hasLongitude()) {
            p.location = new LatLng(a.getLatitude(), a.getLongitude());
        }
        return p;
    }

    public static List<PoiInfo> toPois(List<Address> list) {
        List<PoiInfo> result = new ArrayList<PoiInfo>();
        for (Address a : list) {
            result.add(toPoi(a));
        }
        return result;
    }
}
