/*
 * Registers a content provider under "media" that records each delete and call it receives. The
 * tests then check which requests the app sends to keep the media store in step. A rename through
 * FileSystem starts ScanService with an intent; the test runs that service by hand, waits for it
 * to stop itself and compares the recorded list in order. removeFromMediaStore is also called
 * directly on a folder to check the two deletes it issues. The recorded list is static, so each
 * test clears it first.
 */
package com.zaldenex.filemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The media store follows the app's file changes: a rename queues the old path's removal and the
 * new path's scan, which ScanService carries out in the foreground. The system's media provider
 * is played by a provider that records what it is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    /** The media provider ("media"): records deletions and scan requests. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Synchronized because the service may send its requests from a thread other than the
         * test's.
         */
        static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            requests.add("delete " + uri + " " + selection + " " + Arrays.toString(selectionArgs));
            // Reports one row deleted, whatever was asked.
            return 1;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            requests.add(method + " " + arg);
            Bundle result = new Bundle();
            // Every call answers with the same content uri under EXTRA_STREAM, so a caller
            // expecting a uri for the scanned file gets one.
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aRenamedPictureIsRemovedUnderItsOldPathAndScannedUnderItsNewOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The list is static and shared by both tests, so it is emptied before each one.
        MediaProvider.requests.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The canonical folder is used so that the expected paths built from it match the paths in
        // the recorded requests.
        File dir = TestSupportFragments.mainStorageFolder("scan").getCanonicalFile();
        File old = new File(dir, "old.jpg");
        new FileOutputStream(old).close();

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // The rename is done between acquire and release on the file system taken from the
        // registry.
        fs.acquire();
        fs.renameFile(fs.getEntry(old.getPath()), fs.getEntry(dir + "/new.jpg"), null, null);
        fs.release();
        // The rename queues its work by starting ScanService. Robolectric only records the intent,
        // so it is read back here and run below.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.class.getName(), scan.getComponent().getClassName());

        ServiceController<ScanService> controller = Robolectric.buildService(ScanService.class, scan).create();
        try {
            final ScanService service = controller.get();
            // onStartCommand is called directly with start id 7. START_REDELIVER_INTENT means the
            // system would resend this intent if the process died before the service stopped.
            assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(scan, 0, 7));
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(app.getString(R.string.scanning_for_files), shadowOf(notification).getContentTitle().toString());
            // The work finishes apart from the test thread, so the test polls until the service
            // has stopped itself.
            assertTrue(TestSupportFragments.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        } finally {
            controller.destroy();
        }
        // The old row goes without touching the file; the new file is scanned.
        assertEquals(Arrays.asList(
                "delete content://media/external/file?deletedata=false _data LIKE ?1 AND lower(_data)=lower(?2) "
                        + Arrays.toString(new String[] {old.getPath(), old.getPath()}),
                "scan_file " + dir + "/new.jpg"), MediaProvider.requests);
    }

    @Test
    public void aRemovedFolderTakesItsWholeSubtreeOutOfTheMediaStore() {
        MediaProvider.requests.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ScanService.removeFromMediaStore(RuntimeEnvironment.getApplication(), "/storage/x/Album", true, true);
        // A folder takes two deletes. The first covers every path under "/storage/x/Album/": LIKE
        // narrows the rows, then the first 17 characters, the length of that prefix with its
        // slash, are compared case-insensitively. The second delete removes the folder's own row.
        assertEquals(Arrays.asList(
                "delete content://media/external/file _data LIKE ?1 AND lower(substr(_data,1,?2))=lower(?3) "
                        + "[/storage/x/Album/%, 17, /storage/x/Album/]",
                "delete content://media/external/file _data LIKE ?1 AND lower(_data)=lower(?2) "
                        + "[/storage/x/Album, /storage/x/Album]"), MediaProvider.requests);
    }
}
