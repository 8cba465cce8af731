/*
 * Keeps the lock screen's ordered row of quick-launch shortcuts for the current theme and turns a
 * tapped slot into a job that runs it. Shortcuts are loaded from a JSON array saved in the theme's
 * own preferences, or from the theme's quick_icons resource array when nothing usable is saved.
 * Every edit changes the in-memory list, saves the whole list as JSON and then reloads it from
 * that JSON, so labels and drawables are rebuilt each time. Most methods that touch the list
 * synchronize on the list itself. newIconJob maps a slot's action to a Runnable that holds the
 * activity only weakly.
 */
package com.peldatia.locker.launch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeResource;
import com.peldatia.locker.theme.ThemeShopActivity;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Ln;

@Singleton
public class ShortcutManager {

    /**
     * Stored in the theme's own SharedPreferences, so each theme keeps its own saved layout under
     * the same key.
     */
    private static final String KEY_CONFIG_SHORTCUT = "config_shortcut";

    /**
     * currentThemePackage is still null here, so invalidate always loads once for the theme that
     * is current at injection time.
     */
    @Inject
    public ShortcutManager(Context context, ThemeManager tm) {
        invalidate(context, tm.getThemeResources());
    }

    /**
     * Slots in display order; positions in this list are the indexes that callers pass in. The
     * list object is also the lock for loads and edits.
     */
    private List<Shortcut> shortcuts = new ArrayList<Shortcut>();
    /**
     * Package of the theme whose shortcuts are loaded; invalidate compares against it to skip
     * needless reloads.
     */
    private String currentThemePackage;

    /**
     * A no-op while the same theme stays current. Edits made through this class call reload
     * directly, so this is only needed when the theme may have changed.
     */
    public void invalidate(Context context, ThemeResource tr) {
        synchronized (shortcuts) {
            if (!tr.getPackageName().equals(currentThemePackage)) {
                reload(context, tr);
            }
        }
    }

    /**
     * Unlike invalidate, always reloads. Every Shortcut object is replaced with a new one, so a
     * Shortcut obtained earlier from getShortcut no longer belongs to the list afterwards.
     */
    private void reload(Context context, ThemeResource tr) {
        synchronized (shortcuts) {
            // Loaded before the list is emptied: the setting screens read it from the main thread
            // while the pickers' tasks reload it.
            List<Shortcut> loaded = loadShortcuts(context, tr);
            shortcuts.clear();
            shortcuts.addAll(loaded);
            // Set only after the list is filled, so invalidate skips this theme from now on.
            currentThemePackage = tr.getPackageName();
        }
    }

    /**
     * Null means no saved string; an empty list means the saved string did not parse, was an empty
     * array, or every entry was dropped. Both fall back to the theme defaults, which are not saved
     * until the next edit.
     */
    private List<Shortcut> loadShortcuts(Context context, ThemeResource tr) {
        List<Shortcut> shortcuts = loadShortcutPreferences(context, tr);
        if (shortcuts == null || shortcuts.size() == 0) {
            shortcuts = loadDefaultShortcuts(context, tr.getResources(), tr.getPackageName());
        }
        return shortcuts;
    }

    /**
     * Completes the parsed entries: a named theme icon is resolved first, then app slots get their
     * label, and their icon if none was resolved, from the package manager.
     */
    public List<Shortcut> loadShortcutPreferences(Context context, ThemeResource tr) {
        SharedPreferences sp = tr.getThemePreferences().getSharedPreferences();
        List<Shortcut> results = readJsonConfigs(tr, sp);

        if (results == null) {
            results = null;
        } else {
            PackageManager pm = context.getPackageManager();
            Resources r = tr.getResources();

            for (Shortcut sc : results) {
                // optString turns a missing key into an empty string, so both null and empty mean
                // the slot has no custom theme icon.
                if (sc.iconResName != null
                        && !sc.iconResName.isEmpty()) {
                    sc.iconResId = tr.getIdentifier(sc.iconResName, "drawable");
                    sc.icon = r.getDrawable(sc.iconResId);
                }

                // A slot with a chosen activity takes that activity's label and icon; otherwise
                // the whole app's are used.
                if (sc.action == R.id.action_quick_app) {
                    if (sc.activityName != null
                            && !sc.activityName.isEmpty()) {
                        assignActivityInfo(sc, pm);
                    } else {
                        assignPackageInfo(sc, pm);
                    }
                }
            }
        }

        return results;
    }

