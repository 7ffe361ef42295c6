/*
 * Static helpers that open camera, picker and disk screens through BaseActivity's
 * startActivityForResult with an ActivityResultAction. They turn each result into
 * BlogResourceModel JSON objects and report back through a callback of (success, JSONArray,
 * message), with a non-OK result reported as (false, null, USER_CANCELLED). Selected local items
 * carry their path as their URL. uploadResourceFiles later rewrites those URLs, uploading local
 * files on an io thread and reporting progress and the final array on the Android main thread. The
 * static imageDefinition is written by selectImage and read during upload, so the latest selection
 * decides compression for every later upload.
 */
package bingo.weex.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.VideoPlayActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.file.NewDiskUnityUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.fragment.PhotographFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkResourceSelect
{
    /**
     * Message used for every non-OK activity result and for a missing or destroyed activity, so
     * callers can tell cancellation apart from a failure's exception message.
     */
    public static final String USER_CANCELLED = "User cancelled";

    /**
     * Shared by all callers: selectImage overwrites it from the picker's "imageDefinition" extra
     * (default 1). uploadResourceFiles compresses images with standard definition for 2 and high
     * definition for 1, and uploads the original for any other value.
     */
    public static int imageDefinition = 1;

    /**
     * Takes a photo through tryCapturePhoto and returns it as a one-element array holding an image
     * resource (type 0) whose local path doubles as its URL.
     */
    public static void capturePhoto(final BaseActivity activity, final Method.Action3<Boolean, JSONArray, String> callback)
    {

        tryCapturePhoto(activity, new Method.Action1<String>() {
            @Override
            public void invoke(String path) {
                // tryCapturePhoto passes null when the photo screen does not return OK, which
                // arrives here as a cancellation.
                if(TextUtils.isEmpty(path) && callback != null)
                {
                    callback.invoke(false, null, USER_CANCELLED);
                    return;
                }

                try
                {
                    File tmp = new File(path);
                    // Loading the file model and size may throw; any exception is reported through
                    // the callback with its message instead of a result.
                    FileModel fileModel = FileModel.loadFromFile(tmp);
                    BlogResourceModel resourceModel = new BlogResourceModel();
                    resourceModel.setResourceType(0);
                    resourceModel.setResourceLocal(path);
                    resourceModel.setResourceUrl(path);
                    resourceModel.setResourceDescription(fileModel.getFilename());
                    resourceModel.setResourceSize(FileUtil.getFileSize(tmp.length()));
                    resourceModel.setExtraInfo("{\"source\": \"storage\"}");
                    if(callback != null)
                    {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(resourceModel.parseToJsonObject());
                        callback.invoke(true, jsonArray, "");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if(callback != null)
                    {
                        callback.invoke(false, null, e.getMessage());
                    }
                }
                finally
                {
                    // Runs on success and failure alike, asking the media scanner to index the
                    // file at this path.
                    CMBaseApplication.Instance.sendBroadcast( new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                }
            }
        });

    }

    /**
     * Opens the multi-select picture picker. A null callback returns before anything is launched,
     * and a non-empty fileModels list is passed along as "fileData".
     */
    public static void selectImage(final BaseActivity activity, ArrayList<FileModel> fileModels, final Method.Action3<Boolean, JSONArray, String> callback)
    {
        if(callback == null) return;

        Intent intent = ModuleApiManager.getDiskApi().getPicSelectorIntent(activity);
        intent.putExtra("isMulit", true);
        intent.putExtra("isCollectEnable", false);
        if (fileModels != null && !fileModels.isEmpty()) {
            intent.putExtra("fileData", fileModels);
        }
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if(resultCode == Activity.RESULT_OK) {
                    // The picker returns its selection under the same "fileData" key; each path is
                    // reloaded from disk for its name and size.
                    ArrayList<FileModel> datalist = (ArrayList<FileModel>) data.getSerializableExtra("fileData");
                    // Saved for the next uploadResourceFiles call, which reads it to choose the
                    // compression.
                    imageDefinition = data.getIntExtra("imageDefinition", 1);

                    JSONArray jsonArray = new JSONArray();
                    for(FileModel model: datalist)
                    {
                        String path = model.getFilePath();
                        File tmp = new File(path);
                        FileModel fileModel = FileModel.loadFromFile(tmp);
                        BlogResourceModel resourceModel = new BlogResourceModel();
                        resourceModel.setResourceType(0);
                        resourceModel.setResourceLocal(path);
                        resourceModel.setResourceUrl(path);
                        resourceModel.setResourceDescription(fileModel.getFilename());
                        resourceModel.setResourceSize(FileUtil.getFileSize(tmp.length()));
                        resourceModel.setExtraInfo("{\"source\": \"storage\"}");
                        jsonArray.put(resourceModel.parseToJsonObject());
                    }
                    callback.invoke(true, jsonArray, "");
                }
                else
                {
                    callback.invoke(false, null, USER_CANCELLED);
                }

            }
        });
    }

    /**
     * Opens PhotographFragment with originals allowed and hands the listener the returned "path"
     * on OK, or null on any other result.
     */
    protected static void tryCapturePhoto(BaseActivity activity, final Method.Action1<String> captureListener)
    {
        Intent intent = NormalFragmentActivity.makeIntent(activity, PhotographFragment.class);
        intent.putExtra("isOriginEnable", true);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {

            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("path");
                    if(captureListener != null)
                        captureListener.invoke(path);
                } else {
                    if(captureListener != null)
                        captureListener.invoke(null);
                }
            }
        });
    }

    /**
     * Picks a single local file and reports it as a one-element array with type 3, rather than the
     * image type 0 used by the photo helpers.
     */
    public static void selectLocalFile(BaseActivity activity, final Method.Action3<Boolean, JSONArray, String> callback)
    {
        if(callback == null) return;

        Intent intent = ModuleApiManager.getDiskApi().getLocalChoiceIntent(activity);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if(resultCode == Activity.RESULT_OK)
                {
                    String path = data.getStringExtra("path");
                    File tmp = new File(path);
                    FileModel fileModel = FileModel.loadFromFile(tmp);
                    BlogResourceModel resourceModel = new BlogResourceModel();
                    resourceModel.setResourceType(3);
                    resourceModel.setResourceLocal(path);
                    resourceModel.setResourceUrl(path);
                    resourceModel.setResourceDescription(fileModel.getFilename());
                    resourceModel.setResourceSize(FileUtil.getFileSize(tmp.length()));
                    resourceModel.setExtraInfo("{\"source\": \"storage\"}");
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(resourceModel.parseToJsonObject());
                    callback.invoke(true, jsonArray, "");
                }
                else
                {
                    callback.invoke(false, null, USER_CANCELLED);
                }

            }
        });
    }


    public static void selectDiskFile(BaseActivity activity, final Method.Action3<Boolean, JSONArray, String> callback)
    {
        if(callback == null) return;
        // With the disk feature switched off at build time, the callback gets a failure at once
        // and no screen is opened.
        if (!ATCompileUtil.DISK_ENABLED) {
            callback.invoke(false, null, "disk not enable");
            return;
        }
        Intent intent = ModuleApiManager.getDisk2Api().makeSelectIntent(activity);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                try
                {
                    if(resultCode == Activity.RESULT_OK)
                    {
                        DiskModel diskModel = (DiskModel) data.getSerializableExtra("model");
                        // The file stays on the disk service and no local path is set. Its id is
                        // wrapped in the NEW_DISK scheme, which uploadResourceFiles later
                        // recognises and turns into a share link instead of an upload.
                        String diskUrl = ImageDownloader.Scheme.NEW_DISK.wrap(diskModel.getId());
                        String fileSize = FileUtil.getFileSize(diskModel.getSize());

                        BlogResourceModel resourceModel = new BlogResourceModel();
                        resourceModel.setResourceType(3);
                        resourceModel.setResourceDescription(diskModel.getName());
                        resourceModel.setResourceSize(fileSize);
                        resourceModel.setResourceUrl(diskUrl);
                        resourceModel.setExtraInfo("{\"source\": \"netDisk\"}");

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(resourceModel.parseToJsonObject());
                        callback.invoke(true, jsonArray, "");
                    }
                    else
                        callback.invoke(false, null, USER_CANCELLED);
                }
                catch (Throwable e)
                {
                    // Any failure, including a missing "model" extra, reaches the callback as a
                    // failure carrying the exception message.
                    e.printStackTrace();
                    callback.invoke(false, null, e.getMessage());
                }
            }
        });
    }


    /**
     * Uploads or resolves each resource in list order on an io thread. A null or empty list
     * returns null without calling either callback; otherwise the returned Disposable lets the
     * caller stop the work. Models are changed in place: order, URL, thumbnail and uploaded flag.
     */
    public static Disposable uploadResourceFiles(List<BlogResourceModel> selectFile, final Method.Action2<Integer, Integer> progressAction, final Method.Action3<Boolean, JSONArray, String> callback)
    {
        if(selectFile == null || selectFile.isEmpty()) {
            return null;
        }
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception
            {
                try {
                    for (int i = 0; i < selectFile.size(); i++) {
                        BlogResourceModel resourceModel = selectFile.get(i);
                        // The order is the list index, so the JSON result keeps the caller's
                        // ordering; e.g. the third entry gets order 2.
                        resourceModel.setResourceOrder(i);
                        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(resourceModel.getResourceUrl());
                        if(scheme == ImageDownloader.Scheme.NEW_DISK)
                        {
                            // For a disk URL, a share link is created through DiskSdkClient and
                            // combined with the id into the new URL. No progress index is emitted
                            // for this branch or for http and https entries.
                            String diskId = scheme.crop(resourceModel.getResourceUrl());
                            DiskModel diskModel = new DiskModel();
                            diskModel.setId(diskId);
                            diskModel.setType(resourceModel.getType());
                            diskModel.setShareAble(resourceModel.isShareable());
                            String shareLink = DiskSdkClient.getInstance().createShare(diskModel, null);
                            resourceModel.setResourceUrl(NewDiskUnityUtil.wrap(diskModel.getId(), shareLink));
                            resourceModel.setIsUploaded(true);
                        }
                        else if(scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS)
                        {
                            // already a remote resource, nothing to upload
                        }
                        else
                        {
                            String resourceLocal = resourceModel.getResourceLocal();
                            // A blank local path or a missing file skips the upload and leaves the
                            // URL unchanged, but the progress index below is still emitted.
                            if(!StringUtil.isNullOrWhiteSpace(resourceLocal))
                            {
                                File saveFile = new File(resourceLocal);
                                if(saveFile.exists()) {
                                    String name = saveFile.getName();
                                    // video: upload a generated thumbnail first
                                    if (resourceModel.getResourceType() == 1) {
                                        // For type 1, a thumbnail is generated natively from the
                                        // file and uploaded, and its full file id wrapped in the
                                        // STORE scheme becomes the resource thumb; the main file
                                        // is still uploaded afterwards.
                                        File thumb = VideoPlayActivity.getThumbFile2(saveFile.getAbsolutePath());
                                        MediaJNI.generateThumb2(saveFile.getAbsolutePath(), thumb.getAbsolutePath());
                                        PutFileResponseContext thumbResponseContext = FileStorageClient.getInstance().putFile(name, thumb, null, null, null);
                                        String thumbFileId = thumbResponseContext.getFullFileId();
                                        String thumbUrl = ImageDownloader.Scheme.STORE.wrap(thumbFileId);
                                        resourceModel.setResourceThumb(thumbUrl);
                                    }
                                    // image: compress according to the selected definition
                                    if (resourceModel.getResourceType() == 0) {
                                        // Only type 0 entries are compressed, according to the
                                        // shared imageDefinition. Compression may return a
                                        // different file, but the upload below still uses the
                                        // original name.
                                        if (imageDefinition == 2) {
                                            saveFile = BitmapUtils.compressStandardDefinition(saveFile);
                                        } else if (imageDefinition == 1) {
                                            saveFile = BitmapUtils.compressHighDefinition(saveFile);
                                        }
                                    }
                                    PutFileResponseContext responseContext = FileStorageClient.getInstance().putFile(name, saveFile, null, null, null);
                                    String fileId = responseContext.getFileId();
                                    // The main file's URL wraps getFileId in the STORE scheme,
                                    // while the thumbnail above uses getFullFileId.
                                    String url = ImageDownloader.Scheme.STORE.wrap(fileId);
                                    resourceModel.setResourceUrl(url);
                                    resourceModel.setIsUploaded(true);
                                }
                            }
                            // Reports the zero-based index; with three local files the progress
                            // consumer receives (0, 3), (1, 3) and (2, 3).
                            emitter.onNext(new Integer(i));
                        }
                    }

                    if (selectFile != null && selectFile.size() > 0) {
                        // After the loop, one JSONArray of every model, uploaded or not, is
                        // emitted; the consumer treats it as the success result.
                        JSONArray jsonResourceArray = new JSONArray();
                        for (BlogResourceModel model: selectFile) {
                            JSONObject object = model.parseToJsonObject();
                            jsonResourceArray.put(object);
                        }
                        emitter.onNext(jsonResourceArray);
                    }
                }
                catch (Exception e)
                {
                    // The first exception ends the loop and goes to the error consumer; entries
                    // handled before it keep their rewritten URLs.
                    emitter.onError(e);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Object>()
                {
                    @Override
                    public void accept(Object o) throws Exception
                    {
                        // Emissions are told apart by type: an Integer is a progress index and a
                        // JSONArray is the final result.
                        if (o instanceof Integer) {
                            if(progressAction != null) {
                                progressAction.invoke((Integer) o, selectFile.size());
                            }
                        } else if (o instanceof JSONArray) {
                            if(callback != null)
                                callback.invoke(true, (JSONArray) o, "");
                        }
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        if(callback != null) {
                            callback.invoke(false, null, throwable.getMessage());
                        }
                    }
                });
    }


    /**
     * Picks multiple files through the disk API's local file screen for multiType. A null or
     * destroyed activity is reported as a cancellation without opening anything.
     */
    public static void selectMultipleFile(final BaseActivity activity, int multiType, final Method.Action3<Boolean, JSONArray, String> callback)
    {
        if(activity == null || activity.isDestroyed())
        {
            if(callback != null)
            {
                callback.invoke(false, null, USER_CANCELLED);
            }
            return;
        }
        Intent intent = ModuleApiManager.getDiskApi().generateNewLocalFileIntent(activity, multiType);
        intent.putExtra("isMulti", true);
        activity.startActivityForResult(intent, activity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {

                if (resultCode == Activity.RESULT_OK) {
                    String[] paths = data.getStringArrayExtra("paths");

                    JSONArray jsonArray = new JSONArray();
                    for(String path: paths)
                    {
                        File tempFile = new File(path);

                        // decode only the bounds to tell images from other files
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, no bitmap is allocated; only the MIME type
                        // and dimensions are filled in when the file can be decoded as an image.
                        BitmapFactory.decodeFile(path, options);

                        BlogResourceModel resourceModel = new BlogResourceModel();
                        resourceModel.setResourceLocal(path);
                        resourceModel.setResourceUrl(path);
                        resourceModel.setResourceDescription(FileUtil.fileName(path));
                        // The size is set only for paths that exist on disk.
                        if(tempFile.exists())
                            resourceModel.setResourceSize(FileUtil.getFileSize(tempFile.length()));

                        // An entry is an image (type 0) only when the decoder reported a MIME type
                        // and a positive width and height; e.g. a PDF does not decode as a bitmap
                        // and becomes type 3.
                        if(!TextUtils.isEmpty(options.outMimeType) && options.outWidth > 0 && options.outHeight > 0)
                        {
                            resourceModel.setResourceType(0);
                            resourceModel.setExtraInfo("{\"source\": \"storage\"}");
                            jsonArray.put(resourceModel.parseToJsonObject());
                        }
                        else {
                            resourceModel.setResourceType(3);
                            resourceModel.setExtraInfo("{\"source\": \"storage\"}");
                            jsonArray.put(resourceModel.parseToJsonObject());
                        }
                    }
                    // The array keeps the order of the returned paths.
                    callback.invoke(true, jsonArray, "");
                } else {
                    callback.invoke(false, null, USER_CANCELLED);
                }
            }
        });
    }
}
