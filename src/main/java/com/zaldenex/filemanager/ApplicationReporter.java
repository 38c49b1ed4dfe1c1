package com.zaldenex.filemanager;

import com.socialnmobile.commons.reporter.CrashReporter;

/**
 * Sets up crash reporting for the process. It needs no Context, because FileManagerApp calls it
 * from its constructor; later calls (ApplicationHolder, LocalManager) do nothing.
 */
public class ApplicationReporter {

    private static boolean initialized = false;

    /**
     * The crash reporter has no set-up call of its own, so this installs the handler that sends
     * uncaught exceptions to it and then hands them on to the handler that was there before.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    CrashReporter.getInstance().fatal("UNCAUGHT EXCEPTION")
                            .extra(thread.getName()).exception(e).send();
                } catch (Throwable ignored) {
                    // Reporting must never hide the original crash.
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                } else {
                    // What the runtime does when no default handler is set; the thread group would
                    // hand the exception back to the default handler, which is this one.
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    e.printStackTrace(System.err);
                }
            }
        });
    }
}
