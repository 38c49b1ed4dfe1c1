/*
 * Configures app logging once per process and returns java.util.logging loggers named under the
 * FileManager. prefix. Both getters call initLogging first, and getAndSet lets only the first
 * caller run the configuration.
 */
package com.zaldenex.filemanager;

import com.socialnmobile.commons.logging.LogConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LogUtils {

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void initLogging() {
        if(!initialized.getAndSet(true)) {
            LogConfig.configure("FileManager", 25, 30);
            // The root logger now drops records below WARNING for every logger that has no level
            // of its own.
            LogManager.getLogManager().getLogger("").setLevel(Level.WARNING);
        }
    }

    public static Logger getLogger2(String name) {
        initLogging();
        return Logger.getLogger("FileManager." + name);
    }

    public static Logger getClassLogger(Class c) {
        initLogging();
        return Logger.getLogger("FileManager." + c.getSimpleName());
    }
}
