/*
 * Lists the files in the NetworkLog folder under AppGlobal.sdcardDir, newest by modification time
 * first. Each file appears as a title with its name and time, followed by its text. Files are read
 * on the calling thread while the view is built, at most 200 lines each. A missing, unlistable or
 * empty folder gives a single placeholder row.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows the network failure logs written by LogNetworkInfo (AppGlobal.sdcardDir + "NetworkLog/"),
 * newest first.
 */
public class LogNetworkInfoFragment extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "网络日志";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        File[] files = new File(AppGlobal.sdcardDir + "NetworkLog/").listFiles();
        // listFiles returns null when the folder is missing or cannot be listed, so that case
        // shows the placeholder too.
        if (files == null || files.length == 0) {
            createRow(context, list, "没有网络日志", null, null);
            return scroll[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are reversed so that larger, newer timestamps sort first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            TextView title = new TextView(context);
            title.setText(file.getName() + "  " + AppGlobal.sdf1.format(new java.util.Date(file.lastModified())));
            title.setTextColor(0xFF3A7BD5);
            title.setPadding(dp(12), dp(10), dp(12), dp(4));
            list.addView(title);
            TextView content = new TextView(context);
            content.setText(read(file));
            // Selectable so the log text can be copied.
            content.setTextIsSelectable(true);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            content.setBackgroundColor(0xFFFFFFFF);
            content.setPadding(dp(12), dp(8), dp(12), dp(8));
            list.addView(content);
        }
        return scroll[0];
    }

    protected static String read(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            int lines = 0;
            // readLine runs before the count check, so lines are kept while lines is 0..199. At
            // most 200 lines are appended, each ending in a newline.
            while ((line = reader.readLine()) != null && lines++ < 200) {
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            // A read error is appended after the lines read so far and shown as part of the
            // content.
            sb.append(e.toString());
        } finally {
            // The reader is closed on every path, and a failure while closing is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
        return sb.toString();
    }
}
