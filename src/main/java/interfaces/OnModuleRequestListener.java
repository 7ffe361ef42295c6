/*
 * Callbacks for the stages of a module request: start, finish, success, fail and a text message.
 * Each carries the request type, a total and a JSON payload.
 */
package interfaces;

import entity.ModuleRequestType;

import org.json.JSONObject;

public interface OnModuleRequestListener {

    void onRequestStart(ModuleRequestType type, int total, JSONObject info);

    void onRequestFinish(ModuleRequestType type, int total, JSONObject info);

    void onRequestSuccess(ModuleRequestType type, int total, JSONObject info);

    void onRequestFail(ModuleRequestType type, int total, JSONObject info);

    void onRequestTost(ModuleRequestType type, int total, String content, JSONObject info);
}
