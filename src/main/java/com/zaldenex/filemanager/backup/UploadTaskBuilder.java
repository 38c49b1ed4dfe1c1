/*
 * Collects the local file system and file, the target file system, and the target item for one
 * upload, then builds an UploadTask from them. create returns a new builder on each call.
 * initialize fills every field and marks the command FILLED, and createTask passes the stored
 * values to the task unchanged.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;

import java.io.File;

public class UploadTaskBuilder extends Command {

    private FileSystem localStorage;
    private File localFile;
    private FileEntry targetItem;
    private FileSystem targetStorage;

    public static UploadTaskBuilder create() {
        return new UploadTaskBuilder();
    }

    public void initialize(FileSystem localStorage, File file, FileSystem targetStorage,
                           FileEntry targetItem, CommandListener listener) {
        this.localStorage = localStorage;
        this.localFile = file;
        this.targetStorage = targetStorage;
        this.targetItem = targetItem;
        setListener(listener);
        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        return new UploadTask(getListener(), localStorage, localFile, targetStorage, targetItem);
    }


}
