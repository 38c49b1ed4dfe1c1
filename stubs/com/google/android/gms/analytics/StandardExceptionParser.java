// Stand-in for Google Analytics v4 (play-services-analytics); not the real library: turns an
// uncaught exception into a short description ("Exception (@Class:method:line) {thread}").
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Both constructor arguments are ignored, unlike the real parser, which uses the packages to pick
 * the frame; here the description always takes the top stack frame of the deepest cause.
 */
public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StackTraceElement[] trace = cause.getStackTrace();
        return getDescription(cause, trace != null && trace.length > 0 ? trace[0] : null, threadName);
    }

    protected String getDescription(Throwable cause, StackTraceElement element, String threadName) {
        StringBuilder b = new StringBuilder(cause.getClass().getSimpleName());
        if (element != null) {
            String cls = element.getClassName();
            b.append(" (@").append(cls.substring(cls.lastIndexOf('.') + 1)).append(':')
                    .append(element.getMethodName()).append(':').append(element.getLineNumber()).append(')');
        }
        if (threadName != null) {
            b.append(" {").append(threadName).append('}');
        }
        return b.toString();
    }
}