    /**
     * If the component is not installed, only a warning is logged: the label stays as read from
     * JSON and icon stays null unless a theme icon was set.
     */
    private void assignActivityInfo(Shortcut shortcut, PackageManager pm) {
        ActivityInfo activityInfo;
        try {
            activityInfo = pm.getActivityInfo(new ComponentName(shortcut.packageName, shortcut.activityName), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.w(e);
            return;
        }

        if (shortcut.icon == null) {
            shortcut.icon = activityInfo.loadIcon(pm);
        }
        shortcut.label = activityInfo.loadLabel(pm).toString();
    }

    /**
     * Same as assignActivityInfo but for the application as a whole; a missing package leaves the
     * label and icon as they were.
     */
    private void assignPackageInfo(Shortcut shortcut, PackageManager pm) {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(shortcut.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.w(e);
            return;
        }

        if (shortcut.icon == null) {
            shortcut.icon = applicationInfo.loadIcon(pm);
        }
        shortcut.label = applicationInfo.loadLabel(pm).toString();
    }

    /**
     * Collects the icon resource of each quick_icons entry that has at least four items, skipping
     * entries whose icon is absent. For example, entries of sizes 4, 3 and 4, where the last has
     * no icon, give a single id.
     */
    public List<Integer> retrieveShortcutIcons(Resources r, String packageName) {
        int resId = r.getIdentifier("quick_icons", "array", packageName);
        TypedArray configs = r.obtainTypedArray(resId);
        int count = configs.length();

        List<Integer> results = new ArrayList<Integer>(count);

        for (int i = 0; i < count; ++i) {
            TypedValue tv = configs.peekValue(i);
            if (tv != null) {
                TypedArray itemTa = r.obtainTypedArray(tv.resourceId);
                if (itemTa.length() < 4) {
                    Ln.w("invalid configurations. size %d", itemTa.length());
                    continue;
                }

                int iconResId = itemTa.getResourceId(2, 0);
                if (iconResId != 0) {
                    results.add(iconResId);
                }
                itemTa.recycle();
            }
        }
        configs.recycle();
        return results;
    }

    /**
     * Builds one shortcut per quick_icons entry; an app entry that readShortcutConfig refuses is
     * skipped. iconIndex records the entry's original position; it is saved with the shortcut.
     */
    private List<Shortcut> loadDefaultShortcuts(Context context, Resources r, String packageName) {
        int resId = r.getIdentifier("quick_icons", "array", packageName);
        // A theme without a quick_icons array yields an empty list, which loadShortcuts returns as
        // is.
        if (resId == 0) {
            return new ArrayList<Shortcut>();
        }
        TypedArray configs = r.obtainTypedArray(resId);
        int count = configs.length();

        List<Shortcut> results = new ArrayList<Shortcut>(count);

        for (int i = 0; i < count; ++i) {
            TypedValue tv = configs.peekValue(i);
            if (tv != null) {
                int resourceId = tv.resourceId;
                TypedArray itemTa = r.obtainTypedArray(resourceId);
                Shortcut shortcutItem = readShortcutConfig(context, r, itemTa);
                if (shortcutItem == null) {
                    continue;
                }
                // Skipped entries leave gaps: if entry 1 of three is refused, the list holds
                // iconIndex 0 and 2, so iconIndex can differ from the list position.
                shortcutItem.iconIndex = i;
                results.add(shortcutItem);
            }
        }
        configs.recycle();

        return results;
    }

    /**
     * Index 0 is the action, defaulting to launching an app. For apps, index 1 is the package
     * name; for other actions it is the label. Index 2 is the icon resource and index 3 is the fix
     * flag. This method recycles the array it is given, so callers must not use it afterwards.
     * Returns null for an app entry that is not exactly four items long.
     */
    private Shortcut readShortcutConfig(Context context, Resources r, TypedArray config) {
        Shortcut shortcutItem = new Shortcut();

        shortcutItem.action = config.getResourceId(0, R.id.action_quick_app);

        // if launch app, or internal click action
        if (shortcutItem.action == R.id.action_quick_app) {
            if (config.length() != 4) {
                config.recycle();
                return null;
            }
            shortcutItem.packageName = config.getString(1);
            shortcutItem.label = retrieveApplicationLabel(context, shortcutItem.packageName);
            shortcutItem.iconResId = config.getResourceId(2, 0);
            // With no icon resource, the installed app's icon is used and iconResName stays null,
            // so after a save the reload again takes the icon from the package manager.
            if (shortcutItem.iconResId == 0) {
                try {
                    shortcutItem.icon = context.getPackageManager().getApplicationIcon(shortcutItem.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    Ln.w(e);
                }
            } else {
                shortcutItem.iconResName = r.getResourceEntryName(shortcutItem.iconResId);
                shortcutItem.icon = config.getDrawable(2);
            }
        } else {
            // Non-app entries skip the length check; items missing from the array come back as
            // TypedArray defaults.
            shortcutItem.label = config.getString(1);
            shortcutItem.iconResId = config.getResourceId(2, 0);
            shortcutItem.iconResName = r.getResourceEntryName(shortcutItem.iconResId);
            shortcutItem.icon = config.getDrawable(2);
        }

        // An absent fix item reads as false.
        shortcutItem.fix = config.getBoolean(3, false);

        config.recycle();
        return shortcutItem;
    }

    /**
     * The label is cleared so the reload fetches it from the new app; icon fields are left alone,
     * so a custom theme icon survives the change. Saving must come before reload, because reload
     * rebuilds the list from the saved JSON and would otherwise drop the edit.
     */
    public void updateAppShortcut(Context context, ThemeResource tr, int index, String packageName, String activityName) {
        synchronized (shortcuts) {
            Shortcut shortcutItem = shortcuts.get(index);
            shortcutItem.packageName = packageName;
            shortcutItem.activityName = activityName;
            shortcutItem.action = R.id.action_quick_app;
            shortcutItem.label = null;
            savePreference(tr);
            reload(context, tr);
            FlurryAgent.logEvent("change_shortcut_app");
        }
    }

    /**
     * A resId of 0 clears the custom icon: on reload an app slot falls back to the app's own icon,
     * while other actions are left with no icon.
     */
    public void updateCustomIcon(Context context, ThemeResource tr, int index, int resId) {
        synchronized (shortcuts) {
            Shortcut shortcutItem = shortcuts.get(index);
            shortcutItem.iconResId = resId;
            shortcutItem.iconResName = (resId == 0 ? null : tr.getResourceEntryName(resId));
            savePreference(tr);
            reload(context, tr);
            FlurryAgent.logEvent("change_shortcut_icon");
        }
    }

    /**
     * 선택된 인덱스에 위치된 아이콘에 대한 설정을 default로 되돌린다.
     */
    public void resetLaunchApp(Context context, ThemeResource tr, int index) {
        // Restores only the action, component, label and fix flag from the theme default. Icon
        // fields and iconIndex are left as they are. Reads the default from the slot's own entry
        // (iconIndex) of the theme's quick_icons; an entry that readShortcutConfig refuses leaves
        // the slot as it is.
        synchronized (shortcuts) {
            TypedArray configs = tr.getResources().obtainTypedArray(tr.getIdentifier("quick_icons", "array"));
            TypedValue tv = configs.peekValue(shortcuts.get(index).iconIndex);
            if (tv != null) {
                TypedArray itemTa = tr.getResources().obtainTypedArray(tv.resourceId);

                Shortcut src = shortcuts.get(index);

                // readShortcutConfig recycles itemTa itself, so only configs is recycled here.
                Shortcut defaultShortcut = readShortcutConfig(context, tr.getResources(), itemTa);
                if (defaultShortcut == null) {
                    configs.recycle();
                    return;
                }

                src.action = defaultShortcut.action;
                src.activityName = defaultShortcut.activityName;
                src.fix = defaultShortcut.fix;
                src.label = defaultShortcut.label;
                src.packageName = defaultShortcut.packageName;

                // Save then reload, as in the other edit methods, so the restored default app's
                // label and icon are rebuilt.
                savePreference(tr);
                reload(context, tr);

                configs.recycle();
            }

        }
    }

    /**
     * Writes the whole list in its current order. The drawable and iconResId are not stored;
     * iconResId is derived again from iconResName when read. A null field is dropped from the
     * object by JSONObject.put, so it reads back as an empty string.
     */
    private void savePreference(ThemeResource tr) {
        JSONArray ja = new JSONArray();

        for (Shortcut item : shortcuts) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("action", item.action);
                jo.put("iconIndex", item.iconIndex);
                jo.put("iconResName", item.iconResName);
                jo.put("label", item.label);
                jo.put("packageName", item.packageName);
                jo.put("activityName", item.activityName);
                jo.put("fix", item.fix);
            } catch (JSONException e) {
                Ln.w(e);
                continue;
            }

            ja.put(jo);
        }

        SharedPreferences sp = tr.getThemePreferences().getSharedPreferences();
        sp.edit().putString(KEY_CONFIG_SHORTCUT, ja.toString()).commit();

        // The listener is notified on the calling thread only after the commit has finished
        // writing.
        if (onShortcutChangedListener != null) onShortcutChangedListener.onShortcutChanged();
    }

