// Stand-in for Google Analytics v4 (play-services-analytics); not the real library: an uncaught-
// exception handler that logs the exception's description (nothing is sent) and then hands the
// exception on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = Logger.getLogger("Analytics");

    private final Thread.UncaughtExceptionHandler next;
    private final Context context;
    private StandardExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        this.next = next;
        this.context = context;
    }

    public void setExceptionParser(StandardExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StandardExceptionParser p = parser != null ? parser : new StandardExceptionParser(context, null);
            LOG.log(Level.SEVERE, "crash (not sent): " + p.getDescription(thread == null ? null : thread.getName(), ex));
        } catch (RuntimeException ignored) {
            // reporting must never hide the crash
        }
        if (next != null) {
            next.uncaughtException(thread, ex);
        }
    }
}
