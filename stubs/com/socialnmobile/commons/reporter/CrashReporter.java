// Stand-in for the crash-report service client; not the real library: nothing is sent anywhere.
// Every report built through the fluent calls the app uses is written to java.util.logging
// (logger "CrashReporter") when it is sent.
package com.socialnmobile.commons.reporter;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class CrashReporter {

    static final Logger LOG = Logger.getLogger("CrashReporter");

    private CrashReporter() {
    }

    /** Starts an empty report; every chained call below returns the same report. */
    public static Report getInstance() {
        return new Report();
    }

    public static Report newEvent(Object... a) {
        return new Report().newEvent(a);
    }

    public static Report newReport(Object... a) {
        return new Report().newReport(a);
    }

    public static Report builder(Object... a) {
        return new Report().builder(a);
    }

    public static Report report(Object... a) {
        return new Report().report(a);
    }

    /**
     * One builder for every name the app uses. Level words (fatal, error, urgent, warning, silent)
     * set the log level; a Throwable argument is logged with the report; the stack-trace words
     * attach the current stack. send(), submit() and report() write the report to the log.
     */
    public static final class Report {
        private final StringBuilder text = new StringBuilder();
        private Level level = Level.INFO;
        private Throwable thrown;
        private boolean sent;

        Report() {
        }

        private Report put(String name, Object[] args) {
            if (args == null || args.length == 0) {
                return this;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(name).append('=');
            for (int i = 0; i < args.length; i++) {
                Object o = args[i];
                if (o instanceof Throwable && (thrown == null || thrown instanceof StackTrace)) {
                    thrown = (Throwable) o;
                }
                text.append(i > 0 ? "|" : "").append(o);
            }
            return this;
        }

        private Report level(Level l, String name, Object[] args) {
            if (l == Level.FINE ? level == Level.INFO : l.intValue() > level.intValue()) {
                level = l;
            }
            return put(name, args);
        }

        private Report trace() {
            if (thrown == null) {
                thrown = new StackTrace();
            }
            return this;
        }

        /** The stack of a withStackTrace() call; a real exception given later replaces it. */
        private static final class StackTrace extends Throwable {
            StackTrace() {
                super("stack trace");
            }
        }

        private Report log(Object[] args) {
            put("data", args);
            sent = true;
            LOG.log(level, "report: " + text, thrown);
            return this;
        }

        // starters and titles
        public Report newEvent(Object... a) { return put("event", a); }
        public Report newReport(Object... a) { return put("title", a); }
        public Report newMessage(Object... a) { return put("message", a); }
        public Report createEvent(Object... a) { return put("event", a); }
        public Report createReport(Object... a) { return put("title", a); }
        public Report builder(Object... a) { return put("event", a); }
        public Report begin(Object... a) { return put("event", a); }
        public Report event(Object... a) { return put("event", a); }
        public Report tag(Object... a) { return put("tag", a); }
        public Report setTag(Object... a) { return put("tag", a); }
        public Report setTitle(Object... a) { return put("title", a); }
        public Report withTitle(Object... a) { return put("title", a); }
        public Report withSource(Object... a) { return put("source", a); }
        public Report build(Object... a) { return put("build", a); }

        // levels
        public Report fatal(Object... a) { return level(Level.SEVERE, "fatal", a); }
        public Report error(Object... a) { return level(Level.SEVERE, "error", a); }
        public Report newError(Object... a) { return level(Level.SEVERE, "error", a); }
        public Report asError(Object... a) { return level(Level.SEVERE, "error", a); }
        public Report urgent(Object... a) { return level(Level.WARNING, "urgent", a); }
        public Report important(Object... a) { return level(Level.WARNING, "important", a); }
        public Report setImportant(Object... a) { return level(Level.WARNING, "important", a); }
        public Report warning(Object... a) { return level(Level.WARNING, "warning", a); }
        public Report newWarning(Object... a) { return level(Level.WARNING, "warning", a); }
        public Report silent(Object... a) { return level(Level.FINE, "silent", a); }
        public Report detailed(Object... a) { return put("detailed", a); }

        // content
        public Report message(Object... a) { return put("message", a); }
        public Report text(Object... a) { return put("message", a); }
        public Report setMessage(Object... a) { return put("message", a); }
        public Report withMessage(Object... a) { return put("message", a); }
        public Report setErrorMessage(Object... a) { return level(Level.SEVERE, "error", a); }
        public Report detail(Object... a) { return put("detail", a); }
        public Report setDetail(Object... a) { return put("detail", a); }
        public Report setDetails(Object... a) { return put("detail", a); }
        public Report addDetail(Object... a) { return put("detail", a); }
        public Report extra(Object... a) { return put("extra", a); }
        public Report setExtra(Object... a) { return put("extra", a); }
        public Report addExtra(Object... a) { return put("extra", a); }
        public Report withExtra(Object... a) { return put("extra", a); }
        public Report data(Object... a) { return put("data", a); }
        public Report addData(Object... a) { return put("data", a); }
        public Report withData(Object... a) { return put("data", a); }
        public Report add(Object... a) { return put("data", a); }
        public Report addValue(Object... a) { return put("value", a); }
        public Report value(Object... a) { return put("value", a); }
        public Report attach(Object... a) { return put("attach", a); }

        // exceptions and stack traces
        public Report exception(Object... a) { return put("exception", a); }
        public Report withException(Object... a) { return put("exception", a); }
        public Report setException(Object... a) { return put("exception", a); }
        public Report addException(Object... a) { return put("exception", a); }
        public Report addThrowable(Object... a) { return put("exception", a); }
        public Report cause(Object... a) { return put("exception", a); }
        public Report withCause(Object... a) { return put("exception", a); }
        public Report withStackTrace() { return trace(); }
        public Report captureStackTrace() { return trace(); }
        public Report withTrace() { return trace(); }

        // sending
        public Report send(Object... a) { return log(a); }
        public Report submit(Object... a) { return log(a); }

        /** With arguments, or on an empty report, it starts a report; otherwise it sends it. */
        public Report report(Object... a) {
            if (a.length > 0 || text.length() == 0 && thrown == null) {
                return put("title", a);
            }
            return sent ? this : log(a);
        }
    }
}
