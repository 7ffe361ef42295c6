package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.FileDocFragment;
import com.quaviro.sled.fragment.FilePicFragment;
import com.quaviro.sled.fragment.ImageBrowserFragment;
import com.quaviro.sled.fragment.ImageSelectorFragment;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.empty.EmptyApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Local file and picture API installed by DiskModule. The screens are the fragments of the file
 * package hosted by NormalFragmentActivity: ImageBrowserFragment (browse), ImageSelectorFragment
 * (pick pictures/videos), FileDocFragment (pick files: "paths", the first also as "path")
 * and FilePicFragment (pick pictures from the user image directory, "paths").
 */
public class DiskApi extends EmptyApi implements IDiskApi {
    /**
     * generateNewLocalFileIntent / generateGoLocalIntent type that opens the picture grid.
     */
    public static final int LOCAL_TYPE_PICTURE = 1;

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "Disk";
    }

    @Override
    public Intent getPicBrowserIntent(Context context, List<FileModel> list) {
        // ImageBrowserFragment takes its data from this stack when it starts.
        if (list != null)
            ImageBrowserFragment.fileDataStack.push(new ArrayList<FileModel>(list));
        return NormalFragmentActivity.makeIntent(context, ImageBrowserFragment.class);
    }

    @Override
    public Intent getPicSelectorIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, ImageSelectorFragment.class);
    }

    @Override
    public Intent getPicSelectorIntent(Context context, boolean isSelectVideoEnable) {
        Intent intent = getPicSelectorIntent(context);
        intent.putExtra(IMAGE_SELECTOR_EXTRA_IS_SELECT__VIDEO_ENABLE, isSelectVideoEnable);
        return intent;
    }

    @Override
    public void goLocalUpLoad(Context context, Activity act, int requestCode, int maxNum) {
        Intent intent = getPicSelectorIntent(context);
        intent.putExtra("max", maxNum);
        intent.putExtra("isMulit", maxNum > 1);
        act.startActivityForResult(intent, requestCode);
    }

    @Override
    public void goLocalChoice(Context context, Activity act, int requestCode, int maxNum) {
        // The callers (ChooseFilePlugin, LinkModule.chooseFile) pass 0 and then their own request
        // code, and wait for that code in onActivityResult: use it when requestCode is 0.
        int code = requestCode != 0 ? requestCode : maxNum;
        act.startActivityForResult(getLocalChoiceIntent(context), code);
    }

    @Override
    public Intent getLocalChoiceIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, FileDocFragment.class);
    }

    @Override
    public void goLocalSave(Context context, int type, String path) {
        // Copies the file into the public pictures (type 1) or downloads directory.
        File src = new File(path);
        File dir = Environment.getExternalStoragePublicDirectory(
                type == LOCAL_TYPE_PICTURE ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS);
        File dest = new File(dir, src.getName());
        boolean ok = false;
        try {
            dir.mkdirs();
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1)
                        out.write(buf, 0, len);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            ok = true;
            MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(context, ok ? dest.getAbsolutePath() : src.getName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void goLocalBrowse(Context context, int zoomImages) {
        // Browses the list last handed to getPicBrowserIntent, opened at index zoomImages.
        Intent intent = getPicBrowserIntent(context, null);
        intent.putExtra("currIndex", zoomImages);
        intent.putExtra("readOnly", true);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void goLocalSendMsg(Context context, Activity act, int requestCode, String selectPath, int selectPosition) {
        Intent intent = generateGoLocalIntent(context, 0, selectPath, selectPosition);
        act.startActivityForResult(intent, requestCode);
    }

    @Override
    public Intent generateNewLocalFileIntent(Context context, int requestCode) {
        // The argument is the kind of file to pick (callers pass 0 for any file).
        Class<?> fragment = requestCode == LOCAL_TYPE_PICTURE ? FilePicFragment.class : FileDocFragment.class;
        return NormalFragmentActivity.makeIntent(context, fragment);
    }

    @Override
    public Intent generateGoLocalIntent(Context context, int type, String path, int selectPosition) {
        Intent intent = generateNewLocalFileIntent(context, type);
        intent.putExtra("targetId", path);
        intent.putExtra("selectPosition", selectPosition);
        return intent;
    }
}
