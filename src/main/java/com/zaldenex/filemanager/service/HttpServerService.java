package com.zaldenex.filemanager.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.vkkarthiapp.filemanager.R;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Streams files to viewer apps over FileHttpServer, on 127.0.0.1 only. The server is started by
 * startServing and runs in the foreground while a viewer may use it; once stopIfIdle has been
 * called it stops as soon as no connection is open.
 */
public class HttpServerService extends Service {
    private static final Logger log = LogUtils.getClassLogger(HttpServerService.class);

    private static final int NOTI_ID = 403;
    private static final String CHANNEL_ID = "default";

    private static FileHttpServer server;
    private static int runningPort = -1;
    private static int connectionCount;
    private static boolean stopWhenIdle;

    /**
     * The port the server listens on, or -1 when it is not running.
     */
    public static synchronized int getPort() {
        return runningPort;
    }

    /**
     * Serves the given location (and keeps serving the ones added before) on port. viewIntent is
     * the intent the caller opens the viewer with; the notification returns to it.
     */
    public static void startServing(Context context, StorageLocation location, int key, int port, Intent viewIntent) {
        Intent intent = new Intent(context, HttpServerService.class);
        intent.putExtra("LOCATION", location);
        intent.putExtra("LOCATION_KEY", key);
        intent.putExtra("PORT", port);
        intent.putExtra("VIEW_INTENT", viewIntent);
        context.startService(intent);
    }

    /**
     * Stops the server now if no viewer is connected, otherwise when the last connection closes.
     */
    public static void stopIfIdle(Context context) {
        synchronized (HttpServerService.class) {
            if (server == null) {
                return;
            }
            if (connectionCount > 0) {
                stopWhenIdle = true;
                return;
            }
        }
        context.stopService(new Intent(context, HttpServerService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        StorageLocation location = (StorageLocation) intent.getSerializableExtra("LOCATION");
        int key = intent.getIntExtra("LOCATION_KEY", 0);
        int port = intent.getIntExtra("PORT", -1);
        Intent viewIntent = intent.getParcelableExtra("VIEW_INTENT");

        FileSystem fs = FileSystemRegistry.getOrCreate(location, key);
        FileHttpServer current;
        synchronized (HttpServerService.class) {
            stopWhenIdle = false;
            current = server;
        }
        // server is only set and cleared on the main thread, here and in onDestroy.
        if (current != null) {
            current.addFile(fs);
        } else {
            FileHttpServer s = new FileHttpServer(fs, port, new FileHttpServer.ConnectionCountListener() {
                @Override
                public void onCountChanged(int count) {
                    onConnectionCountChanged(count);
                }
            });
            synchronized (HttpServerService.class) {
                connectionCount = 0;
            }
            try {
                s.start();
            } catch (IOException e) {
                log.severe("HTTP server start failed on port " + port + ": " + e);
                s.closeAll();
                stopSelf();
                return START_NOT_STICKY;
            }
            synchronized (HttpServerService.class) {
                server = s;
                runningPort = port;
            }
        }

        startForeground(NOTI_ID, buildNotification(viewIntent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        FileHttpServer s;
        synchronized (HttpServerService.class) {
            s = server;
            server = null;
            runningPort = -1;
            connectionCount = 0;
            stopWhenIdle = false;
        }
        // Stopped outside the lock: stop() waits for the accept thread, which may be waiting
        // for the lock in onConnectionCountChanged.
        if (s != null) {
            s.stop();
            s.closeAll();
        }
        stopForeground(true);
        super.onDestroy();
    }

    private void onConnectionCountChanged(int count) {
        boolean stop;
        synchronized (HttpServerService.class) {
            connectionCount = count;
            stop = count == 0 && stopWhenIdle;
        }
        if (stop) {
            stopSelf();
        }
    }

    private android.app.Notification buildNotification(Intent viewIntent) {
        if (Build.VERSION.SDK_INT >= 26) {
            // startForeground needs a notification with a channel on Android 8 and later.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.stat_progress_anim0)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true);
        if (viewIntent != null) {
            Uri uri = viewIntent.getData();
            if (uri != null) {
                builder.setContentText(uri.getLastPathSegment());
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
