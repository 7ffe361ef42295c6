/*
 * Serializable record of what the Init call yields: a session ID, client-to-server and
 * server-to-client keys with their cipher type names, device-info flags and nested version info.
 * ReportBodyUtil reads SessionID to build the request header. It reads c2sKey and c2sType to
 * encrypt requests, and s2cKey and s2cType to decrypt responses, for every route after Init.
 */
package com.evdalix.android.phone.framework.net.javabean;

import java.io.Serializable;

public class InitializationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    String DeviceInfoIsGot = "";
    String SessionID = "";
    String c2sKey = "";
    String s2cKey = "";
    /**
     * ReportBodyUtil matches these type names case-insensitively against "3DES" and "AES"; any
     * other name makes encryption or decryption give an empty string.
     */
    String c2sType = "";
    String s2cType = "";
    String QueryDev = "";
    /**
     * Starts as null, unlike the string fields, which start empty.
     */
    AppVersionInfo versionInfo = null;

    public String getDeviceInfoIsGot() {
        return DeviceInfoIsGot;
    }

    public void setDeviceInfoIsGot(String deviceInfoIsGot) {
        DeviceInfoIsGot = deviceInfoIsGot;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public String getC2sKey() {
        return c2sKey;
    }

    public void setC2sKey(String c2sKey) {
        this.c2sKey = c2sKey;
    }

    public String getS2cKey() {
        return s2cKey;
    }

    public void setS2cKey(String s2cKey) {
        this.s2cKey = s2cKey;
    }

    public String getC2sType() {
        return c2sType;
    }

    public void setC2sType(String c2sType) {
        this.c2sType = c2sType;
    }

    public String getS2cType() {
        return s2cType;
    }

    public void setS2cType(String s2cType) {
        this.s2cType = s2cType;
    }

    public String getQueryDev() {
        return QueryDev;
    }

    public void setQueryDev(String queryDev) {
        QueryDev = queryDev;
    }

    public AppVersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(AppVersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }
}
