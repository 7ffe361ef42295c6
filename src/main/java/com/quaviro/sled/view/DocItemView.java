/*
 * Shows a local File in the shared row. initialize adds a check box to the end area, and setModel
 * reads the file's name, directory flag, length and last-modified time.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import java.io.File;
import java.util.Date;

/**
 * A local file row of the document picker: icon, name, size and date, and a check box
 * ({@link #checkedTextView}).
 */
public class DocItemView extends DiskRowView {

    /**
     * The field is public so the picker can read and toggle the check state; this class never
     * changes it.
     */
    public CheckedTextView checkedTextView;
    protected File file;

    public DocItemView(Context context) {
        super(context);
    }

    public DocItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        checkedTextView = SelectorRowView.createCheckedView(getContext());
        endLayout.addView(checkedTextView, new LayoutParams(dp(36), dp(36)));
    }

    /**
     * file must not be null. For a file that exists, each call reads the file system for length
     * and time.
     */
    public void setModel(File file) {
        this.file = file;
        nameView.setText(file.getName());
        setIcon(file.isDirectory());
        // A directory gets null, which hides the detail line. A file shows its size, two spaces
        // and then its time as "yyyy-MM-dd HH:mm". If File cannot read the time, lastModified
        // returns 0, and that value is formatted as well.
        setDetail(file.isDirectory() ? null : size(file.length()) + "  " + DateFormat.format("yyyy-MM-dd HH:mm", new Date(file.lastModified())));
    }

    public File getFile() {
        return file;
    }
}
