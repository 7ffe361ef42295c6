/*
 * Loads scaled bitmaps from file paths, either on the caller's thread or on a shared pool of 15
 * threads that posts the result back to the UI handler. Both routes share a soft-reference cache
 * keyed by path and width, so the memory can be reclaimed and a cleared entry is decoded again.
 * The instance is created on the first call to getInstance and reused after that.
 */
package com.quaviro.tweet;

import android.graphics.Bitmap;
import android.util.TypedValue;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.UnitConverter;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 微博的通用类
 * */
public class MicroblogCommom {
    public static final int MAX_PIC_TWEET = 9;

    /**
     * loadSuccess is called on the UI thread by LoadTask; loadFailed is not called by this class.
     */
    public interface BitmapLoaderListener{
        void loadSuccess(Bitmap bm, String path);
        void loadFailed();
    }

    private static MicroblogCommom instance;

    private Executor taskExecutor = Executors.newFixedThreadPool(15);
    private HashMap<String, SoftReference<Bitmap>> mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();

    private MicroblogCommom() {

    }

    public static MicroblogCommom getInstance() {
        if (instance == null) {
            instance = new MicroblogCommom();
        }

        return instance;
    }

    /**
     * 异步加载图片
     *
     * @param path 图片路径
     * @param listener 加载完成的回调
     * */
    public void getBitmapAsync(String path, BitmapLoaderListener listener) {

        // Converts 60 dp to pixels for the current display density, for example 120 px at density
        // 2.
        int width = (int)UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 60);
        getBitmapAsync(path, width, listener);

    }

    /**
     * 异步加载图片
     *
     * @param path 图片路径
     * @param width 缩放图片大小
     * @param listener 加载完成的回调
     * */
    public void getBitmapAsync(String path, int width, BitmapLoaderListener listener){

        // A null path returns without queuing a task, so the listener is never called.
        if (path == null)
            return;
        LoadTask task = new LoadTask(path, width, listener);
        taskExecutor.execute(task);


    }

    /**
     * 同步加载图片
     *
     * @param path 图片路径
     * @param width 缩放图片大小
     * */
    public Bitmap getBitmapSync(String path, int width){
        Bitmap bitmap = null;
        SoftReference<Bitmap> srBm;
        // The cache key joins path and width, so "a.jpg" at width 120 becomes "a.jpg_width_120"
        // and each size is cached separately.
        synchronized (mBitmapCache) { srBm = mBitmapCache.get(path+"_width_"+width); }
        if (srBm == null){
            // Decoding runs outside the lock, so two threads missing the same key may each decode
            // it; the later put replaces the earlier entry.
            bitmap = BitmapUtils.getBitmap(path, width, width) ;
            synchronized (mBitmapCache) { mBitmapCache.put(path+"_width_"+width, new SoftReference<Bitmap>(bitmap)); }
        }
        else{
            bitmap = srBm.get();
            // The soft reference was cleared by the garbage collector under memory pressure, so
            // the bitmap is decoded and stored again.
            if (bitmap == null) {
                bitmap = BitmapUtils.getBitmap(path, width, width);
                synchronized (mBitmapCache) { mBitmapCache.put(path+"_width_"+width, new SoftReference<Bitmap>(bitmap)); }
            }
        }
        return bitmap;
    }
    class LoadTask implements Runnable {

        public BitmapLoaderListener listener;
        public String filePath;
        public int width;
        public LoadTask(String filePath, int width, BitmapLoaderListener listener) {
            this.listener = listener;
            this.filePath = filePath;
            this.width = width;
        }

        @Override
        public void run() {

            try{
                Bitmap bitmap = null;
                SoftReference<Bitmap> srBm;
                // Same cache lookup as getBitmapSync, but run on a pool thread.
                synchronized (mBitmapCache) { srBm = mBitmapCache.get(filePath+"_width_"+width); }
                if (srBm == null){
                    bitmap = BitmapUtils.getBitmap(filePath, width, width) ;
                    synchronized (mBitmapCache) { mBitmapCache.put(filePath+"_width_"+width, new SoftReference<Bitmap>(bitmap)); }
                }
                else{
                    bitmap = srBm.get();
                    if (bitmap == null) {
                        bitmap = BitmapUtils.getBitmap(filePath, width, width);
                        synchronized (mBitmapCache) { mBitmapCache.put(filePath+"_width_"+width, new SoftReference<Bitmap>(bitmap)); }
                    }
                }

                final Bitmap loadedBitmap = bitmap;
                // The listener runs on the UI thread through this handler, so it may touch views
                // directly.
                CMBaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null){
                            listener.loadSuccess(loadedBitmap, filePath);
                        }
                    }
                });

            }catch (Exception e){
                // Any failure is only printed, and the listener then gets no callback at all.
                e.printStackTrace();
            }



        }

    }
}
