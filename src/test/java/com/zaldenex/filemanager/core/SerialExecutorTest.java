/*
 * Swaps AsyncTask's default executor through reflection, installs SerialExecutor, and checks that
 * two tasks posted with AsyncTask.execute run in order even though the first throws. The default
 * executor and the default uncaught-exception handler are captured when the test instance is
 * created and restored after each test, so the replacement doesn't carry over into other tests.
 */
package com.zaldenex.filemanager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.zaldenex.filemanager.TestSupportCommands;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * The app's replacement for AsyncTask's default executor: tasks still run one at a time, and one
 * that throws is reported instead of stopping the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialExecutorTest {

    /**
     * Captured at construction, before the test changes anything, so that restore can put it back.
     */
    private final Executor original = defaultExecutor();
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Filled by the replacement handler with any throwable that escapes a thread during the test.
     */
    private final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());

    @After
    public void restore() throws Exception {
        setDefaultExecutor(original);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void asyncTasksRunInOrderPastAFailingOne() throws Exception {
        // Android's own executor first, as before the app starts.
        setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
        // Catches anything thrown out of any thread, so the final check can tell whether the
        // failing task's exception escaped.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                uncaught.add(e);
            }
        });

        // From here on, tasks posted through AsyncTask.execute go to SerialExecutor.
        SerialExecutor.installAsDefaultExecutor();

        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ran.add("first");
                throw new IllegalStateException("broken task");
            }
        });
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ran.add("second");
            }
        });
        // The order of the two entries shows the queue went on to the second task after the first
        // threw.
        TestSupportCommands.waitUntil("both tasks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ran.size() == 2;
            }
        });
        assertEquals("first", ran.get(0));
        assertEquals("second", ran.get(1));
        // The default executor is now an instance of SerialExecutor.
        assertEquals(SerialExecutor.class, defaultExecutor().getClass());
        // the failure was reported, not thrown on the pool thread
        assertTrue(uncaught.isEmpty());
    }

    /**
     * Calls the static setDefaultExecutor through reflection.
     */
    private static void setDefaultExecutor(Executor executor) throws Exception {
        Method set = AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
        set.invoke(null, executor);
    }

    private static Executor defaultExecutor() {
        try {
            // Reads the private static sDefaultExecutor field. Any reflection failure becomes an
            // AssertionError, which fails the test.
            Field f = AsyncTask.class.getDeclaredField("sDefaultExecutor");
            f.setAccessible(true);
            return (Executor) f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
