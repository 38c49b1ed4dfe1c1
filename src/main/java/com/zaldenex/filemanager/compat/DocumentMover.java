package com.zaldenex.filemanager.compat;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.zaldenex.filemanager.exception.FileException;

import java.io.FileNotFoundException;

/**
 * Moves a document to another parent through its provider (API 24).
 */
@TargetApi(24)
public class DocumentMover {

    /**
     * Returns the document's URI at the target, or null when the provider returns none. A provider
     * that fails or cannot move documents gives FileException.
     */
    public static Uri move(ContentResolver resolver, Uri documentUri, Uri sourceParentUri, Uri targetParentUri)
            throws FileException {
        try {
            return DocumentsContract.moveDocument(resolver, documentUri, sourceParentUri, targetParentUri);
        } catch (FileNotFoundException e) {
            throw new FileException("moveDocument: not found", e);
        } catch (RuntimeException e) {
            // Providers report unsupported or failed moves as runtime exceptions.
            throw new FileException("moveDocument failed", e);
        }
    }
}
