/* Stand-in for the Baidu location SDK (not served): fixes come from android.location (GPS/network), addresses from android.location.Geocoder where present. Coordinates stay WGS84. */
package com.baidu.location;

/** The address of a fix (fields may be null). */
public class Address {
    public String address;
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
    public String streetNumber;
}
