/*
 * One-shot background task modelled on AsyncTask. Its work runs on a TaskExecutors executor chosen
 * by its Priority, on a thread set to that priority's Android thread priority. executeOnExecutor
 * moves the status from PENDING to RUNNING, calls onPreExecute on the caller's thread and submits
 * a FutureTask wrapping the Worker. The worker posts its result to a shared main-looper handler,
 * which calls finish and then onPostExecute or onCancelled; publishProgress goes through the same
 * handler to onProgressUpdate. If the task is cancelled before the worker starts, the FutureTask's
 * done hook posts a null result instead, so the final callback still runs.
 */
package com.zaldenex.filemanager.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.socialnmobile.commons.reporter.CrashReporter;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

// AsyncTask variant whose work runs on executors chosen by thread priority
public abstract class PriorityAsyncTask<Params, Progress, Result> implements Cancellable {
    /**
     * The values are Android thread priorities for Process.setThreadPriority, where lower numbers
     * mean higher priority, so HIGHER (4) is favoured over LOW (8) and over IMAGE_LOADER and
     * FILE_SCAN (10).
     */
    public static enum Priority {
        HIGHER(4),
        HIGH(6),
        NORMAL(7),
        LOW(8),
        IMAGE_LOADER(10),
        FILE_SCAN(10);
        
        private int threadPriority;
        private Priority(int threadPriority) {
            this.threadPriority = threadPriority;
        }
        public int getThreadPriority() {
            return threadPriority;
        }
    }
    public static enum Status {PENDING, RUNNING, FINISHED}

    /**
     * A single handler on the main looper serves every task, so onPostExecute, onCancelled and
     * onProgressUpdate run on the main thread.
     */
    private static final InternalHandler mainHandler = new InternalHandler(Looper.getMainLooper());

    private final FutureTask<Result> future;
    private final Worker<Params, Result> worker;

    /**
     * Volatile because the status is written on the caller's thread and on the main thread but may
     * be read from any thread.
     */
    private volatile Status status = Status.PENDING;

    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set once the worker starts; deliverResult checks it so that nothing is posted a second time
     * when the worker has already posted its own result.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    
    private final Priority priority;

    public PriorityAsyncTask(Priority priority) {
        this.priority = priority;
        worker = new Worker<Params, Result>() {
            public Result call() throws Exception {
                // Marked first, so a cancel that arrives after this point leaves result delivery
                // to the worker.
                taskInvoked.set(true);
                Result result = null;
                android.os.Process.setThreadPriority(priority.getThreadPriority());
                // The result is posted to the main thread before call returns, so finish may run
                // before the FutureTask completes.
                result = postResult(doInBackground2(params));
                return result;
            }
        };

        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                    // done runs on every completion, whether normal, failed or cancelled, and get
                    // does not block here because the future has already completed.
                    deliverResult(get());
                } catch (InterruptedException e) {
                    Log.w("PriorityAsyncTask", e);
                } catch (ExecutionException e) {
                    if (e.getCause() != null) {
                        com.socialnmobile.commons.reporter.CrashReporter.newReport().error()
                                .event("AsyncTask ExcecutionException").exception(e.getCause()).submit();
                    }
                    // An exception from doInBackground2 is rethrown on the pool thread and no
                    // result is posted, so neither onPostExecute nor onCancelled runs.
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // For a cancelled task, a null result is posted only if the worker never
                    // started.
                    deliverResult(null);
                }
            }
        };
    }

    private void deliverResult(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        } 
    }

    private Result postResult(Result result) {
        // The single result is wrapped in a one-element array, which the handler reads as data[0].
        @SuppressWarnings("unchecked")
        Message message = mainHandler.obtainMessage(MESSAGE_POST_RESULT,
                new TaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    public final Status getStatus() {
        return status;
    }

    protected abstract Result doInBackground2(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * {@link Cancellable} interface implementation
     */
    @Override
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * The flag is set before the future is cancelled so that finish, which checks isCancelled,
     * goes to onCancelled. A running worker keeps going unless it is interrupted, and
     * doInBackground2 can poll isCancelled to stop early.
     */
    public final boolean cancelTask(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final boolean cancel() {
        // Cancels without interrupting a worker thread that is already running.
        return cancelTask(false);
    }

    /**
     * Blocks until the task completes and throws CancellationException if it was cancelled.
     */
    public final Result get2() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeSerially(Params... params) {
        return executeOnExecutor(TaskExecutors.getSerialExecutor(priority), params);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeOnExecutor(TaskExecutors.getThreadPool(priority), params);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
            Params... params) {
        // A task runs only once: a second call throws whether the task is RUNNING or FINISHED.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        status = Status.RUNNING;

        // onPreExecute runs on the calling thread before submission, and params are stored before
        // execute so the worker thread sees them.
        onPreExecute();
        worker.params = params;
        exec.execute(future);
        return this;
    }

    protected final void publishProgress(Progress... values) {
        // Progress published after cancellation is dropped.
        if (!isCancelled()) {
            @SuppressWarnings("unchecked")
            Message message = mainHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                    new TaskResult<Progress>(this, values));
            message.sendToTarget();
        }
    }

    private void finish(Result result) {
        // A second finish is only reported, so the completion callbacks never run twice.
        if (status == Status.FINISHED) {
            CrashReporter.newReport()
                    .message("AsyncTask finish called twice!")
                    .extra(isCancelled())
                    .submit();
        } else {
            if (isCancelled()) {
                onCancelled(result);
            } else {
                onPostExecute(result);
            }
            // The status is set after the callback, so getStatus still reports RUNNING while
            // onPostExecute or onCancelled runs.
            status = Status.FINISHED;
        }
    }

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    private static class InternalHandler extends Handler {
        public InternalHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings({
            "unchecked",
            "rawtypes"
        })
        // There is only one expected resulting type, minimize allocations by
        // ignoring type safety
        @Override
        public void handleMessage(Message msg) {
            // Both message kinds carry a TaskResult, and the raw cast lets one handler serve every
            // task type.
            TaskResult result = (TaskResult)msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // A result message always holds exactly one element; see postResult.
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    private static abstract class Worker<Params, Result> implements Callable<Result> {
        Params[] params;
    };

    @SuppressWarnings("rawtypes")
    private static class TaskResult<Data> {
        final PriorityAsyncTask task;
        final Data[] data;

        TaskResult(PriorityAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }
}
