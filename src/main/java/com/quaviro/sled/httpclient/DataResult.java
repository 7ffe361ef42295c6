package com.quaviro.sled.httpclient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UAM reply envelope {"s": 1|0, "m": message, "r": result}. From JSON text (org.json) r holds
 * the raw value (JSONObject, JSONArray, String, Number...); through Gson it is typed as T.
 */
public class DataResult<T> {
    protected Object s;
    protected String m;
    protected T r;

    public DataResult() {
    }

    public DataResult(String json) throws JSONException {
        init(json);
    }

    public void init(String json) throws JSONException {
        init(new JSONObject(json));
    }

    @SuppressWarnings("unchecked")
    public void init(JSONObject obj) {
        s = obj.opt("s");
        m = obj.isNull("m") ? null : obj.optString("m", null);
        Object raw = obj.isNull("r") ? null : obj.opt("r");
        r = (T) raw;
    }

    public boolean isS() {
        Object v = s;
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).intValue() == 1;
        if (v instanceof String)
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        return false;
    }

    public void setS(boolean s) {
        this.s = s;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public T getR() {
        return r;
    }

    public void setR(T r) {
        this.r = r;
    }
}
