package com.quaviro.sled.fragment;

/**
 * Registers a search category with UnitySearchFragment. Categories are listed by priority, the
 * highest first; each factory keeps one adapter.
 */
public abstract class ISearchAdapterFactory implements Comparable<ISearchAdapterFactory> {
    private ISearchAdapter searchAdapter;

    protected abstract int getPriority();

    public abstract ISearchAdapter createSearchAdapter();

    public ISearchAdapter getSearchAdapter() {
        if (searchAdapter == null) {
            searchAdapter = createSearchAdapter();
        }
        return searchAdapter;
    }

    @Override
    public int compareTo(ISearchAdapterFactory other) {
        return other.getPriority() - getPriority();
    }
}
