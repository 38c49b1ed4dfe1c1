package com.zaldenex.filemanager.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;

import com.zaldenex.filemanager.activity.FileProgressActivity;
import com.zaldenex.filemanager.activity.ProgressHost;
import com.zaldenex.filemanager.backup.CommandTask;
import com.zaldenex.filemanager.backup.TaskProgress;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.dialog.FileProgressDialog;
import com.zaldenex.filemanager.fragment.DialogHost;
import com.vkkarthiapp.filemanager.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs file commands in the background under one progress notification. Progress and conflict
 * dialogs go to the active client (a registered ProgressHost, or the activity that started the
 * task when it is one); a conflict dialog with no active client waits for onClientResumed.
 * Tasks call attachTask, detachTask, updateNotification, then reportCompleted when they complete or
 * reportCancelled when they are cancelled.
 */
public class CommandService extends Service {

    private static final int NOTI_ID = 402;
    private static final long NOTI_INTERVAL = 500;
    private static final String CHANNEL_ID = "default";

    private final IBinder binder = new CommandBinder();

    private final List<CommandTask> tasks = new ArrayList<CommandTask>();
    private final List<ProgressHost> clients = new ArrayList<ProgressHost>();
    private final Map<CommandTask, WeakReference<ProgressHost>> owners = new HashMap<CommandTask, WeakReference<ProgressHost>>();
    // Read from worker threads by updateNotification.
    private final Map<CommandTask, FileProgressDialog> progressDialogs =
            Collections.synchronizedMap(new HashMap<CommandTask, FileProgressDialog>());
    private final Map<DialogFragment, CommandTask> pendingDialogs = new LinkedHashMap<DialogFragment, CommandTask>();
    private final Set<CommandTask> readyTasks = new HashSet<CommandTask>();

    private long lastNotifyTime;

    public class CommandBinder extends Binder {
        public CommandService getService() {
            return CommandService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tasks live in memory only, so a restarted service would have nothing to run.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Takes over a task from a command host and starts it. With waitTillFinished a progress
     * dialog follows the task on the active client, or on the host when no client is active.
     */
    public void execute(Activity activity, DialogHost host, CommandTask task, boolean waitTillFinished) {
        // Started again for every task, so a stopSelf from a task that just ended cannot stop the
        // service once the caller unbinds.
        startService(new Intent(this, CommandService.class));

        task.setService(this);
        CommandTask shown;
        synchronized (tasks) {
            tasks.add(task);
            shown = tasks.get(0);
        }
        if (activity instanceof ProgressHost) {
            owners.put(task, new WeakReference<ProgressHost>((ProgressHost) activity));
        }
        // The notification always shows the oldest running task.
        startForeground(NOTI_ID, buildNotification(shown));

        if (waitTillFinished) {
            FileProgressDialog dialog = FileProgressDialog.newInstance();
            dialog.setOperation(task);
            progressDialogs.put(task, dialog);
            ProgressHost client = getActiveClient(task);
            if (client != null) {
                AppUtils.showFragment(client.asOwner().getSupportFragmentManager(), dialog, "progress", false);
            } else if (host != null) {
                host.showFragment(dialog, "progress", false);
            }
        }
        refreshClients();

        task.finish();
    }

    /**
     * The task starts preparing (counting or scanning).
     */
    public void attachTask(CommandTask task) {
        updateNotification(task, true);
    }

    /**
     * Preparation is over: the dialog and the notification switch to the progress display.
     */
    public void detachTask(CommandTask task) {
        synchronized (tasks) {
            if (!tasks.contains(task)) {
                return;
            }
            readyTasks.add(task);
        }
        FileProgressDialog dialog = progressDialogs.get(task);
        if (dialog != null) {
            dialog.markReady(task);
        }
        updateNotification(task, true);
    }

    /**
     * Called by a task when it has completed: the dialog shows the full bar and closes.
     */
    public void reportCompleted(CommandTask task) {
        FileProgressDialog dialog = progressDialogs.remove(task);
        if (dialog != null) {
            dialog.onProgressUpdate(task);
        }
        removeTask(task);
    }

    /**
     * Called by a task when it has been cancelled: its dialog closes without a result.
     */
    public void reportCancelled(CommandTask task) {
        FileProgressDialog dialog = progressDialogs.remove(task);
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
        removeTask(task);
    }

    /**
     * May be called from worker threads. Without force the notification is refreshed at most
     * every NOTI_INTERVAL ms; the dialog throttles itself.
     */
    public void updateNotification(CommandTask task, boolean force) {
        int index;
        CommandTask shown;
        synchronized (tasks) {
            index = tasks.indexOf(task);
            if (index < 0) {
                return;
            }
            shown = tasks.get(0);
        }

        FileProgressDialog dialog = progressDialogs.get(task);
        if (dialog != null) {
            dialog.updateProgress(task, force);
        }
        for (ProgressHost client : getClients()) {
            client.updateItem(task, index, !force);
        }

        long now = System.currentTimeMillis();
        if (force || now - lastNotifyTime >= NOTI_INTERVAL) {
            lastNotifyTime = now;
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTI_ID, buildNotification(shown));
        }
    }

