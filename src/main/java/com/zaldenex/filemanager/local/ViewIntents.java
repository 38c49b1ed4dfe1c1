/*
 * Builds Intents that show a file in an external viewer, in the app's image viewer or in its text
 * editor. It starts Intents from an Activity or a Fragment, turning a missing handler or a
 * security refusal into a toast and a false return. The image viewer gets its image list out of
 * band: the list and position are stored in ImageListHolder under a random request id, and only
 * that id, the location and its key go into the Intent.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.texteditor.TextEditorActivity;
import com.zaldenex.filemanager.viewer.ImageListHolder;
import com.zaldenex.filemanager.viewer.ImageViewerActivity;
import com.vkkarthiapp.filemanager.R;

import java.util.List;
import java.util.UUID;

/**
 * Intent for File Viewer
 *
 */
public class ViewIntents {

    // view options
    public static Intent createViewIntent(Context context, FileEntry fe, String viewwith) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType;
        // A non-null viewwith replaces the entry's own MIME type, so a file can be opened as
        // another type.
        if (viewwith == null) {
            mimeType = fe.getMimeType();
        } else {
            mimeType = viewwith;
        }
        intent.setDataAndType(Uri.fromFile(fe.getFileObject()), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createImageViewerIntent(Context context, StorageLocation location, int key, List<FileEntry> images, int position) {
        // A fresh random id keys each stored list, so two requests never overwrite each other's
        // entry in the holder.
        String requestid = UUID.randomUUID().toString();
        ImageListHolder.getInstance().put(requestid, images, position);
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("location", location);
        intent.putExtra("location_key", key);
        intent.putExtra(ImageViewerActivity.EXTRA_REQUEST_ID, requestid);
        return intent;
    }

    public static Intent createTextEditorIntent(Context context, FileEntry fe) {


        Intent intent = new Intent(context, TextEditorActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Always typed text/plain, whatever the file's extension.
        intent.setDataAndType(Uri.fromFile(fe.getFileObject()), "text/plain");
        return intent;
    }

    public static boolean startIntentFromFragment(Fragment from, Intent intent, int requestCode, boolean choose) {
        return startActivitySafely(from.getActivity(), from, intent, requestCode, choose);
    }

    public static boolean startIntent(Activity from, Intent intent, int requestCode, boolean choose) {
        return startActivitySafely(from, null, intent, requestCode, choose);
    }

    /**
     * A null intent returns false without starting anything. When choose is set, the intent is
     * wrapped in a chooser titled with the open-with string. A nonzero requestCode starts for a
     * result, and through the fragment when one is given, so the result reaches that fragment. A
     * zero requestCode starts the intent without expecting a result.
     */
    private static boolean startActivitySafely(Activity from, Fragment fragemnt, Intent intent, int requestCode, boolean choose) {
        if (intent == null) {
            return false;
        }
        try {
            if (choose) {
                intent = Intent.createChooser(intent, from.getString(R.string.open_with));
            }
            if (requestCode != 0) {
                if (fragemnt != null) {
                    fragemnt.startActivityForResult(intent, requestCode);
                } else {
                    from.startActivityForResult(intent, requestCode);
                }
            } else {
                if (fragemnt != null) {
                    fragemnt.startActivity(intent);
                } else {
                    from.startActivity(intent);
                }
            }
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException and SecurityException are caught, each with its own
            // toast and a false return; any other exception reaches the caller.
            Toast.makeText(from, R.string.no_application, Toast.LENGTH_LONG).show();
            return false;
        } catch (SecurityException e) {
            Toast.makeText(from, R.string.error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

}
