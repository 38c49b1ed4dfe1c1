/*
 * Builds Intents that hand local files to other apps through a system chooser, for sending one
 * file, sending several, or attaching data with "set as". It also builds Intents that route back
 * into MainActivity or ShortcutActivity. File URIs come from Uri.fromFile, so receivers get
 * file-scheme URIs. When no app can handle an Intent, a toast is shown instead of an exception
 * propagating.
 */
package com.zaldenex.filemanager.local;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.ShortcutActivity;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareIntents {
    public static void share(Context context, FileEntry f) {

        share(context, f.getMimeType(), f.getFileObject());
    }

    public static void share(Context context, String mimetype, File f) {
        Intent intent = new Intent();
        // From API 21 the new-document flag replaced the older clear-when-task-reset flag; both
        // keep the target activity apart from this app's task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        // A null or blank MIME type falls back to the generic binary type, so the chooser can
        // still list handlers.
        if (mimetype == null || mimetype.trim().length() == 0) {
            mimetype = "application/octet-stream";
        }
        intent.setType(mimetype);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.dialog_title_share)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every entry is cast to LocalFileInfo, so a non-local entry throws ClassCastException before
     * anything is started; the MIME type shared by all entries comes from FileUtils.
     */
    public static void shareMultiple(Context context, List<FileEntry> fileItems) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<>();
        for (FileEntry fi : fileItems) {
            uris.add(Uri.fromFile(((LocalFileInfo)fi).getFile()));
        }

        intent.putExtra(Intent.EXTRA_STREAM, uris);

        intent.setType(FileUtils.getCommonMimeType(fileItems));
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.dialog_title_share)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            CrashReporter.getInstance().newEvent("MultipleShare TransactionTooLarge?").cause(e).extra("FILE NUMBER:" + uris.size()).send();
        }

    }

    public static void open(Context context, FileEntry fileEntry) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zaldenex.filemanager.OPEN_FILE");
        // setFlags replaces all earlier flags; single-top with clear-top reuses a MainActivity
        // instance already in the stack instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(fileEntry.getUri()));
        context.startActivity(intent);
    }

    public static Intent createAnalysisIntent(Context context, StorageLocation location) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zaldenex.filemanager.OPEN_ANALYSIS");

        // The new-task flag lets the Intent be started from a context outside an activity; the
        // location travels as an extra under "LOCATION".
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LOCATION", location);

        return intent;
    }

    public static Intent createShortcutIntent(Context context, FileEntry fileEntry) {
        Intent intent = new Intent(context, ShortcutActivity.class);
        intent.setAction("com.zaldenex.filemanager.OPEN_SHORTCUT");
        intent.setData(Uri.parse(fileEntry.getUri()));
        // Carries whether the entry is a directory alongside its URI, for ShortcutActivity to
        // read.
        intent.putExtra("IS_DIRECTORY", fileEntry.isDirectory());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void setAs(Context context, FileEntry f) {
        ShareIntents.setAs(context, f.getMimeType(), f.getFileObject());
    }

    public static void setAs(Context context, String mimetype, File f) {
        if (mimetype == null || mimetype.trim().length() == 0) {
            mimetype = "application/octet-stream";
        }
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        // The MIME type is set on the data and copied into a "mimeType" extra, and read permission
        // on the URI is granted to the chosen app.
        intent.setDataAndType(Uri.fromFile(f), mimetype);
        intent.putExtra("mimeType", mimetype);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.set_as)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

}
