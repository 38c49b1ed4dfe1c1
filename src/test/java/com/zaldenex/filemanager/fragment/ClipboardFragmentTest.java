/*
 * Checks two DialogHost behaviours of a FileListFragment opened on a fresh main-storage folder.
 * executeCommand starts CommandService and carries out a TargetPreparer folder creation, and
 * showFragment adds a dialog only while the activity is resumed. setUp launches MainActivity,
 * binds the service, opens the folder through a bookmark and waits until it is loaded; tearDown
 * closes the activity and deletes the folder.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.backup.TargetPreparer;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.dialog.NewFileNameDialog;
import com.zaldenex.filemanager.service.CommandService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * What every location screen can do as a DialogHost (ClipboardFragment): run a command in the
 * started and bound CommandService, and show dialogs only while the screen is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardFragmentTest {

    private MainActivity activity;
    private File dir;
    private FileListFragment f;

    @Before
    public void setUp() throws Exception {
        activity = TestSupportFragments.launchMain();
        TestSupportFragments.bindCommandService();
        dir = TestSupportFragments.mainStorageFolder("host");
        activity.openBookmark(Bookmark.create("host", StorageLocation.MAINSTORAGE, 0, dir.getAbsolutePath(), null, true),
                "test", null, false);
        f = (FileListFragment) TestSupportFragments.current(activity);
        TestSupportDialogs.awaitLoaded(f, dir);
    }

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
        TestSupportFragments.deleteTree(dir);
    }

    @Test
    public void aCommandRunsInTheCommandServiceItStartsAndBinds() {
        // Earlier starts are cleared so that the next started service read below is the one this
        // command caused.
        shadowOf(activity.getApplication()).clearStartedServices();
        // TargetPreparer is a single shared instance: prepare and setName configure it before it
        // is handed to executeCommand.
        TargetPreparer.getInstance().prepare(f.getOperator(), dir.getAbsolutePath(), true, null);
        TargetPreparer.getInstance().setName("made");
        f.executeCommand(TargetPreparer.getInstance(), false);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(CommandService.class.getName(), started.getComponent().getClassName());
        // Creation happens off the test thread, so the new entry is awaited before it is checked
        // to be a directory.
        TestSupportFragments.awaitFile(new File(dir, "made"), false);
        assertTrue(new File(dir, "made").isDirectory());
        // The connection is let go once the task is handed over.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void dialogsShowOnlyWhileTheScreenIsInFront() {
        // Pausing and stopping takes the screen out of the front, so a dialog shown now must not
        // be added under its tag.
        TestSupportFragments.mainController().pause().stop();
        f.showFragment(new NewFileNameDialog(), "late", true);
        TestSupportFragments.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("late"));

        TestSupportFragments.mainController().start().resume();
        NewFileNameDialog dialog = new NewFileNameDialog();
        // Only the dialog shown in front gets arguments, here isDirectory set to true.
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", true);
        dialog.setArguments(args);
        f.showFragment(dialog, "now", true);
        TestSupportFragments.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("now") instanceof NewFileNameDialog);
    }
}
