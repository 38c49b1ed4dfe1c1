package com.zaldenex.filemanager.receiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.local.ShareIntents;
import com.zaldenex.filemanager.user.AppPreferences;
import com.vkkarthiapp.filemanager.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The periodic storage-full check. An inexact alarm wakes this receiver about twice a day; for
 * every registered storage root over the user's threshold it posts a notification that opens
 * the storage analysis of that root.
 */
public class StorageCheckReceiver extends BroadcastReceiver {

    private static final String PREFS_NAME = "StorageCheck";
    private static final String KEY_LOCATIONS = "locations";
    private static final int NOTI_ID_BASE = 410;
    private static final String CHANNEL_ID = "default";

    /**
     * Registers the main storage for the check.
     */
    public static void register(Context context) {
        register(context, StorageLocation.MAINSTORAGE);
    }

    /**
     * Adds a storage root to the check and makes sure the alarm is set. Other locations are
     * ignored.
     */
    public static void register(Context context, StorageLocation location) {
        if (location == null || !StorageLocation.isStorageRoot(location)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        Set<String> ids = new HashSet<String>(prefs.getStringSet(KEY_LOCATIONS, new HashSet<String>()));
        if (ids.add(location.getId())) {
            prefs.edit().putStringSet(KEY_LOCATIONS, ids).apply();
        }
        // An alarm that is already set is left alone, so starting the app does not push the next
        // check further away.
        if (PendingIntent.getBroadcast(context, 0, new Intent(context, StorageCheckReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            schedule(context);
        }
    }

    /**
     * Sets the repeating alarm, replacing any earlier one. Alarms do not survive a reboot, so
     * BootReceiver calls this again.
     */
    public static void schedule(Context context) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, StorageCheckReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppPreferences.isStorageFullAlertEnabled(context)) {
            return;
        }
        Set<String> ids = context.getSharedPreferences(PREFS_NAME, 0)
                .getStringSet(KEY_LOCATIONS, new HashSet<String>());
        for (String id : ids) {
            StorageLocation location = StorageLocation.fromId(id);
            if (location != null && StorageLocation.isStorageRoot(location)
                    && StorageUtils.isOverUsageThreshold(context, location)) {
                showNotification(context, location);
            }
        }
    }

    private void showNotification(Context context, StorageLocation location) {
        Intent intent = ShareIntents.createAnalysisIntent(context, location);
        PendingIntent pi = PendingIntent.getActivity(context, location.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Android 8 and later drop notifications without a channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_analysis_s)
                .setContentTitle(context.getString(R.string.noti_storage_full))
                .setContentText(context.getString(location.getNameResId()))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        nm.notify(NOTI_ID_BASE + location.ordinal(), builder.build());
    }
}
