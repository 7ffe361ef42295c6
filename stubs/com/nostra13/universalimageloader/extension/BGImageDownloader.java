/* Stand-in for the maker's universal-image-loader extension (not served): the app's image downloader over the
 * served BaseImageDownloader. store://<fileId> images come from the file storage (FileStorageClient, a thumbnail
 * when a ThumbObject is the extra), newdisk://<id>[,<shareLink>] images from the network disk's preview stream;
 * everything else is handled by the served downloader. Also makes the app's default display options. */
package com.nostra13.universalimageloader.extension;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.atcompile.ATCompileUtil;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class BGImageDownloader extends BaseImageDownloader {

    public BGImageDownloader(Context context) {
        super(context);
    }

    public static DisplayImageOptions.Builder makeDisplayOptionBuilder() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        Scheme scheme = Scheme.ofUri(imageUri);
        if (scheme == Scheme.STORE)
            return getStreamFromStore(scheme.crop(imageUri), extra);
        if (scheme == Scheme.NEW_DISK)
            return getStreamFromNewDisk(scheme.crop(imageUri));
        return super.getStreamFromOtherSource(imageUri, extra);
    }

    protected InputStream getStreamFromStore(String fileId, Object extra) throws IOException {
        int maxHeight = 0;
        int maxWidth = 0;
        if (extra instanceof ThumbObject) {
            maxHeight = ((ThumbObject) extra).getMaxHeight();
            maxWidth = ((ThumbObject) extra).getMaxWidth();
        }
        Response response;
        try {
            response = FileStorageClient.getInstance().getFile(fileId, maxHeight, maxWidth);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return bodyStream(response);
    }

    /** newdisk://id[,shareLink]: the disk's preview stream (openapi/stream/preview). */
    protected InputStream getStreamFromNewDisk(String value) throws IOException {
        String[] items = value.split(",");
        FormBody.Builder form = new FormBody.Builder().add("fileId", items[0]);
        if (items.length > 1 && items[1].length() > 0 && !"null".equals(items[1]))
            form.add("shareId", items[1]);
        Request request = new Request.Builder()
                .url(RequestContext.packUrl(ATCompileUtil.DISK_URL, "openapi/stream/preview"))
                .post(form.build())
                .build();
        return bodyStream(CMOkHttpClientFactory.getGlobalOkHttpClient().newCall(request).execute());
    }

    protected static InputStream bodyStream(Response response) throws IOException {
        if (!response.isSuccessful() || response.body() == null) {
            int code = response.code();
            response.close();
            throw new IOException("image request failed: HTTP " + code);
        }
        return response.body().byteStream();
    }
}
