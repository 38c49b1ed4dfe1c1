/*
 * Holds one shared compress request. prepare copies the selected items and works out the folder
 * that will hold the archive and a default archive name. setArchiveName can replace that name, and
 * createTask passes everything to a new CompressCommand, which adds .zip when needed.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class CompressPreparer extends Command {

    private static CompressPreparer instance;

    private FileSystem folder;
    private List<FileEntry> items;

    private String parentName;

    private String archiveName;

    public static CompressPreparer getInstance() {
        if (instance == null) {
            // Created only once, so the id registered by Command's constructor stays the same
            // across every prepare.
            instance = new CompressPreparer();
        }
        return instance;
    }

    public void setArchiveName(String name) {
        this.archiveName = name;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void prepare(FileSystem loc, List<FileEntry> items, CommandListener listener) {
        setListener(listener);
        this.folder = loc;
        // The list is copied, so later changes to the caller's list do not reach the task.
        this.items = new ArrayList<>(items);

        if (this.items.size() > 0) {
            try {
                FileEntry first = this.items.get(0);
                // Set before the lookup, so a failed lookup cannot leave the previous folder.
                this.parentName = first.getParentPath();
                FileEntry parent = folder.getEntry(first.getParentPath());
                if (parent != null) {
                    this.parentName = parent.getPath();
                }

                // With several items, the parent folder's name is used unless the parent is the
                // location root, where the first item's name is used instead. For example,
                // /r/Docs/a.txt and /r/Docs/b.txt give "Docs", and a.txt and b.txt directly under
                // root /r give "a". If the parent lookup fails, the name keeps its earlier value.
                if (this.items.size() > 1) {
                    if (parent != null) {
                        if (parentName.equals(loc.getLocation().getRootPath())) {
                            this.archiveName = toDisplayName(first);
                        } else {
                            this.archiveName = toDisplayName(parent);
                        }
                    }
                } else {
                    if (this.items.size() == 1) {
                        this.archiveName = toDisplayName(first);
                    }
                }
            } catch (FileException e) {
                e.printStackTrace();
            }
        }
        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        return new CompressCommand(getListener(), folder, items, parentName, getArchiveName());
    }

    public String toDisplayName(FileEntry fe) {
        return fe.isDirectory() ? fe.getName() : PathUtils.removeExtension(fe.getName());
    }
}
