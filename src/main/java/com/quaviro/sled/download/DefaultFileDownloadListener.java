/*
 * Shows one file download as a progress notification. downloadStart creates it with the file name
 * as title at 0%, updates move the bar, success and failure replace the status text, and cancel
 * removes the notification. downloadStart must run first, because the other callbacks use the
 * notification it creates.
 */
package com.quaviro.sled.download;

import android.content.Context;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.UITools;

public class DefaultFileDownloadListener extends DownloadListener {
    protected Context context;
    protected DownloadNotification notification;
    protected String fileName;


    public DefaultFileDownloadListener(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public void downloadStart() {
        notification = new DownloadNotification(context);
        notification.setTitle(fileName);
        notification.setProgress(0);
    }

    /**
     * Starts at 0, so the first update is always drawn. For example, an update to 50% that comes
     * 120 ms after the last one is skipped, while 100% is always drawn.
     */
    long lastTimeMillis;

    @Override
    public void downloadUpdate(int progress) {
        long currentTimeMillis = System.currentTimeMillis();
        // 限制通知刷新频率，完成时总是刷新
        if((currentTimeMillis - lastTimeMillis) < 200 && progress != 100) return;
        lastTimeMillis = currentTimeMillis;
        notification.setProgress(progress);
    }

    @Override
    public void downloadSuccess() {
        notification.getContentView().setTextViewText(R.id.speed_view, UITools.getLocaleTextResource(R.string.open_file));
        notification.notifyTo();
    }

    @Override
    public void downloadFail() {
        notification.getContentView().setTextViewText(R.id.speed_view, UITools.getLocaleTextResource(R.string.download_fail) + "！");
        notification.notifyTo();
    }

    @Override
    public void downloadCancel() {
        notification.cancel();
    }

    @Override
    public void downloadFinish() {

    }
}
