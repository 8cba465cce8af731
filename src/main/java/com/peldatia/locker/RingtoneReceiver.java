/*
 * Plays a ringtone from a URI carried by a PLAY_RINGTONE broadcast. Playback is skipped while the
 * last headset plug broadcast seen by this instance reported a connected headset.
 */
package com.peldatia.locker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

public class RingtoneReceiver extends RoboBroadcastReceiver {

    @Inject private MediaPlayerManager mediaPlayerManager;
    /**
     * Only headset plug broadcasts update this flag. It starts false, so playback is allowed until
     * one of them reports state 1.
     */
    private boolean headsetConnected = false;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        String action = intent.getAction();
        if (action.equals("com.peldatia.locker.PLAY_RINGTONE")) {
            String ringtoneUriPath = intent.getStringExtra("ringtoneUriPath");
            if (ringtoneUriPath != null && !headsetConnected) {
                mediaPlayerManager.play(context, Uri.parse(ringtoneUriPath));
            }
        } else if (action.equals(Intent.ACTION_HEADSET_PLUG) && intent.hasExtra("state")) {
            int connected = intent.getIntExtra("state", 0);
            // Only state 1 counts as connected; 0, the default for a missing value, or any other
            // value clears the flag.
            headsetConnected = (connected == 1);
            Ln.d("headset Connected : %s", headsetConnected);
        }
    }
}
