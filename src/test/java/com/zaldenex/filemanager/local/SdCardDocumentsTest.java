/*
 * Checks that files on a removable SD card volume are reached through a granted document tree.
 * setUp creates a fresh card folder, registers it as a mounted removable volume, and installs
 * ExternalStorageStandIn for the external storage authority, rooted at that folder through its
 * static root field. The first test walks the grant: before a tree is stored the app asks for
 * permission, then the tree is validated, stored and used to map paths to document URIs. The
 * second test creates, renames and deletes through FileSystem and checks each result on the folder
 * the provider writes to. tearDown drops the stored grant and the volume, so each test starts
 * without either.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.zaldenex.filemanager.ApplicationHolder;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.LocalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A device with an SD card the app can't write directly, only through the document tree the user
 * granted (Storage Access Framework), as on Android 5 and later.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardDocumentsTest {

    /**
     * The authority the tree URIs are built with and the one the provider is registered under in
     * setUp, so document calls on those URIs reach ExternalStorageStandIn.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Volume id; it is both the card folder's last path segment and the prefix of every document
     * id, as in "ABCD-1234:Docs/note.txt".
     */
    private static final String VOLUME = "ABCD-1234";

    /**
     * The system's external storage documents provider over the SD card's folder, answering the
     * documents protocol (queries by document URI, the "android:" calls, file opening). It is a
     * plain provider: Robolectric passes queries to a provider in the pre-Android-O form, which
     * the framework's DocumentsProvider refuses.
     */
    public static class ExternalStorageStandIn extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; setUp assigns it before
         * registering the provider, so every lookup resolves against that test's card folder.
         */
        static File root;

        /**
         * Maps a document id to a file under root: the id must start with the volume id and a
         * colon, or it is treated as missing; the rest is the relative path. For example
         * "ABCD-1234:Android/data/x" gives root/Android/data/x, and "ABCD-1234:" gives root
         * itself.
         */
        private static File fileOf(Uri uri) throws FileNotFoundException {
            String documentId = DocumentsContract.getDocumentId(uri);
            if (!documentId.startsWith(VOLUME + ":")) {
                throw new FileNotFoundException(documentId);
            }
            String relative = documentId.substring(VOLUME.length() + 1);
            return relative.isEmpty() ? root : new File(root, relative);
        }

        /**
         * Inverse of fileOf: strips root's absolute path and the leading slash, so
         * root/Docs/note.txt becomes id "ABCD-1234:Docs/note.txt", and builds the document URI
         * under the same tree as the URI it is given.
         */
        private static Uri uriOf(Uri sibling, File file) {
            String relative = file.getAbsolutePath().substring(root.getAbsolutePath().length());
            String id = VOLUME + ":" + (relative.startsWith("/") ? relative.substring(1) : relative);
            return DocumentsContract.buildDocumentUriUsingTree(sibling, id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection; a foreign id or a missing file leaves it
            // empty, which is how "no such document" is reported.
            MatrixCursor cursor = new MatrixCursor(projection);
            try {
                File file = fileOf(uri);
                if (file.exists()) {
                    // Columns not handled below stay null in the row.
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        if (Document.COLUMN_DOCUMENT_ID.equals(projection[i])) {
                            row[i] = DocumentsContract.getDocumentId(uri);
                        } else if (Document.COLUMN_DISPLAY_NAME.equals(projection[i])) {
                            row[i] = file.getName();
                        } else if (Document.COLUMN_MIME_TYPE.equals(projection[i])) {
                            row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
                        } else if (Document.COLUMN_FLAGS.equals(projection[i])) {
                            // Every existing document reports it can be written, deleted, renamed
                            // and, for folders, created in.
                            row[i] = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                                    | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_DIR_SUPPORTS_CREATE;
                        }
                    }
                    cursor.addRow(row);
                }
            } catch (FileNotFoundException e) {
                // no such document
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The framework's document calls pass the target URI in the extras under "uri"; for
            // createDocument it is the parent folder.
            Uri uri = extras.getParcelable("uri");
            Bundle out = new Bundle();
            try {
                File file = fileOf(uri);
                if ("android:createDocument".equals(method)) {
                    File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    // The MIME type picks a folder or an empty file; both return false when the
                    // name already exists, which is then thrown as an error instead of returning a
                    // URI.
                    boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? created.mkdir() : created.createNewFile();
                    if (!made) {
                        throw new IllegalStateException("exists: " + created);
                    }
                    // The new document's URI goes back under "uri", built from the same tree as
                    // the request.
                    out.putParcelable("uri", uriOf(uri, created));
                } else if ("android:renameDocument".equals(method)) {
                    // Renaming keeps the document in its parent folder and only changes its
                    // display name.
                    File renamed = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (!file.renameTo(renamed)) {
                        throw new IllegalStateException("not renamed: " + file);
                    }
                    out.putParcelable("uri", uriOf(uri, renamed));
                } else if ("android:deleteDocument".equals(method)) {
                    // File.delete fails on a folder that still has contents, so deleting a
                    // non-empty folder throws here; the second test relies on that.
                    if (!file.delete()) {
                        throw new IllegalStateException("not deleted: " + file);
                    }
                } else {
                    throw new UnsupportedOperationException(method);
                }
            } catch (IOException e) {
                // createNewFile's IOException is rethrown unchecked, since call cannot throw
                // checked exceptions.
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the mode string, such as "r" or "rw", into the descriptor's open
            // flags.
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Document types are reported by the query's MIME type column, not by this method.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    private File sdCard;
    private Uri tree;

    @Before
    public void setUp() {
        // The context the app keeps (its storage providers read the granted tree with it).
        context = ApplicationHolder.getInstance().getAppContext();
        // The card sits beside the emulated external storage, and the nanoTime segment gives each
        // run a new, empty folder; the last segment is the volume id.
        sdCard = new File(Environment.getExternalStorageDirectory().getParentFile(),
                "sdcard-" + System.nanoTime() + "/" + VOLUME);
        assertTrue(sdCard.mkdirs());
        ExternalStorageStandIn.root = sdCard;
        // Registers the folder as a mounted, removable, non-primary, non-emulated volume so it is
        // treated as a secondary card rather than main storage.
        StorageVolume volume = new StorageVolume.Builder(VOLUME, sdCard, "SD card", UserHandle.getUserHandleForUid(0),
                Environment.MEDIA_MOUNTED).setRemovable(true).setPrimary(false).setEmulated(false).build();
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(volume);
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true);
        // Runs after the volume and its states are in place; the first test then expects SDCARD's
        // root path to be this folder.
        LocalManager.getInstance().refresh();

        Robolectric.setupContentProvider(ExternalStorageStandIn.class, AUTHORITY);
        // The tree of the whole card: its document id is the volume id with an empty relative
        // path, which fileOf maps to the card root.
        tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
    }

    /** The card is taken out again; the app keeps its last path, as it does on a device. */
    @After
    public void tearDown() {
        // Clearing the grant keeps a tree stored by one test from skipping the permission step in
        // the next.
        LocalFileHelper.clearSecondaryRootUri(context, StorageLocation.SDCARD);
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).resetStorageVolumeList();
        LocalManager.getInstance().refresh();
    }

    @Test
    public void theGrantedTreeIsStoredPerCardAndFilesMapToItsDocuments() throws Exception {
        // The card registered in setUp is the SDCARD location's root.
        assertEquals(sdCard.getAbsolutePath(), StorageLocation.SDCARD.getRootPath());
        assertTrue(LocalManager.getInstance().isSecondaryAvailable());
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.SDCARD, 0);
        FileEntry file = fs.getEntry(new File(sdCard, "Android/data/x").getAbsolutePath());
        // A path below the card counts as a document file, so its writes go through the provider.
        assertTrue(LocalFileHelper.isDocumentFile(file));
        // No tree granted yet: the user has to pick the card.
        assertTrue(LocalFileHelper.needsSecondaryPermission(context, StorageLocation.SDCARD));
        // The card is found as the root that still needs a grant for this list of files.
        assertEquals(StorageLocation.SDCARD, LocalFileHelper.findSecondaryRoot(context, Arrays.asList(file)));

        assertTrue(LocalFileHelper.isValidTreeUri(context, StorageLocation.SDCARD, tree));
        // A tree on another volume ("primary:") is rejected for the card.
        assertFalse(LocalFileHelper.isValidTreeUri(context, StorageLocation.SDCARD,
                DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:")));
        LocalFileHelper.setSecondaryRootUri(context, StorageLocation.SDCARD, tree);
        assertEquals(tree.toString(), LocalFileHelper.getSecondaryRootUri(context, StorageLocation.SDCARD));
        assertTrue(LocalFileHelper.matchesRootUri(context, StorageLocation.SDCARD, tree));
        assertFalse(LocalFileHelper.needsSecondaryPermission(context, StorageLocation.SDCARD));
        // A file path maps to a document URI under the stored tree: Android/data/x becomes id
        // "ABCD-1234:Android/data/x".
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, VOLUME + ":Android/data/x"),
                LocalFileHelper.toDocumentUri(context, StorageLocation.SDCARD, new File(sdCard, "Android/data/x")));

        // The key of older versions wins, and clearing removes both.
        context.getSharedPreferences("pref_secondary", 0).edit().putString("secondaryRootUri", "content://old").commit();
        assertEquals("content://old", LocalFileHelper.getSecondaryRootUri(context, StorageLocation.SDCARD));
        LocalFileHelper.clearSecondaryRootUri(context, StorageLocation.SDCARD);
        assertNull(LocalFileHelper.getSecondaryRootUri(context, StorageLocation.SDCARD));
    }

    @Test
    public void filesOnTheCardAreCreatedRenamedAndDeletedThroughItsDocuments() throws Exception {
        // The grant is stored first so the file system's writes go through the provider.
        LocalFileHelper.setSecondaryRootUri(context, StorageLocation.SDCARD, tree);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.SDCARD, 0);
        String folder = new File(sdCard, "Docs").getAbsolutePath();
        // The folder is checked on the real disk, where the provider created it.
        assertTrue(fs.createDirectory(folder, false));
        assertTrue(new File(folder).isDirectory());
        String note = folder + "/note.txt";
        assertTrue(fs.createFile(note));
        // A second create of the same name gives false: the provider's createNewFile returns false
        // and its call throws.
        assertFalse(fs.createFile(note));
        // This second file keeps the folder non-empty for the delete at the end.
        assertTrue(fs.createFile(folder + "/keep.txt"));

        // The rename reaches the provider as android:renameDocument and stays inside the Docs
        // folder.
        fs.renameFile(fs.getEntry(note), fs.getEntry(folder + "/renamed.txt"), null, null);
        assertTrue(new File(folder, "renamed.txt").isFile());
        assertFalse(new File(note).exists());

        fs.deleteFile(fs.getEntry(folder + "/renamed.txt"));
        assertFalse(new File(folder, "renamed.txt").exists());
        try {
            // keep.txt is still inside, so File.delete refuses and the provider throws; the test
            // expects FileException and the folder left in place.
            fs.deleteFile(fs.getEntry(folder));
            throw new AssertionError("a folder with contents");
        } catch (com.zaldenex.filemanager.exception.FileException e) {
            assertTrue(new File(folder).isDirectory());
        }
    }
}
