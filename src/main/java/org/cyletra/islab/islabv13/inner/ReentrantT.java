/*
 * Makes threads that ask for the same id wait until one worker finishes. For each id,
 * dataGernerated holds a blocking queue and quesize a waiter count. The first caller of
 * getDataGeneratedListenLock creates both and goes on to do the work; later callers raise the
 * count and block on the queue. doFinished swaps the count to -1, puts one token per waiter, and
 * removes both entries so the next call starts a new round. Locking uses the interned id string.
 */
package org.cyletra.islab.islabv13.inner;

import android.os.Build;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;

public class ReentrantT extends Thread {
    public static ConcurrentHashMap<String, LinkedBlockingQueue<Boolean>> dataGernerated = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, AtomicLong> quesize = new ConcurrentHashMap<>();
    public String dataID;

    /**
     * iswait is an out-parameter. False means the caller came first and must do the work and then
     * call doFinished; true means it waited for someone else.
     */
    public static void getDataGeneratedListenLock(String dataId, AtomicBoolean iswait) {
        if (null == dataId || null == iswait)
            return;

        iswait.set(false);
        LinkedBlockingQueue<Boolean> blq;
        AtomicLong qsize;
        // intern gives every equal id string the same lock object.
        synchronized (dataId.intern()) {
            if (dataGernerated.containsKey(dataId)) {
                blq = dataGernerated.get(dataId);
                qsize = quesize.get(dataId);
                // A count of -1 marks the id as finished, so the caller returns without waiting.
                if (-1L != qsize.get()) {
                    iswait.set(true);
                    qsize.incrementAndGet();
                }
            } else {
                blq = new LinkedBlockingQueue<>();
                dataGernerated.put(dataId, blq);
                qsize = new AtomicLong(0);
                quesize.put(dataId, qsize);

            }
        }

        if (iswait.get()) {

            try {
                // Blocks outside the lock so doFinished can take the lock and put the tokens.
                blq.take();
                System.out.println("notify....");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            qsize.decrementAndGet();
        }

    }

    public static void doFinished(String dataID) {
        if (dataID == null)
            return;
        synchronized (dataID.intern()) {
            if (dataGernerated.containsKey(dataID)) {
                long size;
                AtomicLong qsize = quesize.get(dataID);

                // getAndUpdate needs API 24. Both branches read the count and set it to -1 in one
                // atomic step.
                if (Build.VERSION.SDK_INT >= 24) {
                    size = qsize.getAndUpdate(new LongUnaryOperator() {
                        @Override
                        public long applyAsLong(long operand) {
                            return -1;
                        }
                    });

                } else {
                    size = qsize.getAndSet(-1);
                }
                System.out.println("release wait queue size:" + size);
                if (-1L != size) {
                    LinkedBlockingQueue<Boolean> qu = dataGernerated.get(dataID);
                    // Example: three threads share an id. The first works while the other two
                    // raise the count to 2. doFinished reads 2 and puts 2 tokens, and each waiter
                    // takes one and decrements the count.
                    for (int i = 0; i < size; i++) {
                        try {
                            qu.put(true);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Removing the entries makes the next caller for this id a new first caller.
                    dataGernerated.remove(dataID);
                    quesize.remove(dataID);
                }
            }
        }
    }

    public static void doExcuteService(String dataID) {

        AtomicBoolean iswait = new AtomicBoolean(false);
        getDataGeneratedListenLock(dataID, iswait);
        if (!iswait.get()) {
            //do sth
            try {
                System.out.println("do service....");
                // Stands in for the work with a 3-second sleep before releasing waiters.
                Thread.currentThread().sleep(3000);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
            doFinished(dataID);

        } else {
            //do sth waitting
            try {
                System.out.println("do wait....");
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void run() {
        System.out.println("do servicesss....");
        doExcuteService(dataID);
    }


    public ReentrantT(String dataID) {
        this.dataID = dataID;
    }

    /**
     * Starts three threads on the same id, so one works and two wait.
     */
    public static void main(String[] args){
        ReentrantT t1=new ReentrantT("t1");
        ReentrantT t2=new ReentrantT("t1");
        ReentrantT t3=new ReentrantT("t1");
        t1.start();
        t2.start();
        t3.start();
    }
}
