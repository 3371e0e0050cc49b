/*
 * Provides two execution targets: the Android main thread through one shared Handler, and a pool
 * of three daemon threads named VodkaNetwork-1, VodkaNetwork-2 and so on, used for network work
 * and for delayed or repeating tasks. All state is static and created when the class loads, so one
 * pool is shared process-wide. After shutdown the pool does not restart, and later submissions are
 * rejected.
 */
package com.ixtefen.android.vodka.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {

    private static final int NETWORK_THREAD_COUNT = 3;
    /**
     * One counter is shared by every thread the factory makes, so each thread name is unique.
     */
    private static final AtomicInteger networkThreadId = new AtomicInteger(1);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ScheduledThreadPoolExecutor networkExecutor = createNetworkExecutor();

    private static ThreadFactory createNetworkThreadFactory() {
        return runnable -> {
            Thread thread = new Thread(runnable, "VodkaNetwork-" + networkThreadId.getAndIncrement());
            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        };
    }

    private static ScheduledThreadPoolExecutor createNetworkExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                NETWORK_THREAD_COUNT, createNetworkThreadFactory());
        // Cancelled scheduled tasks leave the queue at once instead of staying there until their
        // delay expires.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    public static void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so the runnable finishes before this method
        // returns; otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Always posts, even from the main thread, so the runnable never runs inline.
     */
    public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void runOnNetworkThread(Runnable runnable) {
        networkExecutor.execute(runnable);
    }


    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void shutdown() {
        networkExecutor.shutdown();
    }

    /**
     * Fixed delay: each run starts one period after the previous run finishes, so a slow run
     * pushes later runs back, and an exception thrown by the task stops all further runs.
     */
    public static ScheduledFuture<?> scheduleTask(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return networkExecutor.scheduleWithFixedDelay(task, initialDelay, period, unit);
    }


    public static ScheduledFuture<?> scheduleOnce(Runnable task, long delay, TimeUnit unit) {
        return networkExecutor.schedule(task, delay, unit);
    }

}
