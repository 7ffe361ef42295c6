/*
 * Contract for the statistics module, started once with a Context.
 */
package com.quaviro.sled.module;

import android.content.Context;

public interface IStatisticsApi {
    void initialization(Context context);
}
