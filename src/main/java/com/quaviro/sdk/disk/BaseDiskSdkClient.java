/*
 * Wraps a remote disk service's open API: listing, searching, sharing, trash, folder, move and
 * copy calls, plus uploads handed to an IPutFile implementation and etag-tracked downloads and
 * previews run through FileDownloader subclasses. Subclasses supply the login user id and the
 * OkHttp client and request builders. Most remote calls build both per call, run the request
 * synchronously with execute, pass the body through checkResponse and map JSON rows to models with
 * the *FromJson helpers. Uploads share a static map from upload key to listener list, so a later
 * caller for the same key can join and wait. Downloads save their state on the model and send
 * local broadcasts.
 */
package com.quaviro.sdk.disk;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.DiskSdkService;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.IDiskSdkService;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskPreviewModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DiskSortNameModel;
import com.quaviro.sled.model.DiskTeamModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.PublicListClassModel;
import com.quaviro.sled.model.S3ConfigModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.model.UploadFileBlockModel;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.extension.GsonFactory;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.observers.DisposableObserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.extension.HttpUrlBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply identity and HTTP plumbing, and every request here is built from the two
 * builder factories. Overriding those factories therefore changes the settings of every call,
 * including the download and preview requests.
 */
public abstract class BaseDiskSdkClient {
    /**
     * The share-list helpers send this id raw as the by filter, and with a 'u' prefix as the to
     * filter.
     */
    public abstract String getLoginUserId();
    /**
     * Called once per request. Each caller sets its own URL and body on the result, so handing out
     * one shared builder would mix requests, including the storage request that downloadFile
     * issues.
     */
    public abstract Request.Builder createRequestBuilder();
    /**
     * Called once per request, and the result is usually built right away. searchFile sets its own
     * read timeout on the result, and both FileDownloader subclasses forward to this method.
     */
    public abstract OkHttpClient.Builder createHttpClientBuilder() throws Exception;
    public abstract IDiskSdkService _getDiskSdkService();
    public abstract String getTempDirectory();
    /**
     * Cached by getDiskSdkService, which creates it from this client on first use.
     */
    protected DiskSdkService diskSdkService;
    /**
     * Sends hierarchy as the literal 'true' or 'false' and turns the response object into a
     * DiskModel. A 'children' array at any depth becomes a nested child list.
     */
    public DiskModel getFileInfo(String file, boolean hierarchy) throws Exception{
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/info"));
        urlBuilder.addQueryParameter("file", file);
        urlBuilder.addQueryParameter("hierarchy", hierarchy ? "true" : "false");
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        JSONObject jsonObject = new JSONObject(responseText);
        // The formatter is an anonymous class, so invoke can call itself on each child object. A
        // node without a 'children' array never has setChildren called. An empty array yields an
        // empty list.
        Method.Func1E<JSONObject, DiskModel> formatFunc = new Method.Func1E<JSONObject, DiskModel>(){
            @Override
            public DiskModel invoke(JSONObject jsonObject) throws Exception {
                DiskModel m = diskModelFromJson(jsonObject);
                JSONArray children = JsonUtil.getJSONArray(jsonObject, "children");
                if(children != null){
                    List<DiskModel> childrenList = new ArrayList<>();
                    int len = children.length();
                    for(int i = 0; i < len; i++){
                        JSONObject childJsonObject = children.getJSONObject(i);
                        DiskModel childM = invoke(childJsonObject);
                        childrenList.add(childM);
                    }
                    m.setChildren(childrenList);
                }
                return m;
            }
        };
        return formatFunc.invoke(jsonObject);
    }

    /**
     * Lists one page of a directory. filter and orders are sent only when non-empty, and the page
     * window goes as the bounds JSON. A response without 'rows' gives an empty list.
     */
    public List<DiskModel> getFileList(String dir, String filter, String orders, int offset, int limit) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/list"));
        urlBuilder.addQueryParameter("path", dir);
        if(!TextUtils.isEmpty(filter))
            urlBuilder.addQueryParameter("filter", filter);
        if(!TextUtils.isEmpty(orders))
            urlBuilder.addQueryParameter("orders", orders);
        urlBuilder.addQueryParameter("bounds", getPageObj(offset, limit).toString());
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        JSONArray rows = JsonUtil.getJSONArray(new JSONObject(responseText), "rows");
        // If the filter JSON has an 'inOpen' key, every returned model is forced to unlocked. A
        // filter that is not valid JSON is logged and treated as having no such key, though the
        // request has already sent it unchanged.
        boolean isIgnoreLocked = false;
        if(!TextUtils.isEmpty(filter)) {
            try {
                JSONObject filterObject = new JSONObject(filter);
                if(filterObject.has("inOpen"))
                    isIgnoreLocked = true;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        List<DiskModel> data = new ArrayList<>();
        for(int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DiskModel m = diskModelFromJson(row);
            if(isIgnoreLocked)
                m.setLocked(false);
            data.add(m);
        }
        return data;
    }

    /**
     * Builds the bounds value for the paged calls. Offset 20 and limit 10 give an object holding
     * offset 20 and limit 10, which callers send as its JSON text.
     */
    @NonNull
    private JSONObject getPageObj(int offset, int limit) throws JSONException {
        JSONObject pageObj = new JSONObject();
        pageObj.put("offset", offset);
        pageObj.put("limit", limit);
        return pageObj;
    }

    /**
     * Keyword search, paged like getFileList. It fills DiskModel directly instead of going through
     * diskModelFromJson, so locked is never set from the row and previewAble is not narrowed by
     * the preview flags. Only previewStatus is copied from the preview object.
     */
    public List<DiskModel> searchFile(String key, int offset, int limit) throws Exception {
        // Sets a 30-second read timeout on the subclass's builder, replacing any read timeout it
        // had set.
        OkHttpClient.Builder httpClient = createHttpClientBuilder().readTimeout(30, TimeUnit.SECONDS);
        Request.Builder reqBuilder = createRequestBuilder();
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/search"));
        urlBuilder.addQueryParameter("options.dataLimitMode", "hasMore");
        urlBuilder.addQueryParameter("keyword", key);
        urlBuilder.addQueryParameter("bounds", getPageObj(offset, limit).toString());
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        JSONArray rows = JsonUtil.getJSONArray(new JSONObject(responseText), "rows");
        List<DiskModel> data = new ArrayList<>();
        for(int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject permissions = JsonUtil.getJSONObject(row, "permissions");
            JSONObject preview = JsonUtil.getJSONObject(row, "preview");
            DiskModel m = new DiskModel();
            ModelHelper.fill(m, row);
            ModelHelper.fill(m, permissions);
            if (preview != null)
                m.setPreviewStatus(JsonUtil.getString(preview, "status"));
            data.add(m);
        }
        return data;
    }

    /**
     * Lists teams, sending the member-only filter and the withPermissions option. Each row goes
     * through diskTeamModelFromJson and is then filled from the row a second time.
     */
    public List<DiskTeamModel> getTeamList() throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        String url = packDiskUrl(ATCompileUtil.DISK_URL, "openapi/team/list");
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(url);
        urlBuilder.addQueryParameter("filter.onlyMember", "true");
        urlBuilder.addQueryParameter("options", "withPermissions");
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        JSONArray rows = JsonUtil.getJSONArray(new JSONObject(responseText), "rows");
        List<DiskTeamModel> data = new ArrayList<>();
        for(int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DiskTeamModel m = diskTeamModelFromJson(row);
            ModelHelper.fill(m, row);
            data.add(m);
        }
        return data;
    }

