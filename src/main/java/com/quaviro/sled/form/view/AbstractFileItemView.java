package com.quaviro.sled.form.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of form fields holding attached files: keeps the files shown and tells whether they
 * differ from those the field was given.
 */
public abstract class AbstractFileItemView extends BaseFormItemView {

    protected final List<String> files = new ArrayList<String>();
    protected final List<String> originFiles = new ArrayList<String>();

    public AbstractFileItemView(Context context) {
        super(context);
    }

    public AbstractFileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the files; the given ones become the unchanged state. */
    public void setFiles(List<String> list) {
        files.clear();
        originFiles.clear();
        if(list != null) {
            files.addAll(list);
            originFiles.addAll(list);
        }
    }

    public List<String> getFiles() {
        return files;
    }

    public boolean hasChanged() {
        return !files.equals(originFiles);
    }
}