    /**
     * Shows a task's dialog (a conflict question) on the active client. With none active, it is
     * kept until a client resumes.
     */
    public void showDialog(CommandTask task, DialogFragment dialog) {
        ProgressHost client = getActiveClient(task);
        if (client != null) {
            AppUtils.showFragment(client.asOwner().getSupportFragmentManager(), dialog, "command", false);
        } else {
            pendingDialogs.put(dialog, task);
        }
    }

    /**
     * The user hid the progress dialog: the task goes on under the notification only.
     */
    public void hideProgressDialog(CommandTask task, FileProgressDialog dialog) {
        progressDialogs.remove(task);
        if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public void registerClient(ProgressHost client) {
        synchronized (clients) {
            if (!clients.contains(client)) {
                clients.add(client);
            }
        }
        // A client's connection arrives after its onResume, so a client in the foreground takes
        // the dialogs that waited for one here.
        onClientResumed();
    }

    public void unregisterClient(ProgressHost client) {
        synchronized (clients) {
            clients.remove(client);
        }
    }

    /**
     * The live list of running tasks, in start order.
     */
    public List<CommandTask> getTasks() {
        return tasks;
    }

    /**
     * A client came to the foreground: the dialogs that waited for one are shown on it.
     */
    public void onClientResumed() {
        Iterator<Map.Entry<DialogFragment, CommandTask>> it = pendingDialogs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<DialogFragment, CommandTask> e = it.next();
            ProgressHost client = getActiveClient(e.getValue());
            if (client == null) {
                break;
            }
            AppUtils.showFragment(client.asOwner().getSupportFragmentManager(), e.getKey(), "command", false);
            it.remove();
        }
    }

    private void removeTask(CommandTask task) {
        boolean empty;
        synchronized (tasks) {
            if (!tasks.remove(task)) {
                return;
            }
            readyTasks.remove(task);
            empty = tasks.isEmpty();
        }
        owners.remove(task);
        Iterator<CommandTask> it = pendingDialogs.values().iterator();
        while (it.hasNext()) {
            if (it.next() == task) {
                it.remove();
            }
        }
        refreshClients();

        if (empty) {
            stopForeground(true);
            stopSelf();
        } else {
            CommandTask next;
            synchronized (tasks) {
                next = tasks.get(0);
            }
            updateNotification(next, true);
        }
    }

    /**
     * A registered client in the foreground first, then the activity that started the task if it
     * is a ProgressHost in the foreground.
     */
    private ProgressHost getActiveClient(CommandTask task) {
        for (ProgressHost client : getClients()) {
            if (client.isActive()) {
                return client;
            }
        }
        WeakReference<ProgressHost> ref = owners.get(task);
        ProgressHost owner = ref != null ? ref.get() : null;
        if (owner != null && owner.isActive()) {
            return owner;
        }
        return null;
    }

    private List<ProgressHost> getClients() {
        synchronized (clients) {
            return new ArrayList<ProgressHost>(clients);
        }
    }

    private void refreshClients() {
        for (ProgressHost client : getClients()) {
            client.refreshList();
        }
    }

    /**
     * Android 8 and later show (and accept for startForeground) only notifications that have a
     * channel. Creating an existing channel again does nothing.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private Notification buildNotification(CommandTask task) {
        boolean ready;
        synchronized (tasks) {
            ready = readyTasks.contains(task);
        }
        Intent intent = new Intent(this, FileProgressActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.stat_progress_anim0)
                .setContentTitle(task.getProgressText())
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (ready) {
            TaskProgress progress = task.getStats();
            // getDisplayTotal picks the unit that getDisplayProgressValue then uses.
            int total = progress.getDisplayTotal();
            builder.setContentText(progress.getPercentText())
                    .setProgress(total, progress.getDisplayProgressValue(), total <= 0);
        } else {
            builder.setContentText(getString(R.string.preparing))
                    .setProgress(0, 0, true);
        }
        return builder.build();
    }
}
