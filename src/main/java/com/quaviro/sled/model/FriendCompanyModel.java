/*
 * Stores partner enterprises in an ActiveAndroid table with eCode as the lookup column. Rows are
 * filled from server JSON through ModelHelper and read back by code one at a time.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.db.ModelHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * An enterprise that is a friend (partner) of the user's one.
 */
@Table(name = "FriendCompany")
public class FriendCompanyModel extends Model implements Serializable {
    /**
     * The code getFriendCompanyModelByEcode searches on; it returns one row for a code, or null
     * when the code is not stored.
     */
    @Column(name = "eCode")
    @Key
    protected String eCode;

    @Column(name = "name")
    protected String name;

    @Column(name = "shortName")
    protected String shortName;

    @Column(name = "logo")
    protected String logo;


    public static FriendCompanyModel getFriendCompanyModelByEcode(String eCode) {
        return new Select().from(FriendCompanyModel.class).where("eCode=?", eCode).executeSingle();
    }

    /** Takes the values of the server's JSON (keys named as the fields). */
    public void loadFromJSONObject(JSONObject json) throws Exception {
        // Any exception from the fill reaches the caller, since the method declares Exception and
        // catches nothing.
        ModelHelper.fill(this, json);
    }

    public String getECode() {
        return eCode;
    }

    public void setECode(String eCode) {
        this.eCode = eCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

}
