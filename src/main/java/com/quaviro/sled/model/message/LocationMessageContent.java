/*
 * Carries a location message as JSON: the @Expose-aware Gson fills the address, coordinates and
 * source from the stored text and writes them back under the same names. The summary is a fixed
 * bracketed prefix followed by the address.
 */
package com.quaviro.sled.model.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;
import com.quaviro.sled.model.DMessageModel;

/**
 * A location message: the address and its coordinates; from names the map the point came from.
 */
public class LocationMessageContent extends MessageContent {
    @Expose
    @SerializedName("addr")
    protected String addr;
    /**
     * Primitive doubles, so coordinates missing from the JSON read as 0.0 rather than null.
     */
    @Expose
    @SerializedName("latitude")
    protected double latitude;
    @Expose
    @SerializedName("longitude")
    protected double longitude;
    @Expose
    @SerializedName("from")
    protected String from;

    public LocationMessageContent() {}

    public LocationMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        // Fills this instance in place; only the @Expose fields are read.
        GsonFill.fill(GsonFactory.createGsonBuilderWithExpose(), content, this);
    }

    @Override
    public String toContentString()
    {
        // Serialises only the four @Expose fields under their annotated names.
        return GsonFactory.getExposeGson().toJson(this);
    }

    @Override
    public String getBrief()
    {
        // A null address leaves just the prefix, so the summary is never null.
        return "[位置] " + (addr == null ? "" : addr);
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

}
