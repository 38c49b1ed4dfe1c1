/*
 * Static helpers for the storage and accounts runtime permissions: check whether they are held,
 * ask the Fragment whether to show a rationale, request them, and check the grant array passed to
 * the result callback. When permission is refused, the settings snackbar and openAppSettings let
 * the user grant it from the app's system settings screen. When AppUtils reports no runtime
 * permissions, both checks return true.
 */
package com.zaldenex.filemanager.core;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.util.AppUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

/**
 * Simple Helper class for permissions
 */
public class PermissionUtils {
    public static void requestStoragePermissions(Fragment fragment, int requestCode) {
        try {
            // Read and write are requested together in one dialog, and the result comes back to
            // the fragment's onRequestPermissionsResult with this requestCode.
            fragment.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
        } catch(ActivityNotFoundException ex) {
            CrashReporter.newReport().tag("SHOW REQUEST PERMISSION")
                    .exception(ex).submit();
            // The failure is reported, and the user sees a generic error toast instead of the
            // permission dialog.
            Toast.makeText(fragment.getContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }
    
    public static boolean hasStoragePermissions(Context context) {
        if (!AppUtils.usesRuntimePermissions()) {
            return true;
        }
        
        // Both permissions must be granted; if either is missing, the result is false.
        return android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean shouldShowStorageRationale(Fragment fragment) {
        // True if the system advises a rationale for either permission.
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                || fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
    public static boolean hasAccountsPermission(Context context) {
        if (!AppUtils.usesRuntimePermissions()) {
            return true;
        }
        return android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static void requestAccountsPermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{
                Manifest.permission.GET_ACCOUNTS
        }, requestCode);
    }
    
    public static boolean shouldShowAccountsRationale(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS);
    }
    
    public static Snackbar createSettingsSnackbar(View view, int msg, View.OnClickListener listener) {
        // With an indefinite length the snackbar stays up until its action is used or it is
        // dismissed in code; the action is labelled with the settings menu string.
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE).setAction(R.string.menu_settings, listener);

        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // Up to four lines are allowed so that longer messages are not cut at the snackbar's
        // default line limit.
        textView.setMaxLines(4);

        snackbar.show();
        return snackbar;
    }
    
    public static void openAppSettings(Fragment fragment, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI points the app-details screen at this app, and the requestCode lets
        // the fragment recheck permissions when it returns.
        Uri uri = Uri.fromParts("package",
                fragment.getActivity().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivityForResult(intent, requestCode);
    }
    
    public static boolean verifyPermissionResults(int[] grantResults) {
        // An empty array counts as not granted; otherwise every entry must be PERMISSION_GRANTED
        // (0), so {0, -1} returns false.
        if (grantResults.length >= 1) {
            for(int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
