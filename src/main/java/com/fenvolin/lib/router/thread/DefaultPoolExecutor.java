/*
 * Supplies one lazily created thread pool shared by all callers of getInstance, built with
 * double-checked locking on the class. Core and maximum size are both the processor count plus
 * two, for example 10 threads on 8 cores, so the pool never grows past its core threads. Up to 64
 * tasks wait in a bounded queue. Once all threads are busy and the queue is full, the rejection
 * handler only logs an error, and the task is dropped with no exception to the caller.
 */
package com.fenvolin.lib.router.thread;

import com.fenvolin.lib.router.utils.RouterLogger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultPoolExecutor extends ThreadPoolExecutor {
    static RouterLogger LOGGER = new RouterLogger("DefaultPoolExecutor");
    /**
     * volatile lets the unsynchronized first check see a fully constructed pool, never a partly
     * built one.
     */
    private volatile static DefaultPoolExecutor instance;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int INIT_THREAD_COUNT = CPU_COUNT + 2;
    private static final int MAX_THREAD_COUNT = INIT_THREAD_COUNT;
    private static final long SURPLUS_THREAD_LIFE = 30L;

    public static DefaultPoolExecutor getInstance() {
        if (instance == null) {
            synchronized (DefaultPoolExecutor.class) {
                if (instance == null) {
                    instance = new DefaultPoolExecutor(INIT_THREAD_COUNT, MAX_THREAD_COUNT, SURPLUS_THREAD_LIFE,
                            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64), new DefaultThreadFactory());
                }
            }
        }
        return instance;
    }

    private DefaultPoolExecutor(int corePoolSize,
                                int maximumPoolSize,
                                long keepAliveTime,
                                TimeUnit unit,
                                BlockingQueue<Runnable> workQueue,
                                ThreadFactory threadFactory){
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                workQueue, threadFactory, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                LOGGER.e("Task rejected, too many task!");
            }
        });
    }
}
