/*
 * Caches the server's dictionary in ActiveAndroid as rows of code, value and name. getValue turns
 * a lookup by code into a plain String, and treats both a missing row and an IllegalStateException
 * from the query as no value.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import java.util.ArrayList;
import java.util.List;

/**
 * A value of the server's dictionary (code -> value).
 */
@Table(name = "Dict")
public class DictModel extends Model {
    /**
     * getValue looks rows up by this column.
     */
    @Column(name = "code")
    @Key
    protected String code;

    @Column(name = "value")
    protected String value;

    @Column(name = "name")
    protected String name;


    /** The value of the code, or null. */
    public static String getValue(String code) {
        try {
            // The code is bound to the placeholder, and executeSingle returns one row or null.
            DictModel m = new Select().from(DictModel.class).where("code=?", code).executeSingle();
            return m == null ? null : m.value;
        } catch (IllegalStateException e) {
            // An IllegalStateException raised by the query gives the same null as a missing code,
            // so callers cannot tell the two apart.
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
