/*
 * Stores one enterprise row in the Enterprise table through DBFlow annotations, with eCode as
 * primary key, and fetches a row by that key; every other member is a column with a plain getter
 * and setter.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;

/**
 * An enterprise (company) the user belongs to or knows, keyed by its eCode.
 */
@Table(name = "Enterprise")
public class DEnterpriseModel extends BaseModel implements Serializable {
    /**
     * Primary key and the only column getEnterpriseByECode filters on.
     */
    @PrimaryKey
    @Column
    protected String eCode;

    @Column
    protected String name;

    @Column
    protected String shortName;

    @Column
    protected String logo;

    @Column
    protected String ownerId;

    @Column
    protected String ownerName;

    /**
     * Held as one string; nothing in this class splits or parses it.
     */
    @Column
    protected String managersId;

    @Column
    protected String managersName;

    @Column
    protected String industry;

    @Column
    protected String scale;

    @Column
    protected String address;

    @Column
    protected String phone;

    @Column
    protected String mail;

    @Column
    protected String introduction;

    /**
     * Kept as one string; nothing in this class parses it.
     */
    @Column
    protected String indiviConfig;


    public static DEnterpriseModel getEnterpriseByECode(String eCode) {
        // A null eCode returns null without running a query.
        if (eCode == null)
            return null;
        // The property is built from the literal "eCode", which must match the column name of the
        // field; querySingle returns the matching row or null.
        return new Select().from(DEnterpriseModel.class).where(new Property<String>(DEnterpriseModel.class, "eCode").eq(eCode)).querySingle();
    }

    public String getECode() {
        return eCode;
    }

    /**
     * Changing eCode on a loaded instance changes its primary key, so the instance then identifies
     * a different row.
     */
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

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getManagersId() {
        return managersId;
    }

    public void setManagersId(String managersId) {
        this.managersId = managersId;
    }

    public String getManagersName() {
        return managersName;
    }

    public void setManagersName(String managersName) {
        this.managersName = managersName;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getIndiviConfig() {
        return indiviConfig;
    }

    public void setIndiviConfig(String indiviConfig) {
        this.indiviConfig = indiviConfig;
    }

}
