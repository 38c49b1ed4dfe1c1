/*
 * Holds one ThreadPoolExecutor per PriorityAsyncTask.Priority and one serial executor for each
 * priority except IMAGE_LOADER, all created once in the static initializer. Pool threads come from
 * a factory that names each thread after its priority and sets its Android thread priority before
 * running. A serial executor queues tasks and passes them one at a time to the pool of the same
 * priority, so a serial task waits for the one before it but shares the pool's threads with
 * parallel tasks.
 */
package com.zaldenex.filemanager.core;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutors {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes follow the CPU count: with 4 cores, a pool keeps 5 core threads and can grow to
     * 9.
     */
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount*2 + 1;

    /**
     * Plain HashMaps, filled only in the static initializer and only read afterwards.
     */
    private static HashMap<PriorityAsyncTask.Priority, ThreadPoolExecutor> threadPools =
            new HashMap();
    private static HashMap<PriorityAsyncTask.Priority, PrioritySerialExecutor> serialExecutors = new HashMap();

    static {
        createPool(PriorityAsyncTask.Priority.HIGHER, corePoolSize, maxPoolSize, 256);
        createPool(PriorityAsyncTask.Priority.HIGH, corePoolSize, maxPoolSize, 20*1024);
        createPool(PriorityAsyncTask.Priority.NORMAL, corePoolSize, maxPoolSize, 256);
        createPool(PriorityAsyncTask.Priority.LOW, corePoolSize, maxPoolSize, 256);
        // Image loading uses a fixed 3 threads with a 1,000,000-entry queue, so extra work queues
        // up rather than adding threads.
        createPool(PriorityAsyncTask.Priority.IMAGE_LOADER, 3, 3, 1000*1000);
        // A single-thread pool runs file scans one at a time, even when they are submitted in
        // parallel.
        createPool(PriorityAsyncTask.Priority.FILE_SCAN, 1, 1, 256);

        createSerialExecutor(PriorityAsyncTask.Priority.HIGHER);
        createSerialExecutor(PriorityAsyncTask.Priority.HIGH);
        createSerialExecutor(PriorityAsyncTask.Priority.NORMAL);
        createSerialExecutor(PriorityAsyncTask.Priority.LOW);
        // IMAGE_LOADER has no serial executor, so getSerialExecutor returns null for it.
        createSerialExecutor(PriorityAsyncTask.Priority.FILE_SCAN);
    }

    private static void createPool(PriorityAsyncTask.Priority priority, int corePoolSize,
            int maxPoolSize, int queueCount) {

        // ThreadPoolExecutor adds threads beyond the core size only once the bounded queue is
        // full, and it throws RejectedExecutionException when both the queue and maxPoolSize are
        // used up. For example, HIGHER on 4 cores accepts 9 running tasks plus 256 queued. Threads
        // beyond the core size end after 1 idle second.
        threadPools.put(priority,
                new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(queueCount),
                        new PriorityThreadFactory(priority)));

    }

    private static void createSerialExecutor(PriorityAsyncTask.Priority priority) {
        serialExecutors.put(priority, new PrioritySerialExecutor(priority));
    }
    
    public static Executor getSerialExecutor(PriorityAsyncTask.Priority priority) {
        return serialExecutors.get(priority);
    }

    public static Executor getThreadPool(PriorityAsyncTask.Priority priority) {
        return threadPools.get(priority);
    }

    public static Executor getImageLoaderExecutor() {
        return threadPools.get(PriorityAsyncTask.Priority.IMAGE_LOADER);
    }

    private static class PrioritySerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;
        PriorityAsyncTask.Priority priority;

        public PrioritySerialExecutor(PriorityAsyncTask.Priority priority) {
            this.priority = priority;
        }

        /**
         * Each task is wrapped so that its completion, even by an exception, schedules the next
         * one; only a task arriving while the executor is idle is scheduled directly.
         */
        public synchronized void execute(Runnable r) {
            final Runnable command = r;
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                // Hands at most one task at a time to the shared pool of the same priority.
                getThreadPool(priority).execute(active);
            }
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {
        /**
         * Starts at 1, giving thread names such as "TaskExecutor P[HIGH] #1".
         */
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        private PriorityAsyncTask.Priority priority;

        public PriorityThreadFactory(PriorityAsyncTask.Priority priority) {
            this.priority = priority;
        }

        public Thread newThread(final Runnable runnable) {
            Runnable wrapperRunnable = new Runnable() {
                public void run() {
                    // The priority is set inside the new thread because Process.setThreadPriority
                    // applies to the calling thread.
                    android.os.Process.setThreadPriority(priority.getThreadPriority());
                    runnable.run();
                }
            };
            // Requests a 32 KB stack, a size the VM may treat only as a hint.
            return new Thread(null, wrapperRunnable, "TaskExecutor P[" + priority.name()
                    + "] #" + threadCounter.getAndIncrement(), 32 * 1024);
        }
    }
}
