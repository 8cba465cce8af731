/*
 * Checks that WallpaperManager's nextImage delivers only wallpapers still enabled. It loads the
 * theme's photos, switches off indexes 0 and 2 as the setting does, and records the resource entry
 * name of each delivered drawable. AsyncTasks are made to run inline, so with the main-looper idle
 * each nextImage call delivers before the loop goes on.
 */
package com.peldatia.locker.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.peldatia.locker.theme.ThemeLayoutHost;
import com.peldatia.locker.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperManagerTest {

    @Test
    public void nextImageDeliversEnabledWallpapersOnly() {
        Application app = RuntimeEnvironment.getApplication();
        ThemeManager themeManager = ThemeLayoutHost.themeManager();
        WallpaperManager wallpaperManager = new WallpaperManager();
        wallpaperManager.loadFavouritePhotos(app, themeManager);
        // as the wallpaper setting does: two of the theme's three wallpapers switched off
        wallpaperManager.updateEnabled(app, themeManager, 0, false);
        wallpaperManager.updateEnabled(app, themeManager, 2, false);
        final List<String> shown = new ArrayList<String>();
        // The listener turns each delivered drawable back into its resource entry name through the
        // shadow's creating resource id.
        wallpaperManager.setImageLoadingListener((drawable, isDefaultImage) ->
                shown.add(app.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId())));
        // Runnable::run makes the task's background work run on the calling thread. Idling the
        // main looper then delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        for (int i = 0; i < 6; i++) {
            wallpaperManager.nextImage(themeManager.getThemeResources(), app);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Six calls must all deliver the single wallpaper left enabled, so rotation never reaches
        // a disabled one.
        assertEquals(Collections.nCopies(6, "bg_wallpaper_2"), shown);
    }
}
