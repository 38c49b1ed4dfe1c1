package com.zaldenex.filemanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects what a java.util.logging logger receives, e.g. what the stand-ins of outside services
 * (analytics, crash reporter) were handed. close() removes the collector and restores the level.
 */
public final class TestSupportLog extends Handler implements AutoCloseable {

    private final Logger logger;
    private final Level oldLevel;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public TestSupportLog(String loggerName) {
        logger = Logger.getLogger(loggerName);
        oldLevel = logger.getLevel();
        logger.setLevel(Level.ALL);
        setLevel(Level.ALL);
        logger.addHandler(this);
    }

    /** The messages logged so far, in order. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    @Override
    public void publish(LogRecord record) {
        messages.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        logger.removeHandler(this);
        logger.setLevel(oldLevel);
    }
}
