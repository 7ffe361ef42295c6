/* Stand-in for shizhefei's LargeImageView library (not served): makes the region decoder of
 * an image and tells its size. */
package com.shizhefei.view.largeimage.factory;

import android.graphics.BitmapRegionDecoder;

public interface BitmapDecoderFactory {
    BitmapRegionDecoder made() throws Throwable;

    /** {width, height} of the image. */
    int[] getImageInfo();
}
