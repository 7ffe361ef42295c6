/*
 * Persists the login session's cookies as LoginCookie rows, each holding one cookie's name, value,
 * domain, path, expiry and flags. getList loads them all and deleteAll clears the table. The class
 * does no matching by domain or expiry, so any such filtering happens on the loaded list.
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
import java.util.Date;
import java.util.List;

/**
 * A cookie of the login session, kept to set into web views.
 */
@Table(name = "LoginCookie")
public class DLoginCookieModel extends BaseModel implements Serializable {
    /**
     * Autoincrement key: a new cookie keeps id 0 until its insert, when the database assigns the
     * number. Two cookies with the same name therefore become two rows.
     */
    @PrimaryKey(autoincrement = true)
    @Column
    protected long id;

    @Column
    protected String name;

    @Column
    protected String value;

    @Column
    protected String domain;

    @Column
    protected String path;

    /**
     * Null when no expiry is stored; nothing here compares it with the current time.
     */
    @Column
    protected Date expires;

    @Column
    protected boolean secure;

    @Column
    protected boolean httpOnly;


    /**
     * There is no ORDER BY, so the list comes in whatever order SQLite returns; an empty table
     * gives an empty list.
     */
    public static List<DLoginCookieModel> getList() {
        return new Select().from(DLoginCookieModel.class).queryList();
    }

    public static void deleteAll() {
        // Removes every row with one DELETE, whatever the domain.
        new Delete().from(DLoginCookieModel.class).execute();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

}
