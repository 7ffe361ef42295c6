/* Stand-in for the Baidu map SDK (not served): plain Java objects; the map view draws no tiles, searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A marker at a position with an icon. */
public class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Puts the marker above the others. */
    public void setToTop() {
        if (map != null) {
            zIndex = map.maxZIndex() + 1;
        }
    }
}
