/*
 * Sends one block's temp file in a single PUT to the disk service, with the storage config id, the
 * block hash and the block size as query parameters. The body is wrapped so each write reports
 * progress and checks the shared cancel flag. The block's hash is returned once the response
 * passes the client's check.
 */
package com.quaviro.sdk.disk;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.model.S3ConfigModel;
import com.quaviro.sled.model.UploadFileBlockModel;
import com.quaviro.sled.util.Method;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.extension.HttpUrlBuilder;
import okhttp3.extension.ProgressRequestBody;

/**
 * Upload for a disk service with a direct connection (S3ConfigModel.isDirectConnection): as V1 (same
 * hash check, blocks, block and file submit), but each block's bytes go straight to the disk service
 * (PUT openapi/v2/block/upload?s3InfoId=&hash=&length=) instead of to S3 with a server signature.
 */
public class PutFileImplV2 extends PutFileImplV1 {

    public PutFileImplV2(BaseDiskSdkClient diskSdkClient, S3ConfigModel s3ConfigModel) {
        super(diskSdkClient, s3ConfigModel);
    }

    @Override
    protected String uploadToS3(UploadFileBlockModel uploadFileBlockModel, final Method.Action1<Long> byteProgressAction, final ProgressListenerList progressListenerList) throws Throwable {
        String fileHash = uploadFileBlockModel.getStrongHash();
        // The bytes come from the temp file prepared for this block.
        File file = new File(uploadFileBlockModel.getTempFilePath());

        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(diskSdkClient.packDiskUrl(ATCompileUtil.DISK_URL, "openapi/v2/block/upload"));
        urlBuilder.addQueryParameter("s3InfoId", s3ConfigModel.getId());
        urlBuilder.addQueryParameter("hash", fileHash);
        urlBuilder.addQueryParameter("length", "" + uploadFileBlockModel.getSize());

        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        RequestBody body = new ProgressRequestBody(fileBody) {
            // Bytes already passed to byteProgressAction for this request.
            long reported = 0;

            @Override
            public void progress(long len, long total) {
                // Throwing from inside the body write aborts the request mid-upload once another
                // thread sets cancel.
                if (progressListenerList.isCancel())
                    throw new CancelException();
                // progress gives a running total, so only the growth is forwarded: totals of 4096
                // then 10240 report 4096 then 6144, and a total that does not grow reports
                // nothing.
                if (byteProgressAction != null && len > reported)
                    byteProgressAction.invoke(len - reported);
                reported = len;
            }
        };

        // The builders come from the disk client, so its shared client and request settings apply.
        OkHttpClient.Builder httpClientBuilder = diskSdkClient.createHttpClientBuilder();
        Request.Builder reqBuilder = diskSdkClient.createRequestBuilder();
        reqBuilder.url(urlBuilder.build()).put(body);
        Response response = httpClientBuilder.build().newCall(reqBuilder.build()).execute();
        BaseDiskSdkClient.checkResponse(response);
        // The result is the block's own strong hash; nothing is taken from the reply.
        return fileHash;
    }
}
