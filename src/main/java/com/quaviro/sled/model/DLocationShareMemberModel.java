/*
 * Carries one participant of a location sharing session (session id, user id, display name and
 * coordinates) as a plain Serializable value. It has no table and no queries, so it lives only in
 * memory or in serialized form.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A member of a location sharing session and where they are.
 */
public class DLocationShareMemberModel implements Serializable {
    protected String sessionId;

    protected String userId;

    protected String name;

    /**
     * Plain doubles with a default of 0.0, so an unset position reads as 0.0, 0.0.
     */
    protected double latitude;

    protected double longitude;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

}
