/*
 * Drives a small PriorityAsyncTask subclass that records which thread each callback ran on in a
 * shared synchronized list. A task can block on a latch inside doInBackground2, which lets one
 * test cancel a task while it runs and the other hold up a serial queue. Before each check,
 * waitFor waits through TestSupportCommands.waitUntil until enough events are recorded.
 */
package com.zaldenex.filemanager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.zaldenex.filemanager.TestSupportCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The background tasks every command runs on: work on a pool thread, result or cancellation
 * handed to the main thread once, serial execution in submission order.
 */
@RunWith(RobolectricTestRunner.class)
public class PriorityAsyncTaskTest {

    /**
     * Synchronized because task callbacks append to it while the waitFor check reads its size.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void theResultOrTheCancellationReachesTheMainThread() throws Exception {
        final Thread main = Thread.currentThread();
        Step done = new Step("done", null);
        done.executeParallel();
        // The result event is added in onPostExecute, and waitFor(1) returns once it is present.
        waitFor(1);
        assertEquals("done:post:main", events.get(0));
        // The background work ran on a thread other than the test's.
        assertNotSame(main, done.worker);
        // get2 returns the value that doInBackground2 produced, here the task's name.
        assertEquals("done", done.get2());

        CountDownLatch release = new CountDownLatch(1);
        Step stopped = new Step("stopped", release);
        stopped.executeParallel();
        // The task is cancelled while its worker is blocked on the latch, and only then released.
        // The finished work is then reported through onCancelled, not onPostExecute.
        stopped.cancel();
        release.countDown();
        waitFor(2);
        assertEquals("stopped:cancelled:main", events.get(1));

        // Executing the same task a second time throws IllegalStateException.
        try {
            done.executeParallel();
            fail("a task runs once");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void serialTasksRunOneAfterAnotherInOrder() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Step first = new Step("first", release);
        Step second = new Step("second", null);
        first.executeSerially();
        second.executeSerially();
        // The fixed pause gives the second task time to start if it were not queued behind the
        // first.
        Thread.sleep(100);
        // the second waits for the first
        assertFalse(second.started);
        release.countDown();
        waitFor(2);
        assertEquals("first:post:main", events.get(0));
        assertEquals("second:post:main", events.get(1));
    }

    /**
     * Waits until at least count events are recorded. The label passed along names what is being
     * awaited.
     */
    private void waitFor(final int count) throws Exception {
        TestSupportCommands.waitUntil(count + " results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() >= count;
            }
        });
    }

    /**
     * Returns its name from the background step, waiting on the latch first when one is given, and
     * logs its result or cancellation together with the kind of thread it ran on.
     */
    private class Step extends PriorityAsyncTask<Void, Void, String> {
        final String name;
        final CountDownLatch gate;
        /**
         * Both are volatile because the worker thread writes them and the test thread reads them.
         */
        volatile Thread worker;
        volatile boolean started;

        Step(String name, CountDownLatch gate) {
            // Every Step has NORMAL priority, so any ordering these tests see comes from serial
            // execution, not priority.
            super(Priority.NORMAL);
            this.name = name;
            this.gate = gate;
        }

        @Override
        protected String doInBackground2(Void... params) {
            started = true;
            worker = Thread.currentThread();
            if (gate != null) {
                try {
                    // An interrupt just ends the wait, and the name is still returned.
                    gate.await();
                } catch (InterruptedException e) {
                }
            }
            return name;
        }

        @Override
        protected void onPostExecute(String result) {
            events.add(result + ":post:" + where());
        }

        @Override
        protected void onCancelled(String result) {
            events.add(name + ":cancelled:" + where());
        }

        private String where() {
            // Gives "main" when the callback runs on the main looper's thread and "other"
            // otherwise.
            return Looper.myLooper() == Looper.getMainLooper() ? "main" : "other";
        }
    }
}