    /**
     * Deletes several files and folders in one POST. A null varargs array returns without sending
     * a request; an empty one still posts an empty JSON array.
     */
    public void deleteFile(DiskModel ... diskModels) throws Exception {
        if(diskModels == null)
            return;
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/delete"));

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        JSONArray target = new JSONArray();
        // Each id gets a type prefix. A model of type 'D' with id 42 becomes 'D42'; any other
        // type, null included, becomes 'F' plus the id, for example 'F7'. restoreTrash,
        // deleteTrash, createShareCore and sendFile use the same encoding.
        for(DiskModel diskModel : diskModels) {
            if("D".equals(diskModel.getType()))
                target.put("D" + diskModel.getId());
            else
                target.put("F" + diskModel.getId());
        }
        bodyBuilder.add("files", target.toString());
        reqBuilder.post(bodyBuilder.build());

        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
    }

    /**
     * Both overloads return only the link of the created share, or null when createShareCore
     * returns null. This one creates the share without a password.
     */
    public String createShare(DiskModel diskModel, List<String> shareTo) throws Exception {
        String link = null;
        DiskShareModel shareModel = createShareCore(diskModel, shareTo, null);
        if(shareModel != null)
            link = shareModel.getLink();
        return link;
    }
    public String createShare(DiskModel diskModel, List<String> shareTo, String password) throws Exception {
        String link = null;
        DiskShareModel shareModel = createShareCore(diskModel, shareTo, password);
        if(shareModel != null)
            link = shareModel.getLink();
        return link;
    }
    /**
     * Creates a download-permission share for one entry. The single prefixed id goes in a
     * one-element JSON array under 'file'. shareTo, when given, is sent as a JSON array of the ids
     * exactly as passed, and an empty password is left out.
     */
    public DiskShareModel createShareCore(DiskModel diskModel, List<String> shareTo, String password) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/share/create"));

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        JSONArray fileJsonArray = new JSONArray();
        if("D".equals(diskModel.getType()))
            fileJsonArray.put("D" + diskModel.getId());
        else
            fileJsonArray.put("F" + diskModel.getId());