    /**
     * Returns null when nothing is saved, so the caller can tell that case from a saved but
     * unusable value. An entry lacking action, iconIndex or fix is logged and dropped, while the
     * rest are kept.
     */
    private List<Shortcut> readJsonConfigs(ThemeResource tr, SharedPreferences sp) {
        String json = sp.getString(KEY_CONFIG_SHORTCUT, "");
        if (json.isEmpty()) {
            return null;
        }

        JSONArray ja = null;
        try {
            ja = new JSONArray(json);
        } catch (JSONException e) {
            Ln.w(e);
            return new ArrayList<Shortcut>();
        }

        List<Shortcut> results = new ArrayList<Shortcut>();
        for (int i = 0, size = ja.length(); i < size; ++i) {
            Shortcut item = new Shortcut();
            try {
                JSONObject jo = ja.getJSONObject(i);
                item.action = jo.getInt("action");
                item.iconIndex = jo.getInt("iconIndex");
                item.iconResName = jo.optString("iconResName");
                item.label = jo.optString("label");
                item.packageName = jo.optString("packageName");
                item.activityName = jo.optString("activityName");
                item.fix = jo.getBoolean("fix");

                item.iconResId = tr.getIdentifier(item.iconResName, "drawable");
            } catch (JSONException e) {
                Ln.w(e);
                continue;
            }
            results.add(item);
        }

        return results;
    }

