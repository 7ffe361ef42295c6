/* Stand-in for the maker's universal-image-loader extension (not served): the "extra for downloader" that asks
 * for a thumbnail of at most maxHeight x maxWidth pixels (0 = not limited) instead of the original image. */
package com.nostra13.universalimageloader.extension;

public class ThumbObject {
    protected int maxHeight;
    protected int maxWidth;

    public ThumbObject(int maxHeight, int maxWidth) {
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /** Suffix that keeps the cache entries of different thumbnail sizes apart. */
    public String getCacheKeySuffix() {
        return "#thumb(" + maxHeight + "x" + maxWidth + ")";
    }
}
