/*
 * Downloads one URL with the app's global OkHttp client and streams the body straight into a given
 * file, reporting the outcome as a boolean.
 */
package com.quaviro.sled.file;

import android.text.TextUtils;

import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloadUtil {
    
    /**
     * Returns true only when a 200 was written to the file in full. An empty url, a null file,
     * another status or an exception give false, and a file cut off partway is deleted.
     */
    public static boolean downloadImageFile(String url, File file){
        if(TextUtils.isEmpty(url) || file == null)
            return false;
         
        Response response = null;
        boolean result = true;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try{
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            
            // execute blocks until the server answers, so on Android this must run off the main
            // thread.
            Call call = CMOkHttpClientFactory.getGlobalOkHttpClient().newCall(request);    
            response = call.execute();
            int statusCode = response.code();
            if (statusCode == HttpURLConnection.HTTP_OK){
                inputStream = response.body().byteStream();
                long length = response.body().contentLength();
                if(inputStream != null){
                    // Opening the stream creates the file or truncates an existing one, so an
                    // earlier file at that path is replaced.
                    fileOutputStream = new FileOutputStream(file);
                    // 500 KB buffer; each pass writes only the ch bytes that the read actually
                    // filled.
                    byte[] buf = new byte[1024*500];
                    int ch = 0;
                    while((ch = inputStream.read(buf)) != -1){
                        fileOutputStream.write(buf, 0, ch);
                    }
                    fileOutputStream.flush();
                }
            }else{
                result = false;
            }
        }catch (Exception ex){
            ThrowableExtension.printStackTrace(ex);
            result = false;
            // The file is deleted only when it had been opened for writing, so a failure before
            // that leaves any existing file untouched.
            if(fileOutputStream != null) file.delete();
        }finally {

            // Each close sits in its own try, so one failing close does not skip the others; the
            // response is closed last to release its connection.
            try{
                if(fileOutputStream != null) fileOutputStream.close();
            }catch(Exception e){}

            try{
                if(inputStream != null) inputStream.close();
            }catch(Exception e){}

            try{
                if(response != null) response.close();
            }catch(Exception e){}
        }
        
        return result;
    }

}
