/*
 * Base for a prepared operation. The constructor registers the object with CommandManager and
 * keeps the returned id. Subclasses fill in their data and move the state from NOT_FILLED to
 * FILLED. createTask turns the command into a CommandTask, and release unregisters the id and
 * marks the state CLEARED.
 */
package com.zaldenex.filemanager.backup;

import java.util.ArrayList;

public abstract class Command {

    private CommandListener listener;
    private CommandState state = CommandState.NOT_FILLED;

    private long id;


    public Command() {
        // Registration happens in the constructor, so even an unfilled command can be found by id
        // until release.
        id = CommandManager.register(this);
    }

    public long getId() {
        return id;
    }

    public void release() {
        CommandManager.unregister(getId());
        setState(CommandState.CLEARED);
    }

    public CommandListener getListener() {
        return listener;
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public CommandState getState() {
        return state;
    }

    public void setState(CommandState state) {
        this.state = state;
    }

    public abstract CommandTask createTask();

    public enum CommandState {
        NOT_FILLED, FILLED, CLEARED
    }

    public static interface CommandListener {
        public void onFinished();
        public void onResult(CommandResult result, String resultMessage, String longResultMessage, ArrayList<String> list);
    }

    public enum CommandResult {
        UNDEFINED, SUCCESS, FAILURE, CANCELLED
    }

}
