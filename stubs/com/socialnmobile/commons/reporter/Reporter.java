// Stand-in for the crash-report service's second entry point; not the real library: it hands out
// the same logging report builder as CrashReporter.
package com.socialnmobile.commons.reporter;

public final class Reporter {

    private Reporter() {
    }

    public static CrashReporter.Report getInstance() {
        return CrashReporter.getInstance();
    }
}