    /**
     * Removing the key makes readJsonConfigs return null, so the reload falls back to the theme
     * defaults. The listener is notified here because savePreference is not called.
     */
    public void reset(Context context, ThemeManager tm) {
        ThemeResource tr = tm.getThemeResources();
        SharedPreferences sp = tr.getThemePreferences().getSharedPreferences();

        sp.edit().remove(KEY_CONFIG_SHORTCUT).commit();

        reload(context, tm.getThemeResources());
        if (onShortcutChangedListener != null) onShortcutChangedListener.onShortcutChanged();
    }

    /**
     * Returns an empty string when the package is not installed.
     */
    private String retrieveApplicationLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore exception
        }

        return applicationInfo != null ? (String) pm.getApplicationLabel(applicationInfo) : "";
    }

    /**
     * Plain mutable holder for one slot; only the fields written by savePreference survive a
     * reload.
     */
    public static class Shortcut {
        /**
         * One of the R.id.action_quick_* ids; newIconJob switches on it.
         */
        public int action;
        /**
         * Position of the slot's entry in the theme's quick_icons array; resetLaunchApp reads the
         * default from that entry.
         */
        public int iconIndex;
        /**
         * Derived from iconResName on every load; zero means no custom theme icon.
         */
        public int iconResId;
        public String iconResName;
        public String label;
        public String packageName;
        public String activityName;
        public boolean fix;

        /**
         * Resolved at load time and never saved.
         */
        public Drawable icon;
    }

    /**
     * @return shortcut 개수
     */
    public int getIconCount() {
        return shortcuts.size();
    }

    /**
     * The argument is a position in the current list, not the Shortcut's iconIndex field; the two
     * differ after moves or skipped entries. The result may be null when no icon could be
     * resolved.
     */
    public Drawable getIconDrawable(int iconIndex) {
        return shortcuts.get(iconIndex).icon;
    }

    public Shortcut getShortcut(int iconIndex) {
        return shortcuts.get(iconIndex);
    }

    /**
     * Example: with slots A, B, C, D, moving from 0 to 2 removes A to leave B, C, D and inserts it
     * at 2, giving B, C, A, D.
     */
    public void moveShortcutPosition(Context context, ThemeResource tr, int from, int to) {
        Shortcut shortcut = shortcuts.remove(from);
        shortcuts.add(to, shortcut);

        savePreference(tr);
        reload(context, tr);
    }

    /**
     * Only one listener is held; setting a new one replaces the previous one.
     */
    private OnShortcutChangedListener onShortcutChangedListener;

    public static interface OnShortcutChangedListener {
        void onShortcutChanged();
    }

    public void setOnShortcutChangedListener(OnShortcutChangedListener listener) {
        this.onShortcutChangedListener = listener;
    }

    public void removeOnShortcutChangedListener() {
        this.onShortcutChangedListener = null;
    }

    /**
     * Unchecked, so it can escape Runnable.run when a job fails to start its target.
     */
    public static class LaunchShortcutException extends RuntimeException {
        public LaunchShortcutException(Throwable t) {
            super(t);
        }
    }

    public static class LaunchUserApplicationException extends LaunchShortcutException {
        /**
         * List position of the slot that failed, so the caller can tell which app shortcut could
         * not be launched.
         */
        public final int launchIconPos;

        public LaunchUserApplicationException(Throwable t, int iconPos) {
            super(t);
            this.launchIconPos = iconPos;
        }
    }

    /**
     * @param activity activity
     * @param index    selected icon index
     * @return Runnable object, or null for an unknown action. When run, it may throw
     * {@link LaunchShortcutException} or {@link LaunchUserApplicationException}
     */
    public Runnable newIconJob(Activity activity, int index) throws LaunchUserApplicationException {

        // index is a list position; an out-of-range value throws from List.get before any job is
        // built.
        Shortcut selectedShortcut = shortcuts.get(index);
        Runnable runnable = null;
        Intent intent = null;
        switch (selectedShortcut.action) {
            case R.id.action_quick_camera:
                runnable = new LaunchCamera(activity);
                break;

            case R.id.action_quick_unlock:
                runnable = new LaunchReleaseLock(activity);
                break;

            // intent
            case R.id.action_quick_gallery:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("image/*");
                break;

            case R.id.action_quick_contacts:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(ContactsContract.Contacts.CONTENT_URI);
                break;

            case R.id.action_quick_sms_inbox:
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setType("vnd.android-dir/mms-sms");
                break;

            case R.id.action_quick_browser:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("about:blank"));
                break;

            case R.id.action_quick_themeshop:
                runnable = new LaunchThemeShop(activity);
                break;

            case R.id.action_quick_app:
                runnable = new LaunchApplication(activity, selectedShortcut.packageName, selectedShortcut.activityName, index);
                break;

            case R.id.action_quick_event:
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", System.currentTimeMillis());
                // The new event spans one hour: 60 * 60 * 1000 = 3,600,000 ms after now.
                intent.putExtra("endTime", System.currentTimeMillis() + 60 * 60 * 1000);
                break;
            case R.id.action_quick_set_alarm:
                intent = new Intent(AlarmClock.ACTION_SET_ALARM);
                break;
            case R.id.action_quick_dialer:
                runnable = new LaunchDialer(activity);
                break;
            case R.id.action_quick_mytheme:
                runnable = new OpenMythemeJob(activity);
                break;
            case R.id.action_quick_wallpaper:
                runnable = new OpenWallpaperSettingJob(activity);
                break;
            default: // nothing
                break;
        }

        // Intent-only actions leave runnable null in the switch and are wrapped here in one common
        // job.
        if (intent != null) {
            runnable = new SimpleIntentJob(activity, intent);
        }

        return runnable;
    }

    /**
     * Holds the activity weakly so a job kept after the screen is gone does not keep it alive.
     */
    abstract static class PendingJob implements Runnable {
        WeakReference<Activity> activityRef;

        PendingJob(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            // The reference may already be cleared, so doRun can receive null.
            doRun(activityRef.get());
        }

        protected abstract void doRun(Activity activity);
    }

    /**
     * Opens the theme shop marked as an internal call; the lock screen is not finished.
     */
    public static class LaunchThemeShop extends PendingJob {
        LaunchThemeShop(Activity activity) {
            super(activity);
        }

        @Override
        protected void doRun(Activity activity) {
            if (activity != null) {
                Intent i = new Intent(activity, ThemeShopActivity.class);
                i.putExtra(ThemeShopActivity.KEY_INTERNAL_CALL, true);
                activity.startActivity(i);
            }
        }
    }

    /**
     * The activity must be a LockScreenActivity, or the cast throws ClassCastException.
     */
    public static class OpenWallpaperSettingJob extends PendingJob {
        OpenWallpaperSettingJob(Activity activity) {
            super(activity);
        }

        @Override
        protected void doRun(Activity activity) {
            if (activity != null) {
                ((LockScreenActivity) activity).onWallpaperSettingClick(null);
            }
        }
    }

    /**
     * Same requirement as the wallpaper job: the activity must be a LockScreenActivity.
     */
    public static class OpenMythemeJob extends PendingJob {
        OpenMythemeJob(Activity activity) {
            super(activity);
        }

        @Override
        protected void doRun(Activity activity) {
            if (activity != null) {
                ((LockScreenActivity) activity).onMyThemeClick(null);
            }
        }
    }

    /**
     * Starts the slot's app in a new task and finishes the lock screen only if the start succeeds.
     */
    public static class LaunchApplication extends PendingJob {
        private final String packageName;
        private final String activityName;
        private final int iconPos;

        public LaunchApplication(Activity activity, String packageName, String activityName, int iconPos) {
            super(activity);
            this.packageName = packageName;
            this.activityName = activityName;
            this.iconPos = iconPos;
        }

        @Override
        protected void doRun(Activity activity) {
            PackageManager pm = activity.getPackageManager();

            // An activity the user picked is started itself; else the package's launch activity.
            Intent i = activityName != null && !activityName.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(packageName, activityName)
                    : pm.getLaunchIntentForPackage(packageName);
            // If getLaunchIntentForPackage found no launch activity, i is null and setFlags throws
            // inside this try, so that case also surfaces as LaunchUserApplicationException with
            // the slot's position.
            try {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            } catch (Exception e) {
                throw new LaunchUserApplicationException(e, iconPos);
            }
            activity.finish();
        }
    }

    /**
     * setFlags in the constructor replaces any flags already on the intent with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static class SimpleIntentJob extends PendingJob {
        private final Intent intent;

        SimpleIntentJob(Activity activity, Intent intent) {
            super(activity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.intent = intent;
        }

        @Override
        protected void doRun(Activity activity) {
            if (activity != null) {
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    throw new LaunchShortcutException(e);
                }
                // Reached only when startActivity did not throw, so a failed launch leaves the
                // lock screen open.
                activity.finish();
            }
        }
    }

    /**
     * Finishing the lock screen activity is the whole unlock action.
     */
    public static class LaunchReleaseLock extends PendingJob {
        public LaunchReleaseLock(Activity activity) {
            super(activity);
        }

        @Override
        protected void doRun(Activity activity) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public static class LaunchCamera extends PendingJob {
        public LaunchCamera(Activity activity) {
            super(activity);
        }

        @Override
        protected void doRun(Activity activity) {
            if (activity != null) {
                ActivityInfo ai = getDefaultCameraActivityInfo(activity);
                if (ai != null) {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.setClassName(ai.packageName, ai.name);
                    // CLEAR_TASK together with NEW_TASK starts the camera in a fresh task,
                    // removing any activities already in it.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                    Ln.d("Launch Default Camera App. %s/%s", ai.packageName, ai.name);
                    activity.finish();
                }
            }
        }

        /**
         * Resolves activities for the image-capture action, preferring one specific camera
         * package, then the first match; returns null when none resolves, in which case doRun does
         * nothing.
         */
        private ActivityInfo getDefaultCameraActivityInfo(Context context) {
            Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(i, 0);

            ActivityInfo ai;

            for (ResolveInfo info : list) {
                ai = info.activityInfo;
                if (ai.packageName.equals("com.sonyericsson.android.camera")) {
                    return ai;
                }
            }

            if (list.size() > 0) {
                ai = list.get(0).activityInfo;
            } else {
                ai = null;
            }

            return ai;
        }
    }

    public static class LaunchDialer extends PendingJob {
        public LaunchDialer(Activity activity) {
            super(activity);
        }

        @Override
        protected void doRun(Activity activity) {
            if (activity != null) {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // open the dialer only when the device reports a device id
                String deviceId = tm.getDeviceId();
                // Otherwise nothing is started and the lock screen stays open.
                if (deviceId != null) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                    activity.finish();
                }
            }
        }
    }

}
