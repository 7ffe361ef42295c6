package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DownloadDiskTaskModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The transfer list of the network disk: the download tasks at the top (parent id ""), listed by
 * Disk2DownloadFileListFragment under a root task that names them as its children.
 */
public class Disk2TransportFragment extends Disk2DownloadFileListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DownloadDiskTaskModel root = new DownloadDiskTaskModel();
        root.setId("");
        root.setName(TextUtils.isEmpty(title) ? getString2(R.string.disk_transfer_list) : title);
        List<String> ids = new ArrayList<String>();
        for (DownloadDiskTaskModel task : DownloadDiskTaskModel.getTaskListByParentId(""))
            ids.add(task.getId());
        root.setChildrenIds(TextUtils.join(",", ids));
        getIntent().putExtra("model", root);
        super.onViewCreated(view, savedInstanceState);
    }
}
