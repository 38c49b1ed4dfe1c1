/*
 * Application subclass that sets up the crash reporter in its constructor and initializes
 * ApplicationHolder in onCreate. Afterwards it reports an event if the holder's initialized flag
 * is already set.
 */
package com.zaldenex.filemanager;

import android.app.Application;

import com.socialnmobile.commons.reporter.CrashReporter;

/**
 * Application class for initialization
 */
public class FileManagerApp extends Application {

    public FileManagerApp() {
        ApplicationReporter.init();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationHolder.initialize(this);
        if (ApplicationHolder.isInitialized()) {
            CrashReporter.newEvent().message("ApplicationHolder Alrady Initialized").send();
        }
    }

}
