package com.quaviro.sled.model.collection;

import java.util.HashMap;
import java.util.Map;

/** Maps collection content types (1 text, 2 voice, 3 image, 4 video, 5 link, 6 file, 7 disk, 8 blog) to their classes. */
public class CollectionContentFactory {
    protected static final Map<Integer, Class<? extends CollectionContent>> contentClasses = new HashMap<>();

    public static void regist(int contentType, Class<? extends CollectionContent> cls) {
        contentClasses.put(contentType, cls);
    }

    /** The content of the given type parsed from content, or null for an unknown type. */
    public static CollectionContent create(int contentType, String content) {
        Class<? extends CollectionContent> cls = contentClasses.get(contentType);
        if (cls == null)
            return null;
        try {
            CollectionContent result = cls.newInstance();
            if (content != null && content.length() > 0)
                result.parseContentString(content);
            return result;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
