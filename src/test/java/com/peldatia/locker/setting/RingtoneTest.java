/*
 * Robolectric test that the unlock sound picked in Preferences is stored, previewed at once and
 * played again when the lock screen is unlocked. It registers media info for the bundled sound so
 * the shadow player can prepare it. It records every MediaPlayer the app creates, in creation
 * order. It also installs SystemSounds under the "media" authority, so the sound list's system
 * entries come from that provider's cursor.
 */
package com.peldatia.locker.setting;

import static com.peldatia.locker.SettingPath.*;
import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Unlock sound (Preferences, Unlock sound). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    @Test
    public void soundIsPickedPreviewedAndPlayedOnUnlock() throws Exception {
        // The bundled sound is addressed by its raw resource id; after picking the default row,
        // this exact string is what the preference must hold.
        String bundled = "android.resource://com.peldatia.locker/raw/" + R.raw.unlock;
        // ShadowMediaPlayer needs known media info for a data source before it can prepare it;
        // this one gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(bundled)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> played = new ArrayList<MediaPlayer>();
        // Players are appended as they are created, so index 0 is the preview and index 1 the
        // playback on unlock.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        Robolectric.setupContentProvider(SystemSounds.class, "media");

        // Unlocked here with a PIN: sliding needs the scroll animation, which doesn't run here.
        setPin("1234");
        LockScreenActivity activity = openPreferences("1234");
        row(activity, "setting_ringtone_type");
        ListView sounds = (ListView) activity.findViewById(android.R.id.list);
        // Row order is silent, default, then the system sounds; row 2's item is the internal audio
        // URI built from the provider's _id of 7.
        assertEquals(activity.getString(R.string.setting_menu_ringtone_slient), title(sounds, 0));
        assertEquals(activity.getString(R.string.setting_menu_ringtone_default), title(sounds, 1));
        assertEquals("Chime", title(sounds, 2));
        assertEquals("content://media/internal/audio/media/7", sounds.getItemAtPosition(2));
        // performItemClick takes the view, position and id; picking position 1 chooses the default
        // sound, and idle lets posted work such as the preview run before the checks.
        sounds.performItemClick(null, 1, 1);
        idle();
        assertEquals(bundled, prefs().getString("ringtoneUriPath", ""));
        assertEquals("previewed", 1, played.size());
        assertTrue(played.get(0).isPlaying());

        // Leaving Preferences back to the lock screen and typing the PIN unlocks it, which must
        // create and start a second player.
        back(activity, 3);
        typePin(lockInput(activity), "1234");
        assertEquals("played on unlock", 2, played.size());
        assertTrue(played.get(1).isPlaying());
    }

    /**
     * getChildAt counts only the laid-out children, so the position matches the adapter position
     * only while the list is scrolled to its top.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.title)).getText().toString();
    }

    /** The system's sound store, holding one notification sound. */
    public static class SystemSounds extends ContentProvider {
        /**
         * The cursor has exactly the requested columns; only URIs containing "internal" get a row,
         * whose _id column is 7 and every other column "Chime", so external queries list nothing.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.toString().contains("internal")) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : columns) {
                    row.add("_id".equals(column) ? (Object) 7 : "Chime");
                }
            }
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded; the remaining methods are no-ops because
         * the test only queries.
         */
        public boolean onCreate() { return true; }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
