package com.quaviro.sled.module;

import android.content.Context;

/**
 * The only method opens the list view and is told whether data exists.
 */
public interface ICalendarApi {
    /**
     *
     * @param context 上下文
     * @param hasData 是否有数据
     */
    public void gotoListActivity(Context context,boolean hasData);
}
