// Stand-in for the vendor's logging set-up helper; not the real library: it configures
// java.util.logging for one logger name with the levels the caller passes.
package com.socialnmobile.commons.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogConfig {

    private LogConfig() {
    }

    /**
     * Sets the level of the logger {@code name} and gives it one console handler with its own
     * level. Levels are numbers on the common 10-step scale: 10 debug (FINE), 20 info (INFO),
     * 30 warning (WARNING), 40 and above error (SEVERE); values in between map to a level in
     * between (e.g. 25 lies halfway between INFO and WARNING).
     */
    public static synchronized void configure(String name, int loggerLevel, int handlerLevel) {
        Logger logger = Logger.getLogger(name);
        logger.setLevel(toLevel(loggerLevel));
        for (Handler h : logger.getHandlers()) {
            logger.removeHandler(h);
        }
        Handler handler = new ConsoleHandler();
        handler.setLevel(toLevel(handlerLevel));
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
    }

    static Level toLevel(int n) {
        int v;
        if (n <= 10) {
            v = Level.FINE.intValue();
        } else if (n <= 20) {
            v = 500 + (n - 10) * 30;
        } else if (n <= 40) {
            v = 800 + (n - 20) * 10;
        } else {
            v = Level.SEVERE.intValue();
        }
        return Level.parse(String.valueOf(v));
    }
}
