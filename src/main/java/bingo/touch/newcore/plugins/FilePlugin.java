package bingo.touch.newcore.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.utils.GraphicsHelper;

import com.quaviro.sled.util.LogPrint;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePlugin extends ExCordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Unknown action names return true without answering the callback.
		if (action.equals("readAsString")) {
			readAsString(args, callbackContext);
		} else if (action.equals("writeAsString")) {
			writeAsString(args, callbackContext);
		} else if (action.equals("removeFile")) {
			deleteFile(args, callbackContext);
		} else if (action.equals("imageCompress")) {
			final JSONArray params = args;
			final CallbackContext cc = callbackContext;
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					imageCompress(params, cc);
				}
			});
		} else if (action.equals("getImageInfo")) {
			getImageInfo(args, callbackContext);
		} else if ("getFileUrl".equals(action)) {
			getFileUrl(args, callbackContext);
		}
		return true;
	}

	/**
	 * The text is decoded as GBK and its lines are joined with their terminators dropped, so
	 * "a\nb" yields "ab"; a missing path or a directory gives "Can not find the file."
	 */
	private void readAsString(JSONArray args, CallbackContext cc) {
		try {
			String econding = "GBK";
			String uri = args.getString(0);
			if (uri.startsWith("file://"))
				uri = uri.substring("file://".length());
			File file = new File(uri);
			if (file.exists() && file.isFile()) {
				InputStreamReader reader = new InputStreamReader(
						new FileInputStream(file), econding);
				BufferedReader bufferedReader = new BufferedReader(reader);
				String text = "";
				String lineText;
				while ((lineText = bufferedReader.readLine()) != null)
					text += lineText;
				cc.success(text);
				reader.close();
			} else {
				cc.error("Can not find the file.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			cc.error(e.getMessage());
		}
	}

	/**
	 * The content is encoded as GBK, and FileOutputStream without append replaces any existing
	 * contents; a missing parent directory throws and is reported as an error.
	 */
	private void writeAsString(JSONArray args, CallbackContext cc) {
		try {
			String econding = "GBK";
			String uri = args.getString(0);
			String content = args.getString(1);
			if (uri.startsWith("file://"))
				uri = uri.substring("file://".length());
			File file = new File(uri);
			if (!file.exists())
				file.createNewFile();
			FileOutputStream os = new FileOutputStream(file);
			os.write(content.getBytes(econding));
			cc.success("ok");
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			cc.error(e.getMessage());
		}
	}

	private void deleteFile(JSONArray args, CallbackContext cc) {
		try {
			String uri = args.getString(0);
			if (uri.startsWith("file://"))
				uri = uri.substring("file://".length());
			File file = new File(uri);
			if (file.exists()) {
				file.delete();
				cc.success("ok");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			cc.error(e.getMessage());
		}
	}

	@SuppressLint("NewApi")
	private void getImageInfo(JSONArray args, CallbackContext cc) {
		try {
			String imgPath = args.getString(0);
			if (imgPath == "") {
				cc.error("Can not find the image.");
				return;
			}
			if (imgPath.startsWith("file://"))
				imgPath = imgPath.substring("file://".length() + 1);
			File file = new File(imgPath);
			if (!file.exists()) {
				cc.error("Can not find the image.");
				return;
			}

			Bitmap imageBitmap = BitmapFactory.decodeFile(imgPath);

			JSONObject result = new JSONObject();
			result.put("width", imageBitmap.getWidth());
			result.put("height", imageBitmap.getHeight());
			result.put("size", imageBitmap.getByteCount());

			cc.success(result);
		} catch (JSONException e) {
			e.printStackTrace();
			cc.error(e.getMessage());
		}
	}

	/**
	 * Arguments come as one object: source is required, and isSaved defaults to true and
	 * returnType to "uri".
	 */
	private void imageCompress(JSONArray args, CallbackContext cc) {
		try {
			JSONObject params = args.getJSONObject(0);

			String imgPath = params.getString("source");
			String savePath = params.optString("savePath", "");
			String width = params.optString("width", "");
			String height = params.optString("height", "");
			boolean isSaved = params.optBoolean("isSaved", true);
			String returnType = params.optString("returnType", "uri");
			
			if (imgPath.startsWith("file://"))
				imgPath = imgPath.substring("file://".length() + 1);
			if (savePath.startsWith("file://"))
				savePath = savePath.substring("file://".length() + 1);
			File file = new File(imgPath);
			if (!file.exists()) {

				cc.error("Can not find the image.");

				return;
			}

			// The first decode with inJustDecodeBounds only fills opts with the dimensions and
			// allocates no pixels, so the sample size can be chosen before the real decode.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);

			// Both width and height must be given, or the screen size is used instead; non-numeric
			// values throw NumberFormatException, which the last catch reports.
			if (width.equals("") == false && height.equals("") == false)
				opts.inSampleSize = GraphicsHelper.calculateInSampleSize(opts,
						Integer.parseInt(width), Integer.parseInt(height));
			else {
				WindowManager wm = (WindowManager) cordova.getActivity()
						.getSystemService(Context.WINDOW_SERVICE);
				opts.inSampleSize = GraphicsHelper.calculateInSampleSize(opts,
						wm.getDefaultDisplay().getWidth(), wm
								.getDefaultDisplay().getHeight());
			}

			// The second decode applies inSampleSize to produce the reduced bitmap.
			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(imgPath, opts);

			if (isSaved == true && savePath != "")
				GraphicsHelper.saveBitmap(bitmap, savePath);
			if (returnType.equals("base64"))
				cc.success(bitmapToBase64(bitmap));
			else if (returnType.equals("uri"))
				cc.success(savePath);
		} catch (JSONException e) {
			e.printStackTrace();
			cc.error(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			cc.error(e.getMessage());
		}catch(Exception e){
			e.printStackTrace();
			cc.error(e.getMessage());
		}
	}

	// 图像进行Base64编码
	@SuppressLint("NewApi")
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
				baos.flush();
				baos.close();
				// ByteArrayOutputStream.close has no effect, so toByteArray still returns the
				// written bytes.
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// base64转化成位图
	@SuppressLint("NewApi")
	public static Bitmap base64ToBitmap(String base64Data) {
		byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private void getFileUrl(JSONArray args, CallbackContext callbackContext) {
		try {
			String myImageUrl = args.getJSONObject(0).getString("mediaUrl");

			Uri uri = Uri.parse(myImageUrl);
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor actualimagecursor = cordova.getActivity()
					.managedQuery(uri, proj, null, null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			actualimagecursor.moveToFirst();

			String img_path = actualimagecursor
					.getString(actual_image_column_index);
			File file = new File(img_path);
			Uri fileUri = Uri.fromFile(file);
			String fileName=null;
			if(!TextUtils.isEmpty(fileUri.toString()) && fileUri.toString().contains(".")){
				fileName=fileUri.toString().substring(fileUri.toString().lastIndexOf("/"));
				if(TextUtils.isEmpty(fileName) || !fileName.contains(".")){
					fileName=null;
				}
			}
			LogPrint.debug("fileUri", "fileUri:" + fileUri.toString());
			JSONObject resultObj = new JSONObject();
			resultObj.put("fileUri", fileUri.toString());
			// JSONObject.put with a null value removes the key, so fileName is simply absent when
			// no name was found.
			resultObj.put("fileName", fileName);
			callbackContext.success(resultObj);
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
}
