package com.quaviro.ugcupload.videoupload;

/**
 * Types of a short-video publish: what to publish, what came back, and the progress listener.
 */
public class TXUGCPublishTypeDef {
    public static final int PUBLISH_RESULT_OK = 0;
    public static final int PUBLISH_RESULT_PUBLISH_PREPARE_ERROR = 1000;
    public static final int PUBLISH_RESULT_UPLOAD_FAILED = 1001;
    public static final int PUBLISH_RESULT_BUSY = 1009;
    public static final int PUBLISH_RESULT_FILE_NOT_EXIST = 1008;
    public static final int PUBLISH_RESULT_SIGNATURE_EMPTY = 1013;

    public static class TXPublishParam {
        /** Upload signature issued by the app's server. */
        public String signature;
        public String videoPath;
        public String coverPath;
        public String fileName;
    }

    public static class TXPublishResult {
        public int retCode;
        public String descMsg;
        public String videoId;
        public String videoURL;
        public String coverURL;
    }

    public interface ITXVideoPublishListener {
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }
}
