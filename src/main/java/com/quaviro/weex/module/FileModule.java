/*
 * Gives Weex script file operations: picking any openable file through the system picker, opening
 * a path in an external viewer, and reporting the app's external files directory or whether a path
 * exists. selectFile stores its callbacks in fields and launches the picker; onActivityResult
 * later turns the returned URI into a filesystem path and hands it to the stored success callback.
 * openFile builds a view intent whose URI comes from getUri and whose MIME type comes from the
 * content resolver or from the file extension.
 */
package com.quaviro.weex.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.util.Map;

public class FileModule extends WXModule {

  static final String TAG = "FileModule";
  /**
   * Request code matched in onActivityResult to recognise the picker's result.
   */
  static final int kSelectFileRequestCode = 10001;
  private static final String DEFFAULT_CHOOSER_TITLE = "打开文件";

  private JSCallback selectFileSuccess;
  private JSCallback selectFileError;


  @JSMethod(uiThread = true)
  public void selectFile(JSCallback success, JSCallback error) {
    selectFileSuccess = success;
    selectFileError = error;

    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);

    // selectFileError is invoked only here, when no app can handle the picker intent.
    try {
      ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, kSelectFileRequestCode);
    } catch (ActivityNotFoundException e) {
      if (selectFileError != null) {
        selectFileError.invoke("No file selector app installed.");
      }
    }
  }

  @JSMethod(uiThread = true)
  public void openFile(String path, @Nullable Map<String, Object> options, @Nullable JSCallback success, @Nullable JSCallback error) {

    if (TextUtils.isEmpty(path)) {
      if(error != null) {
        error.invoke("Empty uri.");
      }
      return;
    }

   File file = new File(path);

    // On API 24 and up this is a content URI from FileProvider with authority packageName plus
    // ".fileprovider", which must match a provider the app declares; below that it is a plain file
    // URI.
    Uri uri = getUri(file);

    String extension;
    String mimeType = "*/*";
    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
      mimeType = mWXSDKInstance.getContext().getContentResolver().getType(uri); //获得ContentProvider的媒体类型
    } else {
      MimeTypeMap mime = MimeTypeMap.getSingleton(); //获得MimeTypeMap对象
      String[] parts = uri.getLastPathSegment().split("\\.");
      if (parts.length > 0) {
        extension = parts[parts.length - 1];
        mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
      }
      if (mimeType == null) {
        mimeType = "*/*";
      }
    }

    Intent intent = new Intent();
    // NEW_TASK lets startActivity work from a non-Activity context; the read grant lets the viewer
    // open a FileProvider URI.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(android.content.Intent.ACTION_VIEW);
    intent.setDataAndType(uri, mimeType);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // 解析选项
    if (options != null) {
      Object showChooserObj = options.get("showChooser");
      // showChooser must be a Boolean and title a String for these casts; the chooser wraps the
      // intent built above.
      if (showChooserObj != null && (Boolean)showChooserObj) {
        Object titleObj = options.get("title");
        String title = titleObj != null ? (String)titleObj : DEFFAULT_CHOOSER_TITLE;
        intent = Intent.createChooser(intent, title);
      }
    }

    try {
      mWXSDKInstance.getContext().startActivity(intent);
      // success fires as soon as the viewer is launched, not when the user leaves it.
      if (success != null) {
        success.invoke(path);
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (error != null) {
        error.invoke(e.getMessage());
      }
    }
  }


  private Uri getUri(File file) {
    if (file == null) { return null; }
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      String packageName = mWXSDKInstance.getContext().getPackageName();
      uri = FileProvider.getUriForFile(mWXSDKInstance.getContext(), packageName + ".fileprovider", file);
    }
    else {
      uri = Uri.fromFile(file);
    }
    return uri;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == kSelectFileRequestCode) {
      String path = "";

      // Any result other than OK, including a cancel, leaves path empty, so the success callback
      // receives "" rather than the error callback firing.
      if (resultCode == Activity.RESULT_OK) {
        Uri uri = data.getData();
        path = getPathFromContentUri(mWXSDKInstance.getContext(), uri);
      }
      else if (resultCode == Activity.RESULT_CANCELED) {
        path = "";
      }

      if(selectFileSuccess != null ) {
        selectFileSuccess.invoke(path);
      }
    }
  }

  @JSMethod
  public void getAppDirectroy(JSCallback callback){
    // Returns the absolute path of the app-specific external files directory.
    String directory = mWXSDKInstance.getContext().getExternalFilesDir(null).getAbsolutePath();
    callback.invoke(directory);
  }

  @JSMethod
  public void exist(String path,JSCallback callback){
      File file = new File(path);
      callback.invoke(file.exists());
  }

  private static String getPathFromContentUri(Context context, Uri uri) {

    if ("content".equalsIgnoreCase(uri.getScheme())) {
      String[] projection = {"_data"};
      Cursor cursor = null;

      try {
        cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // MediaStore.Images.Media.DATA names the same "_data" column requested in the projection.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst()) {
          return cursor.getString(column_index);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }

    return null;
  }

}
