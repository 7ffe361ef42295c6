package bingo.touch.link;

import android.content.res.Resources;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFile {
	
	public static void downloadExec(String url, final TaskObject taskObject, File output, Method.Action1<Integer> action) throws Exception{
		LogPrint.error("BT","BT:" + url);
		InputStream is = null;
		int downloadFileSize = 0;
		int lastProgress = 0;
		
		
			if(url.startsWith("raw://")){
				Resources res = CMBaseApplication.Instance.getResources();
				String fileName = url.substring("raw://".length());
				// The raw resource is looked up by name in this application's package.
				int rawId = res.getIdentifier(fileName, "raw", CMBaseApplication.Instance.getPackageName());  
		        is = res.openRawResource(rawId);
			} else if(url.startsWith("assets://")){
				Resources res = CMBaseApplication.Instance.getResources();
				String fileName = url.substring("assets://".length());
		        is = res.getAssets().open(fileName);
			} else {
				OkHttpClient httpClient = CMOkHttpClientFactory.getGlobalOkHttpClient();
				Request.Builder reqBuilder = new Request.Builder().url(url); 
				
				Response response = httpClient.newCall(reqBuilder.build()).execute();
	            // A non-success status closes the response and throws with the status code.
	            if (!response.isSuccessful()) {
	                response.close();
	                throw new Exception("http statusCode:" + response.code());
	            }
				
	            is = response.body().byteStream();
			}
			FileOutputStream fos = null;
			try {
			fos = new FileOutputStream(output);  
			
			byte[] bytes = new byte[1024 * 1024];
			int len;
			int size = taskObject.getSize();  
			// Cancellation is checked after each read, so the chunk just read is not written and
			// the output file is left partial.
			while ((len = is.read(bytes)) != -1 && !taskObject.isCancel()) {
				fos.write(bytes, 0, len);
				downloadFileSize += len;
	            
	            if(size > 0){
	        		// The long cast keeps bytes × 100 from overflowing int; for example, 512 of
	        		// 2048 bytes gives 25, and more bytes than the declared size is capped at 100.
	        		int p = (int) ((long) downloadFileSize * 100 / size);
					if(p > 100)p = 100;
					
	        		// Only changes are reported, and since lastProgress starts at 0, a 0% value is
	        		// never sent.
	        		if(p != lastProgress && action != null){
	        			action.invoke(p);
	        			lastProgress = p;
	        		}
	        	}
			}
			
			} finally {
				// The nested finally closes the output even if closing the input throws.
				try {
					is.close();
				} finally {
					if (fos != null) fos.close();
				}
			}
			
	}

	/**
	 * Reads at most bufferSize bytes per call, so buffer must be at least that long; neither
	 * stream is closed here.
	 */
	public static void copyStream(InputStream is, OutputStream os, byte[] buffer, int bufferSize) throws IOException {
        try {
            while (true) {
                int count = is.read(buffer, 0, bufferSize);
                if (count == -1) {
                    break;
                }
                os.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw e;
        }
    }
}
