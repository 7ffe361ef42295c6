/*
 * Packs a user's blog mention and comment switches into a JSON string and passes it to the contact
 * API's initSettings.
 */
package com.quaviro.sled.module;

import com.quaviro.sled.model.DUserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsData {

    /**
     * Both ints are put unchanged under their keys; for example, 1 and 0 give
     * {"IsReceiveMentionMeBlogMsg":1,"IsReceiveCommentMeBlogMsg":0}. True is returned once
     * initSettings returns, and false only when a JSONException is caught.
     */
    public static boolean setCommentData(DUserModel userModel, int aPeople, int comments) {
        try {
            JSONObject link = new JSONObject();
            link.put("IsReceiveMentionMeBlogMsg", aPeople);
            link.put("IsReceiveCommentMeBlogMsg", comments);
            ModuleApiManager.getContactApi().initSettings(userModel, link.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Builds the same two-field JSON from the same arguments and passes it to initSettings the
     * same way as setCommentData.
     */
    public static boolean setAPeopleData(DUserModel userModel, int aPeople, int comments){
            try {
                JSONObject link = new JSONObject();
                link.put("IsReceiveMentionMeBlogMsg", aPeople);
                link.put("IsReceiveCommentMeBlogMsg", comments);
                ModuleApiManager.getContactApi().initSettings(userModel, link.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return false;
    }
}
