package com.peldatia.locker;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.inject.Singleton;

/**
 * Plays one sound at a time; starting a new one stops and releases the earlier player.
 */
@Singleton
public class MediaPlayerManager {

    private MediaPlayer mediaPlayer;

    /**
     * Synchronized so that two calls cannot release the same player or leave an earlier one
     * running.
     */
    public synchronized void play(Context context, Uri uri) {
        if (mediaPlayer != null) {
            // The old player is stopped and released before a new one is created.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // create() returns a prepared player, or null when the uri cannot be played.
        mediaPlayer = MediaPlayer.create(context, uri);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
}
