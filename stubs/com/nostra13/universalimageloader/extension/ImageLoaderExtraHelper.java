/* Stand-in for the maker's universal-image-loader extension (not served): display options carrying an extra for
 * the downloader (e.g. a ThumbObject). */
package com.nostra13.universalimageloader.extension;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageLoaderExtraHelper {

    /** The app's default options, with extra handed to the downloader (may be null). */
    public static DisplayImageOptions createDisplayImageOption(Object extra) {
        return BGImageDownloader.makeDisplayOptionBuilder().extraForDownloader(extra).build();
    }
}
