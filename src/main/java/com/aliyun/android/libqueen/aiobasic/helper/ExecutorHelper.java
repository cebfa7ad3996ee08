package com.aliyun.android.libqueen.aiobasic.helper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library's tasks on a background thread.
 */
public class ExecutorHelper {

    private static final ExecutorHelper sInstance = new ExecutorHelper();

    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    public static ExecutorHelper getInstance() {
        return sInstance;
    }

    // Runs the task once, delayMillis ms from now.
    public void submitDelay(Runnable task, long delayMillis) {
        mExecutor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
