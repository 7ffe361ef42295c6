/*
 * Adds up the internal and external cache directories and the app's root directory on a worker
 * thread, and shows the formatted total in one row. The clear button runs the settings module's
 * clearData off the UI thread and then measures again. The clearing flag blocks a second clear
 * until the first has reported back.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DirectoryUtil;

import java.io.File;

/**
 * Shows how much the app caches on the device and clears it (images, cache directories, files).
 */
public class ClearCacheFragment extends SimplePageFragment {
    protected TextView sizeView;
    protected boolean clearing;

    @Override
    protected String getDefaultTitle() {
        return "清除缓存";
    }

    @Override
    protected View createContentView(final Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        // Keeps view 1 of the returned row so updateSize can replace the placeholder value.
        sizeView = createRow(context, list, "缓存大小", "计算中...", null)[1];
        createButton(context, list, "清除缓存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        updateSize();
        return scroll[0];
    }

    /**
     * Sums file lengths recursively. A null or missing path counts 0, and so does a directory that
     * listFiles cannot read. For example, a directory with files of 100 and 50 bytes and a
     * subdirectory holding 10 bytes gives 160.
     */
    protected static long sizeOf(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) size += sizeOf(f);
        }
        return size;
    }

    protected void updateSize() {
        // The worker uses the application context, which stays valid after the page closes.
        final Context context = getActivity2() != null ? getActivity2().getApplicationContext() : null;
        if (context == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
                try {
                    // If the root directory cannot be resolved, the total covers the two cache
                    // directories alone.
                    size += sizeOf(new File(DirectoryUtil.getRootDirectory()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Turns the byte count into a short readable size, such as a KB or MB figure.
                final String text = Formatter.formatFileSize(context, size);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sizeView != null) sizeView.setText(text);
                    }
                });
            }
        }).start();
    }

    protected void clear() {
        if (clearing) return;
        clearing = true;
        final Context context = getActivity2();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ModuleApiManager.getSettingApi().clearData(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearing = false;
                        toast("缓存已清除");
                        // Measures again so the row shows what is left after clearing.
                        updateSize();
                    }
                });
            }
        }).start();
    }
}
