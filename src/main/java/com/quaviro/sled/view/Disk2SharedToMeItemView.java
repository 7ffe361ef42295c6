/*
 * Shows a share received by the user. setModel fills the name, icon and size line. A tap anywhere
 * on the row starts NormalFragmentActivity hosting Disk2SharedFileMainFragment, with the bound
 * model passed as the "model" extra. The click listener is set once in initialize and reads the
 * field at tap time, so rebinding a recycled row needs no new listener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.Disk2SharedFileMainFragment;
import com.quaviro.sled.model.DiskShareModel;

/**
 * A share received by the user: name and size / file count; a tap opens the shared files.
 */
public class Disk2SharedToMeItemView extends DiskRowView {

    protected DiskShareModel model;

    public Disk2SharedToMeItemView(Context context) {
        super(context);
    }

    public Disk2SharedToMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any setModel is ignored, so no screen opens without a share.
                if(model == null)
                    return;
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), Disk2SharedFileMainFragment.class);
                // The extra key "model" must match the key the opened screen reads. This line
                // compiles only because DiskShareModel is Serializable or Parcelable.
                intent.putExtra("model", model);
                getContext().startActivity(intent);
            }
        });
    }

    public void setModel(DiskShareModel model) {
        this.model = model;
        nameView.setText(model.getShareName());
        // This uses the same folder rule as the shared-by-me row: more than one file, or type
        // "folder" or "D", ignoring case.
        setIcon(model.getNumberOfFiles() > 1 || "folder".equalsIgnoreCase(model.getType()) || "D".equalsIgnoreCase(model.getType()));
        String detail = size(model.getSize());
        // The count appears only above one file. For example, 5 files give the size followed by "
        // (5)".
        if(model.getNumberOfFiles() > 1)
            detail += "  (" + model.getNumberOfFiles() + ")";
        setDetail(detail);
    }

    public DiskShareModel getModel() {
        return model;
    }
}
