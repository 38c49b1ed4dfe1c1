/*
 * Exercises the storage-full check from end to end. BootReceiver schedules one repeating alarm,
 * and StorageCheckReceiver.register records which storage roots are checked. A threshold in the
 * default shared preferences decides what counts as full. Firing the alarm and running pending
 * work then posts one notification per full root, or nothing. The tests share the application, its
 * alarm shadow and the notification manager through fields. Each test writes the threshold before
 * it fires the alarm, so the check sees the value.
 */
package com.zaldenex.filemanager.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The storage-full check: scheduled twice a day (again after a reboot), for the storage roots
 * registered for it; a root over the user's threshold gets a notification that opens its analysis.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageCheckReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system alarm service, used to list the scheduled alarms and to fire them by
     * hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void threshold(String percent) {
        // The threshold is stored as a percentage string, not a number. commit() writes
        // synchronously, so the value is in place before the alarm fires.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage_full_threshold", percent).commit();
    }

    @Test
    public void afterABootTheCheckIsScheduledAndAFullStorageIsNotified() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // A boot yields exactly one alarm. It repeats every half day on elapsed-realtime time,
        // which does not wake the device.
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME, scheduled.get(0).getType());
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, scheduled.get(0).getIntervalMs());

        // register is called with no roots here, yet main storage gets checked, as the
        // notification below shows.
        StorageCheckReceiver.register(app);
        // Any disk with files on it is over 0 %.
        threshold("0");
        alarms.fireAlarm(scheduled.get(0));
        TestSupportFragments.idle();
        // Each root gets its own notification id: a fixed base plus the location's ordinal, here
        // 410 + MAINSTORAGE.ordinal().
        int id = 410 + StorageLocation.MAINSTORAGE.ordinal();
        Notification notification = shadowOf(notifications).getNotification(id);
        assertEquals(app.getString(R.string.noti_storage_full), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.location_mainstorage), shadowOf(notification).getContentText().toString());
        // getSavedIntent reads the intent inside the notification's PendingIntent. So a tap opens
        // MainActivity with the analysis action and the location as a serializable extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.zaldenex.filemanager.OPEN_ANALYSIS", open.getAction());
        assertEquals(StorageLocation.MAINSTORAGE, open.getSerializableExtra("LOCATION"));
    }

    @Test
    public void onlyStorageRootsAreCheckedAndOnlyWhileTheAlertIsOn() {
        StorageCheckReceiver.register(app, StorageLocation.MAINSTORAGE);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Registering more roots keeps the alarm that is set.
        StorageCheckReceiver.register(app, StorageLocation.DOWNLOAD);
        StorageCheckReceiver.register(app, StorageLocation.IMAGE);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // IMAGE was registered but is missing from the stored set, so only storage roots are kept.
        // They are saved under short keys such as "main" and "download" in the "StorageCheck"
        // preferences.
        assertEquals(new HashSet<String>(Arrays.asList("main", "download")),
                app.getSharedPreferences("StorageCheck", 0).getStringSet("locations", null));

        // 100 % turns the alert off.
        threshold("100");
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        TestSupportFragments.idle();
        // With the threshold at 100 the alarm still fires, but nothing is posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
