/*
 * Robolectric tests for My themes and the theme shop, reached from the lock screen's menu. They
 * cover the grid of installed themes with its shop tile, the preview pager, applying a theme, the
 * update prompt for a theme needing a newer locker, uninstalling, falling back to the default
 * theme, and the shop entry. Extra themes are added by installing a PackageInfo that declares
 * ThemeManager.PERMISSION_THEME in the shadow package manager. The applied theme is read back from
 * the locker's default shared preferences under CURRENT_THEME_KEY.
 */
package com.peldatia.locker.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.MenuHost;
import com.peldatia.locker.R;
import com.peldatia.locker.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My themes and the theme shop, opened from the lock screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MyThemeTest {

    @Test
    public void defaultThemeIsCheckedPreviewedAndApplied() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "My themes");
        GridView grid = lockScreen.findViewById(R.id.my_theme_grid_view);
        // With only the built-in theme present, the grid holds that theme and the theme shop tile.
        assertEquals(2, grid.getChildCount());
        // The check mark shows on the theme currently applied.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.theme_check).getVisibility());
        assertNotNull(MenuHost.find(grid.getChildAt(1), "Theme shop"));

        grid.getChildAt(0).findViewById(R.id.theme_thumbnail).performClick();
        MenuHost.idle();
        assertNotNull(MenuHost.find(lockScreen.getWindow().getDecorView(), "Default"));
        // The built-in theme offers no Delete.
        assertNull(MenuHost.find(lockScreen.getWindow().getDecorView(), "Delete"));
        ViewPager pager = ((MyThemePagerContainer) lockScreen.findViewById(R.id.pager_container)).getViewPager();
        assertEquals(1, pager.getAdapter().getCount());
        ImageView preview = pager.getChildAt(0).findViewById(R.id.theme_thumbnail);
        // The preview picture loads asynchronously, so the test waits until the thumbnail has a
        // drawable.
        MenuHost.waitFor(() -> preview.getDrawable() != null);

        MenuHost.click(lockScreen, "Apply");
        // Applying empties the fragment back stack, shows a toast and stores the locker's own
        // package as the current theme.
        assertEquals(0, lockScreen.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Applying the theme…", ShadowToast.getTextOfLatestToast());
        assertEquals("com.peldatia.locker", ContextUtils.getLockerDefaultSharedPreferences(lockScreen)
                .getString(ThemeManager.CURRENT_THEME_KEY, null));
    }

    @Test
    public void installedThemeNeedingNewerLockerPromptsUpdateAndCanBeDeleted() throws Exception {
        Bundle metaData = new Bundle();
        // The theme asks for a minimum locker version of 99, which brings up the update prompt
        // instead of applying it.
        metaData.putInt(ThemeManager.VER_LOCKER_MIN, 99);
        PackageInfo theme = installTheme("com.peldatia.locker.theme.night", "Night", metaData);

        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "My themes");
        GridView grid = lockScreen.findViewById(R.id.my_theme_grid_view);
        // The installed theme sits at index 1, between the built-in theme and the shop tile.
        grid.getChildAt(1).findViewById(R.id.theme_thumbnail).performClick();
        MenuHost.idle();
        assertNotNull(MenuHost.find(lockScreen.getWindow().getDecorView(), "Night"));

        // The prompt comes again after a cancel, and its OK opens the market; the theme stays unapplied.
        MenuHost.click(lockScreen, "Apply");
        MenuHost.click(lockScreen, "Cancel");
        MenuHost.click(lockScreen, "Apply");
        MenuHost.click(lockScreen, "OK");
        Intent market = shadowOf(lockScreen).getNextStartedActivity();
        // The prompt's OK opens the store page for the locker's own package, not for the theme.
        assertEquals("market://details?id=com.peldatia.locker", market.getDataString());
        assertEquals("com.peldatia.locker", ContextUtils.getLockerDefaultSharedPreferences(lockScreen)
                .getString(ThemeManager.CURRENT_THEME_KEY, null));

        MenuHost.click(lockScreen, "Delete");
        // Delete starts ACTION_DELETE for a result, aimed at the theme's package URI.
        Intent uninstall = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.peldatia.locker.theme.night", uninstall.getDataString());
        // The package is removed from the shadow as an uninstall would, then pause, result and
        // resume are delivered in the order an activity gets them on coming back.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(theme.packageName);
        new Instrumentation().callActivityOnPause(lockScreen);
        shadowOf(lockScreen).receiveResult(uninstall, 0, null);
        new Instrumentation().callActivityOnResume(lockScreen);
        MenuHost.idle();
        assertNull(MenuHost.find(lockScreen.getWindow().getDecorView(), "Night"));
        // After the resume the grid is rebuilt without the removed theme and holds two children
        // again.
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void themeDeclaringNoMetaDataIsListedAndLeavesTheDefaultIfItCannotLoad() throws Exception {
        // With null metaData there is no minimum version, so the theme is listed (three grid
        // children) and Apply tries to load it.
        installTheme("com.peldatia.locker.theme.plain", "Plain", null);
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "My themes");
        GridView grid = lockScreen.findViewById(R.id.my_theme_grid_view);
        assertEquals(3, grid.getChildCount());
        grid.getChildAt(1).findViewById(R.id.theme_thumbnail).performClick();
        MenuHost.idle();
        assertNotNull(MenuHost.find(lockScreen.getWindow().getDecorView(), "Plain"));

        // Its package has no layout, shortcuts or wallpapers: the lock screen goes back to the default theme.
        MenuHost.click(lockScreen, "Apply");
        // A theme that cannot be loaded leaves the built-in theme applied and says so in a toast.
        assertEquals("The theme could not be loaded. The default theme is used.", ShadowToast.getTextOfLatestToast());
        assertEquals("com.peldatia.locker", ContextUtils.getLockerDefaultSharedPreferences(lockScreen)
                .getString(ThemeManager.CURRENT_THEME_KEY, null));
    }

    @Test
    public void themeShopEntryOpensShopPageAndFinishes() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Theme shop");
        Intent entry = shadowOf(lockScreen).getNextStartedActivity();
        assertEquals(ThemeShopActivity.class.getName(), entry.getComponent().getClassName());
        // Building ThemeShopActivity makes it start an ACTION_VIEW of the shop page and then
        // finish.
        ThemeShopActivity shop = Robolectric.buildActivity(ThemeShopActivity.class, entry).setup().get();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://goo.gl/otj2ni", page.getDataString());
        assertTrue(shop.isFinishing());
    }

    /** A theme package as the phone has it installed: it declares the theme permission. */
    private static PackageInfo installTheme(String packageName, String label, Bundle metaData) {
        // Only the package name, the theme permission, the label and the metadata are filled in;
        // installPackage makes the package manager report the package so the theme list finds it.
        PackageInfo theme = new PackageInfo();
        theme.packageName = packageName;
        PermissionInfo permission = new PermissionInfo();
        permission.name = ThemeManager.PERMISSION_THEME;
        theme.permissions = new PermissionInfo[]{permission};
        theme.applicationInfo = new ApplicationInfo();
        theme.applicationInfo.packageName = theme.packageName;
        theme.applicationInfo.nonLocalizedLabel = label;
        theme.applicationInfo.metaData = metaData;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(theme);
        return theme;
    }
}
