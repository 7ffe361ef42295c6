/*
 * Fills the list with the result of ServiceModel.getAllList in a single load.
 */
package com.quaviro.sled.listview;

import android.content.Context;
import android.util.AttributeSet;

import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The services of the service market, all in one page from the local store.
 */
public class DcServiceListView extends PageRefreshListView {

    public DcServiceListView(Context context) {
        super(context);
    }

    public DcServiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // With Integer.MAX_VALUE as the page size, one load returns everything and there is no
        // later page.
        setPageSize(Integer.MAX_VALUE);
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        List<Object> result = new ArrayList<Object>();
        List<ServiceModel> all = ServiceModel.getAllList();
        // A null result from the store leaves an empty list instead of failing.
        if(all != null)
            result.addAll(all);
        return result;
    }
}
