package com.quaviro.weex.module.file_transfer;

import java.util.Map;

/**
 * Options of FileTransferModule.upload: POST (multipart, the default) or PUT, headers and timeout in ms.
 */
public class UploadOptions {
    public String method;
    public Map<String, String> headers;
    public Long timeout;
}
