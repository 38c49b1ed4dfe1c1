/*
 * Runs a real paste through CommandService while a MainActivity shows a file list of main storage.
 * A source file is copied into a folder that already holds a file of the same name, so the copy
 * stops on a conflict question. Each test waits for the task to appear in the service, then
 * answers or cancels from whatever screen is in front. It then checks the outcome, the target
 * file's content and the service's stop. setUp must open the main-storage bookmark first, because
 * the fragment found there supplies the file system and context that every paste uses.
 */
package com.zaldenex.filemanager.service;

import static com.zaldenex.filemanager.TestSupportCommands.read;
import static com.zaldenex.filemanager.TestSupportCommands.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportCommands;
import com.zaldenex.filemanager.TestSupportCommands.Outcome;
import com.zaldenex.filemanager.activity.FileProgressActivity;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.dialog.ConflictDialog;
import com.zaldenex.filemanager.dialog.FileProgressDialog;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.vkkarthiapp.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * How CommandService carries a command: the progress notification and the progress screen it
 * opens, the progress dialog on the screen that started the command, and a conflict question
 * shown on a screen in the foreground or kept until one comes.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest {

    /**
     * Obtained from TestSupportCommands. Its task list is polled to tell when the command has
     * arrived and when it has finished.
     */
    private CommandService service;
    private ActivityController<MainActivity> main;
    private FileListFragment fragment;
    private FileSystem fs;
    private Context context;
    /**
     * Set by pasteOntoExistingFile: the folder whose one.txt the conflict is about.
     */
    private File target;

    @Before
    public void setUp() throws Exception {
        service = TestSupportCommands.commandService();
        // The billing action is declared unbindable so that building MainActivity cannot bind to
        // that service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the bookmark puts a FileListFragment into fragment_container. Idling lets that
        // transaction finish before the fragment is looked up.
        main.get().openBookmark(Bookmark.create(main.get(), StorageLocation.MAINSTORAGE, 0), "test", null, false);
        TestSupportCommands.idle();
        fragment = (FileListFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment's operator is the FileSystem that the paste reads and writes through.
        fs = fragment.getOperator();
        context = fragment.getContext();
    }

    @Test
    public void theStartingScreenShowsProgressAndQuestionsAndTheNotificationStaysUntilTheEnd() throws Exception {
        Outcome outcome = pasteOntoExistingFile("e-service");
        waitForTask();

        // While the command runs, the starting screen holds a FileProgressDialog under the
        // "progress" tag.
        FileProgressDialog dialog = (FileProgressDialog) fragment.getFragmentManager().findFragmentByTag("progress");
        assertTrue(dialog.isResumed());
        // The notification names the command and opens the progress screen.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.progress_copying), shadowOf(n).getContentTitle().toString());
        assertEquals(FileProgressActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Hide: the dialog goes, the command goes on.
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupportCommands.idle();
        // The positive button only hides the dialog. The single task is still in the service.
        assertFalse(dialog.isAdded());
        assertEquals(1, service.getTasks().size());

        // Positive on the conflict question overwrites, so one.txt ends up with the source's "new"
        // text.
        answer(main.get().getSupportFragmentManager(), DialogInterface.BUTTON_POSITIVE);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals("new", read(new File(target, "one.txt")));
        assertEquals(0, service.getTasks().size());
        // Once the last task is done, the service leaves the foreground and stops itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aQuestionWaitsInTheBackgroundForTheProgressScreen() throws Exception {
        // The user left the app right after pasting.
        main.pause().stop();
        // The paste starts while the activity is stopped, so no screen is in front to show the
        // question.
        Outcome outcome = pasteOntoExistingFile("e-service-background");
        waitForTask();
        // The wait ends when the task reports a non-empty source name, meaning the copy has
        // reached one.txt.
        TestSupportCommands.waitUntil("the paste to reach the file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getTasks().get(0).getSourceName().length() > 0;
            }
        });
        // The sleep and idle give a question time to appear. None may be resumed on the stopped
        // activity.
        Thread.sleep(200);
        TestSupportCommands.idle();
        assertNull(question(main.get().getSupportFragmentManager()));

        // The notification opens the progress screen: it lists the command and asks the question.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The activity is built from the notification's own intent, just as a tap on it would
        // start it.
        FileProgressActivity screen = Robolectric.buildActivity(FileProgressActivity.class, open).setup().get();
        TestSupportCommands.idle();
        ListView list = (ListView) screen.findViewById(R.id.file_progress_lv_list);
        // The list has one row for the one running command. The row shows the copying title and
        // the destination path formatted with R.string.to.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(context.getString(R.string.progress_copying),
                ((TextView) row.findViewById(R.id.file_progress_tv_prepare)).getText().toString());
        assertEquals(context.getString(R.string.to, new File(target, "one.txt").getPath()),
                ((TextView) row.findViewById(R.id.file_progress_tv_to)).getText().toString());

        // Negative on the question keeps the existing file. The result is still SUCCESS, one.txt
        // stays "old", and the row leaves the list.
        answer(screen.getSupportFragmentManager(), DialogInterface.BUTTON_NEGATIVE);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals("old", read(new File(target, "one.txt")));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void cancellingAWaitingCommandClosesItsQuestion() throws Exception {
        Outcome outcome = pasteOntoExistingFile("e-service-cancel");
        waitForTask();
        final FragmentManager fm = main.get().getSupportFragmentManager();
        // Here the activity is resumed, so the question appears on it directly.
        TestSupportCommands.waitUntil("the question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return question(fm) != null;
            }
        });
        ConflictDialog conflict = question(fm);

        // The negative button of the progress dialog is pressed while the question is open. This
        // cancels the command, removes the question, and gives the result the paste_cancelled
        // title.
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("progress");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        outcome.await();

        assertEquals(CommandResult.CANCELLED, outcome.result);
        assertEquals(context.getString(R.string.paste_cancelled), outcome.title);
        assertFalse(conflict.isAdded());
        assertEquals("old", read(new File(target, "one.txt")));
        assertEquals(0, service.getTasks().size());
    }

    /**
     * Pastes s/one.txt ("new") into t, which holds one.txt ("old").
     */
    private Outcome pasteOntoExistingFile(String name) throws Exception {
        // Each test passes its own name, so the tests work in separate folders.
        File dir = TestSupportCommands.freshDir(name);
        File src = write(new File(dir, "s/one.txt"), "new");
        target = new File(dir, "t");
        write(new File(target, "one.txt"), "old");
        List<FileEntry> list = new ArrayList<FileEntry>();
        list.add(fs.getEntry(src.getPath()));
        // CopyPreparer is a shared singleton, so the order matters. init loads the single source
        // entry, setSingle sets the destination folder and the Outcome that receives the result,
        // and only then does executeCommand hand it on.
        CopyPreparer.getInstance().init(fs, list, false);
        Outcome outcome = new Outcome();
        CopyPreparer.getInstance().setSingle(fs, fs.getEntry(target.getPath()), outcome);
        fragment.executeCommand(CopyPreparer.getInstance(), true);
        return outcome;
    }

    private void waitForTask() throws Exception {
        TestSupportCommands.waitUntil("the command in the service", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The command reaches the service some time after executeCommand returns, so the
                // count is polled rather than checked once.
                return service.getTasks().size() == 1;
            }
        });
    }

    /**
     * Waits for a resumed ConflictDialog in the given manager, then clicks the chosen button. The
     * idle afterwards lets the answer reach the command.
     */
    private static void answer(final FragmentManager fm, int button) throws Exception {
        TestSupportCommands.waitUntil("the question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return question(fm) != null;
            }
        });
        ((AlertDialog) question(fm).getDialog()).getButton(button).performClick();
        TestSupportCommands.idle();
    }

    /**
     * Returns the first resumed ConflictDialog, or null. A dialog that is added but not resumed,
     * as on a stopped activity, does not count.
     */
    private static ConflictDialog question(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ConflictDialog && f.isResumed()) {
                return (ConflictDialog) f;
            }
        }
        return null;
    }
}
