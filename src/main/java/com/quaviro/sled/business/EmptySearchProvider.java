/*
 * Starts completed and returns a fresh empty list on every loadData call, so it never yields any
 * data.
 */
package com.quaviro.sled.business;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider with no data.
 */
public class EmptySearchProvider extends BaseSearchProvider {

    public EmptySearchProvider() {
        completed = true;
    }

    @Override
    public List<Object> loadData() {
        return new ArrayList<Object>();
    }
}
