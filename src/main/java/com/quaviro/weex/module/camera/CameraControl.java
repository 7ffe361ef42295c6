/*
 * Wraps system capture, crop, gallery-selection, video, audio and compression flows behind a
 * single callback for one request. An action method launches an activity with a request code and,
 * for camera, crop and video, stores the target in resultUri and resultFile. The host activity
 * must pass its result to onActivityResult, which reads that file back, may chain into cropImage
 * or compressImage, and finishes through succ, cancle or fail. config is parsed once from the
 * caller's params, and its sourcePath and savePath are rewritten as a flow moves from capture to
 * crop to compression.
 */
package com.quaviro.weex.module.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.quaviro.weex.module.CameraModule;
import com.quaviro.weex.module.camera.ICameraResult.Code;
import com.quaviro.weex.module.camera.ICameraResult.Msg;
import com.quaviro.weex.module.camera.ICameraResult.Status;
import com.quaviro.weex.module.camera.imgselector.ImageLoad.PhotoSelectActivity;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.quaviro.weex.module.camera.ICameraResult.Code.ERROR_SAVE;
import static com.quaviro.weex.module.camera.ICameraResult.Code.ERROR_UNKNOWN;
import static com.quaviro.weex.module.camera.ICameraResult.Code.PARAMS_ERROR;
import static com.quaviro.weex.module.camera.ICameraResult.MSG;
import static com.quaviro.weex.module.camera.ICameraResult.RESULT;
import static com.quaviro.weex.module.camera.ICameraResult.STATUS;

/**
 * 调用系统能力执行界面的控制
 */

public class CameraControl {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult's switch, so
     * each must be distinct.
     */
    private static final int request_take_img = 0x7E;
    private static final int request_crop_img = 0x199;
    private static final int request_select_img = 0x2D9;
    private static final int request_take_video = 0x2E;
    private static final int request_take_audio = 0xA3;
    /**
     * Logs go under CameraModule's simple name, not this class's name.
     */
    private static final String TAG = CameraModule.class.getSimpleName();
    /**
     * 调用参数
     */
    public Map<String, Object> params;
    /**
     * 回调
     */
    public JSCallback callback;
    /**
     * 拍照、裁剪、录像的结果Uri
     */
    private Uri resultUri;
    /** The file behind resultUri (its uri may name a FileProvider root other than camera_photos). */
    private File resultFile;
    /**
     * 当前activity
     */
    private Activity activity;
    /**
     * config 配置
     */
    public Config config;

    /**
     * Logs every parameter key and value at error level, then keeps the activity used for
     * launching and the callback that receives the single result map.
     */
    public CameraControl(Activity activity, Map<String, Object> params, JSCallback callback) {
        for (String key : params.keySet()) {
            Log.e(TAG, "key=" + key);
            Log.e(TAG, "value=" + params.get(key));
        }
        this.activity = activity;
        this.params = params;
        this.callback = callback;
        // Field defaults in Config are replaced by this constructor, so a missing or mistyped
        // parameter gets the constructor's fallback instead.
        config = new Config(params);
    }

