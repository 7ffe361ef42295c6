/*
 * Reads files into byte arrays and writes bitmaps as PNG files to a fixed folder on external
 * storage. saveBitmap gets that folder from getDefaultPath, creates the folder and file when they
 * are missing, encodes the image through bitmap2Bytes, and then recycles the bitmap.
 */
package com.quaviro.sdk.share.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.quaviro.sdk.share.R;
import com.quaviro.sled.util.UITools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Description : [文件和目录的工具类]
 */
public class FileUtil {

    /**
     * 获取默认路径
     *
     * @return
     */
    public static String getDefaultPath() {
        // The path ends with a separator, so a file name can be appended directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "ShareDemo" + File.separator;
    }

    /**
     * 获取文件的byte[]数据
     *
     * @param path
     * @return
     */
    public static byte[] getFileByteArrData(String path) {
        // Stays null if reading fails, because it is only set after the whole read loop ends.
        byte[] data = null;
        File file = new File(path);
        // A path that doesn't exist returns null before any stream is opened.
        if (!file.exists())
            return null;
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream. Each chunk of up to 1024 bytes is appended
            // using the count actually read, so a short last chunk adds no stale bytes.
            while ((count = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
            data = baos.toByteArray();
            baos.flush();
            baos.close();
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * 存储Bitmap类型的图片到本地
     *
     * @param bm       图片数据
     * @param filename 图片名称
     */
    public static void saveBitmap(Bitmap bm, String filename) {
        // A null bitmap only prints a stack trace; nothing is saved.
        if (bm == null) {
            try {
                throw new Exception("the bitmap maybe null");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            String path = FileUtil.getDefaultPath();
            File folder = new File(path);
            // The File object can be built before its folder exists. The folder is created just
            // below.
            File file = new File(folder, filename);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // An existing file is not recreated but is still overwritten, because FileOutputStream
            // truncates it when opened.
            if (!file.exists()) {
                file.createNewFile();
                // Prints the file's absolute path after a localized label, but only when the file
                // was newly created.
                System.out.println(UITools.getLocaleTextResource(R.string.absoult_path_to_file)
                        + file.getAbsolutePath());

            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            byte[] bytes = FileUtil.bitmap2Bytes(bm);
            bos.write(bytes, 0, bytes.length);
            // The caller's bitmap is recycled after its bytes are written, so it can't be drawn
            // afterwards. This is skipped if an IOException happens earlier.
            bm.recycle();
            bos.flush();
            bos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法说明： bitmap转化为byte[]型数据
     *
     * @return byte[]
     */
    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 doesn't change the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }


}
