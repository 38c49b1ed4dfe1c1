/*
 * Holds the inputs for one rename in a single shared instance and turns them into a RenameTask.
 * initialize records the folder and item, caches whether the item is a directory, and marks the
 * command FILLED. setTargetPath must be called before createTask.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;

public class RenameTaskBuilder extends Command {

    private static RenameTaskBuilder instance;

    private FileEntry item;
    private FileSystem folder;
    private boolean directory;

    /**
     * Not reset by initialize, so a path from an earlier rename stays until it is replaced.
     */
    private String targetPath;

    public static RenameTaskBuilder getInstance() {
        if (instance == null) {
            instance = new RenameTaskBuilder();
        }
        return instance;
    }

    public void initialize(FileSystem folder, FileEntry item, CommandListener listener) {
        this.folder = folder;
        this.item = item;
        this.directory = item.isDirectory();
        setListener(listener);
        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        return new RenameTask(getListener(), folder, getTargetPath(), item);
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public StorageLocation getLocation() {
        return folder.getLocation();
    }
}
