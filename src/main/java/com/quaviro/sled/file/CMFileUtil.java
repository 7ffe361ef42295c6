/*
 * Copies a file into the external DCIM/Camera folder under a generated name, asks the gallery to
 * pick up the copy, and returns the new path.
 */
package com.quaviro.sled.file;

import android.os.Environment;

import com.quaviro.sled.AppInit;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.io.FileUtil;

public class CMFileUtil {

	/**
	 * @param src            源文件路径
	 * @param type （2:保存视频; 其他:保存图片）
	 * @return 图库文件路径
	 * @throws CustomException
	 */
	public static String saveFileToGallery(String src, int type) throws CustomException {
		// Without mounted external storage it fails at once with a CustomException whose text
		// comes from a string resource.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			throw new CustomException(R.string.check_sdcard_environment);
		}
		String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		String dir = rootDir + "/DCIM/Camera";
		String destFile = dir + "/IMG_" + AppInit.fileNameGenerator.generate(src);
		// Only type 2 gets .mp4; every other value, unknown ones included, gets .jpeg.
		if(type == 2){
			destFile += ".mp4";
		}else {
			destFile += ".jpeg";
		}
		FileUtil.copyFile(src, destFile);

		// 通知相册刷新 
		FileUtil.updateGallery(BaseApplication.Instance, destFile);

		return destFile;
	}
}
