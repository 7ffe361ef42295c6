package com.quaviro.sled.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {
    /**
     * 写入对象
     * @param context
     * @param sharedName
     * @param key
     * @param obj
     */
    public static void writeCompositeObject(Context context, String sharedName, String key, Object obj){
        try{
            SharedPreferences shared = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
            String base64 =  SerializeUtil.objectToBase64(obj);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString(key, base64);
            editor.commit();
        } catch( Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 读取对象
     * @param context
     * @param sharedName
     * @param key
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T readCompositeObject(Context context, String sharedName, String key){
        T returnObject = null;
        SharedPreferences shared = null;
        try{
            shared = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
            if (shared.contains(key)){
                String base64 = shared.getString(key, "");
                returnObject = (T)SerializeUtil.objectFromBase64(base64);
            }
        } catch( Exception e){
            e.printStackTrace();
            shared.edit().remove(key).commit();
        }
        return returnObject;
    }

    public static void deleteObject(Context context, String sharedName, String key) {
        SharedPreferences shared = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        shared.edit().remove(key).commit();
    }

    public static final String SHARED_NAME_BLOG_EDIT_INFO_RESOURCES = "BlogEditInfo_Resources";
    public static final String SHARED_NAME_BLOG_EDIT_INFO_TEXT = "BlogEditInfo_Text";

    public static void clearCache(Context context, String userId) {
        writeCompositeObject(context, SHARED_NAME_BLOG_EDIT_INFO_RESOURCES, userId, null);
        writeCompositeObject(context, SHARED_NAME_BLOG_EDIT_INFO_TEXT, userId, null);
    }

}
