/* Stand-in for the Baidu map SDK (not served): plain Java objects; the map view draws no tiles, searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final String name;
    private final LatLng position;

    public MapPoi(String name, LatLng position) {
        this.name = name;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }
}
