/*
 * Executor that runs tasks one at a time, in submission order, on AsyncTask.THREAD_POOL_EXECUTOR.
 * Each task is wrapped so that, when it finishes or throws, the next queued task is handed to the
 * pool. installAsDefaultExecutor uses reflection to make a new instance AsyncTask's default
 * executor: through setDefaultExecutor when that public method exists, and by overwriting the
 * private SERIAL_EXECUTOR field. A failure in either step is printed and skipped.
 */
package com.zaldenex.filemanager.core;

import android.os.AsyncTask;

import com.socialnmobile.commons.reporter.CrashReporter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Serialize tasks in a thread pool
 *
 */
public class SerialExecutor implements Executor {
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    Runnable active;
    /**
     * Cached reflective handle; it stays null when the platform has no setDefaultExecutor, and
     * then only the field replacement applies.
     */
    static Method defaultExecutorMethod;

    public static void installAsDefaultExecutor() {
        if (defaultExecutorMethod == null) {
            try {
                defaultExecutorMethod = AsyncTask.class.getMethod("setDefaultExecutor",
                        Executor.class);
            } catch (Exception e) {
            }
        }

        final SerialExecutor executor = new SerialExecutor();

        if (defaultExecutorMethod != null) {
            try {
                defaultExecutorMethod.invoke(null, executor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // also replace AsyncTask's private SERIAL_EXECUTOR field
        try {
            Field sDefaultExecutor = AsyncTask.class.getDeclaredField("SERIAL_EXECUTOR");
            sDefaultExecutor.setAccessible(true);
            // The field is static, so the target object is null; setAccessible is needed because
            // the field is private.
            sDefaultExecutor.set(null, executor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void execute(Runnable r) {
        final Runnable command = r;

        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (final RuntimeException e) {
                    CrashReporter.newReport()
                            .error()
                            .event("AsyncTask RuntimeException!!!!")
                            .exception(e)
                            .submit();
                } finally {
                    scheduleNext();
                }
            }
        });
        // The chain is started only when nothing is running; otherwise the finally block of the
        // running task picks this task up.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        // Called under the lock from execute and from each finishing task; when the queue is
        // empty, active becomes null so the next execute restarts the chain.
        if ((active = tasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        }
    }
}
