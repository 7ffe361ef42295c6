/* Stand-in for the maker's universal-image-loader extension (not served): the app's image decoder, the served
 * BaseImageDecoder without its debug logging. */
package com.nostra13.universalimageloader.extension;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

public class BGImageDecoder extends BaseImageDecoder {

    public BGImageDecoder() {
        super(false);
    }

    public BGImageDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }
}
