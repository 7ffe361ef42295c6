/*
 * Wraps a DataResult under the key "d" and forwards its flag, message and result, treating a
 * missing "d" as a failure with a null message and result.
 */
package com.quaviro.sled.httpclient;

/**
 * An OData-style reply {"d": {"s":..,"m":..,"r":..}}.
 */
public class DataResultWithD<T> {
    protected DataResult<T> d;

    public DataResult<T> getD() {
        return d;
    }

    public void setD(DataResult<T> d) {
        this.d = d;
    }

    public boolean isS() {
        return d != null && d.isS();
    }

    public String getM() {
        return d == null ? null : d.getM();
    }

    public T getR() {
        return d == null ? null : d.getR();
    }
}