        bodyBuilder.add("file", fileJsonArray.toString());
        if(shareTo != null) {
            JSONArray shareToJsonArray = new JSONArray();
            for(String id : shareTo)
                shareToJsonArray.put(id);
            bodyBuilder.add("shareTo", shareToJsonArray.toString());
        }
        bodyBuilder.add("permissions", "download");
        if(!TextUtils.isEmpty(password)) {
            bodyBuilder.add("password", password);
        }
        reqBuilder.post(bodyBuilder.build());

        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        // The body is first unwrapped as a JSON value by formatStringResult, and the result is
        // then parsed as the share object. A body that fails the unwrap throws AssertionError;
        // unwrapped text that is not an object throws JSONException.
        String linkJson = formatStringResult(responseText);
        JSONObject object = new JSONObject(linkJson);
        return diskSendFileModelFromJson(object);
    }
    /**
     * Sends one entry straight to users. Recipients go under 'users' rather than 'shareTo', and
     * skipSendLinkMsg is always true. The result is always a one-element list built from the
     * response object.
     */
    public List<DiskShareModel> sendFile(DiskModel diskModel, List<String> shareTo) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/sendFile"));

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        JSONArray fileJsonArray = new JSONArray();
        if("D".equals(diskModel.getType()))
            fileJsonArray.put("D" + diskModel.getId());
        else
            fileJsonArray.put("F" + diskModel.getId());

        bodyBuilder.add("files", fileJsonArray.toString());
        if(shareTo != null) {
            JSONArray shareToJsonArray = new JSONArray();
            for(String id : shareTo)
                shareToJsonArray.put(id);
            bodyBuilder.add("users", shareToJsonArray.toString());
        }
        bodyBuilder.add("skipSendLinkMsg", "true");
        reqBuilder.post(bodyBuilder.build());

        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        List<DiskShareModel> list = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(responseText);
        DiskShareModel m = diskSendFileModelFromJson(jsonObject);
        list.add(m);
        return list;
    }
    /**
     * Deletes a share by its id; type is passed through unchanged.
     */
    public void deleteShare(DiskShareModel shareModel, String type) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/share/delete"));

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("id", shareModel.getId());
        bodyBuilder.add("type", type);
        reqBuilder.post(bodyBuilder.build());

        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
    }
    /**
     * Clears shares by recipient, by sharer, or both. toId gets a 'u' prefix and byId is sent as
     * is. When both are empty the POST has an empty form.
     */
    public void clearShare(String toId, String byId) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/share/clear"));

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if(!TextUtils.isEmpty(toId))
            bodyBuilder.add("to", "u" + toId);
        if(!TextUtils.isEmpty(byId))
            bodyBuilder.add("by", byId);
        reqBuilder.post(bodyBuilder.build());

        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
    }

    /**
     * Backs getShareByMeList and getShareToMeList. An empty by or to is left out of the query.
     * Each row becomes a DiskShareModel and is filled from the row once more after
     * diskShareModelFromJson.
     */
    public List<DiskShareModel> getShareList(String by, String to, int offset, int limit) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/share/list"));
        if(!TextUtils.isEmpty(by))
            urlBuilder.addQueryParameter("by", by);
        if(!TextUtils.isEmpty(to))
            urlBuilder.addQueryParameter("to", to);
        urlBuilder.addQueryParameter("bounds", getPageObj(offset, limit).toString());
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        JSONArray rows = JsonUtil.getJSONArray(new JSONObject(responseText), "rows");
        List<DiskShareModel> data = new ArrayList<>();
        for(int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DiskShareModel m = diskShareModelFromJson(row);
            ModelHelper.fill(m, row);
            data.add(m);
        }
        return data;
    }

    /**
     * Shares created by the login user: the raw user id goes as the by filter.
     */
    public List<DiskShareModel> getShareByMeList(int offset, int limit) throws Exception {
        return getShareList(getLoginUserId(), null, offset, limit);
    }
    /**
     * Shares received by the login user. The to filter is 'u' plus the id, so user 17 gives 'u17',
     * the same prefix clearShare adds.
     */
    public List<DiskShareModel> getShareToMeList(int offset, int limit) throws Exception {
        return getShareList(null, "u" + getLoginUserId(), offset, limit);
    }

    /**
     * Lists the files inside a share, optionally under dirId, and sends the share password when
     * one is set. The response is a bare JSON array here, not an object with 'rows'.
     */
    public List<DiskModel> getShareFileList(DiskShareModel shareModel, String dirId) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        HttpUrlBuilder urlBuilder = null;
        // A share model that has both a base URL and an id is queried on its own server, with link
        // set to the id. Otherwise the configured disk server is used, with the share's link
        // value.
        if(!TextUtils.isEmpty(shareModel.getBaseUrl()) && !TextUtils.isEmpty(shareModel.getId())){
            urlBuilder = new HttpUrlBuilder(packDiskUrl(shareModel.getBaseUrl(), "openapi/file/share/info/list"));
            urlBuilder.addQueryParameter("link", shareModel.getId());
        }else {
            urlBuilder = new HttpUrlBuilder(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/share/info/list"));
            urlBuilder.addQueryParameter("link", shareModel.getLink());
        }
        if(!TextUtils.isEmpty(dirId))
            urlBuilder.addQueryParameter("path", dirId);
        if(!TextUtils.isEmpty(shareModel.getPassword()))
            urlBuilder.addQueryParameter("password", shareModel.getPassword());
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        JSONArray rows = new JSONArray(responseText);
        List<DiskModel> data = new ArrayList<>();
        for(int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DiskModel m = diskModelFromJson(row);
            ModelHelper.fill(m, row);
            data.add(m);
        }
        return data;
    }

    /**
     * Static, so every client instance in the process shares it. A key has an entry only while an
     * upload runs for it: upload adds and removes the entry, and cancelUpload removes it early.
     */
    public static final Hashtable<String, ProgressListenerList> uploadProgressMap = new Hashtable<>();

    /**
     * True from the moment upload registers the key until its finally block or a cancel removes
     * the entry.
     */
    public boolean isUploading(UploadDiskModel uploadDiskModel){
        List<ProgressListener> listenerList = uploadProgressMap.get(uploadDiskModel.getKey());
        return listenerList != null;
    }

    /**
     * Attaches another listener to a running upload. If no upload is registered for the key, the
     * listener is dropped without notice.
     */
    public void putUploadProgress(UploadDiskModel uploadDiskModel, ProgressListener progressListener){
        List<ProgressListener> listenerList = uploadProgressMap.get(uploadDiskModel.getKey());
        if(listenerList == null)
            return;
        listenerList.add(progressListener);
    }

    /**
     * Does nothing when the upload is not registered.
     */
    public void removeUploadProgress(UploadDiskModel uploadDiskModel, ProgressListener progressListener){
        List<ProgressListener> listenerList = uploadProgressMap.get(uploadDiskModel.getKey());
        if(listenerList == null)
            return;
        listenerList.remove(progressListener);
    }

    /**
     * Flags the list as cancelled, calls onCancel on each listener and drops the map entry.
     * Because of the flag, the running upload's finally block skips onSuccess, onFail and
     * onComplete.
     */
    public void cancelUpload(UploadDiskModel uploadDiskModel) {
        String key = uploadDiskModel.getKey();
        ProgressListenerList listenerList = uploadProgressMap.get(key);
        if(listenerList == null)
            return;
        listenerList.setCancel(true);
        for(ProgressListener listener : listenerList)
            listener.onCancel();
        uploadProgressMap.remove(key);
    }

    /**
     * Local broadcast actions. The upload-success, download-start and download-complete broadcasts
     * carry the model under the 'model' extra. FILE_MOVE_ACTION carries 'from' and 'to' and is
     * sent by both move and copy.
     */
    public static final String UPLOAD_SUCCESS_ACTION = "DISK_SDK_UPLOAD_SUCCESS_ACTION";
    public static final String DOWNLOAD_START_ACTION = "DISK_SDK_DOWNLOAD_START_ACTION";
    public static final String DOWNLOAD_COMPLETE_ACTION = "DISK_SDK_DOWNLOAD_COMPLETE_ACTION";
    public static final String FILE_MOVE_ACTION = "DISK_SDK_FILE_MOVE_ACTION";

    /**
     * Saves a shared item into dir. A dir of 'Private' may be replaced by userId, depending on the
     * server's reported version, which costs an extra system-info request.
     */
    public void saveas(String id, String password, String dir, String userId) throws Exception {
        if("Private".equals(dir)){
            JSONObject systemInfo = getSystemInfo();
            // This is a case-insensitive comparison, character by character, not a numeric one. A
            // version of '3.1.9' gives 1, so dir becomes userId. '3.2.2' gives 0 and '3.3.0' gives
            // a negative value, so 'Private' stays.
            if("3.2.2".compareToIgnoreCase(systemInfo.optString("version")) >= 1){
                dir = userId;
            }
        }
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/share/saveas"));
        urlBuilder.addQueryParameter("id", id);
        if(!TextUtils.isEmpty(password)){
            urlBuilder.addQueryParameter("password", password);
        }
        urlBuilder.addQueryParameter("to", dir);
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
    }

    /**
     * Reads the storage configuration that upload uses to pick its implementation. It bypasses
     * checkResponse: a successful status is parsed with Gson even if the body has a message field.
     * Only a non-2xx status throws, with the code and the body text.
     */
    public S3ConfigModel getS3Config() throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/s3/get_s3_info"));
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = response.body().string();
        if (!response.isSuccessful())
            throw new Exception(response.code() + " - " + responseText);
        return GsonFactory.getGson().fromJson(responseText, S3ConfigModel.class);
    }

    /**
     * Uploads one local file, registered in uploadProgressMap under the model's key. A call with a
     * non-null listener for a key already in flight joins instead: it adds its listener and blocks
     * until the first upload ends. It then returns without reporting the outcome itself; its
     * listener gets the callbacks. A call with a null listener never joins and puts a new list
     * under the key.
     */
    public void upload(final UploadDiskModel uploadDiskModel, final ProgressListener progressListener) throws Throwable{
        File localFile = new File(uploadDiskModel.getLocalPath());
        // A missing local file fails before anything is registered, so isUploading stays false.
        if(!localFile.exists())
            throw new CustomException(R.string.file_not_exist);
        String key = uploadDiskModel.getKey();
        ProgressListenerList progressListenerList;
        boolean isJoin;
        // Lookup and insert share the map's lock, so a caller with a listener that arrives while
        // an upload is registered always joins it.
        synchronized (uploadProgressMap) {
            progressListenerList = uploadProgressMap.get(key);
            isJoin = progressListenerList != null && progressListener != null;
            if(!isJoin) {
                progressListenerList = new ProgressListenerList();
                uploadProgressMap.put(key, progressListenerList);
            }
        }
        if(isJoin) {
            synchronized (progressListenerList){
                progressListenerList.add(progressListener);
                // The loop repeats until the map no longer holds this list, which covers spurious
                // wakeups. wait releases the list's lock, so the finally block below can take it
                // and call notifyAll.
                while(uploadProgressMap.get(key) == progressListenerList)
                    progressListenerList.wait();
            }
            return;
        }
        if(progressListener != null)
            progressListenerList.add(progressListener);
        boolean isSuccess = false;
        try {
            // State 0 is saved before any network work, then 90 on success or 80 on failure. A
            // cancel leaves the saved state at 0.
            uploadDiskModel.setState(0);
            uploadDiskModel.save();
            S3ConfigModel s3ConfigModel = getS3Config();
            IPutFile putFileImp;
            // A direct-connection config selects PutFileImplV2 and any other selects
            // PutFileImplV1. Both get this client and the config, and the listener list is passed
            // to their upload call.
            if(s3ConfigModel.isDirectConnection())
                putFileImp = new PutFileImplV2(this, s3ConfigModel);
            else
                putFileImp = new PutFileImplV1(this, s3ConfigModel);
            String refDiskId = putFileImp.upload(uploadDiskModel, progressListenerList);

            // An empty returned id counts as a failure. It is logged and thrown as a
            // CustomException, which the catch below turns into state 80 with the message stored.
            if(TextUtils.isEmpty(refDiskId)){
                LogPrint.error("上传后返回的diskId为空！");
                throw new CustomException(UITools.getLocaleTextResource(R.string.handle_fail));
            }

            uploadDiskModel.setState(90);
            uploadDiskModel.setRefDiskId(refDiskId);
            uploadDiskModel.save();
            // UploadFileBlockModel records for this local path are cleared only on this success
            // path, after the reference id is saved.
            UploadFileBlockModel.clear(uploadDiskModel.getLocalPath());

            Intent intent = new Intent(UPLOAD_SUCCESS_ACTION);
            intent.putExtra("model", uploadDiskModel);
            LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
            isSuccess = true;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            // A cancel returns quietly, with no state change and no rethrow. The finally block
            // still runs, but it skips the callbacks if cancelUpload flagged the list.
            if(e instanceof CancelException)
                return;
            if (e instanceof CustomException) {
                CustomException ce = (CustomException) e;
                uploadDiskModel.setStateMessage(ce.getMessage());
            }
            // Any other throwable, including non-Exception ones, marks the model 80, saves it and
            // is rethrown as is.
            uploadDiskModel.setState(80);
            uploadDiskModel.save();
            throw e;
        }finally {
            // Runs under the list's lock. Unless cancelUpload flagged the list, each listener in
            // it at that moment gets onSuccess or onFail, then onComplete.
            synchronized (progressListenerList){
                if(!progressListenerList.isCancel()){
                    for(ProgressListener listener : progressListenerList) {
                        if(isSuccess)
                            listener.onSuccess();
                        else
                            listener.onFail();
                        listener.onComplete();
                    }
                }
                // The entry is removed before waiters are woken, so a joined caller sees the upload
                // as ended. Until then isUploading keeps returning true for this key.
                uploadProgressMap.remove(key);
                progressListenerList.notifyAll();
            }
        }
    }

    /**
     * Downloads are tracked in FileDownloader's own map under the model's download key, not in
     * uploadProgressMap.
     */
    public boolean isDownloading(DownloadDiskModel downloadDiskModel){
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(downloadDiskModel.getDownloadKey());
        return fileDownloader != null;
    }

    /**
     * Subscribes the observer to a running download's progress subject. With no download for the
     * key it does nothing.
     */
    public void putDownloadProgress(DownloadDiskModel downloadDiskModel, Observer<ProgressInfo> subscriber){
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(downloadDiskModel.getDownloadKey());
        if(fileDownloader == null)
            return;
        fileDownloader.getDownloadSubject().subscribe(subscriber);
    }

    /**
     * Detaches a progress observer by disposing it; a null or already disposed observer is
     * ignored.
     */
    public void removeDownloadProgress(DisposableObserver<ProgressListener> subscriber){
        if(subscriber == null || subscriber.isDisposed())
            return;
        subscriber.dispose();
    }

    /**
     * Cancels through the FileDownloader registered for the key; a key with no running download is
     * ignored.
     */
    public void cancelDownload(DownloadDiskModel downloadDiskModel){
        String key = downloadDiskModel.getDownloadKey();
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(key);
        if(fileDownloader == null)
            return;
        fileDownloader.cancel();
    }

    /**
     * Passes no share model, so the request takes the own-file branch unless the model itself
     * holds a share link.
     */
    public void downloadFile(final DownloadDiskModel downloadDiskModel, Observer<ProgressInfo> subscriber) throws Exception {
        downloadFile(downloadDiskModel, null, subscriber);
    }

    /**
     * Passes the share model, which selects one of the share request shapes.
     */
    public void downloadShareFile(final DownloadDiskModel downloadDiskModel, final DiskShareModel diskShareModel, Observer<ProgressInfo> subscriber) throws Exception {
        downloadFile(downloadDiskModel, diskShareModel, subscriber);
    }

    /**
     * Builds a FileDownloader for the model's target and temp files and subscribes the observer to
     * download(). The overrides save the model's state (0 at start, 90 on success, 80 on failure),
     * keep the etag on the model, and broadcast start and completion.
     */
    public void downloadFile(final DownloadDiskModel downloadDiskModel, final DiskShareModel diskShareModel, Observer<ProgressInfo> subscriber) throws Exception {
        FileDownloader fileDownloader = new FileDownloader(downloadDiskModel.getDownloadKey(), downloadDiskModel.getFile(), downloadDiskModel.getTmpFile()){
            // Saves state 0 and broadcasts DOWNLOAD_START_ACTION, after the base start step has
            // run.
            @Override
            protected void downloadStart() {
                super.downloadStart();
                if(downloadDiskModel != null){
                    downloadDiskModel.setState(0);
                    downloadDiskModel.save();
                }
                Intent intent = new Intent(DOWNLOAD_START_ACTION);
                intent.putExtra("model", downloadDiskModel);
                LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
            }

            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
                return BaseDiskSdkClient.this.createHttpClientBuilder();
            }

            // There are three request shapes. An own file, with no share link and no share model,
            // posts fileId to the stream endpoint. A share model with a base URL posts shareId and a
            // JSON array holding one "F"-prefixed id. Every other case parses the share link. A
            // share model's password goes with either. Share requests always use the "F" prefix.
            @Override
            protected Request.Builder createRequestBuilder() throws Exception {
                Request.Builder reqBuilder = BaseDiskSdkClient.this.createRequestBuilder();
                FormBody.Builder body = new FormBody.Builder();
                if(TextUtils.isEmpty(downloadDiskModel.getShareLink()) && diskShareModel == null){//网盘文件下载
                    reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/stream/download"));
                    body.add("fileId", downloadDiskModel.getId());
                }else {
                    String baseUrl = "";
                    String shareLink = downloadDiskModel.getShareLink();
                    if(diskShareModel == null){//只有分享链接的下载
                        onlyShareLinkDownload(reqBuilder, body, baseUrl, shareLink, downloadDiskModel);
                    }else {//通过分享列表下载
                        baseUrl = diskShareModel.getBaseUrl();
                        if(baseUrl != null){
                            if(ATCompileUtil.IGNORE_DOMAIN){
                                reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/stream/share/download"));
                            }else {
                                reqBuilder.url(packDiskUrl(baseUrl, "openapi/stream/share/download"));
                            }
                            JSONArray files = new JSONArray();
                            files.put("F" + downloadDiskModel.getId());
                            // The share id falls back to the model's share link when the share
                            // model has none.
                            body.add("shareId", diskShareModel.getShareId() != null ? diskShareModel.getShareId() : downloadDiskModel.getShareLink());
                            body.add("fileId", files.toString());
                        }else {
                            onlyShareLinkDownload(reqBuilder, body, baseUrl, shareLink, downloadDiskModel);
                        }
                        if(diskShareModel.getPassword() != null)
                            body.add("password", diskShareModel.getPassword());
                    }
                }
                reqBuilder.post(body.build());
                return reqBuilder;
            }

            // The etag is stored on the download model and saved with it each time it changes.
            @Override
            protected String getEtag() {
                return downloadDiskModel.getEtag();
            }

            @Override
            protected void saveEtag(String etag) {
                downloadDiskModel.setEtag(etag);
                downloadDiskModel.save();
            }

            // If the first response carries an 's3-sign' header, its body stream is closed and the
            // file is fetched from that URL instead. The Range and If-Range values are copied from
            // the first response's headers. Either way, the final response is checked before it
            // goes back to the base class.
            @Override
            protected Response doRequest(OkHttpClient.Builder httpClientBuilder, Request.Builder requestBuilder, ObservableEmitter<? super ProgressInfo> subscriber) throws Exception {
                Response response = super.doRequest(httpClientBuilder, requestBuilder, subscriber);
                String s3_url = response.header("s3-sign");
                if(!TextUtils.isEmpty(s3_url)){
                    response.body().byteStream().close();
                    String range = response.header("Range");
                    String ifRange = response.header("If-Range");
                    Request.Builder s3requestContext = BaseDiskSdkClient.this.createRequestBuilder();
                    s3requestContext.url(s3_url);
                    // The storage request gets a skipAuthorization header, but it is still built
                    // by the subclass's request factory.
                    s3requestContext.addHeader("skipAuthorization", "1");
                    if(!TextUtils.isEmpty(range))
                        s3requestContext.addHeader("Range", range);
                    if(!TextUtils.isEmpty(ifRange))
                        s3requestContext.addHeader("If-Range", ifRange);
                    response = httpClientBuilder.build().newCall(s3requestContext.build()).execute();
                }
                checkResponseForDownload(response);
                return response;
            }

            // State 90 is saved before the base success step runs; downloadFail does the same with
            // state 80.
            @Override
            protected void downloadSuccess() {
                downloadDiskModel.setState(90);
                downloadDiskModel.save();
                super.downloadSuccess();
            }

            @Override
            protected void downloadFail() {
                downloadDiskModel.setState(80);
                downloadDiskModel.save();
                super.downloadFail();
            }

            // The completion broadcast goes out after the base end step, with the model as its
            // 'model' extra.
            @Override
            protected void downloadEnd() {
                super.downloadEnd();
                Intent intent = new Intent(DOWNLOAD_COMPLETE_ACTION);
                intent.putExtra("model", downloadDiskModel);
                LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
            }
        };
        fileDownloader.download().subscribe(subscriber);
    }

    /**
     * Derives the server and share id from a share link. baseUrl is a local copy, so assigning it
     * here does not change the caller's variable.
     */
    private void onlyShareLinkDownload(Request.Builder reqBuilder, FormBody.Builder body, String baseUrl, String shareLink, DownloadDiskModel downloadDiskModel) {
        String[] parts = shareLink.split("/");
        String shareId = "";
        if(parts.length > 3){//如果是带域名的链接，则取出域名和分享ID
            baseUrl = parts[0] + "//" + parts[2];
            shareId = parts[parts.length - 1];
        }
        if(ATCompileUtil.IGNORE_DOMAIN){
            reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/stream/share/download"));
        }else {
            // An empty baseUrl falls back to the configured disk server. When IGNORE_DOMAIN is
            // set, the link's host is not used.
            reqBuilder.url(packDiskUrl(baseUrl.length() > 0 ? baseUrl : ATCompileUtil.DISK_URL, "openapi/stream/share/download"));
        }
        JSONArray files = new JSONArray();
        files.put("F" + downloadDiskModel.getId());
        // If no id was parsed, the whole share link is sent as shareId.
        body.add("shareId", shareId.length() > 0 ? shareId : shareLink);
        body.add("fileId", files.toString());
    }

    /**
     * Fetches a preview of one file into saveDir under the download key 'preview_' plus the file
     * id. The response headers or MIME type decide the preview kind, and the file's
     * DiskPreviewModel row is updated before the body is handed on.
     */
    public void downloadPreview(String saveDir, String shareLink, DiskShareModel diskShareModel, final DiskModel diskModel, Observer<? super ProgressInfo> subscriber) throws Exception {
        // The target, temp and etag files sit side by side under saveDir, named by file id.
        // doRequest later points saveFile at a name with the real extension.
        final File file = new File(saveDir + "/" + diskModel.getId());
        final File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        final File etagFile = new File(file.getAbsolutePath() + ".etag");
        FileDownloader fileDownloader = new FileDownloader("preview_" + diskModel.getId(), file, tmpFile){
            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
                return BaseDiskSdkClient.this.createHttpClientBuilder();
            }

            @Override
            protected Request.Builder createRequestBuilder() throws Exception {
                Request.Builder reqBuilder = BaseDiskSdkClient.this.createRequestBuilder();
                FormBody.Builder data = new FormBody.Builder();
                // Every preview request sends support=wopi; doRequest handles a reply whose
                // preview-Type header is 'wopi'.
                data.add("support", "wopi");
                if(TextUtils.isEmpty(shareLink)) {
                    reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/stream/preview"));
                    data.add("fileId", diskModel.getId());
                } else {
                    String baseUrl = "";
                    if(diskShareModel == null){//分享链接下的文件预览
                        onlyShareLinkPreview(reqBuilder, data, baseUrl, shareLink, diskModel);
                    }else if(diskShareModel.getBaseUrl() != null){//分享列表中的文件预览
                        baseUrl = diskShareModel.getBaseUrl();
                        if(ATCompileUtil.IGNORE_DOMAIN) {
                            reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/stream/preview"));
                        }else {
                            reqBuilder.url(packDiskUrl(baseUrl, "openapi/stream/preview"));
                        }
                        data.add("fileId", diskModel.getId());
                        // In the share-list branch, the shareLink argument is sent unparsed as
                        // shareId, and the share model supplies the server and the password.
                        data.add("shareId", shareLink);
                        if(diskShareModel.getPassword() != null)
                            data.add("password", diskShareModel.getPassword());
                    }else {
                        onlyShareLinkPreview(reqBuilder, data, baseUrl, shareLink, diskModel);
                    }
                }
                reqBuilder.post(data.build());
                return reqBuilder;
            }

            // The etag lives in a sidecar file, not on a model. On the first fetch no such file
            // exists, so this returns null.
            @Override
            protected String getEtag() throws Exception {
                if(!etagFile.exists())
                    return null;
                return InputStreamUtil.readToEnd(new FileInputStream(etagFile));
            }

            @Override
            protected void saveEtag(String etag) throws Exception {
                InputStream is = new ByteArrayInputStream(etag.getBytes());
                InputStreamUtil.saveToFile(is, etagFile.getAbsolutePath());
            }

            // Records the kind of preview before the body is read. The DiskPreviewModel for the
            // file id is loaded or created, filled from the headers or MIME type, stamped with the
            // file's version and saved.
            @Override
            protected Response doRequest(OkHttpClient.Builder httpClientBuilder, Request.Builder requestBuilder, ObservableEmitter<? super ProgressInfo> subscriber) throws Exception {
                Response responseContext = super.doRequest(httpClientBuilder, requestBuilder, subscriber);
                DiskPreviewModel diskPreviewModel = DiskPreviewModel.getById(diskModel.getId());
                if(diskPreviewModel == null) {
                    diskPreviewModel = new DiskPreviewModel();
                    diskPreviewModel.setId(diskModel.getId());
                }

                try {
                    checkResponseForDownload(responseContext);
                    String previewType = responseContext.header("preview-Type");
                    // A 'wopi' preview stores the preview-url header as its local path and saves
                    // the body to id.wopi.
                    if ("wopi".equals(previewType)) {
                        String previewUrl = responseContext.header("preview-url");
                        diskPreviewModel.setPreviewType("wopi");
                        diskPreviewModel.setPreviewAble(true);
                        diskPreviewModel.setPreviewLocalPath(previewUrl);
                        saveFile = new File(saveDir + "/" + diskModel.getId() + ".wopi");
                    } else {
                        // The MIME checks run in order: subtype pdf, type image, subtype html,
                        // then type text, so text/html is recorded as 'html', not 'text'.
                        // image/png saves to saveDir/id.png with type 'image', and image/gif gets
                        // type 'gif'. Any other type throws file_not_preview.
                        MediaType mimeType = responseContext.body().contentType();
                        String ext;
                        if ("pdf".equals(mimeType.subtype())) {
                            ext = "pdf";
                            diskPreviewModel.setPreviewType("pdf");
                            diskPreviewModel.setPreviewAble(true);
                        } else if ("image".equals(mimeType.type())) {
                            ext = mimeType.subtype();
                            if ("gif".equals(ext))
                                diskPreviewModel.setPreviewType("gif");
                            else
                                diskPreviewModel.setPreviewType("image");
                            diskPreviewModel.setPreviewAble(true);
                        } else if ("html".equals(mimeType.subtype())) {
                            ext = "html";
                            diskPreviewModel.setPreviewType("html");
                            diskPreviewModel.setPreviewAble(true);
                        } else if ("text".equals(mimeType.type())) {
                            ext = mimeType.subtype();
                            diskPreviewModel.setPreviewType("text");
                            diskPreviewModel.setPreviewAble(true);
                        } else {
                            throw new CustomException(UITools.getLocaleTextResource(R.string.file_not_preview));
                        }
                        saveFile = new File(saveDir + "/" + diskModel.getId() + "." + ext);
                        diskPreviewModel.setPreviewLocalPath(saveFile.getAbsolutePath());
                    }
                    // The preview model is saved only once the response has passed every check
                    // above.
                    diskPreviewModel.setVersion(diskModel.getVersion());
                    diskPreviewModel.save();
                    return responseContext;
                }catch (Exception e){
                    ThrowableExtension.printStackTrace(e);
                    // On any failure the response is closed and the exception is rethrown after
                    // formatMessage, so the preview model is not saved.
                    responseContext.close();
                    CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.unknow_wrong));
                    throw e;
                }
            }

            // The sidecar etag file is deleted once the preview has downloaded successfully.
            @Override
            protected void downloadSuccess() {
                etagFile.delete();
                super.downloadSuccess();
            }

            @Override
            protected void downloadFail() {
                super.downloadFail();
            }

            // Answers false to the base class's zero-size check hook for previews.
            @Override
            protected boolean isCheckSizeZero() {
                return false;
            }
        };
        fileDownloader.download().subscribe(subscriber);
    }

    /**
     * Splits the link the same way as onlyShareLinkDownload but targets the preview endpoint. It
     * sends the plain file id with no 'F' prefix and builds no file array.
     */
    private void onlyShareLinkPreview(Request.Builder reqBuilder, FormBody.Builder data, String baseUrl, String shareLink, DiskModel diskModel) {
        String[] parts = shareLink.split("/");
        String shareId = "";
        if(parts.length > 3){//如果是带域名的链接，则取出域名和分享ID
            baseUrl = parts[0] + "//" + parts[2];
            shareId = parts[parts.length - 1];
        }
        if(ATCompileUtil.IGNORE_DOMAIN) {
            reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/stream/preview"));
        }else {
            reqBuilder.url(packDiskUrl(baseUrl.length() > 0 ? baseUrl : ATCompileUtil.DISK_URL, "openapi/stream/preview"));
        }
        data.add("fileId", diskModel.getId());
        data.add("shareId", shareId.length() > 0 ? shareId : shareLink);
    }

    /**
     * 获取回收站数据列表
     */
    public List<DiskModel> getListTrash(String dir, String classId, int offset, int limit) throws Exception {
        // Lists one page of the recycle bin. dir, minus one leading slash, is sent as type;
        // classId is sent only when non-empty.
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        String url = packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/trash/list");
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(url);
        urlBuilder.addQueryParameter("needAdminInfo", "1");
        // For example, '/Private' is sent as 'Private'.
        String dir1 = removeFirstChar(dir);
        urlBuilder.addQueryParameter("type", dir1);
        urlBuilder.addQueryParameter("bounds", getPageObj(offset, limit).toString());
        if(!TextUtils.isEmpty(classId)) {
            urlBuilder.addQueryParameter("classId", classId);
        }
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        JSONArray rows = JsonUtil.getJSONArray(new JSONObject(responseText), "rows");
        List<DiskModel> data = new ArrayList<>();
        for(int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DiskModel m = diskModelFromJson(row);
            data.add(m);
        }
        return data;
    }
    /**
     * Returns the raw system-info object. saveas reads its version, and getSortName2 maps it onto
     * a model.
     */
    public JSONObject getSystemInfo() throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/system/info"));
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        return new JSONObject(responseText);
    }

    public DiskSortNameModel getSortName2() throws Exception {
        JSONObject jsonObject = getSystemInfo();
        DiskSortNameModel  m = new DiskSortNameModel();
        ModelHelper.fill(m, jsonObject);
        return m;
    }

    public List<PublicListClassModel> getPublicListClass() throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/public/list_class"));
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        return PublicListClassModel.getModels(responseText);
    }
    /**
     * Restores entries from the trash, using the same D/F id prefixes as deleteFile.
     */
    public void restoreTrash(DiskModel ... diskModels) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/trash/restore"));
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        JSONArray files = new JSONArray();
        for(DiskModel diskModel : diskModels) {
            if("D".equals(diskModel.getType()))
                files.put("D" + diskModel.getId());
            else
                files.put("F" + diskModel.getId());
        }
        bodyBuilder.add("files", files.toString());
        reqBuilder.post(bodyBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
    }

    public void deleteTrash(DiskModel ... diskModels) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/trash/delete"));
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        JSONArray files = new JSONArray();
        for(DiskModel diskModel : diskModels) {
            if("D".equals(diskModel.getType()))
                files.put("D" + diskModel.getId());
            else
                files.put("F" + diskModel.getId());
        }
        bodyBuilder.add("files", files.toString());
        reqBuilder.post(bodyBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
    }

    /**
     * Empties the trash through the same endpoint as deleteTrash. Here 'files' is the dir string
     * without its leading slash, not a JSON array of ids.
     */
    public void clearTrash(String dir) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/trash/delete"));
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("files", removeFirstChar(dir));
        reqBuilder.post(bodyBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
    }

    /**
     * Asks the server which folder name to use under parentDirId and returns it unwrapped from its
     * JSON string form.
     */
    public String checkDirName(String parentDirId, String childDirName, String classId) throws Exception {
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/check_dir_name"));
        urlBuilder.addQueryParameter("parentDirId", parentDirId);
        urlBuilder.addQueryParameter("childDirName", childDirName);
        if(!TextUtils.isEmpty(classId)){
            urlBuilder.addQueryParameter("classId", classId);
        }
        reqBuilder.url(urlBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        String responseText = checkResponse(response);
        return formatStringResult(responseText);
    }

    /**
     * Creates a folder in two requests. The name first goes through checkDirName, and the server's
     * answer, not childDirName, is used in the path. An empty mode becomes 'skipExists'. For
     * parentDirPath '/a' and an answered name 'b', the path sent is '/a/b'.
     */
    public void mkdirs(String parentDirPath, String parentDirId, String childDirName, String mode, String classId) throws Exception {
        childDirName = checkDirName(parentDirId, childDirName, classId);
        mode = TextUtils.isEmpty(mode) ? "skipExists" : mode;
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/mkdirs"));
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("path", parentDirPath + "/" + childDirName);
        bodyBuilder.add("mode", mode);
        if(!TextUtils.isEmpty(classId)){
            bodyBuilder.add("classId", classId);
        }
        reqBuilder.post(bodyBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
    }

    /**
     * Moves from to to, with ondup defaulting to 'rename'. The FILE_MOVE_ACTION broadcast goes out
     * only after checkResponse passes, because a failure throws first.
     */
    public void move(String from, String to, String ondup) throws Exception {
        ondup = TextUtils.isEmpty(ondup) ? "rename" : ondup;
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/move"));
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("from", from);
        bodyBuilder.add("to", to);
        bodyBuilder.add("ondup", ondup);
        reqBuilder.post(bodyBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
        Intent intent = new Intent(FILE_MOVE_ACTION);
        intent.putExtra("from", from);
        intent.putExtra("to", to);
        LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
    }
    /**
     * Same as move but on the copy endpoint, and it sends the same FILE_MOVE_ACTION broadcast with
     * from and to.
     */
    public void copy(String from, String to, String ondup) throws Exception {
        ondup = TextUtils.isEmpty(ondup) ? "rename" : ondup;
        OkHttpClient.Builder httpClient = createHttpClientBuilder();
        Request.Builder reqBuilder = createRequestBuilder();
        reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/copy"));
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("from", from);
        bodyBuilder.add("to", to);
        bodyBuilder.add("ondup", ondup);
        reqBuilder.post(bodyBuilder.build());
        Call call = httpClient.build().newCall(reqBuilder.build());
        Response response = call.execute();
        checkResponse(response);
        Intent intent = new Intent(FILE_MOVE_ACTION);
        intent.putExtra("from", from);
        intent.putExtra("to", to);
        LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
    }
    /**
     * Strips one leading slash: '/abc' gives 'abc' and '//abc' gives '/abc'. A path without a
     * leading slash comes back unchanged.
     */
    public String removeFirstChar(String dir) {
        if(dir.startsWith("/")) {
            return dir.substring(1, dir.length());
        }
        return dir;
    }

    /**
     * The shared row mapper. It fills the model from the row, then from the row's permissions
     * object. A preview object can only narrow previewAble, never grant it. locked is true
     * whenever a 'locked' object is present, whatever it contains.
     */
    protected DiskModel diskModelFromJson(JSONObject row) throws JSONException, ClassNotFoundException {
        JSONObject permissions = JsonUtil.getJSONObject(row, "permissions");
        JSONObject preview = JsonUtil.getJSONObject(row, "preview");
        JSONObject locked = JsonUtil.getJSONObject(row, "locked");
        DiskModel m =  new DiskModel();
        ModelHelper.fill(m, row);
        ModelHelper.fill(m, permissions);
        if (preview != null) {
            m.setPreviewStatus(JsonUtil.getString(preview, "status"));
            boolean available = JsonUtil.getBoolean(preview, "available");
            boolean wopiSupport = JsonUtil.getBoolean(preview, "wopiSupport");
            // If previewAble is true after the fills, available false and wopiSupport true, it
            // stays true; with both flags false it becomes false. A false previewAble stays false.
            m.setPreviewAble(m.isPreviewAble() && (available || wopiSupport));
        }
        m.setLocked(locked != null ? true : false);
        return m;
    }

   /**
    * Like diskModelFromJson but with no previewAble narrowing and no locked flag; only
    * previewStatus is taken from the preview object.
    */
   protected DiskShareModel diskShareModelFromJson(JSONObject row) throws JSONException, ClassNotFoundException {
        JSONObject permissions = JsonUtil.getJSONObject(row, "permissions");
        JSONObject preview = JsonUtil.getJSONObject(row, "preview");
        DiskShareModel m =  new DiskShareModel();
        ModelHelper.fill(m, row);
        ModelHelper.fill(m, permissions);
        if (preview != null)
            m.setPreviewStatus(JsonUtil.getString(preview, "status"));
        return m;
    }

    /**
     * Permissions are filled only when the row has them.
     */
    protected DiskTeamModel diskTeamModelFromJson(JSONObject row) throws JSONException, ClassNotFoundException {
        JSONObject permissions = JsonUtil.getJSONObject(row, "permissions");
        DiskTeamModel m =  new DiskTeamModel();
        ModelHelper.fill(m, row);
        if(permissions != null)
            ModelHelper.fill(m, permissions);
        return m;
    }

    /**
     * A null object yields an empty DiskShareModel rather than null, so sendFile always has a
     * model to add.
     */
    protected DiskShareModel diskSendFileModelFromJson(JSONObject jsonObject) throws JSONException, ClassNotFoundException {
        DiskShareModel m =  new DiskShareModel();
        if(jsonObject != null)
            ModelHelper.fill(m, jsonObject);
        return m;
    }

    /**
     * Turns a response into its body text or an exception. A JSON object with a non-empty
     * 'message', or failing that a non-empty 'error', throws CustomException even on a 2xx status.
     * Otherwise a non-2xx status throws a plain Exception of code and body, such as '500 - '
     * followed by the text.
     */
    protected static String checkResponse(Response response) throws Exception {
        // This reads and consumes the body, so callers must use the returned text rather than the
        // response body.
        String responseText = response.body().string();
        try {
            JSONObject jsonObject = new JSONObject(responseText);
            // org.json's getString throws JSONException when the key is missing, and the handler
            // below swallows it. An object without 'message' therefore skips the 'error' check as
            // well. A JSON array body ends up in the same handler.
            String message = jsonObject.getString("message");
            if (!TextUtils.isEmpty(message))
                throw new CustomException(message);

            String error = jsonObject.getString("error");
            if (!TextUtils.isEmpty(error))
                throw new CustomException(error);
        }catch (CustomException e){
            ThrowableExtension.printStackTrace(e);
            throw e;
        }catch (JSONException e){//如果不是Json对象，有可能是数组，错误信息可以忽略
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (!response.isSuccessful())
            throw new Exception(response.code() + " - " + responseText);
        return responseText;
    }

    /**
     * Checks a download response without reading a successful body, so FileDownloader can still
     * stream it. A failed response is read for a 'message' to throw as CustomException; otherwise
     * the code and body text are thrown.
     */
    protected static void checkResponseForDownload(Response response) throws Exception {
        if (response.isSuccessful())
            return;
        String responseText = response.body().string();
        try {
            JSONObject jsonObject = new JSONObject(responseText);
            String message = jsonObject.getString("message");
            if (!TextUtils.isEmpty(message))
                throw new CustomException(message);
        }catch (CustomException e){
            ThrowableExtension.printStackTrace(e);
            throw e;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        throw new Exception(response.code() + " - " + responseText);
    }

    /**
     * Reads responseText as one JSON value by wrapping it in brackets, so the text "a/b" in quotes
     * becomes the string a/b. Endpoints that answer with a JSON string go through this.
     */
    public static String formatStringResult(String responseText){
        try {
            return new JSONArray("[" + responseText + "]").getString(0);
        } catch (JSONException e) {
            // Malformed text raises AssertionError, which is an Error, so it passes through the
            // catch (Exception) blocks in this class.
            throw new AssertionError();
        }
    }

    /**
     * Joins a root URL and an endpoint path. A leading slash is dropped from serverUrl, and an
     * absolute http URL in it is used as is. Backslashes become slashes, and a doubled
     * 'openapi/openapi' collapses to one segment, so a root that already ends in openapi still
     * works.
     */
    public static String packDiskUrl(String rootUrl, String serverUrl) {
        String url;
        // serverUrl must be non-empty, because charAt(0) throws on an empty string.
        if (serverUrl.charAt(0) == '/')
            serverUrl = serverUrl.substring(1, serverUrl.length());
        if (!HttpRequest.isStartWithHTTP(serverUrl))
            url = PathUtil.combine(rootUrl, serverUrl);
        else
            url = serverUrl;
        return url.replace("\\", "/").replace("openapi/openapi", "openapi");
    }

    /**
     * Returns the permissions object, or null if any step fails; the error is only printed.
     */
    public JSONObject getUserPermissions() {
        JSONObject jsonObject = null;
        try {
            OkHttpClient.Builder httpClient = createHttpClientBuilder();
            Request.Builder reqBuilder = createRequestBuilder();
            reqBuilder.url(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/perm/func/get_user_permissions"));
            Call call = httpClient.build().newCall(reqBuilder.build());
            Response response = call.execute();
            String responseText = checkResponse(response);
            jsonObject = new JSONObject(responseText);
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        return jsonObject;
    }

    /**
     * Lists organisations with fileNotEmpty and withDescendants both set true, and returns the raw
     * rows array, or null if any step throws.
     */
    public JSONArray getOrgLisg() {
        try {
            OkHttpClient.Builder httpClient = createHttpClientBuilder();
            Request.Builder reqBuilder = createRequestBuilder();
            HttpUrlBuilder urlBuilder = new HttpUrlBuilder(packDiskUrl(ATCompileUtil.DISK_URL, "openapi/org/list"));
            JSONObject filterJson = new JSONObject();
            filterJson.put("fileNotEmpty", true);
            filterJson.put("withDescendants", true);
            urlBuilder.addQueryParameter("filter", filterJson.toString());
            reqBuilder.url(urlBuilder.build());
            Call call = httpClient.build().newCall(reqBuilder.build());
            Response response = call.execute();
            String responseText = checkResponse(response);
            JSONObject jsonObject = new JSONObject(responseText);
            return  JsonUtil.getJSONArray(jsonObject, "rows");
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Pages the attention list for userId. A failure gives null, while a response with no rows
     * gives an empty list. Every returned model is forced to unlocked.
     */
    public List<DiskModel> getMyAttentionList(int offset, int limit, String userId, String orders) {
        try {
            OkHttpClient.Builder httpClient = createHttpClientBuilder();
            Request.Builder reqBuilder = createRequestBuilder();
            String url = packDiskUrl(ATCompileUtil.DISK_URL, "openapi/attention/list");
            HttpUrlBuilder urlBuilder = new HttpUrlBuilder(url);
            urlBuilder.addQueryParameter("options.dataLimitMode", "hasMore");
            urlBuilder.addQueryParameter("bounds", getPageObj(offset, limit).toString());
            urlBuilder.addQueryParameter("userId", userId);
            if(!TextUtils.isEmpty(orders))
                urlBuilder.addQueryParameter("orders", orders);
            reqBuilder.url(urlBuilder.build());
            Call call = httpClient.build().newCall(reqBuilder.build());
            Response response = call.execute();
            String responseText = checkResponse(response);
            JSONObject jsonObject = new JSONObject(responseText);
            JSONArray jsonArray =  JsonUtil.getJSONArray(jsonObject, "rows");
            if(jsonArray != null && jsonArray.length() > 0){
                List<DiskModel> diskModels = new ArrayList<>();
                for(int i = 0; i < jsonArray.length(); i++)  {
                    JSONObject diskObj = jsonArray.getJSONObject(i);
                    DiskModel diskModel = diskModelFromJson(diskObj);
                    diskModel.setLocked(false);
                    diskModels.add(diskModel);
                }
                return diskModels;
            }else {
                return new ArrayList<>();
            }
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Created from this client on the first call, then reused.
     */
    public DiskSdkService getDiskSdkService(){
        if(diskSdkService == null)
            diskSdkService = new DiskSdkService(this);
        return diskSdkService;
    }
}
