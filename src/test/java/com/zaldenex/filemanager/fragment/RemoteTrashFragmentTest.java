/*
 * Checks the recycle bin screen against a real file on primary storage. The test writes a
 * three-byte file, moves it to the bin through RecycleBinFileSystem, opens the bin from
 * MainActivity and waits for the "recycle_bin:0" fragment to list it. A tap must check the row
 * without starting any activity. The bottom menu must show restore and permanent delete while
 * hiding copy and delete, and restore must bring the file back at its full length.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The recycle bin screen: a tap checks a recycled item instead of opening it, and the selection
 * offers only restore and permanent delete.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTrashFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupportRemote.setUp();
        // storage was allowed before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // restoring runs in the command service
        TestSupportFragments.bindCommandService();
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
    }

    @Test
    public void tappedItemIsCheckedAndRestoredToItsFolder() throws Exception {
        MainActivity activity = TestSupportFragments.launchMain();
        File file = new File(StorageUtils.getPrimaryPath(), "recycled-doc.txt");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        FileSystem fs = FileSystemRegistry.getForFile(file);
        // The main-storage bin folder is created first so the move has a destination.
        RecycleBinFileSystem.createRecycleBinFolder(fs, StorageLocation.MAINSTORAGE, false);
        RecycleBinFileSystem.moveToRecycleBin(fs, fs.getEntry(file.getAbsolutePath()), null);
        // The original path must be empty here, so the later exists check proves the restore.
        assertFalse(file.exists());

        activity.openRecycleBin("test");
        // Polls until the fragment exists, has a view and shows the file name, since the bin opens
        // and loads asynchronously.
        TestSupportRemote.idleUntil(() -> {
            RemoteTrashFragment bin = (RemoteTrashFragment) activity.getSupportFragmentManager().findFragmentByTag("recycle_bin:0");
            return bin != null && bin.getView() != null && TestSupportFragments.texts(bin.getView()).contains("recycled-doc.txt");
        });
        RemoteTrashFragment bin = (RemoteTrashFragment) activity.getSupportFragmentManager().findFragmentByTag("recycle_bin:0");
        AbsListView rows = bin.getActiveView();
        rows.performItemClick(null, 0, 0);
        // A second of looper time is idled so any delayed click handling runs before the checked
        // state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(rows.isItemChecked(0));
        // nothing was opened
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        View root = bin.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.bottom_menu_restore).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.bottom_menu_permanently_delete).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.bottom_menu_copy).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.bottom_menu_delete).getVisibility());

        root.findViewById(R.id.bottom_menu_restore).performClick();
        // Restoring finishes asynchronously, so the file's return is polled for; a length of 3
        // shows all three bytes came back.
        TestSupportRemote.idleUntil(file::exists);
        assertEquals(3, file.length());
    }
}
