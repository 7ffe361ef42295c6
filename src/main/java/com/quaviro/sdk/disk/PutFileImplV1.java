/*
 * Uploads a local file to the disk service in one of two ways: by referencing a server file that
 * has the same content hash, or by cutting the file into 5 MiB blocks that are sent to S3 and then
 * named in a final submit. upload hashes the file and asks findByHash for a match. On a miss,
 * fileBlockListSubmit gets block records from getBlockInfo, which reuses saved records or rebuilds
 * them with initFileBlock. Each unfinished block then goes through uploadToS3 and fileBlockSubmit
 * before fileSubmit creates the file. Block records are stored through UploadFileBlockModel and
 * looked up by local path, so blocks finished in an earlier run are skipped. One
 * ProgressListenerList is shared by every stage; it is polled for cancellation and fed byte totals
 * and speed.
 */
package com.quaviro.sdk.disk;

import android.text.TextUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.Signer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.util.Mimetypes;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.S3ConfigModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.model.UploadFileBlockModel;
import com.quaviro.sled.model.UploadSigninModel;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.ProgressListener;
import com.google.gson.extension.GsonFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CheckedInputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.extension.HttpUrlBuilder;

import org.apaches.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class PutFileImplV1 implements IPutFile {
    /**
     * Block size in bytes: 5 * 1024 * 1024 = 5,242,880. initFileBlock cuts the source into parts
     * of this size, except the last part, which holds the remainder.
     */
    protected static final long FILE_BLOCK_SIZE = 5 * 1024 * 1024;

    /**
     * Supplies the HTTP client and request builders, the service URLs and the temp directory where
     * block files are written.
     */
    protected BaseDiskSdkClient diskSdkClient;
    /**
     * Provides the S3 bucket, the endpoint, an optional server-side encryption value and the id
     * sent when asking for an upload signature.
     */
    protected S3ConfigModel s3ConfigModel;

    public PutFileImplV1(BaseDiskSdkClient diskSdkClient, S3ConfigModel s3ConfigModel) {
        this.diskSdkClient = diskSdkClient;
        this.s3ConfigModel = s3ConfigModel;
    }

    /**
     * Returns the formatted server result of the final submit. When the server already holds a
     * file with the same content hash, only a reference submit is made and no file bytes are sent;
     * otherwise the block path runs.
     */
    public String upload(final UploadDiskModel uploadDiskModel, final ProgressListenerList progressListenerList) throws  Throwable{
        File file = new File(uploadDiskModel.getLocalPath());
        // Hashing reads the whole file twice (MD5 and SHA-1), so cancellation is checked only
        // after it finishes, not during it.
        String fileHash = getFileHash(file);

        if(progressListenerList.isCancel())
            throw new CancelException();

        // A null result means the service returned an empty body, so there is no match. Otherwise
        // the "id" and "version" fields identify the existing file to reference.
        JSONObject response = findByHash(fileHash);
        if(response != null) {
            String ref_disk_id = response.getString("id");
            int version = response.getInt("version");
            return fileSubmit(uploadDiskModel, ref_disk_id, version);
        }else{
            return fileBlockListSubmit(uploadDiskModel, progressListenerList);
        }
    }

    protected String fileBlockListSubmit(final UploadDiskModel uploadDiskModel, final ProgressListenerList progressListenerList) throws Throwable{
        Object[] fileBlockList = getBlockInfo(uploadDiskModel, progressListenerList);

        // getBlockInfo packs both lists into an Object array, so these unchecked casts depend on
        // its order: index 0 holds blocks still to send and index 1 holds blocks already done.
        List<UploadFileBlockModel> unFinishedList = (List<UploadFileBlockModel>) fileBlockList[0];
        List<UploadFileBlockModel> finishedList = (List<UploadFileBlockModel>) fileBlockList[1];

        // Running byte total shared with the progress callback. It starts at the sum of the
        // finished block sizes, so a resumed upload reports progress against the full file size;
        // for example, two finished 5 MiB blocks make it start at 10,485,760.
        final OObject<Long> transferred = new OObject<>(0L);

        for(UploadFileBlockModel uploadFileBlockModel : finishedList) {
            transferred.set(transferred.get()  + uploadFileBlockModel.getSize());
        }

        for(final UploadFileBlockModel uploadFileBlockModel : unFinishedList) {
            if(progressListenerList.isCancel())
                throw new CancelException();

            final ProgressListenerList finalProgressListenerList = progressListenerList;
            // The callback gets byte counts as uploadToS3 reads the block, or the whole block size
            // at once if the server reports the block already exists. It forwards the running
            // total and the file size to every listener.
            uploadToS3(uploadFileBlockModel, new Method.Action1<Long>() {
                long addup = 0;
                long lastWriteTime = System.currentTimeMillis();
                @Override
                public void invoke(Long count) {
                    transferred.set( transferred.get() + count);
                    for(ProgressListener progressListener : finalProgressListenerList){
                        progressListener.progressTransferred(transferred.get(), uploadDiskModel.getSize());
                    }
                    addup += count;

                    // Speed is recomputed only once more than 1000 ms have passed since the last
                    // sample: bytes added since then, times 1000, divided by the elapsed
                    // milliseconds. For example, 3,000,000 bytes over 1,500 ms gives 2,000,000
                    // bytes per second; both counters then restart.
                    long now = System.currentTimeMillis();
                    long distanceTime = now - lastWriteTime;
                    if(distanceTime == 0)
                        distanceTime = 1;
                    if(distanceTime > 1000) {
                        finalProgressListenerList.setSpeed(addup * 1000 / distanceTime);
                        for(ProgressListener progressListener : finalProgressListenerList){
                            progressListener.onSpeed(finalProgressListenerList.getSpeed());
                        }
                        lastWriteTime = now;
                        addup = 0;
                    }
                }
            }, progressListenerList);
            // The block's metadata is posted only after S3 has accepted its bytes. Its record is
            // then saved with state 90, replacing the state 0 set by initFileBlock.
            fileBlockSubmit(uploadFileBlockModel);
            uploadFileBlockModel.setState(90);
            uploadFileBlockModel.save();
        }
        // The block ids for the final submit come from the stored list for this local path, not
        // from the two in-memory lists.
        List<UploadFileBlockModel> uploadFileBlockModelList = UploadFileBlockModel.getList(uploadDiskModel.getLocalPath());

        return fileSubmit(uploadDiskModel, uploadFileBlockModelList);
    }

    /**
     * Reference submit: asks the service to create the target file from an existing file's id and
     * version instead of uploaded data. It also sends the size, content hash, ondup setting and
     * target path.
     */
    protected String fileSubmit(UploadDiskModel uploadDiskModel, String ref_disk_id, int version)throws Throwable{
        OkHttpClient.Builder httpClientBuilder = diskSdkClient.createHttpClientBuilder();
        Request.Builder reqBuilder = diskSdkClient.createRequestBuilder();
        reqBuilder.url(diskSdkClient.packDiskUrl(ATCompileUtil.DISK_URL, "openapi/stream/upload"));

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("same_file_id", ref_disk_id);
        builder.add("same_file_version", "" + version);
        builder.add("file_size", "" + uploadDiskModel.getSize());
        // The content hash is recomputed from disk here rather than passed in, which reads the
        // whole file twice more.
        builder.add("file_hash", getFileHash(new File(uploadDiskModel.getLocalPath())));
        builder.add("ondup", uploadDiskModel.getOndup());
        // The target path joins the target directory and the file name with '/'.
        builder.add("path", PathUtil.combineWithSeparator('/', uploadDiskModel.getTargetDir(), uploadDiskModel.getName()));
        reqBuilder.post(builder.build());

        OkHttpClient okHttpClient = httpClientBuilder.build();
        Response response = okHttpClient.newCall(reqBuilder.build()).execute();

        String involkeResponse = BaseDiskSdkClient.checkResponse(response);
        return BaseDiskSdkClient.formatStringResult(involkeResponse);
    }

    /**
     * Block-list submit: the block ids are sent in list order as one space-separated
     * uploaded_chunks value, so three blocks become "id1 id2 id3". The other fields match the
     * reference submit.
     */
    protected String fileSubmit(UploadDiskModel uploadDiskModel, List<UploadFileBlockModel> uploadFileBlockModelList) throws Throwable{
        List<String> block_ids = new ArrayList<>();
        for(UploadFileBlockModel uploadFileBlockModel : uploadFileBlockModelList) {
            block_ids.add(uploadFileBlockModel.getBlockId());
        }

        OkHttpClient.Builder httpClientBuilder = diskSdkClient.createHttpClientBuilder();
        Request.Builder reqBuilder = diskSdkClient.createRequestBuilder();
        reqBuilder.url(diskSdkClient.packDiskUrl(ATCompileUtil.DISK_URL, "openapi/stream/upload"));

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("file_size", "" + uploadDiskModel.getSize());
        builder.add("file_hash", getFileHash(new File(uploadDiskModel.getLocalPath())));
        builder.add("uploaded_chunks", ArrayUtil.join(block_ids, " "));
        builder.add("ondup", uploadDiskModel.getOndup());
        builder.add("path", PathUtil.combineWithSeparator('/', uploadDiskModel.getTargetDir(), uploadDiskModel.getName()));
        reqBuilder.post(builder.build());

        OkHttpClient okHttpClient = httpClientBuilder.build();
        Response response = okHttpClient.newCall(reqBuilder.build()).execute();

        String involkeResponse = BaseDiskSdkClient.checkResponse(response);
        return BaseDiskSdkClient.formatStringResult(involkeResponse);
    }

    /**
     * Decides whether the saved block records for this local path can be reused or must be rebuilt
     * from the file.
     */
    protected Object[] getBlockInfo(UploadDiskModel uploadDiskModel, ProgressListenerList progressListenerList) throws IOException {
        File sourceFile = new File(uploadDiskModel.getLocalPath());
        //带其本地路径获取上传文件块列表
        List<UploadFileBlockModel> unFinishedList = UploadFileBlockModel.getUnFinishedList(uploadDiskModel.getLocalPath());
        //判断是否文件是否只用过，没有进行初始化文件块
        boolean reinitBlock = false;
        // A rebuild is needed when no unfinished records exist or the file's modification time
        // differs from the one in the upload model. The loop below also forces one if any
        // unfinished block's temp file fails FileUtil.isValid.
        if(unFinishedList.isEmpty() || uploadDiskModel.getLastModified() != sourceFile.lastModified()){
            reinitBlock = true;
        }
        //文件块是否在临时文件目录中存在
        for(UploadFileBlockModel uploadFileBlockModel : unFinishedList) {
            File blockFile = new File(uploadFileBlockModel.getTempFilePath());
            if (!FileUtil.isValid(blockFile)) {
                reinitBlock = true;
                break;
            }
        }
        //重新按实际文件大小进行文件块初始化
        if(reinitBlock) {
            // initFileBlock calls UploadFileBlockModel.clear for the path before creating new
            // records. The finished list queried afterwards therefore reflects the state after any
            // rebuild.
            unFinishedList = initFileBlock(uploadDiskModel.getLocalPath(), progressListenerList);
        }
        //查询已经完成的文件块列表
        List<UploadFileBlockModel> finishedList = UploadFileBlockModel.getFinishedList(uploadDiskModel.getLocalPath());

        // Position matters here: callers cast element 0 as the unfinished list and element 1 as
        // the finished list.
        return new Object[]{unFinishedList, finishedList};
    }

    //提前按照分块的大小进行了文件分割,准备上传的文件块
    protected List<UploadFileBlockModel> initFileBlock(String sourceFilePath, ProgressListenerList progressListenerList) throws IOException {
        //清理分区信息和保存的文件分区
        UploadFileBlockModel.clear(sourceFilePath);
        //准备要上传的文件分区信息
        List<UploadFileBlockModel> uploadFileBlockModelList = new ArrayList<>();
        //读取源文件
        File sourceFile = new File(sourceFilePath);
        //计算最终要生成文件区块的个数
        int blockCount = (int) ((sourceFile.length() + FILE_BLOCK_SIZE - 1) / FILE_BLOCK_SIZE);
        //计算源文件Hash
        String sourceFileHash = getFileHashSha256(sourceFile);

        // The block count rounds up. A 12 MiB file gives (12,582,912 + 5,242,879) / 5,242,880 = 3
        // blocks of 5, 5 and 2 MiB, exactly 10 MiB gives 2, and an empty file gives 0 with no
        // parts written. One input stream serves every block, so each part continues where the
        // previous one stopped.
        InputStream fileInputStream = new FileInputStream(sourceFile);
        try {
            //逐个文件块处理
            for (int n = 0; n < blockCount; n++) {
                // Cancellation is checked before each part. A cancel here leaves the part files
                // already written on disk but saves no records, because records are saved only
                // after the loop.
                if(progressListenerList.isCancel())
                    throw new CancelException();
                //生成当前正在处理文件块的路径
                String partFilePath = diskSdkClient.getTempDirectory() + "/" + sourceFileHash + "_" + n;
                File partFile = new File(partFilePath);
                if(partFile.exists())
                    partFile.delete();

                OutputStream fileOutputStream;
                fileOutputStream = new FileOutputStream(partFile);
                try {
                    // The loop below copies in reads of at most 1 KiB, capped by the bytes this
                    // part still needs, so a part never exceeds FILE_BLOCK_SIZE. It stops early at
                    // end of file, which is how the last part gets the remainder.
                    byte[] bt = new byte[1024];
                    long blockSize = FILE_BLOCK_SIZE;
                    //循环读取,到最大的当前子区大小
                    long readSize = 0;
                    //从总要读的子区大小中，读去当前已经读取的大小
                    while (blockSize != 0 && (readSize = fileInputStream.read(bt, 0, (int) Math.min(blockSize, bt.length))) > 0) {
                        //把文件数据写入当前文件块
                        fileOutputStream.write(bt, 0, (int) readSize);
                        //从总要读的子区大小只总，去除当前读的文件大小，代表当前子包要读的文件大小
                        blockSize -= readSize;
                    }
                    //将已经生成的当前文件区块插入到 <文件区块列表 uploadFileBlockModelList>当中
                    UploadFileBlockModel uploadFileBlockModel = new UploadFileBlockModel();
                    // Each block gets a fresh random UUID, which is also used as its data id.
                    // Local order is 1-based, the strong hash is the part's SHA-256, the weak hash
                    // comes from getFileHashAdler32, and the size is the part file's actual
                    // length.
                    uploadFileBlockModel.setBlockId(UUID.randomUUID().toString());
                    uploadFileBlockModel.setDataId(uploadFileBlockModel.getBlockId());
                    uploadFileBlockModel.setVersion(1);
                    uploadFileBlockModel.setStrongHash(getFileHashSha256(partFile));
                    uploadFileBlockModel.setWeakHash(getFileHashAdler32(partFile));
                    uploadFileBlockModel.setLocalOrder(n + 1);
                    uploadFileBlockModel.setSize(partFile.length());
                    uploadFileBlockModel.setSourceFilePath(sourceFilePath);
                    uploadFileBlockModel.setTempFilePath(partFilePath);
                    uploadFileBlockModel.setState(0);
                    uploadFileBlockModelList.add(uploadFileBlockModel);
                }finally {
                    fileOutputStream.close();
                }
            }
        }finally {
            fileInputStream.close();
        }
        // This final cancel check, made before saving, keeps a cancelled split from storing a
        // partial block list.
        if(progressListenerList.isCancel())
            throw new CancelException();

        for(UploadFileBlockModel uploadFileBlockModel : uploadFileBlockModelList) {
            uploadFileBlockModel.save();
        }
        return uploadFileBlockModelList;
    }

    /**
     * Posts the block's metadata as JSON in the form field "block". It returns true once
     * checkResponse returns and ignores the response text.
     */
    protected boolean fileBlockSubmit(UploadFileBlockModel uploadFileBlockModel) throws Throwable {
        OkHttpClient.Builder httpClientBuilder = diskSdkClient.createHttpClientBuilder();
        Request.Builder reqBuilder = diskSdkClient.createRequestBuilder();
        reqBuilder.url(diskSdkClient.packDiskUrl(ATCompileUtil.DISK_URL, "openapi/v1/block/submit"));

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("block", GsonFactory.getExposeGson().toJson(uploadFileBlockModel));
        reqBuilder.post(builder.build());

        OkHttpClient okHttpClient = httpClientBuilder.build();
        Response response = okHttpClient.newCall(reqBuilder.build()).execute();

        BaseDiskSdkClient.checkResponse(response);
        return true;
    }

    /**
     * Fetches the Date and Authorization values that sign one block's S3 upload, sending the S3
     * config id, the block hash and its length as query parameters. The parsed model also reports
     * whether an object with that hash already exists.
     */
    private UploadSigninModel getUploadSignin(String s3Id, String hash, long length) throws Throwable{
        OkHttpClient.Builder httpClientBuilder = diskSdkClient.createHttpClientBuilder();
        Request.Builder reqBuilder = diskSdkClient.createRequestBuilder();

        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(diskSdkClient.packDiskUrl(ATCompileUtil.DISK_URL, "openapi/v2/block/sign/generate/upload"));
        urlBuilder.addQueryParameter("s3InfoId", s3Id);
        urlBuilder.addQueryParameter("hash", hash);
        urlBuilder.addQueryParameter("length", "" + length);

        reqBuilder.url(urlBuilder.build());

        OkHttpClient okHttpClient = httpClientBuilder.build();
        Response response = okHttpClient.newCall(reqBuilder.build()).execute();

        String involkeResponse = BaseDiskSdkClient.checkResponse(response);
        return GsonFactory.getGson().fromJson(involkeResponse, UploadSigninModel.class);
    }

    /**
     * Returns the block's SHA-256, which also serves as the S3 object key. When the signature
     * response says the object exists, the full block size is reported as progress at once and no
     * bytes are sent.
     */
    protected String uploadToS3(UploadFileBlockModel uploadFileBlockModel, final Method.Action1<Long> byteProgressAction, final ProgressListenerList progressListenerList) throws Throwable {
        String fileHash = uploadFileBlockModel.getStrongHash();
        final UploadSigninModel signin = getUploadSignin(s3ConfigModel.getId(), fileHash, uploadFileBlockModel.getSize());
        if(signin.isExist()){
            if(byteProgressAction != null)
                byteProgressAction.invoke(uploadFileBlockModel.getSize());
            return fileHash;
        }

        BasicAWSCredentials awsCredentials = new BasicAWSCredentials("AAA", "AAA");
        // Signer creation is overridden so each request is signed with the values from
        // getUploadSignin instead of the client's credentials.
        AmazonS3Client amazonS3Client = new AmazonS3Client(awsCredentials){
            @Override
            protected Signer createSigner(com.amazonaws.Request<?> request, String bucketName, String key) {
                // the server supplies the signature; the placeholder credentials are never used
                return new Signer() {
                    @Override
                    public void sign(com.amazonaws.Request<?> request, AWSCredentials credentials) {
                        // Headers set by the SDK are removed and replaced. Content-Type is forced
                        // to application/octet-stream, and Date and Authorization are taken from
                        // the signature response.
                        request.getHeaders().remove("Content-MD5");
                        request.getHeaders().remove("Content-Type");
                        request.addHeader("Date", signin.getDate());
                        request.addHeader("Authorization", signin.getSign());
                        request.addHeader("Content-Type", "application/octet-stream");
                        // The server-side encryption header is added only when the config holds a
                        // non-empty value.
                        if(!TextUtils.isEmpty(PutFileImplV1.this.s3ConfigModel.getS3Encrypt())) {
                            request.addHeader("x-amz-server-side-encryption", PutFileImplV1.this.s3ConfigModel.getS3Encrypt());
                        }
                    }
                };
            }
        };
        // The endpoint is the config's extranet address, passed through checkReplaceUrl before
        // use.
        String endpoint = ATCompileUtil.checkReplaceUrl(s3ConfigModel.getExtranet());
        amazonS3Client.setEndpoint(endpoint);

        S3ClientOptions s3ClientOptions = new S3ClientOptions();
        // Path-style access puts the bucket name in the URL path rather than in the host name.
        s3ClientOptions.setPathStyleAccess(true);
        amazonS3Client.setS3ClientOptions(s3ClientOptions);

        File file = new File(uploadFileBlockModel.getTempFilePath());
        TransferManager transferManager = new TransferManager(amazonS3Client);

        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentLength(uploadFileBlockModel.getSize());
        objectMetadata.setContentType(Mimetypes.getInstance().getMimetype(file));

        // The block file stream is wrapped so every read first checks for cancellation, which can
        // throw CancelException mid-upload, and then reports the bytes read to the progress
        // callback.
        PutObjectRequest por = new PutObjectRequest(s3ConfigModel.getBucketName(),fileHash, new FileInputStream(file){
            @Override
            public int read() throws IOException {
                if(progressListenerList.isCancel())
                    throw new CancelException();
                int i = super.read();
                progress(i);
                return i;
            }

            @Override
            public int read(byte[] buffer) throws IOException {
                if(progressListenerList.isCancel())
                    throw new CancelException();
                int i = super.read(buffer);
                progress(i);
                return i;
            }

            @Override
            public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                if(progressListenerList.isCancel())
                    throw new CancelException();
                int i = super.read(buffer, byteOffset, byteCount);
                progress(i);
                return i;
            }

            // A count of -1 marks end of stream, so it is not reported as transferred bytes.
            protected void progress(int byteCount){
                if(byteCount == -1)
                    return;
                if(byteProgressAction != null)
                    byteProgressAction.invoke((long)byteCount);
            }
        }, objectMetadata);

        // The uploaded object is given the private canned ACL.
        por.setCannedAcl(CannedAccessControlList.Private);
        try {
            // waitForUploadResult blocks until the transfer completes or throws. shutdownNow in
            // the finally block releases the transfer manager on success, failure and cancel
            // alike.
            Upload upload = transferManager.upload(por);
            upload.waitForUploadResult();
        } finally {
            transferManager.shutdownNow();
        }
        return fileHash;
    }

    /**
     * Looks up a server file by the combined hash from getFileHash. An empty response body yields
     * null; any other body is parsed as a JSON object.
     */
    protected JSONObject findByHash(String fileHash) throws Throwable{
        OkHttpClient.Builder httpClientBuilder = diskSdkClient.createHttpClientBuilder();
        Request.Builder reqBuilder = diskSdkClient.createRequestBuilder();
        HttpUrlBuilder urlBuilder = new HttpUrlBuilder(diskSdkClient.packDiskUrl(ATCompileUtil.DISK_URL, "openapi/file/findByHash"));
        urlBuilder.addQueryParameter("hash", fileHash);
        reqBuilder.url(urlBuilder.build());

        OkHttpClient okHttpClient = httpClientBuilder.build();
        Response response = okHttpClient.newCall(reqBuilder.build()).execute();

        String involkeResponse = BaseDiskSdkClient.checkResponse(response);
        if(TextUtils.isEmpty(involkeResponse))
            return null;
        return new JSONObject(involkeResponse);
    }

    /**
     * The content hash is the SHA-256 of the MD5 hex string followed by the SHA-1 hex string, not
     * a plain SHA-256 of the bytes. It is the value that findByHash and both submit calls send,
     * and computing it reads the file twice.
     */
    public static String getFileHash(File targetFile) throws IOException {
        // 计算文件hash
        String md5 = getFileHashMd5(targetFile);
        String sha1 = getFileHashSha1(targetFile);
        return DigestUtils.sha256Hex(md5 + sha1);
    }

    /**
     * Each digest helper opens its own stream, digests the whole file and returns lowercase hex.
     */
    public static String getFileHashMd5(File targetFile) throws IOException {
        FileInputStream input = new FileInputStream(targetFile);
        String sourceFileHash = DigestUtils.md5Hex(input);
        input.close();
        return sourceFileHash;
    }

    public static String getFileHashSha1(File targetFile) throws IOException {
        FileInputStream input = new FileInputStream(targetFile);
        String sourceFileHash = DigestUtils.shaHex(input);
        input.close();
        return sourceFileHash;
    }

    /**
     * Plain SHA-256 of the bytes. initFileBlock uses it for part file names and for each block's
     * strong hash, which uploadToS3 uses as the object key.
     */
    public static String getFileHashSha256(File targetFile) throws IOException {
        FileInputStream input = new FileInputStream(targetFile);
        String sourceFileHash = DigestUtils.sha256Hex(input);
        input.close();
        return sourceFileHash;
    }

    /**
     * Reads the file in 128-byte chunks until read returns a negative value, so the
     * CheckedInputStream feeds every byte into the BingoAdler32 checksum. The value becomes a
     * block's weak hash.
     */
    public static long getFileHashAdler32(File targetFile) throws IOException {
        CheckedInputStream cis = new CheckedInputStream(new FileInputStream(targetFile.getAbsolutePath()), new BingoAdler32());
        byte[] buf = new byte[128];
        // read the whole file so the checksum covers every byte
        while (!(cis.read(buf) < 0)) {
        }

        long sourceFileHash = cis.getChecksum().getValue();
        cis.close();
        return sourceFileHash;
    }
}
