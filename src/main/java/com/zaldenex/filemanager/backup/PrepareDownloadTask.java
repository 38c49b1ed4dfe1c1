/*
 * Collects a file system and the entries to download from it, then builds a DownloadTask from
 * them. fill must run before createTask, because fill stores the listener, file system and list
 * and marks the command FILLED.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.util.ArrayList;
import java.util.List;

public class PrepareDownloadTask extends Command {

    private List<FileEntry> files;

    private FileSystem fileSystem;

    public static PrepareDownloadTask create() {
        return new PrepareDownloadTask();
    }

    public void fill(FileSystem fileSystem, List<FileEntry> files, CommandListener listener) {
        this.fileSystem = fileSystem;
        setListener(listener);
        // A fresh list is built so that null entries are dropped; each null is reported with the
        // location id and the size of the incoming list.
        this.files = new ArrayList<>();
        for (FileEntry f : files) {
            if (f != null) {
                this.files.add(f);
            } else {
                CrashReporter.getInstance().newEvent()
                        .message("FileInfo == null")
                        .important().extra("Location:" + fileSystem.getLocation().getId() + ",size:" + files.size())
                        .send();
            }
        }
        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        return new DownloadTask(getListener(), fileSystem, files);
    }
}
