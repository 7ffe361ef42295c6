/*
 * Holds a registered SSO client's id, name, redirect address and logout address, which Gson reads
 * from JSON through the snake_case names on the fields; with no setters, only deserialization
 * fills them.
 */
package com.quaviro.sled.http;

import com.google.gson.annotations.SerializedName;

/**
 * The SSO server's description of a registered client (clientinfo/{clientId}).
 */
public class SsoClientModel {
    @SerializedName("client_id")
    protected String clientId;
    @SerializedName("client_name")
    protected String clientName;
    @SerializedName("redirect_uri")
    protected String redirectUri;
    @SerializedName("logout_uri")
    protected String logoutUri;

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getLogoutUri() {
        return logoutUri;
    }
}
