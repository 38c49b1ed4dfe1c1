/*
 * Stores the arguments for an extraction and builds an ExtractTask from them. setup must run
 * first, because it sets the listener and marks the command FILLED.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.local.FileSystem;

import java.util.List;

public class PrepareFolderTask extends Command {

    private List<String> names;
    private String path;
    private String newName;

    private FileSystem fileSystem;

    public static PrepareFolderTask create() {
        return new PrepareFolderTask();
    }

    public void setup(String path, FileSystem fileSystem, String newFileName, List<String> names, CommandListener listener) {
        this.fileSystem = fileSystem;
        this.path = path;
        this.newName = newFileName;
        // The names list is stored by reference, not copied.
        this.names = names;

        setListener(listener);

        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        return new ExtractTask(this.getListener(), this.path, this.fileSystem,
                newName, names);
    }
}
