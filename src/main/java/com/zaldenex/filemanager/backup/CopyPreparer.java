/*
 * Keeps one shared pending copy or move. init stores a list of entries with their file system and
 * a move flag. setSingle stores one valid entry with its own file system and listener, then marks
 * the command as filled. createTask passes both sets to a CopyMoveTask and then clears the
 * preparer. Each stored file system is acquired when stored and released when it is replaced or
 * cleared.
 */
package com.zaldenex.filemanager.backup;

import java.util.List;

import junit.framework.Assert;

import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;

public class CopyPreparer extends Command {

    private static CopyPreparer instance;

    private List<FileEntry> nodes;
    private FileSystem session;
    private boolean move;

    private FileEntry singleNode;
    private FileSystem singleSession;
    private boolean finished;

    public static CopyPreparer getInstance() {
        // Creates the shared instance lazily on the first call.
        if (instance == null) {
            instance = new CopyPreparer();
        }
        return instance;
    }

    public void init(FileSystem session, List<FileEntry> nodes, boolean move) {
        // Acquiring the new file system before releasing the old one keeps it held when the same
        // one is passed again.
        session.acquire();
        if (this.session != null) {
            this.session.release();
        }
        this.session = session;
        this.nodes = nodes;
        this.move = move;
    }

    public boolean hasPending() {
        // This is true when entries are stored and setSingle has not run since the last clear.
        return !isEmpty() && !finished;
    }

    public boolean isEmpty() {
        return nodes == null || nodes.size() == 0;
    }

    public boolean isMove() {
        return move;
    }

    public List<FileEntry> getNodes() {
        return nodes;
    }

    public void setSingle(FileSystem session, FileEntry node, CommandListener listener) {
        Assert.assertTrue(node.isValid());
        session.acquire();
        if (this.singleSession != null) {
            this.singleSession.release();
        }
        this.singleSession = session;
        this.singleNode = node;
        setListener(listener);

        // Setting finished makes hasPending false while the single target is set.
        this.finished = true;
        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        CopyMoveTask task = new CopyMoveTask(
                getListener(), nodes, session, singleSession, singleNode, move);
        // After the task is built, clear releases the preparer's own hold on both file systems and
        // resets finished.
        clear();
        return task;
    }

    public void clear() {
        nodes = null;
        singleNode = null;
        finished = false;
        if (session != null) {
            session.release();
            session = null;
        }
        if (singleSession != null) {
            singleSession.release();
            singleSession = null;
        }
    }

}
