package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;

import java.io.File;

/**
 * A new builder for each create() call, so no state is shared between uploads.
 */
public class UploadTaskBuilder extends Command {

    private FileSystem destFolder;
    private File localFile;
    private FileEntry targetItem;
    private FileSystem localFolder;

    public static UploadTaskBuilder create() {
        return new UploadTaskBuilder();
    }

    public void initialize(FileSystem destFolder, File file, FileSystem localFolder,
                           FileEntry targetItem, CommandListener listener) {
        this.destFolder = destFolder;
        this.localFile = file;
        this.localFolder = localFolder;
        this.targetItem = targetItem;
        setListener(listener);
        // Marked FILLED only after all the fields above are set.
        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        return new UploadTask(getListener(), destFolder, localFile, localFolder, targetItem);
    }


}
