package com.zaldenex.filemanager.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zaldenex.filemanager.TestSupportFragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's content provider for sharing files (declared in the manifest with its paths): a file
 * of main storage gets a content:// uri that other apps can read.
 */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void aFileOfMainStorageIsSharedAsContent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(TestSupportFragments.mainStorageFolder("shared"), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("jpeg bytes".getBytes("UTF-8"));
        out.close();

        String authority = context.getPackageName() + ".fileprovider";
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        assertEquals("content", uri.getScheme());
        assertEquals(authority, uri.getAuthority());
        assertEquals("image/jpeg", context.getContentResolver().getType(uri));
        // What a receiving app asks first: the file's name and size, read back from the file.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        } finally {
            cursor.close();
        }
    }
}
