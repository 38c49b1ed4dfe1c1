/*
 * Runs each file command end to end on real folders. setUp opens the main storage location, and
 * each test uses that fragment's file system and context. Each test builds a tree in a fresh
 * folder and fills a command, either directly or through a TestSupportCommands helper. It runs the
 * command through the fragment and awaits an Outcome that collects the result, the title and any
 * returned names. The test then checks the title against the app's string resources and checks the
 * files on disk. The delete and empty-bin tests must press the confirmation with confirm before
 * awaiting, and binOriginals reads back what the recycle bin holds for a folder.
 */
package com.zaldenex.filemanager.backup;

import static com.zaldenex.filemanager.TestSupportCommands.read;
import static com.zaldenex.filemanager.TestSupportCommands.write;
import static com.zaldenex.filemanager.TestSupportCommands.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportCommands;
import com.zaldenex.filemanager.TestSupportCommands.Outcome;

import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.RecycleBinFileInfo;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.vkkarthiapp.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/**
 * One test per file command of the app, each run as the location screen runs it: the command is
 * filled, handed to the fragment's executeCommand, bound to CommandService and run on real folders
 * of main storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCommandsTest {

    /**
     * The main storage location screen opened in setUp. Every command runs through its
     * executeCommand, and confirm looks up dialogs in its fragment manager.
     */
    private FileListFragment fragment;
    /**
     * The operator of that screen, used to turn test files into entries for the commands.
     */
    private FileSystem fs;
    private Context context;

    @Before
    public void setUp() {
        TestSupportCommands.commandService();
        // Main storage at key 0, so these files sit in the same storage whose recycle bin path is
        // checked later.
        fragment = TestSupportCommands.openLocation(StorageLocation.MAINSTORAGE, 0);
        fs = fragment.getOperator();
        context = fragment.getContext();
    }

    @Test
    public void copyPastesAFolderTreeIntoTheTarget() throws Exception {
        File dir = TestSupportCommands.freshDir("e-copy");
        File src = new File(dir, "a");
        write(new File(src, "one.txt"), "one");
        write(new File(src, "sub/two.txt"), "two");
        File target = new File(dir, "t");
        target.mkdirs();

        // The boolean is the move flag: false copies, so the source tree must still exist
        // afterwards, as the last assertion checks.
        Outcome outcome = TestSupportCommands.paste(fragment, fs, false, target, src).await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        // One pasted item gives the single-item title, which takes the item's name and the target
        // path.
        assertEquals(context.getString(R.string.copied_single_item, "a", target.getPath()), outcome.title);
        assertEquals("one", read(new File(target, "a/one.txt")));
        assertEquals("two", read(new File(target, "a/sub/two.txt")));
        assertTrue(new File(src, "sub/two.txt").exists());
    }

    @Test
    public void moveTakesTheFilesAway() throws Exception {
        File dir = TestSupportCommands.freshDir("e-move");
        File one = write(new File(dir, "one.txt"), "one");
        File two = write(new File(dir, "two.txt"), "two");
        File target = new File(dir, "t");
        target.mkdirs();

        // The move flag is true here, with two sources, so the plural title receives 2 both as the
        // quantity and as its first format argument.
        Outcome outcome = TestSupportCommands.paste(fragment, fs, true, target, one, two).await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getResources().getQuantityString(R.plurals.moved_items_plurals, 2, 2, target.getPath()),
                outcome.title);
        assertEquals("one", read(new File(target, "one.txt")));
        assertEquals("two", read(new File(target, "two.txt")));
        assertFalse(one.exists());
        assertFalse(two.exists());
    }

    @Test
    public void compressWritesTheTreeIntoAZipBesideIt() throws Exception {
        File dir = TestSupportCommands.freshDir("e-compress");
        File src = new File(dir, "a");
        write(new File(src, "one.txt"), "one");
        write(new File(src, "sub/two.txt"), "two");

        Outcome outcome = new Outcome();
        // The preparer is filled first and named afterwards. The archive lands beside the source
        // as that name plus ".zip", here dir/arch.zip.
        CompressPreparer.getInstance().prepare(fs, TestSupportCommands.entries(fs, src), outcome);
        CompressPreparer.getInstance().setArchiveName("arch");
        fragment.executeCommand(CompressPreparer.getInstance(), true);
        outcome.await();

        File zip = new File(dir, "arch.zip");
        assertEquals(CommandResult.SUCCESS, outcome.result);
        // The count is 4: the two folders a/ and a/sub/ plus the two files, matching the zip's
        // four entries checked below.
        assertEquals(context.getResources().getQuantityString(R.plurals.compressed_items_plurals, 4, 4, zip.getPath()),
                outcome.title);
        ZipFile zf = new ZipFile(zip);
        try {
            assertTrue(zf.getEntry("a/").isDirectory());
            assertTrue(zf.getEntry("a/sub/").isDirectory());
            assertEquals("one", read(zf.getInputStream(zf.getEntry("a/one.txt"))));
            assertEquals("two", read(zf.getInputStream(zf.getEntry("a/sub/two.txt"))));
            assertEquals(4, zf.size());
        } finally {
            zf.close();
        }
    }

    @Test
    public void extractWritesEveryEntryIntoTheTarget() throws Exception {
        File dir = TestSupportCommands.freshDir("e-extract");
        // zip takes name and content pairs. "x/" with empty content is a folder entry, so there
        // are three entries and the title reports 3.
        File zip = zip(new File(dir, "in.zip"), "x/", "", "x/one.txt", "one", "two.txt", "two");
        File target = new File(dir, "out");

        Outcome outcome = TestSupportCommands.extract(fragment, fs, zip, target).await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getResources().getQuantityString(R.plurals.extracted_items_plurals, 3, 3, target.getPath()),
                outcome.title);
        assertEquals("one", read(new File(target, "x/one.txt")));
        assertEquals("two", read(new File(target, "two.txt")));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheTrees() throws Exception {
        File dir = TestSupportCommands.freshDir("e-delete");
        File a = new File(dir, "a");
        write(new File(a, "one.txt"), "one");
        write(new File(a, "sub/two.txt"), "two");
        File b = write(new File(dir, "b.txt"), "b");

        Outcome outcome = new Outcome();
        // Unlike the recycle-bin test below, which passes 2 in this position, 1 here removes the
        // items outright.
        DeleteOperation.confirmAndDelete(fragment, fs, TestSupportCommands.entries(fs, a, b), 1, true, 0, 0, outcome);
        // The confirmation dialog tagged "delete" is pressed before the outcome is awaited.
        confirm("delete");
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        // The plural takes only the count, with no path. Folder a counts as one item, not as its
        // two files, so the count is 2.
        assertEquals(context.getResources().getQuantityString(R.plurals.deleted_items_plurals, 2, 2), outcome.title);
        assertFalse(a.exists());
        assertFalse(b.exists());
    }

    @Test
    public void deleteToRecycleBinMovesTheItemIntoTheBin() throws Exception {
        File dir = TestSupportCommands.freshDir("e-recycle");
        File a = write(new File(dir, "a.txt"), "a");

        Outcome outcome = new Outcome();
        // With 2 in the mode position, the item goes to the recycle bin instead of being removed.
        DeleteOperation.confirmAndDelete(fragment, fs, TestSupportCommands.entries(fs, a), 2, true, 0, 0, outcome);
        confirm("delete");
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getString(R.string.recycled_single_item, "a.txt"), outcome.title);
        assertFalse(a.exists());
        // The recycled item's index comes back with the result, for the "open recycle bin" snackbar.
        assertEquals(1, outcome.names.size());
        // The returned name is a path to an existing regular file, not the recycled item's
        // original path.
        assertTrue(new File(outcome.names.get(0)).isFile());
        // Exactly one bin entry remembers this folder, and its original path is the file's old
        // location.
        assertEquals(Arrays.asList(new File(dir, "a.txt").getPath()), binOriginals(dir));
    }

    @Test
    public void restoreMovesTheItemBackToItsFolder() throws Exception {
        File dir = TestSupportCommands.freshDir("e-restore");
        File a = write(new File(dir, "a.txt"), "a");
        // The file is put in the bin first, so the restore has an entry to bring back.
        TestSupportCommands.recycle(fs, a);
        assertFalse(a.exists());

        Outcome outcome = TestSupportCommands.restore(fragment, dir).await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getString(R.string.restored_single_item, "a.txt"), outcome.title);
        assertEquals("a", read(a));
        // Restoring removes the entry from the bin, so no original path from this folder remains.
        assertTrue(binOriginals(dir).isEmpty());
    }

    @Test
    public void emptyRecycleBinDeletesEverythingInTheBin() throws Exception {
        File dir = TestSupportCommands.freshDir("e-empty");
        File a = write(new File(dir, "a.txt"), "a");
        File b = new File(dir, "b");
        write(new File(b, "c.txt"), "c");
        TestSupportCommands.recycle(fs, a, b);
        // A file and a whole folder each give one bin entry.
        assertEquals(2, binOriginals(dir).size());

        Outcome outcome = new Outcome();
        DeleteOperation.startEmptyRecycleBin(fragment, null, outcome);
        confirm("delete");
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        // The bin is checked twice: first through the recycle bin file system's listing, then on
        // disk, where both subfolders under main storage's bin path must be empty.
        assertTrue(bin.listFiles(bin.getEntry(StorageLocation.RECYCLE_BIN.getRootPath())).isEmpty());
        String binPath = RecycleBinFileSystem.getRecycleBinPath(StorageLocation.MAINSTORAGE);
        assertEquals(0, new File(binPath, "files").list().length);
        assertEquals(0, new File(binPath, "dirs").list().length);
    }

    @Test
    public void renameGivesTheItemItsNewName() throws Exception {
        File dir = TestSupportCommands.freshDir("e-rename");
        File a = write(new File(dir, "a.txt"), "a");

        Outcome outcome = new Outcome();
        // The target is a bare name, so the renamed file stays in the same folder as dir/b.txt.
        RenameTaskBuilder.getInstance().initialize(fs, fs.getEntry(a.getPath()), outcome);
        RenameTaskBuilder.getInstance().setTargetPath("b.txt");
        fragment.executeCommand(RenameTaskBuilder.getInstance(), false);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getString(R.string.dialog_msg_rename_file_success), outcome.title);
        assertFalse(a.exists());
        assertEquals("a", read(new File(dir, "b.txt")));
    }

    @Test
    public void newFileIsCreatedInTheFolder() throws Exception {
        File dir = TestSupportCommands.freshDir("e-create");

        Outcome outcome = new Outcome();
        TargetPreparer.getInstance().prepare(fs, dir.getPath(), false, outcome);
        // The name is given without a folder; the file is created inside the prepared folder path.
        TargetPreparer.getInstance().setName("n.txt");
        fragment.executeCommand(TargetPreparer.getInstance(), false);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getString(R.string.dialog_msg_create_file_success), outcome.title);
        assertTrue(new File(dir, "n.txt").isFile());
    }

    @Test
    public void appBackupCopiesTheApkIntoTheBackupFolder() throws Exception {
        File dir = TestSupportCommands.freshDir("e-apps");
        // An APK file whose content is plain text, so the backup can be compared byte for byte.
        File apk = write(new File(dir, "notes.apk"), "apk bytes");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Notes";
        PackageManager pm = context.getPackageManager();
        // Registers the package with Robolectric's package manager, so getPackageInfo below finds
        // it with the sourceDir set above.
        shadowOf(pm).installPackage(info);
        File backup = new File(StorageLocation.MAINSTORAGE.getRootPath(), "backups/apps/com.example.notes.apk");
        // Any backup left by an earlier run is removed, so the final read can only pass if this
        // run wrote the file.
        backup.delete();

        // The app list screen hosts the backup.
        ClipboardFragment apps = TestSupportCommands.openLocation(StorageLocation.APP, 0);
        Outcome outcome = new Outcome();
        AppBackupPreparer preparer = AppBackupPreparer.create();
        // The ApkItem is built from the installed package info, so it carries the sourceDir
        // pointing at the test file.
        preparer.prepare(Arrays.asList(new ApkItem(pm, pm.getPackageInfo("com.example.notes", 0))), outcome);
        apps.executeCommand(preparer, true);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        // The title names the folder relative to the storage root, while the file itself is
        // written as the package name plus ".apk" in that folder.
        assertEquals(context.getString(R.string.backed_up_one, "/backups/apps"), outcome.title);
        assertEquals("apk bytes", read(backup));
    }

    @Test
    public void aTakenNameIsNeitherRenamedToNorCreated() throws Exception {
        File dir = TestSupportCommands.freshDir("e-taken");
        File a = write(new File(dir, "a.txt"), "a");
        File b = write(new File(dir, "b.txt"), "b");

        Outcome renamed = new Outcome();
        RenameTaskBuilder.getInstance().initialize(fs, fs.getEntry(a.getPath()), renamed);
        RenameTaskBuilder.getInstance().setTargetPath("b.txt");
        fragment.executeCommand(RenameTaskBuilder.getInstance(), false);
        renamed.await();
        // Renaming onto an existing name fails with the file-exists message.
        assertEquals(CommandResult.FAILURE, renamed.result);
        assertEquals(context.getString(R.string.dialog_msg_file_exists), renamed.title);

        Outcome created = new Outcome();
        TargetPreparer.getInstance().prepare(fs, dir.getPath(), true, created);
        TargetPreparer.getInstance().setName("b.txt");
        fragment.executeCommand(TargetPreparer.getInstance(), false);
        created.await();
        // Creating a file under an existing name fails the same way.
        assertEquals(CommandResult.FAILURE, created.result);
        assertEquals(context.getString(R.string.dialog_msg_file_exists), created.title);

        // Both files keep their contents, so neither failed command overwrote anything.
        assertEquals("a", read(a));
        assertEquals("b", read(b));
    }

    // ---- helpers

    /**
     * Waits for the delete confirmation, which shows its buttons once the count is done, and
     * presses OK.
     */
    private void confirm(final String tag) throws Exception {
        // Polls until the dialog fragment exists, its dialog exists and the positive button is
        // visible. Until the count is done, any of these may be missing.
        TestSupportCommands.waitUntil("the counted confirmation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment d = (DialogFragment) fragment.getFragmentManager().findFragmentByTag(tag);
                return d != null && d.getDialog() != null
                        && ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
            }
        });
        // Looked up again after the wait, because the callable's variable is not visible here.
        DialogFragment d = (DialogFragment) fragment.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the click run before the caller awaits the outcome.
        TestSupportCommands.idle();
    }

    /**
     * Lists the original path of each bin entry that binEntries returns for dir. The cast relies
     * on bin entries being RecycleBinFileInfo.
     */
    private static List<String> binOriginals(File dir) throws Exception {
        FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        List<String> list = new ArrayList<String>();
        for (FileEntry e : TestSupportCommands.binEntries(bin, dir)) {
            list.add(((RecycleBinFileInfo) e).getOriginalPath());
        }
        return list;
    }
}
