/*
 * Holds one shared request to create an item. prepare stores the storage, parent path, recursive
 * flag and listener and marks the request FILLED. setName supplies the new item's name, and
 * createTask joins the path and name for a CreateItemOperation.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.PathUtils;

public class TargetPreparer extends Command {

    private static TargetPreparer instance;

    private FileSystem storage;
    private String path;
    /**
     * Set separately from prepare and not cleared by it, so createTask uses the last name given.
     */
    private String name;
    private boolean recursive;

    public static TargetPreparer getInstance() {
        if (instance == null) {
            instance = new TargetPreparer();
        }
        return instance;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void prepare(FileSystem storage, String path, boolean recursive, CommandListener listener) {
        this.storage = storage;
        this.path = path;
        this.recursive = recursive;
        setListener(listener);
        setState(CommandState.FILLED);
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public CommandTask createTask() {
        return new CreateItemOperation(getListener(), storage, PathUtils.joinPath(path, name), recursive);
    }
}
