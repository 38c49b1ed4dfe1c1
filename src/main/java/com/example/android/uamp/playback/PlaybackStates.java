package com.example.android.uamp.playback;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;

/**
 * Whether a local file is the one the activity's media controller plays.
 */
public class PlaybackStates {

    public enum PlaybackState {
        NONE, PAUSED, PLAYING
    }

    /**
     * The controller's current item is matched by its media uri against the file's uri, the uri
     * the file was handed to the player with. Without an activity, a controller or a match the
     * state is NONE.
     */
    public static PlaybackState getPlaybackState(Context context, String path) {
        if (!(context instanceof Activity) || path == null) {
            return PlaybackState.NONE;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController((Activity) context);
        if (controller == null) {
            return PlaybackState.NONE;
        }
        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat state = controller.getPlaybackState();
        if (metadata == null || state == null) {
            return PlaybackState.NONE;
        }
        String mediaUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        if (!Uri.fromFile(new File(path)).toString().equals(mediaUri)) {
            return PlaybackState.NONE;
        }
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                return PlaybackState.PLAYING;
            case PlaybackStateCompat.STATE_PAUSED:
                return PlaybackState.PAUSED;
            default:
                return PlaybackState.NONE;
        }
    }
}
