/*
 * Holds the parameters of a delete request and turns them into the background command that carries
 * it out. A caller creates an instance, fills it with init and the optional setters, and then
 * createTask builds a RecycleTask when toRecycleBin is set, or a DeleteFilesOperation otherwise.
 * confirmAndDelete starts this from the UI, either executing the command right away or passing its
 * id to a confirmation dialog. startEmptyRecycleBin lists the bin's root in the background and
 * hands that list to confirmAndDelete.
 */
package com.zaldenex.filemanager.backup;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.dialog.CommandDeleteDialog;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.fragment.DialogHost;
import com.zaldenex.filemanager.local.FileCountTask;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.RecycleBinFileInfo;
import com.zaldenex.filemanager.user.AppPreferences;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteOperation extends Command {
    private FileSystem storage;
    private List<FileEntry> items;
    private List<FileEntry> pairedItems;
    private boolean toRecycleBin;
    private int total;
    private long size;
    /**
     * Count stats keyed by string, passed only to RecycleTask. It is null after init.
     */
    private Map<String, FileCountTask.CountStats> cache;

    public static DeleteOperation create() {
        return new DeleteOperation();
    }

    /**
     * Looks the command up by id in CommandManager and casts it. The cast throws if the id belongs
     * to another command type.
     */
    public static DeleteOperation fromId(long id) {
        return (DeleteOperation) CommandManager.find(id);
    }

    /**
     * Resets the recycle flag, the totals, the paired list and the cache, so a refill starts
     * clean. It must run before createTask, since storage and items come from here.
     */
    public void init(FileSystem storage, List<FileEntry> items, final CommandListener listener) {
        setListener(listener);
        this.storage = storage;
        toRecycleBin = false;
        total = 0;
        size = 0L;
        this.items = items;
        pairedItems = new ArrayList<>();
        cache = null;
        setState(CommandState.FILLED);
    }

    public boolean isRecycleBin() {
        return storage.getLocation() == StorageLocation.RECYCLE_BIN;
    }

    /**
     * Replaces items with the recycle-bin entries whose index file and data entry both exist. Each
     * entry is paired with its index for DeleteFilesOperation. An index whose data is gone is
     * deleted. Each item must be a RecycleBinFileInfo, and an item whose lookup throws
     * FileException is dropped silently.
     */
    public void keepExisting() {
        ArrayList<FileEntry> existingItems = new ArrayList<>();
        ArrayList<FileEntry> existingIndexItems = new ArrayList<>();
        for (FileEntry item : items) {
            try {
                RecycleBinFileInfo binFile = (RecycleBinFileInfo) item;
                FileEntry entry = storage.getEntry(binFile.getRecyclePath());
                FileEntry index = storage.getEntry(binFile.getIndexFilePath());
                if (index.exists()) {
                    if (entry.exists()) {
                        existingItems.add(entry);
                        existingIndexItems.add(index);
                    } else {
                        storage.deleteFile(index);
                    }
                }
            } catch (FileException e) {
            }
        }
        // Both lists grow in the same step, so pairedItems[i] always belongs to items[i].
        items = existingItems;
        pairedItems = existingIndexItems;
    }

    public void setToRecycleBin(boolean toRecycleBin) {
        this.toRecycleBin = toRecycleBin;
    }

    public boolean isToRecycleBin() {
        return this.toRecycleBin;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setCache(Map<String, FileCountTask.CountStats> cache) {
        this.cache = cache;
    }

    public List<FileEntry> getItems() {
        return items;
    }

    @Override
    public CommandTask createTask() {
        if (toRecycleBin) {
            return new RecycleTask(getListener(), storage, items, total, size, cache);
        } else {
            // isRecycleBin() becomes DeleteFilesOperation's skipProtected flag, and the paired
            // index entries go along for deletion.
            return new DeleteFilesOperation(getListener(), storage, items, pairedItems, total, size, isRecycleBin());
        }
    }

    public static void startEmptyRecycleBin(DialogHost host, StorageLocation location, final CommandListener listener) {
        // A null location maps to volume key 0.
        int volumeKey = location == null ? 0 : StorageAnalyzer.locationKey(location);
        new RecycleBinLoadTask(host, volumeKey, listener).executeParallel();
    }

    static class RecycleBinLoadTask extends PriorityAsyncTask<Void, Void, List<FileEntry>> {
        int volumeId;
        FileSystem storage;
        DialogHost host;
        CommandListener callback;
        Exception error;

        RecycleBinLoadTask(DialogHost host, int key, CommandListener callback) {
            super(Priority.HIGH);
            this.volumeId = key;
            // The recycle-bin file system for the volume is fetched when the task is built, on the
            // calling thread.
            storage = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, volumeId);
            this.host = host;
            this.callback = callback;
        }

        @Override
        protected List<FileEntry> doInBackground2(Void... params) {
            FileEntry recycleBinRoot;
            List<FileEntry> list = null;
            try {
                recycleBinRoot = storage.getEntry(StorageLocation.RECYCLE_BIN.getRootPath());
                list = storage.listFiles(recycleBinRoot);
            } catch (FileException e) {
                // On error the list stays null, and onPostExecute reports the stored exception.
                error = e;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<FileEntry> list) {
            if (list != null) {
                // If the listing holds a secondary storage root, the caller gets FAILURE with
                // NEED_STORAGE_PERMISSION instead of a dialog.
                if (LocalFileHelper.findSecondaryRoot(storage.getContext(), list) != null) {
                    callback.onResult(CommandResult.FAILURE, "NEED_STORAGE_PERMISSION", null, null);
                } else {
                    // Mode 1 leaves off both the recycle-bin default and the recycle checkbox.
                    confirmAndDelete(host, storage, list, 1, true, R.string.empty_recycle_bin, R.string.empty_recycle_bin_message, callback);
                }
            } else {
                CrashReporter.getInstance().withTitle("EMPTY_RECYCLE BIN").withException(error).send();
                Toast.makeText(host.getContext(), R.string.error, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * For recycleBinMode, 2 defaults to moving items to the bin and shows the checkbox, 3 shows
     * the checkbox without the default, and any other value gets neither.
     */
    public static void confirmAndDelete(
            final DialogHost host,
            FileSystem storage,
            final List<FileEntry> fileList,
            int recycleBinMode,
            final boolean allowRunningBackground,
            int dialogTitle,
            int message,
            CommandListener callback) {

        final Context context = storage.getContext();
        final DeleteOperation command = DeleteOperation.create();

        command.init(storage, fileList, callback);

        final boolean defaultDeleteToRecycleBin =
                recycleBinMode == 2;
        final boolean showMoveToRecycleBinCheckbox =
                recycleBinMode == 2
                        || recycleBinMode == 3;

        command.setToRecycleBin(defaultDeleteToRecycleBin);

        // The dialog is skipped only when moving to the bin by default while recycle-bin
        // confirmation is turned off in the preferences.
        if (defaultDeleteToRecycleBin && !AppPreferences.isRecycleBinConfirmationEnabled(context)) {
            host.executeCommand(command, allowRunningBackground);
        } else {
            CommandDeleteDialog dialog = new CommandDeleteDialog();
            Bundle args = new Bundle();
            // The dialog gets the command's id rather than the object. The custom title and
            // message are added only when they are nonzero.
            args.putLong("command_id", command.getId());
            args.putSerializable("location", storage.getLocation());
            args.putInt("location_key", storage.getLocationKey());
            if (dialogTitle != 0) {
                args.putInt("custom_title", dialogTitle);
            }
            if (message != 0) {
                args.putInt("custom_message", message);
            }
            args.putBoolean("default_move_to_recycle_bin", defaultDeleteToRecycleBin);
            args.putBoolean("show_recycle_checkbox", showMoveToRecycleBinCheckbox);
            dialog.setArguments(args);
            dialog.setListener(new CommandDeleteDialog.CommandDeleteListener() {

                @Override
                public void onConfirm(boolean toRecycleBin) {
                    if (toRecycleBin) {
                        host.executeCommand(command, allowRunningBackground);
                    }
                }
            });
            host.showFragment(dialog, "delete", true);
        }
    }
}
