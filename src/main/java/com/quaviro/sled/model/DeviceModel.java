/*
 * Keeps in ActiveAndroid the devices bound to the user's account, one row per device. The static
 * helpers list every row, save a given model, or delete rows by the _Id column. Field names match
 * their column names, and the class is Serializable, so an instance can be passed whole.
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
import java.util.ArrayList;
import java.util.List;

/**
 * A device bound to the user's account (as the server lists them).
 */
@Table(name = "Device")
public class DeviceModel extends Model implements Serializable {
    /**
     * The column deleteModelFromId matches against.
     */
    @Column(name = "_Id")
    @Key
    protected String _Id;

    @Column(name = "user_id")
    protected String user_id;

    @Column(name = "user_name")
    protected String user_name;

    @Column(name = "device_id")
    protected String device_id;

    @Column(name = "device_type")
    protected String device_type;

    /**
     * Kept as text, so any parsing or sorting by date happens outside this class.
     */
    @Column(name = "bind_date")
    protected String bind_date;

    /**
     * A boxed Integer, so it can be null when no status was given.
     */
    @Column(name = "status")
    protected Integer status;


    public static List<DeviceModel> getAllDeviceList() {
        // Returns all stored devices with no ordering.
        return new Select().from(DeviceModel.class).execute();
    }

    public static void saveDeviceModel(DeviceModel model) {
        // Only delegates to the model's own save(), so a null model throws NullPointerException.
        model.save();
    }

    public static void deleteModelFromId(String id) {
        // The id is bound to the "?" placeholder rather than joined into the SQL text; when no row
        // matches, nothing is deleted.
        new Delete().from(DeviceModel.class).where("_Id=?", id).execute();
    }

    public String get_Id() {
        return _Id;
    }

    public void set_Id(String _Id) {
        this._Id = _Id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getBind_date() {
        return bind_date;
    }

    public void setBind_date(String bind_date) {
        this.bind_date = bind_date;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}
