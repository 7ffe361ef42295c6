/*
 * Builds the location report package, whose text content is a JSON object with the given longitude
 * and latitude plus the logged-in user's identity number.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;
import com.google.gson.JsonObject;

public class LocationSendPackage extends SendPackage {

    public LocationSendPackage(double longitude, double latitude) {
        super(MessageClient.CMD_RP_LOCATION, (byte)0, createContent(longitude, latitude));
    }

    protected static String createContent(double longitude, double latitude){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("longitude",longitude);
        jsonObject.addProperty("latitude",latitude);
        // The identity number is read from the current login each time a package is built, so
        // login info with a user model must be present.
        jsonObject.addProperty("userIdentity", ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getIdentityNum());
        return jsonObject.toString();
    }
}
