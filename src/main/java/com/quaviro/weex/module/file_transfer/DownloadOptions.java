package com.quaviro.weex.module.file_transfer;

import java.util.Map;

/**
 * Options of FileTransferModule.download as the page passes them; every field may be missing.
 */
public class DownloadOptions {
    public String saveDir;
    public String filename;
    public String method;
    public Map<String, String> headers;
    /** Milliseconds. */
    public Long timeout;
}
