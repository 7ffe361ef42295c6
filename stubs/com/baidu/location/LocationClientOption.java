/* Stand-in for the Baidu location SDK (not served): fixes come from android.location (GPS/network), addresses from android.location.Geocoder where present. Coordinates stay WGS84. */
package com.baidu.location;

/** What the client should do: GPS or not, how often (scanSpan ms, 0 = once), whether to add the address. */
public class LocationClientOption {
    public static final int GpsFirst = 1;
    public static final int NetWorkFirst = 2;
    public static final int MIN_SCAN_SPAN = 1000;

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    public boolean openGps;
    public String addrType = "";
    public String coorType = "gcj02";
    public int priority = NetWorkFirst;
    public String serviceName;
    public int timeOut = 12000;
    public boolean isNeedAddress;
    public boolean disableCache;
    public boolean isNeedLocationDescribe;
    public boolean isNeedLocationPoiList;
    public int scanSpan;
    public LocationMode locationMode = LocationMode.Hight_Accuracy;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    /** "all" asks for the address. */
    public void setAddrType(String addrType) {
        this.addrType = addrType;
        if ("all".equals(addrType)) {
            isNeedAddress = true;
        }
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void disableCache(boolean disableCache) {
        this.disableCache = disableCache;
    }

    public void setIsNeedLocationDescribe(boolean need) {
        this.isNeedLocationDescribe = need;
    }

    public void setIsNeedLocationPoiList(boolean need) {
        this.isNeedLocationPoiList = need;
    }

    /** Reports fixes every minTimeInterval ms (at least 1 s). */
    public void setOpenAutoNotifyMode(int minTimeInterval, int minDistance, int sensitivity) {
        this.scanSpan = Math.max(MIN_SCAN_SPAN, minTimeInterval);
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan < MIN_SCAN_SPAN ? 0 : scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
        if (mode == LocationMode.Hight_Accuracy || mode == LocationMode.Device_Sensors) {
            openGps = true;
        }
    }
}
