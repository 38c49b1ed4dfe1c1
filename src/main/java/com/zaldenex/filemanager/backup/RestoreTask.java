/*
 * Starts restoring items from the recycle bin through one shared command object. restore launches
 * RestoreInfoLoader, which opens a FileEntry for each name off the main thread. When loading
 * finishes, it fills the single RestoreTask instance with setData and hands it to the DialogHost
 * to execute. createTask then builds the RecycleRestoreTask that does the work, and because the
 * instance is shared, each setData replaces the previous request's data.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.fragment.DialogHost;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.util.ArrayList;
import java.util.List;

public class RestoreTask extends Command {

    private FileSystem fileSystem;
    private List<FileEntry> nodes;

    /**
     * Created lazily on the first getInstance call and shared by every restore request.
     */
    private static RestoreTask instance;

    public static RestoreTask getInstance() {
        if (instance == null) {
            instance = new RestoreTask();
        }
        return instance;
    }

    public void setData(FileSystem fileSystem, List<FileEntry> nodes, CommandListener listener) {
        setListener(listener);
        this.fileSystem = fileSystem;
        this.nodes = nodes;
        // Marks the command as filled once the listener, file system and entries are in place.
        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        return new RecycleRestoreTask(getListener(), fileSystem, nodes);
    }

    static class RestoreInfoLoader extends PriorityAsyncTask<Void, Void, List<FileEntry>> {
        DialogHost context;
        FileSystem fileSystem;
        List<String> names;
        CommandListener listener;

        RestoreInfoLoader(DialogHost context, FileSystem fileSystem, List<String> names, CommandListener listener) {
            super(PriorityAsyncTask.Priority.HIGH);
            this.context = context;
            this.fileSystem = fileSystem;
            this.listener = listener;
            this.names = names;
        }

        @Override
        protected List<FileEntry> doInBackground2(Void... params) {
            // Names are resolved through the recycle-bin file system's helper, not through the
            // fileSystem field. A name that fails to open is reported and left out of the list.
            RecycleBinFileSystem recycleFileSystem = (RecycleBinFileSystem) FileSystemRegistry
                    .getOrCreate(StorageLocation.RECYCLE_BIN, 0).getHelper();
            ArrayList<FileEntry> nodes = new ArrayList<FileEntry>();
            for (String name : names) {
                try {
                    FileEntry node = recycleFileSystem.openBufferedFile(name);
                    nodes.add(node);
                } catch (FileException e) {
                    CrashReporter.getInstance().error()
                    .event("RESTORE TASK BUILD INFO")
                    .attach(e)
                    .report();
                }
            }
            return nodes;
        }

        @Override
        protected void onPostExecute(List<FileEntry> nodes) {
            // Nothing is executed when no name could be opened.
            if (nodes.size() > 0) {
                RestoreTask.getInstance().setData(fileSystem, nodes, listener);
                context.executeCommand(RestoreTask.getInstance(), true);
            }
        }
    }

    public static void restore(DialogHost context, FileSystem fileSystem, List<String> names,
                               CommandListener listener) {
        new RestoreInfoLoader(context, fileSystem, names, listener).executeParallel();
    }

}
