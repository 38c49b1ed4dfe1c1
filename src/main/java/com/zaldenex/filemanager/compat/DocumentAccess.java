package com.zaldenex.filemanager.compat;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.zaldenex.filemanager.exception.FileException;

import java.io.FileNotFoundException;

/**
 * Calls of the storage access framework (DocumentsContract, API 21) and other calls that exist
 * only from Lollipop on. A missing document gives null or false; a SecurityException is passed on
 * to the caller.
 */
@TargetApi(21)
public class DocumentAccess {

    public static Uri createDirectory(ContentResolver resolver, Uri parentUri, String name) {
        return createDocument(resolver, parentUri, DocumentsContract.Document.MIME_TYPE_DIR, name);
    }

    public static Uri createDocument(ContentResolver resolver, Uri parentUri, String mimeType, String name) {
        try {
            return DocumentsContract.createDocument(resolver, parentUri, mimeType, name);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static boolean deleteDocument(ContentResolver resolver, Uri uri) {
        try {
            return DocumentsContract.deleteDocument(resolver, uri);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the document's new URI, or null when it could not be renamed.
     */
    public static Uri renameDocument(ContentResolver resolver, Uri uri, String name) {
        try {
            return DocumentsContract.renameDocument(resolver, uri, name);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens the document for writing.
     */
    public static AssetFileDescriptor openAssetFileDescriptor(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openAssetFileDescriptor(uri, "w");
    }

    /**
     * The document id of a tree URI's root.
     */
    public static String getDocumentId(Uri treeUri) {
        return DocumentsContract.getTreeDocumentId(treeUri);
    }

    /**
     * The URI of a document inside a granted tree.
     */
    public static Uri buildDocumentUri(Uri treeUri, String documentId) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }

    public static boolean canWrite(Context context, Uri uri) {
        return DocumentFile.fromSingleUri(context, uri).canWrite();
    }

    /**
     * Throws FileException when the document cannot be found or read.
     */
    public static void checkDocument(Context context, Uri uri) throws FileException {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileException("Document not found");
            }
        } catch (RuntimeException e) {
            // SecurityException, IllegalArgumentException and provider failures
            throw new FileException("Document not readable", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void removeAllCookies(ValueCallback<Boolean> callback) {
        CookieManager.getInstance().removeAllCookies(callback);
    }
}
