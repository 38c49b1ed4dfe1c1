package com.zaldenex.filemanager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.FileLocation;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.ViewIntents;

import java.io.File;

/**
 * Opens a home screen shortcut (OPEN_SHORTCUT, data = the entry's uri
 * "<location id>://<key><path>", extra "IS_DIRECTORY") and closes. A local file opens in the app
 * that views its type; a folder, or a file that is not on this device, opens in MainActivity.
 */
public class ShortcutActivity extends AppCompatActivity {

    private static final String ACTION_OPEN_SHORTCUT = "com.zaldenex.filemanager.OPEN_SHORTCUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (savedInstanceState == null && ACTION_OPEN_SHORTCUT.equals(intent.getAction()) && uri != null) {
            boolean isDirectory = intent.getBooleanExtra("IS_DIRECTORY", false);
            if (isDirectory || !viewLocalFile(uri)) {
                Intent main = new Intent(this, MainActivity.class);
                main.setAction("com.zaldenex.filemanager.OPEN_FILE");
                main.setData(uri);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(main);
            }
        }
        finish();
    }

    /**
     * Returns false when the shortcut is not an existing file of a location on this device, or no
     * app views its type; MainActivity then opens it.
     */
    private boolean viewLocalFile(Uri uri) {
        FileLocation location;
        try {
            location = FileLocation.parse(uri);
        } catch (NumberFormatException e) {
            return false;
        }
        if (location.getType() == null || StorageLocation.isRemoteProvider(location.getType())
                || location.getPath() == null) {
            return false;
        }
        File file = new File(location.getPath());
        String mimeType = FileUtils.getMimeTypeFromPath(file.getPath());
        if (!file.isFile() || mimeType == null) {
            return false;
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), mimeType);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!AppUtils.hasActivityFor(this, view)) {
            return false;
        }
        return ViewIntents.startIntent(this, view, 0, false);
    }
}
