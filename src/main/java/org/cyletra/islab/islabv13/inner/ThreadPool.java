/*
 * Holds a shared cached thread pool that stays null until initThreadPool runs.
 */
package org.cyletra.islab.islabv13.inner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    public static ExecutorService cachedThreadPool;
    public static void initThreadPool()
    {
        //可缓存，可扩展
         cachedThreadPool= Executors.newCachedThreadPool();

    }
}
