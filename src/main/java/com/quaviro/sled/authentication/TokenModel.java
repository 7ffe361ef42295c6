/*
 * Holds the OAuth2 token reply, which Gson fills through each @SerializedName key; the getters and
 * setters only read and write those fields, with no checks or conversion.
 */
package com.quaviro.sled.authentication;

import com.google.gson.annotations.SerializedName;

/**
 * The SSO server's OAuth2 token reply (oauth2/token).
 */
public class TokenModel {
    @SerializedName("access_token")
    protected String accessToken;
    /**
     * Under OAuth2 the refresh token is what obtains a new access token once the current one
     * expires.
     */
    @SerializedName("refresh_token")
    protected String refreshToken;
    @SerializedName("token_type")
    protected String tokenType;
    /** Lifetime of the access token in seconds. */
    @SerializedName("expires_in")
    protected long expiresIn;
    @SerializedName("scope")
    protected String scope;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * If the reply has no expires_in, this stays 0, the default of a long field.
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
