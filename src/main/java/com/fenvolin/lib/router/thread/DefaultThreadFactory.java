/*
 * The counter belongs to each factory instance and starts at 1, so one factory names its threads
 * KDRouter-thread-1, KDRouter-thread-2 and so on, and two factories repeat the same names.
 */
package com.fenvolin.lib.router.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the router's pool threads "KDRouter-thread-N".
 */
public class DefaultThreadFactory implements ThreadFactory {

    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "KDRouter-thread-" + mCount.getAndIncrement());
    }
}
