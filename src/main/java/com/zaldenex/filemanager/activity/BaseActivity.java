package com.zaldenex.filemanager.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AppCompatActivity;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.ViewIntents;

import java.util.List;
import java.util.logging.Logger;

/**
 * Base of the screens that list files. While started, it connects to the app's music service, if
 * the package has one, and sets its controller on the activity, so that
 * MediaControllerCompat.getMediaController(activity) returns it. Every change of the controller is
 * announced with the local broadcast ACTION_MEDIA_CONTROLLER_CHANGED, extra "CONNECTED".
 */
public class BaseActivity extends AppCompatActivity {

    private static final Logger LOG = LogUtils.getClassLogger(BaseActivity.class);

    private static final String ACTION_MEDIA_CONTROLLER_CHANGED = "local.intent.action.ACTION_MEDIA_CONTROLLER_CHANGED";

    private MediaBrowserCompat mediaBrowser;

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The browser is null again when onStop disconnected before this arrived.
            if (mediaBrowser == null) {
                return;
            }
            try {
                MediaControllerCompat controller = new MediaControllerCompat(BaseActivity.this, mediaBrowser.getSessionToken());
                MediaControllerCompat.setMediaController(BaseActivity.this, controller);
                notifyMediaControllerChanged(true);
            } catch (RemoteException e) {
                LOG.warning("media controller: " + e);
            }
        }

        @Override
        public void onConnectionSuspended() {
            clearMediaController();
        }

        @Override
        public void onConnectionFailed() {
            clearMediaController();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        connectMediaBrowser();
    }

    @Override
    protected void onStop() {
        // The fragments drop their controller callbacks in their own onStop, which super runs
        // first.
        super.onStop();
        disconnectMediaBrowser();
    }

    /**
     * With a connected music service the Uri is played there, and the extras ("PLAY_LIST",
     * "PLAY_FOLDER_URI") go with it. Without one, the Uri is handed to the system's player.
     */
    public void playMusic(Uri uri, Bundle extra) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.getTransportControls().playFromUri(uri, extra);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = FileUtils.getMimeTypeFromPath(uri.getPath());
        intent.setDataAndType(uri, mimeType != null ? mimeType : "audio/*");
        ViewIntents.startIntent(this, intent, 0, false);
    }

    private void connectMediaBrowser() {
        if (mediaBrowser != null) {
            return;
        }
        ComponentName service = findMediaBrowserService();
        if (service == null) {
            return;
        }
        mediaBrowser = new MediaBrowserCompat(this, service, connectionCallback, null);
        mediaBrowser.connect();
    }

    private void disconnectMediaBrowser() {
        if (mediaBrowser == null) {
            return;
        }
        clearMediaController();
        mediaBrowser.disconnect();
        mediaBrowser = null;
    }

    private void clearMediaController() {
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.setMediaController(this, null);
            notifyMediaControllerChanged(false);
        }
    }

    /**
     * The music service of this package, found by the media browser service action; null when the
     * package has none.
     */
    private ComponentName findMediaBrowserService() {
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        intent.setPackage(getPackageName());
        List<ResolveInfo> services = getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        ResolveInfo info = services.get(0);
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private void notifyMediaControllerChanged(boolean connected) {
        Intent intent = new Intent(ACTION_MEDIA_CONTROLLER_CHANGED);
        intent.putExtra("CONNECTED", connected);
        LocalBroadcastManager.getInstance().sendBroadcast(intent);
    }
}
