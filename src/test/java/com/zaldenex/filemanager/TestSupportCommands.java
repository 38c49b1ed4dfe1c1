package com.zaldenex.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.backup.PrepareFolderTask;
import com.zaldenex.filemanager.backup.RestoreTask;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.RecycleBinFileInfo;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.zaldenex.filemanager.service.CommandService;
import com.vkkarthiapp.filemanager.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays Android's part for the file commands: a started CommandService that answers every
 * bindService to it, MainActivity launched with a location on screen, a fresh folder on main
 * storage, and a bounded wait on the main looper for background work.
 */
public final class TestSupportCommands {

    private TestSupportCommands() {
    }

    /**
     * Creates the service as the system would and hands its binder to every bindService for it,
     * from ClipboardFragment.executeCommand and from FileProgressActivity alike.
     */
    public static CommandService commandService() {
        Application app = RuntimeEnvironment.getApplication();
        CommandService service = Robolectric.buildService(CommandService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommandService.class),
                service.onBind(null));
        return service;
    }

    /**
     * Launches MainActivity (without a Play store to bind) and opens the location at its root;
     * returns the location's fragment.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T openLocation(StorageLocation location, int key) {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.openBookmark(Bookmark.create(activity, location, key), "test", null, false);
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * An empty folder of this name on main storage. The storage root outlives a test (the app's
     * singletons keep it), so every test takes its own folder.
     */
    public static File freshDir(String name) {
        File dir = new File(StorageLocation.MAINSTORAGE.getRootPath(), name);
        delete(dir);
        dir.mkdirs();
        return dir;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * Writes the text (UTF-8) into the file, making its folders.
     */
    public static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return f;
    }

    public static String read(File f) throws IOException {
        return read(new FileInputStream(f));
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * A zip of name/content pairs; names ending in "/" are folders.
     */
    public static File zip(File f, String... pairs) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                out.putNextEntry(new ZipEntry(pairs[i]));
                out.write(pairs[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        } finally {
            out.close();
        }
        return f;
    }

    /** The entries of fs for the files. */
    public static List<FileEntry> entries(FileSystem fs, File... files) throws Exception {
        List<FileEntry> list = new ArrayList<FileEntry>();
        for (File f : files) {
            list.add(fs.getEntry(f.getPath()));
        }
        return list;
    }

    /** Pastes the sources into target, moved or copied, with CopyPreparer; returns the outcome to wait for. */
    public static Outcome paste(ClipboardFragment fragment, FileSystem fs, boolean move, File target, File... sources)
            throws Exception {
        CopyPreparer.getInstance().init(fs, entries(fs, sources), move);
        Outcome outcome = new Outcome();
        CopyPreparer.getInstance().setSingle(fs, fs.getEntry(target.getPath()), outcome);
        fragment.executeCommand(CopyPreparer.getInstance(), true);
        return outcome;
    }

    /** Extracts the zip into the folder out with PrepareFolderTask; returns the outcome to wait for. */
    public static Outcome extract(ClipboardFragment fragment, FileSystem fs, File zip, File out) {
        Outcome outcome = new Outcome();
        PrepareFolderTask command = PrepareFolderTask.create();
        command.setup(zip.getPath(), fs, out.getPath(), null, outcome);
        fragment.executeCommand(command, true);
        return outcome;
    }

    /** Moves the files of main storage into its recycle bin, which is made first if missing. */
    public static void recycle(FileSystem fs, File... files) throws Exception {
        RecycleBinFileSystem.createRecycleBinFolder(fs, StorageLocation.MAINSTORAGE, false);
        for (File f : files) {
            RecycleBinFileSystem.moveToRecycleBin(fs, fs.getEntry(f.getPath()), null);
        }
    }

    /**
     * The bin entries recycled from below dir.
     */
    public static List<FileEntry> binEntries(FileSystem bin, File dir) throws Exception {
        List<FileEntry> list = new ArrayList<FileEntry>();
        for (FileEntry e : bin.listFiles(bin.getEntry(StorageLocation.RECYCLE_BIN.getRootPath()))) {
            if (((RecycleBinFileInfo) e).getOriginalPath().startsWith(dir.getPath() + "/")) {
                list.add(e);
            }
        }
        return list;
    }

    /** Restores the items recycled from below dir with RestoreTask; returns the outcome to wait for. */
    public static Outcome restore(ClipboardFragment fragment, File dir) throws Exception {
        FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        Outcome outcome = new Outcome();
        RestoreTask.getInstance().setData(bin, binEntries(bin, dir), outcome);
        fragment.executeCommand(RestoreTask.getInstance(), true);
        return outcome;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * What a command reports to its listener.
     */
    public static class Outcome implements Command.CommandListener {
        public Command.CommandResult result;
        public String title;
        public String detail;
        public ArrayList<String> names;

        @Override
        public void onFinished() {
        }

        @Override
        public void onResult(Command.CommandResult result, String title, String detail, ArrayList<String> names) {
            this.result = result;
            this.title = title;
            this.detail = detail;
            this.names = names;
        }

        /**
         * Waits for the result and returns this.
         */
        public Outcome await() throws Exception {
            waitUntil("the command's result", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result != null;
                }
            });
            return this;
        }
    }
}
