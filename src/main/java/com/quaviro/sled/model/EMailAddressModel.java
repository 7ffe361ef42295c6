/*
 * Keeps an address and a display name as two ActiveAndroid columns with no lookup helpers of their
 * own; rows are read and saved through the Model base class.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import java.io.Serializable;

/**
 * An e-mail address with its display name (the base of the recipient/sender rows).
 */
@Table(name = "EMailAddress")
public class EMailAddressModel extends Model implements Serializable {
    /**
     * Stored as given; no check is made that it is a well-formed address.
     */
    @Column(name = "address")
    protected String address;

    @Column(name = "name")
    protected String name;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
