/*
 * Offers three static executors: a growing pool for independent work, one thread for work that
 * must not overlap, and one scheduler thread for delayed work.
 */
package io.jalvato.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's work off the caller's thread.
 */
public class JalvaToExecutor {
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void run(Runnable task) {
        pool.execute(task);
    }

    /**
     * Tasks given here run one at a time, in the order given.
     */
    public static void runSerialTask(Runnable task) {
        serial.execute(task);
    }

    public static void runAfterTime(int seconds, Runnable task) {
        // The scheduler has a single thread, so delayed tasks run one at a time and a slow one
        // holds back the ones due after it.
        scheduler.schedule(task, seconds, TimeUnit.SECONDS);
    }
}
