/*
 * Receives content shared into the app and passes it to the microblog module's share screen. A
 * user who is not logged in is sent to login instead. A file URI opened for viewing is shared as a
 * JSON file entry. Otherwise the shared text and stream URIs are read, each URI is resolved to a
 * real path, paths inside the app's data directory are dropped, and the text is shared with the
 * first remaining path.
 */
package com.quaviro.tweet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.RealPathUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.json.JSONObject;

public class SharedToWbActivity extends CMBaseActivity {

    protected IAuthApi authApi = ModuleApiManager.getAuthApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a login nothing is shared: the message fills a localized format with the app
        // name, the login screen opens and this activity finishes.
        if (!authApi.isLogin()) {
            String string = StringUtil.format(UITools.getLocaleTextResource(R.string.please_login_to_complete_share), UITools.getLocaleTextResource(R.string._app_name));
            Toast.makeText(this, string, Toast.LENGTH_LONG).show();
            ModuleApiManager.getAuthApi().goLoginActivity(this);
            finish();
            return ;
        }

        Intent intent = getIntent();
        String sharParam = null;

        try {
            // This case returns before the send handling below, so a viewed file never reaches the
            // text and stream logic.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && "file".equals(intent.getScheme())) {
                Uri uri = intent.getData();
                File file = new File(Uri.decode(uri.getPath()));
                // Files that resolve into the app's data directory are not shared; the activity
                // just finishes.
                if (isPrivateFile(file)) {
                    finish();
                    return ;
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "file");
                jsonObject.put("title", FileUtil.fileName(file.getAbsolutePath()));
                jsonObject.put("content", file.getAbsoluteFile());
                jsonObject.put("isLocalFile", true);
                sharParam = jsonObject.toString();
                ModuleApiManager.getMicroblogApi().shareToWb(this, sharParam, null);
                return ;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ;
        }

        String action = intent.getAction();
        String type = intent.getType(); // 获取Intent的 type 类型
        MimeType mimeType = null;
        try {
            // An unparsable type leaves mimeType null, so neither send branch below collects
            // stream URIs and only the text is shared.
            mimeType = new MimeType(type);
        } catch (MimeTypeParseException e) {
            e.printStackTrace();
        }

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);  // 获取分享的文本信息
        String imagePath = null;

        List<Uri> imageUriList = new ArrayList<Uri>();  // 声明一个集合，用来存储所有被分享的 uri
        if (Intent.ACTION_SEND.equals(action) && mimeType != null ) { // 如果只是单个文件的分享
            Bundle extras = intent.getExtras();

            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = (Uri)extras.get(Intent.EXTRA_STREAM);  // 获取单个文件 uri
                imageUriList.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mimeType!= null) {  // 如果是分享多个文件
            ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            imageUriList.addAll(uriList);
        }

        List<String> pathList = new ArrayList<String>();
        for (Uri uri : imageUriList) {
            // A URI whose real path cannot be resolved (null) skips the private check and is still
            // added as null.
            String realPath = RealPathUtil.getRealPath(uri);
            if (realPath != null && isPrivateFile(new File(realPath))) {
                continue;
            }
            pathList.add(realPath);
        }

        LogPrint.debug(getClass().getName(), String.format("mimeType:%s ,text:%s ,paths:%s", mimeType, text, pathList));

        // Only the first collected path is shared, so a multiple send passes just one image; with
        // no path, imagePath (still null) is passed.
        ModuleApiManager.getMicroblogApi().shareToWb(this,
                            text,
                            pathList != null && pathList.size() > 0 ? pathList.get(0) : imagePath //多图分享每次只分享一张图片
        );
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved first. With
     * dataDir /data/data/app, both that directory and /data/data/app/files/a.jpg count as private,
     * while /data/data/apple/a.jpg does not, because a separator is appended before the prefix
     * test. If either path cannot be resolved, the file counts as private.
     */
    private boolean isPrivateFile(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
}
