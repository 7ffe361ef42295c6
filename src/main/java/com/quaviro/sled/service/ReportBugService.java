package com.quaviro.sled.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the crash reports that AppInit's uncaught-exception handler writes to
 * AppGlobal.sdcardDir as "&lt;process&gt;-error-&lt;yyyyMMdd&gt;.log". Each file is posted as plain text
 * to the report URL and renamed to "*.sent" once the server accepted it. The report URL is a
 * setting (preference "url" of "report_bug_service", see setReportUrl); while it is empty the
 * reports stay on the device.
 */
public class ReportBugService extends Service {
    private static final String PREFS = "report_bug_service";
    private static final String KEY_URL = "url";
    private static final String ERROR_LOG_MARK = "-error-";
    private static final String SENT_SUFFIX = ".sent";

    private static final AtomicBoolean sending = new AtomicBoolean(false);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        send();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void setReportUrl(Context context, String url) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_URL, url).apply();
    }

    public static String getReportUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sp.getString(KEY_URL, null);
    }

    /**
     * Sends the pending reports on a background thread. A call while a send runs does nothing.
     */
    public static void send() {
        if (!sending.compareAndSet(false, true))
            return;
        new Thread("ReportBugService") {
            @Override
            public void run() {
                try {
                    sendPending();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sending.set(false);
                }
            }
        }.start();
    }

    /**
     * Posts every pending report; returns how many were accepted.
     */
    protected static int sendPending() throws IOException {
        Context context = BaseApplication.Instance;
        if (context == null || AppGlobal.sdcardDir == null)
            return 0;
        String url = getReportUrl(context);
        if (TextUtils.isEmpty(url))
            return 0;
        File[] files = new File(AppGlobal.sdcardDir).listFiles();
        if (files == null)
            return 0;
        OkHttpClient client = new OkHttpClient();
        int sent = 0;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.contains(ERROR_LOG_MARK) || !name.endsWith(".log"))
                continue;
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), readFile(file));
            Request request = new Request.Builder().url(url)
                    .header("X-Report-File", name)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            try {
                if (!response.isSuccessful())
                    continue;
            } finally {
                response.close();
            }
            file.renameTo(new File(file.getParentFile(), name + SENT_SUFFIX));
            sent++;
        }
        return sent;
    }

    private static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0)
                    break;
                off += n;
            }
            return data;
        } finally {
            in.close();
        }
    }
}
