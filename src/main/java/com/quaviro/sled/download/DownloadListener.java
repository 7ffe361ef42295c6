/*
 * Download callbacks with empty defaults; success, failure and cancel each end in downloadFinish,
 * which gives subclasses one shared final hook.
 */
package com.quaviro.sled.download;

public class DownloadListener {
    public void downloadStart(){}
    public void downloadUpdate(int progress){}
    public void downloadSuccess(){ downloadFinish(); }
    public void downloadFail(){ downloadFinish(); }
    public void downloadCancel(){ downloadFinish(); }
    public void downloadFinish(){}
}
