/*
 * Plain mutable holder for server endpoint settings: a server name, the SSO and UAM server URLs, a
 * DiskOne API URL, update and APK download URLs, and the BPNS server address split into IP and
 * port. Every field is a String with a matching getter and setter and no validation, so each one
 * stays null until it is set.
 */
package com.quaviro.sled.authentication.model;

public class ConfigurationModel {

    private String serverName;

    private String SSOServerUrl;

    private String UAMServerUrl;

    private String DiskOneApiUrl;

    private String UpdateUrl;

    private String BPNSServerIP;

    /**
     * The port is kept as text rather than a number, so any numeric use needs a parse first.
     */
    private String BPNSServerPort;

    private String DownloadApkUrl;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getSSOServerUrl() {
        return SSOServerUrl;
    }

    /**
     * The field is assigned without this because the parameter name differs from the field only in
     * the case of its first letter.
     */
    public void setSSOServerUrl(String sSOServerUrl) {
        SSOServerUrl = sSOServerUrl;
    }

    public String getUAMServerUrl() {
        return UAMServerUrl;
    }

    public void setUAMServerUrl(String uAMServerUrl) {
        UAMServerUrl = uAMServerUrl;
    }

    public String getDiskOneApiUrl() {
        return DiskOneApiUrl;
    }

    public void setDiskOneApiUrl(String diskOneApiUrl) {
        DiskOneApiUrl = diskOneApiUrl;
    }

    public String getUpdateUrl() {
        return UpdateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        UpdateUrl = updateUrl;
    }

    public String getBPNSServerIP() {
        return BPNSServerIP;
    }

    public void setBPNSServerIP(String bPNSServerIP) {
        BPNSServerIP = bPNSServerIP;
    }

    public String getBPNSServerPort() {
        return BPNSServerPort;
    }

    public void setBPNSServerPort(String bPNSServerPort) {
        BPNSServerPort = bPNSServerPort;
    }

    public String getDownloadApkUrl() {
        return DownloadApkUrl;
    }

    public void setDownloadApkUrl(String downloadApkUrl) {
        DownloadApkUrl = downloadApkUrl;
    }

}
