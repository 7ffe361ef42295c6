package com.quaviro.sled.contact;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the avatar address shown for each contact (data type 1 user, 2 group, 4
 * organisation, 5 account, and the id) so that a changed avatar can be dropped from the image
 * caches: remove() forgets the address and evicts its image from the memory and disk caches, so
 * the next display loads it again.
 */
public class ContactAvatarManager {
    private static ContactAvatarManager instance;

    protected final Map<String, String> avatarUris = new HashMap<String, String>();

    public static synchronized ContactAvatarManager getInstance() {
        if (instance == null)
            instance = new ContactAvatarManager();
        return instance;
    }

    protected static String key(int dataType, String id) {
        return dataType + ":" + id;
    }

    public synchronized void put(int dataType, String id, String uri) {
        avatarUris.put(key(dataType, id), uri);
    }

    public synchronized String get(int dataType, String id) {
        return avatarUris.get(key(dataType, id));
    }

    public void remove(int dataType, String id) {
        String uri;
        synchronized (this) {
            uri = avatarUris.remove(key(dataType, id));
        }
        if (uri == null)
            return;
        try {
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited())
                return;
            MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
