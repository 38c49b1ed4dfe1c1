/*
 * Keeps a static map from numeric id to live Command, so a command can be found again by id.
 * register assigns the id and unregister drops it. Each registration is also timed and reported
 * when it comes too soon after the previous one.
 */
package com.zaldenex.filemanager.backup;

import android.os.SystemClock;

import com.socialnmobile.commons.reporter.CrashReporter;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class CommandManager {

    private static final Logger logger = Logger.getLogger("FileManager.CommandManager");

    private static AtomicLong idCounter = new AtomicLong(0);


    private static HashMap<Long, Command> commands = new HashMap<>();

    public static void unregister(long id) {
        commands.remove(id);
    }

    public static Command find(long id) {
        return commands.get(id);
    }

    public static long register(Command command) {
        logCommand(command);
        // The counter starts at 0 and only increments, so the first id is 1 and an id is not
        // handed out twice.
        long id = idCounter.incrementAndGet();
        commands.put(id, command);
        return id;
    }

    private static long lastCommandTime;

    private static void logCommand(Command command) {
        logger.fine("command put : " + command.getClass().getName());
        long now = SystemClock.uptimeMillis();
        // A lastCommandTime of 0 marks that there was no earlier registration. For example,
        // registrations at uptime 1000 and 1200 ms are 200 ms apart, which is under 300, so the
        // second one is logged and sent to the crash reporter.
        if (lastCommandTime != 0 && now - lastCommandTime < 300) {
            logger.fine("FAST COMMAND GENERATION : " + command.getClass().getName());
            CrashReporter.getInstance().builder()
                .event("FAST COMMAND GENERATION!!!!")
                .extra((Object) ("command:" + command.getClass().getName()))
                .send();
        }
        lastCommandTime = now;
    }
}
