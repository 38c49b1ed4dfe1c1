/*
 * Sends usage analytics to Google Analytics and Firebase Analytics through one lazily created
 * singleton. setContext must be called before getTracker or initFirebase, because both build their
 * SDK objects from that context. getTracker also installs a crash handler that reports uncaught
 * exceptions through the tracker, using the custom exception parser. Screens go through
 * trackScreen, and events go through EventBuilder, which flattens its parameters into the event
 * label; both paths return early when BuildFlags reports a debug build. Static helpers turn file
 * selections and command results into short label strings.
 */
package com.zaldenex.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Google Analytics 및 Firebase Analytics
 */
public class AnalyticsTracker {
    FirebaseAnalytics mFirebaseAnalytics;
    private static AnalyticsTracker instance = null;
    private static final Logger logger = LogUtils.getClassLogger(AnalyticsTracker.class);
    private Tracker tracker;
    private StandardExceptionParser exceptionReporter;
    private Context context;

    /**
     * Returns instance of AnalystcsTracker singleton
     */
    public static AnalyticsTracker getInstance() {
        // Created lazily with no locking; the first caller creates the instance that later calls
        // return.
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Join strings with " : " between them
     *
     * @param strings strings to join
     * @return joined string
     */
    public static String join(String... strings) {
        // The separator goes only between items, so join("file", "pdf") gives "file : pdf". A
        // single argument comes back unchanged, and no arguments give an empty string.
        StringBuffer strbuf = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0)
                strbuf.append(" : ");
            strbuf.append(strings[i]);
        }
        return strbuf.toString();
    }




    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A non-static inner class, so send can reach the enclosing tracker; obtain it through
     * eventBuilder, e.g. eventBuilder(category, action).putParam(k, v).setValue(n).send().
     */
    public class EventBuilder {
        String category;
        String action;
        Bundle params = new Bundle();
        /**
         * Boxed so an unset value stays null, and sendEvent then leaves the hit's value out.
         */
        Long value;

        public EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder putParam(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public EventBuilder putLongParam(String key, long value) {
            params.putLong(key, value);
            return this;
        }

        public EventBuilder setValue(long value) {
            this.value = value;
            return this;
        }

        public void send() {
            // Returning here keeps sendEvent from running in debug builds, where getTracker
            // returns null.
            if (BuildFlags.isDebugBuild()) {
                return;
            }
            try {
                sendEvent(category, action, buildParamString(), value);
            } catch (Exception e) {
                logger.severe("ERROR SEND APP EVENT");
            }
        }

        /**
         * Flattens params into "key:value" pairs joined by "|"; for example {path:"sd", count:3}
         * gives "path:sd|count:3", with pairs in the Bundle's key iteration order. An empty Bundle
         * gives "", which sendEvent treats as no label.
         */
        private String buildParamString() {
            int i = 0;
            StringBuffer buffer = new StringBuffer();
            for (String key : params.keySet()) {
                if (i++ > 0)
                    buffer.append("|");
                buffer.append(key);
                buffer.append(":");
                buffer.append(String.valueOf(params.get(key)));
            }
            return buffer.toString();
        }
    }


    /**
     * Takes the last package segment of the frame's class, so
     * "com.zaldenex.filemanager.local.FileEntry" yields " [local]". A class name with no dot makes
     * substring(0, -1) throw; that is caught, and the tag stays empty.
     */
    private String getClassTag(StackTraceElement element) {
        String tag = "";
        if (element == null) {
            return tag;
        }
        String className = element.getClassName();
        if (className == null) {
            return tag;
        }
        try {
            String header = className.substring(0, className.lastIndexOf('.'));
            tag = " [" + header.substring(header.lastIndexOf('.') + 1) + "]";
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
        return tag;
    }

    /**
     * Returns Google Tracker
     */
    synchronized Tracker getTracker() {
        if (BuildFlags.isDebugBuild()) {
            // return null if it is debug build
            return null;
        }

        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
            // ExceptionReporter wraps the previous default handler and passes each crash on to it
            // after reporting. Because tracker is non-null after the first call, this chaining
            // happens once.
            ExceptionReporter handler = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), context);
            handler.setExceptionParser(getExceptionReporter());
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return tracker;
    }

    /**
     * Initialize FirebaseAnalytics
     */

    synchronized void initFirebase() {
        // The user property, the collection flag and INIT_EVENT are applied on the first call
        // only.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.setUserProperty("navigation_type", AppLaunchState.getNavigationTypeString());
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            mFirebaseAnalytics.logEvent("INIT_EVENT", new Bundle());
        }
    }

    /**
     * Cuts at the last '#', so "main#files" becomes "main". A page without '#' is returned as is;
     * a null page makes lastIndexOf throw, which is caught, so null comes back.
     */
    String stripFragment(String page) {
        try {
            int fraggmentIndex = page.lastIndexOf('#');
            if (fraggmentIndex >= 0) {
                return page.substring(0, fraggmentIndex);
            }
        } catch (Exception e) {
        }
        return page;
    }

    /**
     * Returns exception parser used by the crash reporter
     */
    synchronized StandardExceptionParser getExceptionReporter() {
        if (exceptionReporter != null) {
            return exceptionReporter;
        }
        // Given an empty package list. The override strips the fragment from the crash URL and
        // appends the class tag, so a description ends like "... [local]".
        exceptionReporter = new StandardExceptionParser(context, new ArrayList<String>()) {
            @Override
            protected String getDescription(Throwable t, StackTraceElement element, String crashUrl) {
                String report = super.getDescription(t, element, stripFragment(crashUrl));
                return report + getClassTag(element);
            }
        };
        return exceptionReporter;
    }

    /**
     * Returns location of the caller's caller as package.Class:line
     *
     * @return caller name
     */
    public static String getCallerName() {
        String result = "none";
        try {
            result = getCallerLocation(Thread.currentThread().getStackTrace(), 1);
        } catch (Exception e) {
        }
        return result;
    }

    // call with 0 if you want to know location of caller method
    // call with 1 if you want to know location of caller of caller method
    private static String getCallerLocation(StackTraceElement[] elements, int level) {
        String result = "none";
        try {
            if (elements.length <= level + 3) {
                return result;
            }
            StackTraceElement element = elements[level + 3];
            String className = element.getClassName();
            String methodName = className.substring(className.lastIndexOf('.') + 1);
            String parentClassName = className.substring(0, className.lastIndexOf('.'));
            String parentName = parentClassName.substring(parentClassName.lastIndexOf('.') + 1);
            int line = element.getLineNumber();
            result = parentName + '.' + methodName + ':' + line;
            return result;
        } catch (Exception e) {
            return result;
        }
    }


    /**
     * Track screen
     *
     * @param screen screen name
     */
    public void trackScreen(String screen) {
        // Skipping both sends in debug builds also keeps sendTrackerScreen away from the null
        // tracker.
        if (BuildFlags.isDebugBuild()) {
            return;
        }
        sendTrackerScreen(screen);
        logFirebaseScreen(screen);
    }

    /**
     * The screen name is set on the shared tracker, where it stays for later hits until the next
     * screen replaces it. One screen view is then sent with the custom dimensions.
     */
    private void sendTrackerScreen(String name) {
        // Send a screen view.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        // Set custom dimensions that will be used to segment reports.
        getTracker().setScreenName(name);
        // Slots 1 to 4 hold navigation type, storage type, the constant analytics version "2" and
        // the install-time version code; buildFirebaseParams carries the same values under named
        // keys.
        builder.setCustomDimension(1, AppLaunchState.getNavigationTypeString());
        builder.setCustomDimension(2, StorageUtils.getStorageTypeName(context));
        builder.setCustomDimension(3, "2");
        builder.setCustomDimension(4, String.valueOf(AppLaunchState.getInstallVersionCode()));
        getTracker().send(builder.build());
    }

    private void logFirebaseScreen(String name) {
        Bundle params = buildFirebaseParams();
        params.putString("screen_name", name);
    }

    private Bundle buildFirebaseParams() {
        Bundle params = new Bundle();
        params.putString("navigtaion_type", AppLaunchState.getNavigationTypeString());
        params.putString("sdcard_type", StorageUtils.getStorageTypeName(context));
        params.putString("analytics_version", "2");
        params.putInt("app_version_at_install", AppLaunchState.getInstallVersionCode());
        return params;
    }

    private void sendEvent(String category, String action, String paramString, Long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        // TextUtils.isEmpty covers both null and "", so an event without params carries no label.
        if (!TextUtils.isEmpty(paramString)) {
            builder.setLabel(paramString);
        }
        if (value != null) {
            builder.setValue(value);
        }
        // Assumes a non-null tracker; this method is reached only from EventBuilder.send, after
        // its debug check.
        getTracker().send(builder.build());
    }

    public EventBuilder eventBuilder(String category, String action) {
        return new EventBuilder(category, action);
    }


    /**
     * Utility for summarize a list of FileEntrys
     * use e.g @see {@link #summarize(java.util.List)}
     */
    public static class FileSummary {
        /**
         * States of the summarize scan. MIXED is final, because no branch leaves it.
         */
        static final int NOT_INITIALIZED = 0;
        static final int ONLY_FOLDERS = 1;
        static final int ONLY_MULTIPLE_FILES = 2;
        static final int MIXED = 3;

        /**
         * summarize a list of FileEntries.
         *
         * @param entries entries to summarize
         * @return "dir", "dirs", "file : xxx", "files : xxx", "mixed" or "unknown"
         */
        public static String summarize(List<FileEntry> entries) {
            String summarizedExtension = "";
            int state = NOT_INITIALIZED;

            // The first entry selects ONLY_FOLDERS or ONLY_MULTIPLE_FILES, and any entry of the
            // other kind moves the state to MIXED. While every entry is a file,
            // summarizedExtension holds the shared extension (or the category when the extension
            // is null), and it becomes "file_mixed" at the first mismatch.
            for (int i = 0; i < entries.size(); i++) {
                FileEntry e = entries.get(i);
                if (e.isDirectory()) {
                    if (state == NOT_INITIALIZED) {
                        state = ONLY_FOLDERS;
                    } else if (state == ONLY_MULTIPLE_FILES) {
                        state = MIXED;
                    }
                } else {
                    if (state == NOT_INITIALIZED)
                        state = ONLY_MULTIPLE_FILES;
                    else if (state == ONLY_FOLDERS)
                        state = MIXED;

                    if (state == MIXED) {
                        // extension no longer matters once folders and files are mixed
                    } else {
                        String ext = e.getExtension();
                        if (ext == null) {
                            ext = e.getCategory();
                        }
                        if (TextUtils.isEmpty(summarizedExtension)) {
                            summarizedExtension = ext;
                        } else if (!ext.equals(summarizedExtension)) {
                            summarizedExtension = "file_mixed";
                        }
                    }
                }
            }
            // One folder gives "dir"; a.pdf alone gives "file : pdf"; a.pdf and b.pdf give "files
            // : pdf"; a.pdf and b.jpg give "files : file_mixed"; a folder plus a file gives
            // "mixed". An empty list stays NOT_INITIALIZED and gives "unknown".
            String result = "";
            switch (state) {
                case MIXED:
                    result = AnalyticsTracker.join("mixed");
                    break;
                case ONLY_FOLDERS:
                    if (entries.size() == 1)
                        result = AnalyticsTracker.join("dir");
                    else
                        result = AnalyticsTracker.join("dirs");
                    break;
                case ONLY_MULTIPLE_FILES:
                    if (entries.size() == 1) {
                        result = AnalyticsTracker.join("file", summarizedExtension);
                    } else {
                        result = AnalyticsTracker.join("files", summarizedExtension);
                    }
                    break;
                default:
                    result = AnalyticsTracker.join("unknown");
                    break;
            }
            return result;
        }
    }

    public static class ResultLabels {
        /**
         * Maps each CommandResult to a lowercase label; any constant not listed keeps the
         * "undefined" default.
         */
        public static String toLabel(Command.CommandResult result) {
            String label = "undefined";
            switch (result) {
                case SUCCESS:
                    label = "success";
                    break;
                case FAILURE:
                    label = "failure";
                    break;
                case CANCELLED:
                    label = "cancelled";
                    break;
                case UNDEFINED:
                    label = "undefined";
                    break;
            }
            return label;
        }
    }
}
