/* Stand-in for the Baidu map SDK (not served): plain Java objects; the map view draws no tiles, searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.map;

/** How to make an overlay. */
public abstract class OverlayOptions {
    abstract Overlay createOverlay();
}
