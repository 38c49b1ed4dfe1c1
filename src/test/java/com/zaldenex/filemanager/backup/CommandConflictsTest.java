/*
 * Robolectric tests that run copy, move, extract, compress and restore commands through
 * TestSupportCommands, then answer the ConflictDialogs the running command shows on a
 * FileProgressActivity opened in setUp. Each test starts a command, which hands back an Outcome.
 * It then calls answer, which waits for the next unanswered dialog, ticks "apply to all" if asked,
 * and clicks a button: negative skips, neutral keeps both, positive overwrites. Finally it awaits
 * the Outcome and checks its result, its title and the files on disk. answer and pending share the
 * answered set, so a dialog already clicked is never picked again; its size also counts how many
 * questions were asked.
 */
package com.zaldenex.filemanager.backup;

import static com.zaldenex.filemanager.TestSupportCommands.read;
import static com.zaldenex.filemanager.TestSupportCommands.write;
import static com.zaldenex.filemanager.TestSupportCommands.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportCommands;
import com.zaldenex.filemanager.TestSupportCommands.Outcome;
import com.zaldenex.filemanager.activity.FileProgressActivity;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.dialog.ConflictDialog;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.local.FileSystem;
import com.vkkarthiapp.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

/**
 * The questions a running command asks (conflict dialogs on the progress screen, the client the
 * service shows them on) and the answers' effects on disk, plus cancelling a running command.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandConflictsTest {

    /**
     * The fragment that executes every command; opened on main storage in setUp.
     */
    private FileListFragment fragment;
    /**
     * The file-system operator of that location, passed to paste, extract, compress and recycle.
     */
    private FileSystem fs;
    /**
     * Used to build the expected message and title strings from resources.
     */
    private Context context;
    /**
     * Conflict dialogs and the "progress" dialog are looked up in this activity's fragment
     * manager.
     */
    private FileProgressActivity progress;
    /**
     * Dialogs already clicked by answer; pending skips them, and tests read its size to count the
     * questions.
     */
    private final Set<Fragment> answered = new HashSet<Fragment>();

    @Before
    public void setUp() {
        TestSupportCommands.commandService();
        fragment = TestSupportCommands.openLocation(StorageLocation.MAINSTORAGE, 0);
        fs = fragment.getOperator();
        context = fragment.getContext();
        // The progress screen, as opened from the notification; the service asks its questions there.
        progress = Robolectric.buildActivity(FileProgressActivity.class).setup().get();
        // Runs the main looper's pending work, so the progress screen is fully set up before any
        // command starts.
        TestSupportCommands.idle();
    }

    @Test
    public void copyOntoAnExistingFileSkipsKeepsBothOrOverwritesAsAnswered() throws Exception {
        // Three pastes of the same source file into a target that already holds "one.txt", each
        // answered differently.
        File dir = TestSupportCommands.freshDir("e-copy-conflict");
        File src = write(new File(dir, "s/one.txt"), "new");
        File target = new File(dir, "t");
        File old = write(new File(target, "one.txt"), "old");

        Outcome skipped = TestSupportCommands.paste(fragment, fs, false, target, src);
        // Skip: the old file stays, and the run still succeeds but with an empty title.
        answer(DialogInterface.BUTTON_NEGATIVE, false);
        skipped.await();
        assertEquals(CommandResult.SUCCESS, skipped.result);
        assertEquals("", skipped.title);
        assertEquals("old", read(old));

        Outcome renamed = TestSupportCommands.paste(fragment, fs, false, target, src);
        // Keep both: the new file goes to "one - Copy.txt" next to the untouched original.
        answer(DialogInterface.BUTTON_NEUTRAL, false);
        renamed.await();
        assertEquals(CommandResult.SUCCESS, renamed.result);
        assertEquals("old", read(old));
        assertEquals("new", read(new File(target, "one - Copy.txt")));

        Outcome replaced = TestSupportCommands.paste(fragment, fs, false, target, src);
        // Overwrite: the title names the single copied item and its target, and the old file now
        // holds "new".
        answer(DialogInterface.BUTTON_POSITIVE, false);
        replaced.await();
        assertEquals(CommandResult.SUCCESS, replaced.result);
        assertEquals(context.getString(R.string.copied_single_item, "one.txt", target.getPath()), replaced.title);
        assertEquals("new", read(old));
    }

    @Test
    public void applyToAllAnswersEveryLaterConflictOfTheRun() throws Exception {
        File dir = TestSupportCommands.freshDir("e-copy-all");
        File a = write(new File(dir, "s/a.txt"), "new a");
        File b = write(new File(dir, "s/b.txt"), "new b");
        File target = new File(dir, "t");
        write(new File(target, "a.txt"), "old a");
        write(new File(target, "b.txt"), "old b");

        Outcome outcome = TestSupportCommands.paste(fragment, fs, false, target, a, b);
        // Only one question is asked, for a.txt; "apply to all" overwrites b.txt too, and
        // answered.size() of 1 proves no second dialog came up.
        answer(DialogInterface.BUTTON_POSITIVE, true);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals("new a", read(new File(target, "a.txt")));
        assertEquals("new b", read(new File(target, "b.txt")));
        assertEquals(1, answered.size());
    }

    @Test
    public void pastingAFolderIntoItsOwnSubfolderIsAskedAndSkipped() throws Exception {
        File dir = TestSupportCommands.freshDir("e-copy-inside");
        File a = new File(dir, "a");
        write(new File(a, "one.txt"), "one");
        File inner = new File(a, "inner");
        inner.mkdirs();

        // The third paste argument is true here, which moves folder a into its own subfolder
        // a/inner.
        Outcome outcome = TestSupportCommands.paste(fragment, fs, true, inner, a);
        // The question is the subfolder message rather than an overwrite question; skipping leaves
        // a untouched and creates no inner/a.
        String question = answer(DialogInterface.BUTTON_NEGATIVE, false);
        outcome.await();

        assertEquals(context.getString(R.string.msg_subfolder_of_source), question);
        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals("one", read(new File(a, "one.txt")));
        assertFalse(new File(inner, "a").exists());
    }

    @Test
    public void movingOntoAnExistingFolderMergesAndRemovesTheEmptiedSource() throws Exception {
        File dir = TestSupportCommands.freshDir("e-move-merge");
        File a = new File(dir, "a");
        write(new File(a, "one.txt"), "one");
        write(new File(a, "sub/two.txt"), "two");
        File target = new File(dir, "t");
        // The target already has a folder named "a", so moving a onto it raises an overwrite
        // question for "a".
        write(new File(target, "a/kept.txt"), "kept");

        Outcome outcome = TestSupportCommands.paste(fragment, fs, true, target, a);
        // Overwrite merges the folders: kept.txt stays, one.txt and sub/two.txt are added, and the
        // emptied source folder is removed.
        String question = answer(DialogInterface.BUTTON_POSITIVE, false);
        outcome.await();

        assertEquals(context.getString(R.string.msg_overwrite_file, "a"), question);
        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals("kept", read(new File(target, "a/kept.txt")));
        assertEquals("one", read(new File(target, "a/one.txt")));
        assertEquals("two", read(new File(target, "a/sub/two.txt")));
        assertFalse(a.exists());
    }

    @Test
    public void pastingIntoTheItemsOwnFolderMakesACopyWithoutAsking() throws Exception {
        File dir = TestSupportCommands.freshDir("e-copy-same");
        File one = write(new File(dir, "one.txt"), "one");

        // The source's own folder as the target makes "one - Copy.txt" without any dialog, as the
        // empty answered set shows.
        Outcome outcome = TestSupportCommands.paste(fragment, fs, false, dir, one);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals("one", read(one));
        assertEquals("one", read(new File(dir, "one - Copy.txt")));
        assertTrue(answered.isEmpty());
    }

    @Test
    public void extractOntoExistingFilesOverwritesOrSkipsTheRest() throws Exception {
        File dir = TestSupportCommands.freshDir("e-extract-conflict");
        // The archive holds a.txt, b.txt and c.txt; out already has a.txt and b.txt, so the first
        // run asks twice.
        File zip = zip(new File(dir, "in.zip"), "a.txt", "new a", "b.txt", "new b", "c.txt", "new c");
        File out = new File(dir, "out");
        write(new File(out, "a.txt"), "old a");
        write(new File(out, "b.txt"), "old b");

        Outcome overwritten = TestSupportCommands.extract(fragment, fs, zip, out);
        // One overwrite answer for a.txt, then one for b.txt; c.txt has no conflict.
        answer(DialogInterface.BUTTON_POSITIVE, false);
        answer(DialogInterface.BUTTON_POSITIVE, false);
        overwritten.await();
        assertEquals(CommandResult.SUCCESS, overwritten.result);
        assertEquals("new a", read(new File(out, "a.txt")));
        assertEquals("new b", read(new File(out, "b.txt")));

        // Skip with "apply to all" skips the conflicting entry and every entry still queued.
        write(new File(out, "a.txt"), "old a");
        // b.txt is deleted, so it no longer conflicts; that it stays absent after the run shows
        // the skip covered it as a queued entry.
        new File(out, "b.txt").delete();
        Outcome skipped = TestSupportCommands.extract(fragment, fs, zip, out);
        answer(DialogInterface.BUTTON_NEGATIVE, true);
        skipped.await();
        assertEquals(CommandResult.SUCCESS, skipped.result);
        assertEquals("old a", read(new File(out, "a.txt")));
        assertFalse(new File(out, "b.txt").exists());
    }

    @Test
    public void compressOntoAnExistingZipKeepsBothOrCancels() throws Exception {
        File dir = TestSupportCommands.freshDir("e-compress-conflict");
        File a = write(new File(dir, "a.txt"), "a");
        // A plain text file already named a.zip makes compressing a.txt conflict.
        File existing = write(new File(dir, "a.zip"), "not a zip");

        Outcome kept = compress(a);
        // Keep both writes a real archive as "a - Copy.zip", holding a.txt with content "a", and
        // leaves the existing a.zip as it was.
        answer(DialogInterface.BUTTON_NEUTRAL, false);
        kept.await();
        assertEquals(CommandResult.SUCCESS, kept.result);
        assertEquals("not a zip", read(existing));
        ZipFile copy = new ZipFile(new File(dir, "a - Copy.zip"));
        assertEquals("a", TestSupportCommands.read(copy.getInputStream(copy.getEntry("a.txt"))));
        copy.close();

        // Skip ends the whole command: there is nothing else to compress.
        Outcome skipped = compress(a);
        // The second run conflicts on a.zip again; skipping gives CANCELLED with the
        // compress-cancelled title.
        answer(DialogInterface.BUTTON_NEGATIVE, false);
        skipped.await();
        assertEquals(CommandResult.CANCELLED, skipped.result);
        assertEquals(context.getString(R.string.compress_cancelled), skipped.title);
        assertEquals("not a zip", read(existing));
    }

    @Test
    public void restoreOntoAnOccupiedPathKeepsBothAsAnswered() throws Exception {
        File dir = TestSupportCommands.freshDir("e-restore-conflict");
        File a = write(new File(dir, "a.txt"), "recycled");
        // a.txt is recycled, then a new file is written at the same path, so restoring it meets an
        // occupied path.
        TestSupportCommands.recycle(fs, a);
        write(a, "newer");

        Outcome outcome = TestSupportCommands.restore(fragment, dir);
        // Keep both puts the restored content in "a - Copy.txt" and leaves the newer file at
        // a.txt.
        answer(DialogInterface.BUTTON_NEUTRAL, false);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals("newer", read(a));
        assertEquals("recycled", read(new File(dir, "a - Copy.txt")));
    }

    @Test
    public void overwritingAZipThatCannotBeDeletedEndsTheCompressionAsFailed() throws Exception {
        File dir = TestSupportCommands.freshDir("e-compress-undeletable");
        File a = write(new File(dir, "a.txt"), "a");
        // A folder "a.zip" sends the zip to "a.zip.zip", here a folder that holds a file.
        new File(dir, "a.zip").mkdirs();
        File kept = write(new File(dir, "a.zip.zip/kept.txt"), "kept");

        Outcome outcome = compress(a);
        // Overwriting fails here: the command ends as FAILURE and the folder's file is still
        // there.
        answer(DialogInterface.BUTTON_POSITIVE, false);
        outcome.await();

        assertEquals(CommandResult.FAILURE, outcome.result);
        assertEquals("kept", read(kept));
    }

    @Test
    public void restoringTwoItemsWhenTheFirstIsSkippedNamesTheRestoredOne() throws Exception {
        File dir = TestSupportCommands.freshDir("e-restore-skip");
        File a = write(new File(dir, "a.txt"), "recycled a");
        File b = write(new File(dir, "b.txt"), "recycled b");
        // Both files are recycled, and only a.txt gets a newer file at its path, so only a.txt
        // conflicts.
        TestSupportCommands.recycle(fs, a, b);
        write(a, "newer");

        Outcome outcome = TestSupportCommands.restore(fragment, dir);
        // a.txt is skipped, so the title names only b.txt as the single restored item.
        answer(DialogInterface.BUTTON_NEGATIVE, false);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getString(R.string.restored_single_item, "b.txt"), outcome.title);
        assertEquals("newer", read(a));
        assertEquals("recycled b", read(b));
    }

    @Test
    public void cancellingACompressionDeletesThePartialZip() throws Exception {
        File dir = TestSupportCommands.freshDir("e-compress-cancel");
        // A named pipe as the source: the compression reads what the test writes, so the test
        // decides when it is in the middle of the file.
        final File pipe = new File(dir, "pipe");
        // mkfifo must exit with 0, or the test has no pipe to read from.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // halfWritten opens once 300 KiB are in the pipe; cancelled holds the writer until the
        // test has clicked Cancel, so the source cannot reach its end first.
        final CountDownLatch halfWritten = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opening a FIFO for writing blocks until a reader opens it, so this line
                    // waits for the compression to start reading.
                    FileOutputStream out = new FileOutputStream(pipe);
                    try {
                        out.write(new byte[300 * 1024]);
                        halfWritten.countDown();
                        cancelled.await();
                        out.write(new byte[300 * 1024]);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // the reader stopped reading: the copy was cancelled
                } catch (InterruptedException e) {
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if its second write blocks on a pipe nobody
        // reads.
        writer.setDaemon(true);
        writer.start();

        Outcome outcome = compress(pipe);
        final File zip = new File(dir, "pipe.zip");
        TestSupportCommands.waitUntil("half of the source read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return halfWritten.getCount() == 0;
            }
        });
        // A partial zip exists mid-run; checking that it is gone after the cancel is the point of
        // the test.
        assertTrue(zip.exists());
        // The progress dialog's Cancel.
        DialogFragment dialog = (DialogFragment) progress.getSupportFragmentManager().findFragmentByTag("progress");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click reaches the dialog's listener through the main looper.
        TestSupportCommands.idle();
        // Releases the writer only after the cancel click has been processed.
        cancelled.countDown();
        outcome.await();

        assertEquals(CommandResult.CANCELLED, outcome.result);
        assertEquals(context.getString(R.string.compress_cancelled), outcome.title);
        // The cancelled run leaves no pipe.zip behind.
        assertFalse(zip.exists());
    }

    // ---- helpers

    private Outcome compress(File item) throws Exception {
        // The Outcome goes to prepare, and the command's result reaches the test through it.
        Outcome outcome = new Outcome();
        // The shared preparer is loaded with the item's entries first; executeCommand then runs
        // that prepared command.
        CompressPreparer.getInstance().prepare(fs, TestSupportCommands.entries(fs, item), outcome);
        fragment.executeCommand(CompressPreparer.getInstance(), true);
        return outcome;
    }

    /**
     * Waits for the next conflict question on the progress screen and presses the button, after
     * ticking "apply to all" if asked to; returns the question's text.
     */
    private String answer(int button, boolean applyToAll) throws Exception {
        // Polls until a dialog turns up that is resumed and not yet answered.
        TestSupportCommands.waitUntil("a conflict question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pending() != null;
            }
        });
        ConflictDialog dialog = pending();
        // Recorded before the click, so a later pending() never returns this dialog again, even
        // while it is still attached.
        answered.add(dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The question text is read before the click.
        String question = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        if (applyToAll) {
            ((CheckBox) alert.findViewById(R.id.overwrite_file_dialog_cb_apply_to_all)).setChecked(true);
        }
        alert.getButton(button).performClick();
        // Lets the click reach the dialog's listener through the main looper before the test goes
        // on.
        TestSupportCommands.idle();
        return question;
    }

    /**
     * Returns the first ConflictDialog in the fragment manager that is unanswered and resumed and
     * has its Dialog, so answer can look up its views; otherwise null.
     */
    private ConflictDialog pending() {
        for (Fragment f : progress.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConflictDialog && !answered.contains(f) && f.isResumed()
                    && ((DialogFragment) f).getDialog() != null) {
                return (ConflictDialog) f;
            }
        }
        return null;
    }
}
