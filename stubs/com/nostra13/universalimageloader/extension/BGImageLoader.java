/* Stand-in for the maker's universal-image-loader extension (not served): the app's image loader, the served
 * ImageLoader plus access to cached files. On first use it is set up with the app's configuration
 * (AppInit.imageLoaderConfiguration), and so is the plain ImageLoader.getInstance() the rest of the code uses. */
package com.nostra13.universalimageloader.extension;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.quaviro.sled.AppInit;

import java.io.File;

public class BGImageLoader extends ImageLoader {
    private static volatile BGImageLoader instance;

    protected BGImageLoader() {
    }

    public static BGImageLoader getInstance() {
        if (instance == null) {
            synchronized (BGImageLoader.class) {
                if (instance == null)
                    instance = new BGImageLoader();
            }
        }
        instance.ensureInit();
        return instance;
    }

    protected void ensureInit() {
        if (isInited())
            return;
        ImageLoaderConfiguration configuration = AppInit.imageLoaderConfiguration;
        if (configuration == null)
            return;
        synchronized (this) {
            if (!isInited())
                init(configuration);
        }
        ImageLoader plain = ImageLoader.getInstance();
        if (!plain.isInited())
            plain.init(configuration);
    }

    /** The disk-cache file of the image (it may not exist yet). */
    public File getFile(String uri) {
        return getFile(uri, null);
    }

    /** The disk-cache file of the image, or of its thumbnail of the given size (it may not exist yet). */
    public File getFile(String uri, ThumbObject thumbObject) {
        String key = thumbObject == null ? uri : uri + thumbObject.getCacheKeySuffix();
        DiskCache diskCache = getDiskCache();
        File file = diskCache.get(key);
        if (file == null) {
            String name = AppInit.fileNameGenerator != null ? AppInit.fileNameGenerator.generate(key) : String.valueOf(key.hashCode());
            file = new File(diskCache.getDirectory(), name);
        }
        return file;
    }

    /** Drops the image from the memory and disk caches. */
    public void remove(String uri) {
        MemoryCacheUtils.removeFromCache(uri, getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, getDiskCache());
    }
}
