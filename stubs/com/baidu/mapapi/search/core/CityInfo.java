/* Stand-in for the Baidu map SDK (not served): searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.search.core;

/** A city where a keyword has results, with their number. */
public class CityInfo {
    public String city;
    public int num;
}
