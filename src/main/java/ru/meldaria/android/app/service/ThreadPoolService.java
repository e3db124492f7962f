/*
 * Base for Android services that run work on single-thread scheduled executors. Each executor's
 * threads carry a name chosen by the caller and send uncaught exceptions back to this service,
 * which logs them through Clog.wtf. Tasks the executor rejects are logged as a warning and then
 * dropped without raising an exception.
 */
package ru.meldaria.android.app.service;

import android.app.Service;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.mivetra.Clog;
import ru.meldaria.android.util.FormatUtils;

public abstract class ThreadPoolService extends Service implements Thread.UncaughtExceptionHandler {
    private static final String TAG = FormatUtils.logTag(ThreadPoolService.class);
    
    /**
     * A core size of 1 gives each executor one worker thread, and each call builds a separate
     * executor whose threads all share the given name.
     */
    protected final ScheduledThreadPoolExecutor createExecutor(final String threadName) {
        return 
        new ScheduledThreadPoolExecutor(1, 
                new ThreadFactory() {
                    
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setUncaughtExceptionHandler(ThreadPoolService.this);
                        thread.setName(threadName);
                        return thread;
                    }
                },
                new ThreadPoolExecutor.DiscardPolicy() {
                    
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        // Logs the rejected task's class, then lets the DiscardPolicy parent drop
                        // it, so the submitter never sees a RejectedExecutionException.
                        Clog.wa(TAG, "Thread pool saturated, discarding execution ",
                                "of '", r.getClass(), "', consider raising the ",
                                "maximum pool or queue size");
                        super.rejectedExecution(r, e);
                    }
                }
        );
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Clog.wtf(TAG, ex);
    }

    
}
