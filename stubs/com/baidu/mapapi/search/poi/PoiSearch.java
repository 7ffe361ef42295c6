/* Stand-in for the Baidu map SDK (not served): searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.GeocoderSupport;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Place search by keyword in a city, or near a point; answered on the main thread. */
public class PoiSearch {
    private OnGetPoiSearchResultListener listener;
    private volatile boolean destroyed;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(final PoiCitySearchOption option) {
        if (option == null || option.keyword == null) {
            return false;
        }
        new Thread("bd-poi-city") {
            @Override
            public void run() {
                String query = option.city == null || option.city.length() == 0 ? option.keyword : option.city + " " + option.keyword;
                // Only (pageNum + 1) * pageCapacity places are fetched, so totalPoiNum and
                // totalPageNum count that fetch, not every match as in the Baidu SDK: page 0 with
                // capacity 10 reports at most 10 places and 1 page.
                List<PoiInfo> all = GeocoderSupport.toPois(GeocoderSupport.fromName(query, (option.pageNum + 1) * option.pageCapacity));
                deliver(page(all, option.pageNum, option.pageCapacity));
            }
        }.start();
        return true;
    }

    public boolean searchNearby(final PoiNearbySearchOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        new Thread("bd-poi-nearby") {
            @Override
            public void run() {
                int max = (option.pageNum + 1) * option.pageCapacity;
                List<PoiInfo> all = option.keyword == null || option.keyword.length() == 0
                        ? GeocoderSupport.toPois(GeocoderSupport.fromLocation(option.location, max))
                        : GeocoderSupport.toPois(GeocoderSupport.fromName(option.keyword, max));
                List<PoiInfo> near = new ArrayList<PoiInfo>();
                for (PoiInfo p : all) {
                    if (p.location == null || DistanceUtil.getDistance(option.location, p.location) <= Math.max(option.radius, 1)) {
                        near.add(p);
                    }
                }
                if (option.sortType == PoiSortType.distance_from_near_to_far) {
                    Collections.sort(near, new Comparator<PoiInfo>() {
                        @Override
                        public int compare(PoiInfo a, PoiInfo b) {
                            double da = a.location == null ? Double.MAX_VALUE : DistanceUtil.getDistance(option.location, a.location);
                            double db = b.location == null ? Double.MAX_VALUE : DistanceUtil.getDistance(option.location, b.location);
                            return Double.compare(da, db);
                        }
                    });
                }
                deliver(page(near, option.pageNum, option.pageCapacity));
            }
        }.start();
        return true;
    }

    private static PoiResult page(List<PoiInfo> all, int pageNum, int pageCapacity) {
        PoiResult result = new PoiResult();
        int from = pageNum * pageCapacity;
        result.currentPageNum = pageNum;
        result.totalPoiNum = all.size();
        // The result is only NO_ERROR or the default RESULT_NOT_FOUND, and the suggested cities
        // stay null; the Baidu SDK can answer AMBIGUOUS_KEYWORD with a suggested city list when a
        // keyword has results in other cities.
        result.totalPageNum = pageCapacity <= 0 ? 0 : (all.size() + pageCapacity - 1) / pageCapacity;
        if (from < all.size()) {
            result.allPoi = new ArrayList<PoiInfo>(all.subList(from, Math.min(all.size(), from + pageCapacity)));
            result.error = SearchResult.ERRORNO.NO_ERROR;
        }
        return result;
    }

    private void deliver(final PoiResult result) {
        GeocoderSupport.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
