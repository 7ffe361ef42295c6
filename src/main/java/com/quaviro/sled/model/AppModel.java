/*
 * Stores light apps as rows of the ActiveAndroid table App, one field per column, with static
 * helpers that query or delete by app code or app id. getByCode returns a single row and getList
 * returns all rows sorted by the appOrder column. The two delete helpers remove matching rows
 * without loading them. Because the class is Serializable, an instance can also be passed as a
 * Serializable extra.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import java.io.Serializable;
import java.util.List;

/**
 * An installed (or built-in) light app: its code, version, entry url and framework type.
 */
@Table(name = "App")
public class AppModel extends Model implements Serializable {
    @Column(name = "appId")
    @Key
    protected String appId;

    /**
     * The Java field code maps to the column appCode, so the SQL in the helpers must say appCode,
     * not code.
     */
    @Column(name = "appCode")
    protected String code;

    @Column(name = "name")
    protected String name;

    @Column(name = "icon")
    protected String icon;

    @Column(name = "appUrl")
    protected String appUrl;

    @Column(name = "appAction")
    protected String appAction;

    @Column(name = "downloadUrl")
    protected String downloadUrl;

    /**
     * Only versionNum is numeric; versionCode and versionName are stored as text.
     */
    @Column(name = "versionCode")
    protected String versionCode;

    @Column(name = "versionName")
    protected String versionName;

    /**
     * A boxed Integer, so a row saved without it reads back as null, and unboxing that into an int
     * throws NullPointerException.
     */
    @Column(name = "versionNum")
    protected Integer versionNum;

    @Column(name = "appFrameworkType")
    protected int appFrameworkType;

    @Column(name = "clientId")
    protected String clientId;

    @Column(name = "correlateAppCode")
    protected String correlateAppCode;

    @Column(name = "downloadNum")
    protected int downloadNum;

    /**
     * The field order maps to the column appOrder, which is the sort key of getList.
     */
    @Column(name = "appOrder")
    protected int order;

    @Column(name = "securityType")
    protected int securityType;

    @Column(name = "size")
    protected int size;

    /**
     * Its accessors are geteCode and seteCode, with a lowercase e after get and set.
     */
    @Column(name = "eCode")
    protected String eCode;

    /**
     * Boolean columns whose setters drop the is prefix: setForceUpdate and setSilentInstallation.
     */
    @Column(name = "isForceUpdate")
    protected boolean isForceUpdate;

    @Column(name = "isSilentInstallation")
    protected boolean isSilentInstallation;


    public static AppModel getByCode(String code) {
        // executeSingle yields one row, or null when no app has this code.
        return new Select().from(AppModel.class).where("appCode=?", code).executeSingle();
    }

    /** The installed apps in their order. */
    public static List<AppModel> getList() {
        // Sorts ascending by appOrder; rows with equal order come back in no defined order.
        return new Select().from(AppModel.class).orderBy("appOrder asc").execute();
    }

    public static void delete(String appId) {
        // Deletes by appId without loading models, and matching no row is not an error.
        new Delete().from(AppModel.class).where("appId=?", appId).execute();
    }

    public static void deleteByCode(String code) {
        // Removes every row with this code, so all duplicates by code go together.
        new Delete().from(AppModel.class).where("appCode=?", code).execute();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getAppAction() {
        return appAction;
    }

    public void setAppAction(String appAction) {
        this.appAction = appAction;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * May return null for rows saved without a version number.
     */
    public Integer getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(Integer versionNum) {
        this.versionNum = versionNum;
    }

    public int getAppFrameworkType() {
        return appFrameworkType;
    }

    public void setAppFrameworkType(int appFrameworkType) {
        this.appFrameworkType = appFrameworkType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCorrelateAppCode() {
        return correlateAppCode;
    }

    public void setCorrelateAppCode(String correlateAppCode) {
        this.correlateAppCode = correlateAppCode;
    }

    public int getDownloadNum() {
        return downloadNum;
    }

    public void setDownloadNum(int downloadNum) {
        this.downloadNum = downloadNum;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getSecurityType() {
        return securityType;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String geteCode() {
        return eCode;
    }

    public void seteCode(String eCode) {
        this.eCode = eCode;
    }

    public boolean isForceUpdate() {
        return isForceUpdate;
    }

    public void setForceUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
    }

    public boolean isSilentInstallation() {
        return isSilentInstallation;
    }

    public void setSilentInstallation(boolean isSilentInstallation) {
        this.isSilentInstallation = isSilentInstallation;
    }

}