    /**
     * 拍照
     * 无需指定拍照后的存储路径
     */
    public void captureImage() {
        File file;

        // A caller-supplied savePath is created empty if missing; otherwise a cache file named
        // from the current time is used, for example 1494680366218.jpg.
        if (config.savePath != null) {
            file = getFile(config.savePath);
        } else {
            file = getCacheFile(System.currentTimeMillis() + ".jpg");
        }

        // resultFile is set here because onActivityResult reads its path when the camera returns,
        // since EXTRA_OUTPUT results carry no file path in the returned Intent.
        resultUri = getUri(resultFile = file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, resultUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Only the exact value "front" adds the facing extra; null or any other value leaves the
        // camera app's default.
        if (config.cameraDirection != null) {
            if (config.cameraDirection.equals("front")) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        }
        activity.startActivityForResult(intent, request_take_img);
    }

    /**
     * 裁剪
     * <p>
     * 需要指定裁剪前后路径
     */
    public void cropImage() {
        // An empty or missing sourcePath ends the request with PARAMS_ERROR (400) before any
        // activity starts.
        if (config.sourcePath == null || config.sourcePath.equals("")) {
            fail(PARAMS_ERROR, Msg.PARAMS_ERROR);
            return;
        }
        // Without a savePath the crop writes to a new timestamped cache file; when chained from a
        // capture, savePath equals sourcePath, so the crop overwrites the photo in place.
        if (config.savePath == null) {
            File file = getCacheFile(System.currentTimeMillis() + ".jpg");
            if (file != null) {
                config.savePath = file.getAbsolutePath();
            }
        }
        //源图片的Uri
        Uri uri = getUri(getFile(config.sourcePath));
        if (uri == null) {
            fail(PARAMS_ERROR, Msg.PARAMS_ERROR);
            return;
        }


        Intent intent = new Intent("com.android.camera.action.CROP"); //打开系统自带的裁剪图片的intent
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // The aspect ratio is only requested when both sides are non-zero, e.g. cropWidth 16 and
        // cropHeight 9 give aspectX 16 and aspectY 9.
        if (config.cropWidth != 0 && config.cropHeight != 0) {
            intent.putExtra("aspectX", config.cropWidth);
            intent.putExtra("aspectY", config.cropHeight);

        }
        // With return-data false the crop is expected in the EXTRA_OUTPUT file, which
        // onActivityResult reads through resultFile.
        intent.putExtra("return-data", false);
        intent.putExtra("crop", "true"); //支持裁剪

        resultUri = getUri(resultFile = getFile(config.savePath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, resultUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("noFaceDetection", true); // no face detection
        activity.startActivityForResult(intent, request_crop_img);
    }

    /**
     * 选择图片
     */
    public void selectImage() {
        // The selector gets the limit as "MaxNum" and answers with a "data" string list of uris,
        // handled in the request_select_img branch.
        Intent intent = new Intent(activity, PhotoSelectActivity.class);
        intent.putExtra("MaxNum", config.maxSelect);
        activity.startActivityForResult(intent, request_select_img);
    }

    /**
     * 拍摄视频
     */
    public void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        resultUri = getUri(resultFile = getCacheFile(System.currentTimeMillis() + ".mp4"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, resultUri);
        // A quality value of 1 asks the recorder for high quality; the video lands in a
        // timestamped .mp4 cache file.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        activity.startActivityForResult(intent, request_take_video);
    }

    /**
     * 录制音频
     */
    public void captureAudio() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // No output uri is supplied; the recorder returns its own uri in the result Intent, which
        // getAudioPath resolves.
        activity.startActivityForResult(intent, request_take_audio);

    }

    /**
     * 压缩图片
     */
    public void compressImage() {
        if (config.sourcePath == null || config.sourcePath.equals("")) {
            fail(PARAMS_ERROR, Msg.PARAMS_ERROR);
            return;
        }
        Bitmap bitmap = null;
        // Scales toward targetWidth and targetHeight, which stay -1 when not given.
        bitmap = ImageFactory.ratioCompressed(config.sourcePath, config.targetWidth, config.targetHeight);//按照目标大小等比例压缩

        // If scaling produced no bitmap, the full image is decoded so quality compression still
        // has input.
        if (config.quality != null) {
            if (bitmap == null) {
                bitmap = ImageFactory.getBitmap(config.sourcePath);
            }
            bitmap = ImageFactory.qualityCompressed(bitmap, config.quality);
        }
        try {

            // A null savePath becomes a new timestamped cache file, and that path is what succ
            // reports.
            File file = config.savePath == null ? getCacheFile(System.currentTimeMillis() + ".jpg") : null;

            if (file != null) {
                config.savePath = file.getAbsolutePath();
            }

            // Only FileNotFoundException is caught, mapping to ERROR_SAVE (103).
            ImageFactory.storeImage(bitmap, config.savePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fail(ERROR_SAVE, Msg.ERROR_SAVE);
            return;
        }
        succ(config.savePath);
    }

    /**
     * 压缩图片
     */
    public void compressImage(List<String> pathlist) {
        // Each selected image is scaled and quality-compressed the same way as the single-image
        // variant.
        for (String path : pathlist) {
            Bitmap bitmap = null;
            bitmap = ImageFactory.ratioCompressed(path, config.targetWidth, config.targetHeight);//按照目标大小等比例压缩
            if (config.quality != null) {
                if (bitmap == null) {
                    bitmap = ImageFactory.getBitmap(path);
                }
                bitmap = ImageFactory.qualityCompressed(bitmap, config.quality);
            }
            try {
                // The first failed save stops the loop with one fail callback; images already
                // processed stay overwritten.
                ImageFactory.storeImage(bitmap, path);//覆盖保存到原路径
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fail(ERROR_SAVE, Msg.ERROR_SAVE);
                return;
            }
        }
        succ(pathlist);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel for any request code sends the cancel result; any result code other than OK or
        // CANCELED sends nothing to the callback.
        if (resultCode == Activity.RESULT_CANCELED) {
            cancle();
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case request_select_img: {
                    if (data != null) {
                        ArrayList<String> uris = data.getStringArrayListExtra("data");
                        List<String> paths = new ArrayList<>();
                        if (uris != null) {
                            for (String str : uris) {
                                Log.e(TAG, "uri=" + getAbsolutePath(activity, Uri.parse(str)));
                                paths.add(getAbsolutePath(activity, Uri.parse(str)));
                            }
                        } else {
                            fail(ERROR_UNKNOWN, Msg.ERROR_UNKNOWN);
                            return;
                        }
                        // Only a single selection with isCrop set is cropped, in place, since
                        // source and save paths are the same file; multiple selections skip
                        // cropping.
                        if (paths.size() == 1 && config.isCrop) {
                            resultUri = getUri(resultFile = new File(paths.get(0)));
                            config.sourcePath = resultFile.getAbsolutePath();
                            config.savePath = resultFile.getAbsolutePath();
                            cropImage();
                        } else {
                            // isComprass is true when quality or either target size is set;
                            // otherwise the resolved paths are returned unchanged.
                            if (config.isComprass()) {
                                compressImage(paths);
                            } else {
                                succ(paths);
                            }
                        }
                    } else {
                        fail(ERROR_UNKNOWN, Msg.ERROR_UNKNOWN);
                    }
                    break;
                }
                case request_take_img:
                {
                    // Both paths point at the captured photo, so a later crop or compression
                    // rewrites that same file.
                    config.sourcePath = resultFile.getAbsolutePath();
                    config.savePath = resultFile.getAbsolutePath();
                    // Crop runs before compression: with both requested, cropImage starts, and
                    // compression happens when the crop result arrives in request_crop_img.
                    if (config.isCrop) {
                        cropImage();
                    } else if (config.isComprass()) {
                        compressImage();
                    } else {
                        succ(resultFile.getAbsolutePath());
                    }
                }
                break;
                case request_crop_img:
                {
                    // Reached after cropImage; resultFile now names the crop output, which becomes
                    // the compression input and output.
                    config.sourcePath = resultFile.getAbsolutePath();
                    config.savePath = resultFile.getAbsolutePath();
                    if (config.isComprass()) {
                        compressImage();
                    } else {
                        succ(resultFile.getAbsolutePath());
                    }
                }
                break;
                case request_take_audio: {
                    if (data == null) {
                        fail(ERROR_UNKNOWN, Msg.ERROR_UNKNOWN);
                    } else {
                        // The returned uri may be content or file based; getAudioPath turns it
                        // into a path, or null.
                        succ(getAudioPath(data.getData()));
                    }
                }
                break;
                case request_take_video:
                    // Video relies on the file chosen in captureVideo instead of the returned
                    // Intent.
                    succ(resultFile.getAbsolutePath());
                    break;
            }
        }
    }

    /**
     * 返回值处理方式
     *
     * @param uri
     */
    public void succ(Uri uri) {
        // The uri is converted to a filesystem path, which may be null for unsupported schemes.
        String path = getAbsolutePath(activity, uri);
        succ(path);
    }

    /**
     * 返回值处理方式
     *
     * @param uri
     */
    public void succ(String uri) {
        List<String> file_uri = new ArrayList<>();
        file_uri.add(uri);
        succ(file_uri);
    }

    /**
     * Builds status "success", code 100, an empty message and filePaths; with no callback the
     * result is dropped.
     */
    public void succ(List<String> file_uri) {
        Map<String, Object> result = new HashMap<>();
        result.put(STATUS, Status.SUCCESS);
        result.put(ICameraResult.CODE, Code.SUCCESS);
        result.put(MSG, Msg.SUCCESS);
        result.put(RESULT, file_uri);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 返回值处理方式，取消
     */
    public void cancle() {
        // Cancel reports status "cancel", code 200 and an empty filePaths list.
        List<String> file_uri = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        result.put(STATUS, Status.CANCEL);
        result.put(ICameraResult.CODE, Code.CANCEL);
        result.put(MSG, Msg.CANCEL);
        result.put(ICameraResult.RESULT, file_uri);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 返回值处理方式,失败
     */
    public void fail(int code, String msg) {
        // The caller's code and message are reported with status "fail" and an empty filePaths
        // list.
        List<String> file_uri = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        result.put(STATUS, Status.FAIL);
        result.put(ICameraResult.CODE, code);
        result.put(MSG, msg);
        result.put(ICameraResult.RESULT, file_uri);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * Null and non-content uris go to getAbsolutePath; content uris are looked up in MediaStore's
     * DATA column, returning the first row or null when there is no row.
     */
    private String getAudioPath(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return getAbsolutePath(activity, uri);
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * A missing file is created empty; an IOException is only logged and the File is still
     * returned, so callers get null only for a null path.
     */
    private File getFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            try {
                Log.e(TAG, "create file " + path + " is success->" + file.createNewFile());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "this file path is " + file.getAbsolutePath());
        return file;
    }

    /**
     * Internal storage is used when external storage isn't mounted; otherwise files go under the
     * external root in a folder named after the package with a temp subfolder.
     */
    private File getCacheFile(String picName) {
        String filePath;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            filePath = activity.getFilesDir().getPath();
        } else {
            filePath = Environment.getExternalStorageDirectory().getPath() + "/" + activity.getPackageName() + "/temp";
        }


        if (filePath == null) {
            return null;
        }

        File fileDir = new File(filePath);
        if (!fileDir.exists()) {
            // Directories and the empty file are created so the launched activity has an existing
            // target.
            fileDir.mkdirs();
        }

        File file = new File(filePath, picName);


        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * 获取一个uri
     *
     * @param file 相应的File
     * @return
     */
    private Uri getUri(File file) {
        if (file == null) {
            return null;
        }
        Uri uri;

        // On Android N and later, file uris in intents raise an exception, so a FileProvider uri
        // is built; the authority is the package name plus ".fileprovider".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Maps a uri back to a filesystem path; schemes other than null, file or content return null.
     */
    private static String getAbsolutePath(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }

        String data = null;
        final String scheme = uri.getScheme();
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // The text after the first "camera_photos" is appended to the external storage root,
            // e.g. .../camera_photos/1494680366218.jpg becomes that root followed by
            // /1494680366218.jpg.
            String uri_str = uri.toString();
            // 构造file列表，类似android://camera_photos/1494680366218.jpg
            String[] arr = uri_str.split("camera_photos");
            String partial_path = arr[1]; // /1494680366218.jpg
            // /storage/emulated/legacy-路径
            File external_storage = Environment.getExternalStorageDirectory();
            data = external_storage.getAbsolutePath() + partial_path;
        }
        return data;
    }



    /**
     * Typed view of the caller's parameters; onActivityResult and cropImage update sourcePath and
     * savePath as a flow continues.
     */
    public static class Config {

        String sourceType;
        /**
         * 摄像头方向
         */
        String cameraDirection = "front";
        /**
         * 压缩质量
         */
        Integer quality = null;
        /**
         * 是否裁剪
         */
        boolean isCrop = false;
        /**
         * 压缩目标宽高
         */
        int targetWidth = -1;
        int targetHeight = -1;
        boolean saveToPhotoAlbum = false;
        /**
         * imagePath
         */
        String sourcePath;
        /**
         * 存储路径
         */
        String savePath;
        /**
         * 裁剪宽高比例
         */
        int cropWidth = 0;
        int cropHeight = 0;

        /**
         * 最大可选张数
         */
        int maxSelect = 1;

        float Cutting;

        /**
         * For example, only targetWidth 800 makes this true, while no quality and both sizes at -1
         * make it false.
         */
        boolean isComprass() {
            return quality != null || targetHeight != -1 || targetWidth != -1;
        }

        /**
         * Each key must hold exactly the expected boxed type; a Double for quality, for instance,
         * fails the instanceof check and keeps the fallback.
         */
        public Config(Map<String, Object> params) {
            cameraDirection = params.get("cameraDirection") instanceof String ? (String) params.get("cameraDirection") : null;
            isCrop = params.get("isCrop") instanceof Boolean ? (boolean) params.get("isCrop") : false;
            quality = params.get("quality") instanceof Integer ? (int) params.get("quality") : null;
            targetWidth = params.get("targetWidth") instanceof Integer ? (int) params.get("targetWidth") : -1;
            targetHeight = params.get("targetHeight") instanceof Integer ? (int) params.get("targetHeight") : -1;
            sourcePath = params.get("sourcePath") instanceof String ? (String) params.get("sourcePath") : null;
            savePath = params.get("savePath") instanceof String ? (String) params.get("savePath") : null;
            maxSelect = params.get("maxSelect") instanceof Integer ? (int) params.get("maxSelect") : 1;
            cropWidth = params.get("cropWidth") instanceof Integer ? (int) params.get("cropWidth") : 0;
            cropHeight = params.get("cropHeight") instanceof Integer ? (int) params.get("cropHeight") : 0;

        }

    }
}
