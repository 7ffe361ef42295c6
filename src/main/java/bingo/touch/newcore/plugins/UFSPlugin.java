/*
 * Exposes a file-storage service to the JavaScript side: execute reads an options object from the
 * first argument and routes each action name to a handler, and each handler builds a UFSHelper and
 * sends one HTTP request to a path under the "server" option with the "token" option. Upload has
 * two phases: UFSHelper.doUpload first reports a signed upload id, then, once the transfer
 * succeeds, commitFile posts that id to the commit endpoint. Results come back the same way from
 * every request: a successful body is returned as a JSON object if it parses, otherwise as plain
 * text, and a failed response or exception becomes an error carrying its text or message.
 */
package bingo.touch.newcore.plugins;

import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFSPlugin extends CordovaPlugin {

    String TAG = getClass().getName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The first argument is read before the action is matched, so a call with no JSON object
        // at index 0 throws JSONException out of execute, even for an unknown action.
        JSONObject options = args.getJSONObject(0);
        if(action.equals("upload")) {
            upload(options, callbackContext);
        }
        else if (action.equals("urlFor")){
            getFileUrl(options, callbackContext);
        }
        else if (action.equals("status")){
            // status, getResponseHeaders and getMetadata share getFileInfo and differ only in the
            // suffix appended to the file URL; the empty string means no suffix.
            getFileInfo(options, "", callbackContext);
        }
        else if (action.equals("delete")){
            deleteFile(options, callbackContext);
        }
        else if (action.equals("getResponseHeaders")){
            getFileInfo(options, "responseHeaders", callbackContext);
        }
        else if (action.equals("getMetadata")){
            getFileInfo(options, "metadata", callbackContext);
        }
        else {
            return false;
        }
        // Returns true for every handled action; an unrecognised action returns false.
        return true;
    }

    /**
     * Set from the upload's own signed id just before commitFile reads it; commit is attempted only when that id is non-null.
     */
    String uploadId;
    /**
     * The options object is passed whole to UFSHelper.doUpload and later to commitFile, so it must
     * also hold the "server" and "token" keys that the commit needs; a JSONException while
     * starting the upload is reported as an error.
     */
    private void upload(final JSONObject options, final CallbackContext cc){
        try {
            UFSHelper uploader = new UFSHelper(cordova.getActivity());
            // A one-element array lets the anonymous listener store the id in a slot that belongs
            // to this call; each upload keeps its own id until its success callback copies it into
            // the shared field.
            final String[] signedId = new String[1];
            uploader.doUpload(options, new UFSHelper.UploaderLister() {
                @Override
                public void onSigned(JSONObject data) {
                    try {
                        // If the signed data has no uploadId, the failure is only logged and
                        // this upload's id stays null.
                        signedId[0] = data.getString("uploadId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgress(String key, long currentSize, long totalSize) {
                    Log.d(TAG, "upload progress:" + String.valueOf(currentSize) + " total:" + String.valueOf(totalSize));
                }

                @Override
                public void onSuccess(boolean isSucceed, String responseText) {
                    Log.d(TAG, responseText);
                    if(isSucceed) {
                        // The commit needs the id from onSigned; if the signed data lacked it, the
                        // upload is reported as failed even though the transfer succeeded.
                        if(signedId[0] != null) {
                            // The field is set here and then read by commitFile's param.put before
                            // its post starts, all inside the same lock, so another upload
                            // finishing at the same moment cannot replace the value in between.
                            synchronized (UFSPlugin.this) {
                                uploadId = signedId[0];
                                commitFile(options, cc);
                            }
                        }
                        else
                            cc.error("uploadId is null");
                    }
                    else
                        cc.error(responseText);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage());
                    cc.error(e.getMessage());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            cc.error(e.getMessage());
        }
    }

    /**
     * Asks the server to sign a download for fileId, passing storage, request headers, request
     * parameters and response header overrides only when the caller supplied them; fileId, server
     * and token are required, and a missing one ends in an error.
     */
    private void getFileUrl(JSONObject options, final CallbackContext cc){
        try {
            String server = options.getString("server");
            String accessToken = options.getString("token");
            String fileId = options.getString("fileId");
            String storage = options.optString("storage", null);
            JSONObject requestHeaders = options.optJSONObject("requestHeaders");
            JSONObject requestParameters = options.optJSONObject("requestParameters");
            JSONObject responseHeaderOverrides = options.optJSONObject("responseHeaderOverrides");
            String url = server + "/file/download/sign";
            UFSHelper uploader = new UFSHelper(cordova.getActivity());
            JSONObject param = new JSONObject();
            param.put("fileId", fileId);
            // Keys the caller left out come back as null here and are then omitted from the
            // request body rather than sent.
            if(storage != null)
                param.put("storage", storage);
            if(requestHeaders != null)
                param.put("requestHeaders", requestHeaders);
            if(requestParameters != null)
                param.put("requestParameters", requestParameters);
            if(responseHeaderOverrides != null)
                param.put("responseHeaderOverrides", responseHeaderOverrides);
            uploader.post(url, accessToken, param, new UFSHelper.UFSCallback() {
                @Override
                public void onSuccess(boolean isSucceed, String responseText) {
                    Log.d(TAG, responseText);
                    // A JSON body goes back as an object, a body that does not parse goes back as
                    // its raw text, and a failed response becomes an error with the body.
                    if(isSucceed)
                    {
                        try {
                            JSONObject json = new JSONObject(responseText);
                            cc.success(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cc.success(responseText);
                        }
                    }
                    else
                        cc.error(responseText);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage());
                    cc.error(e.getMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            cc.error(e.getMessage());
        }
    }

    private void getFileInfo(JSONObject options, String type, final CallbackContext cc){
        try {
            String server = options.getString("server");
            String accessToken = options.getString("token");
            String fileId = options.getString("fileId");
            String url = server + "/file/" + fileId;
            // For fileId abc and server option S, status requests S/file/abc and getMetadata
            // requests S/file/abc/metadata.
            if(type != "")
                url += "/" + type;

            UFSHelper uploader = new UFSHelper(cordova.getActivity());
            uploader.get(url, accessToken, new UFSHelper.UFSCallback() {
                @Override
                public void onSuccess(boolean isSucceed, String responseText) {
                    Log.d(TAG, responseText);
                    if(isSucceed)
                    {
                        try {
                            JSONObject json = new JSONObject(responseText);
                            cc.success(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cc.success(responseText);
                        }
                    }
                    else
                        cc.error(responseText);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage());
                    cc.error(e.getMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            cc.error(e.getMessage());
        }
    }

    /**
     * Sends a delete to S/file with the file id in the request body rather than in the path,
     * unlike the status and metadata lookups.
     */
    private void deleteFile(JSONObject options, final CallbackContext cc){
        try {
            String server = options.getString("server");
            String accessToken = options.getString("token");
            String fileId = options.getString("fileId");
            String url = server + "/file";
            UFSHelper uploader = new UFSHelper(cordova.getActivity());
            JSONObject param = new JSONObject();
            param.put("fileId", fileId);

            uploader.delete(url, accessToken, param, new UFSHelper.UFSCallback() {
                @Override
                public void onSuccess(boolean isSucceed, String responseText) {
                    Log.d(TAG, responseText);
                    if(isSucceed)
                    {
                        try {
                            JSONObject json = new JSONObject(responseText);
                            cc.success(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cc.success(responseText);
                        }
                    }
                    else
                        cc.error(responseText);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage());
                    cc.error(e.getMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            cc.error(e.getMessage());
        }
    }

    /**
     * Runs only from the upload success callback while that callback holds the plugin's lock, and
     * reads the uploadId field set just before.
     */
    private void commitFile(JSONObject options, final CallbackContext cc){
        try {
            String server = options.getString("server");
            String accessToken = options.getString("token");
            String storage = options.optString("storage", null);
            String commitStorage = options.optString("commitStorage", null);
            String accessControl = options.optString("accessControl", null);
            String url = server + "/file/upload/commit";
            UFSHelper uploader = new UFSHelper(cordova.getActivity());
            JSONObject param = new JSONObject();
            param.put("uploadId", uploadId);
            // commitStorage takes precedence over storage for the commit, and with neither present
            // the body has no storage key; for example, storage A and commitStorage B send storage
            // B.
            if(commitStorage != null)
                param.put("storage", commitStorage);
            else if(storage != null)
                param.put("storage", storage);
            if(accessControl != null)
                param.put("accessControl", accessControl);

            uploader.post(url, accessToken, param, new UFSHelper.UFSCallback() {
                @Override
                public void onSuccess(boolean isSucceed, String responseText) {
                    Log.d(TAG, responseText);
                    if(isSucceed)
                    {
                        try {
                            JSONObject json = new JSONObject(responseText);
                            cc.success(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cc.success(responseText);
                        }
                    }
                    else
                        cc.error(responseText);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage());
                    cc.error(e.getMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            cc.error(e.getMessage());
        }
    }



}
