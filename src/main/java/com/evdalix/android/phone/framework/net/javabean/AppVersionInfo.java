/*
 * Serializable data holder for a version check result. It has an update level, a new-version flag,
 * details of the current version (change notes, version, download address, release time) and
 * details of the available update. It is nested inside InitializationInfo, so it must stay
 * Serializable for that object to serialize. Every field starts as an empty string, so a getter
 * returns null only if a setter stored null. The fields are touched only by plain get/set pairs,
 * with no validation or parsing.
 */
package com.evdalix.android.phone.framework.net.javabean;

import java.io.Serializable;

public class AppVersionInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored copies readable while the fields stay the same;
     * renaming or removing fields still changes the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Fields are package-private, so other classes in this package can read and write them
     * directly without going through the accessors.
     */
    String updateLevelID = "";

    String IsNewVersion = "";
    String VerChangeInfo = "";
    String CurrentAppVersion = "";
    String CurrentDownloadURL = "";
    String CurrentReleaseTime = "";

    /**
     * updateAppVer and UpdateAppVerInfo are separate fields with separate accessors; setting one
     * does not change the other.
     */
    String updateAppVer = "";
    String updateDownloadURL = "";
    String UpdateVerChangeInfo = "";
    String UpdateAppVerInfo = "";
    String UpdateReleaseTime = "";

    public String getUpdateLevelID() {
        return updateLevelID;
    }

    public void setUpdateLevelID(String updateLevelID) {
        this.updateLevelID = updateLevelID;
    }

    public String getVerChangeInfo() {
        return VerChangeInfo;
    }

    public void setVerChangeInfo(String verChangeInfo) {
        VerChangeInfo = verChangeInfo;
    }

    public String getCurrentAppVersion() {
        return CurrentAppVersion;
    }

    public void setCurrentAppVersion(String currentAppVersion) {
        CurrentAppVersion = currentAppVersion;
    }

    public String getCurrentDownloadURL() {
        return CurrentDownloadURL;
    }

    public void setCurrentDownloadURL(String currentDownloadURL) {
        CurrentDownloadURL = currentDownloadURL;
    }

    public String getCurrentReleaseTime() {
        return CurrentReleaseTime;
    }

    public void setCurrentReleaseTime(String currentReleaseTime) {
        CurrentReleaseTime = currentReleaseTime;
    }

    public String getUpdateAppVer() {
        return updateAppVer;
    }

    public void setUpdateAppVer(String updateAppVer) {
        this.updateAppVer = updateAppVer;
    }

    public String getUpdateDownloadURL() {
        return updateDownloadURL;
    }

    public void setUpdateDownloadURL(String updateDownloadURL) {
        this.updateDownloadURL = updateDownloadURL;
    }

    public String getUpdateReleaseTime() {
        return UpdateReleaseTime;
    }

    public void setUpdateReleaseTime(String updateReleaseTime) {
        UpdateReleaseTime = updateReleaseTime;
    }

    public String getIsNewVersion() {
        return IsNewVersion;
    }

    public void setIsNewVersion(String isNewVersion) {
        IsNewVersion = isNewVersion;
    }

    public String getUpdateAppVerInfo() {
        return UpdateAppVerInfo;
    }

    public void setUpdateAppVerInfo(String updateAppVerInfo) {
        UpdateAppVerInfo = updateAppVerInfo;
    }

    public String getUpdateVerChangeInfo() {
        return UpdateVerChangeInfo;
    }

    public void setUpdateVerChangeInfo(String updateVerChangeInfo) {
        UpdateVerChangeInfo = updateVerChangeInfo;
    }
}
