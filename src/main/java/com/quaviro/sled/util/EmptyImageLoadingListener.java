package com.quaviro.sled.util;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/** An image loading listener that does nothing; callers override the events they need. */
public class EmptyImageLoadingListener extends SimpleImageLoadingListener {
}
