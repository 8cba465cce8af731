package com.peldatia.locker.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.peldatia.locker.LockScreenActivity;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

/**
 * Helpers for reading the running task stack and the default home screen, and for building the
 * intent that opens the lock screen.
 */
public class LockUtils {

    public static final String DODOL_LAUNCHER_PACKAGE_NAME = "com.peldatia.launcher"; 
    /**
     * Enable or disable a component based on the enabled parameter.
     * The component is first switched to the opposite state and then to the requested one.
     *
     * @param cls            Class of the component to be enabled or disabled.
     * @param enabled        Enable component if true, disable if false.
     */
    public static void enableComponent(final Context context, final PackageManager pm, final Class<?> cls, final boolean enabled){
        final ComponentName componentName = new ComponentName(context, cls);
        // The component is first set to the opposite of the requested state, so the second call
        // below always changes it; for enabled=true the order is DISABLED, then ENABLED.
        final int state = (enabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED); 
        pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(componentName, 
                (PackageManager.COMPONENT_ENABLED_STATE_DISABLED == state ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED), 
                PackageManager.DONT_KILL_APP);
    }

    public static boolean hasTopPosition(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the single most recent task; an empty list means there is no task to
        // inspect.
        List<RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (taskList.isEmpty()) {
            return false;
        }

        RunningTaskInfo runningTaskInfo = taskList.get(0);
        ComponentName componentInfo = runningTaskInfo.topActivity;
        Ln.d("packageName : %s", componentInfo != null ? componentInfo.getPackageName() : null);
        // Matches by prefix, so any package whose name starts with this app's package name also
        // counts as on top.
        if (componentInfo != null && componentInfo.getPackageName().startsWith(context.getPackageName())) {
            return true;
        }

        return false;
    }

    /**
     * Returns null when the task list is empty.
     */
    public static RunningTaskInfo getRunningTopTask(Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);

        return taskList.isEmpty() ? null : taskList.get(0);
    }

    public static ComponentName getTopActivity(Context context) {
        final RunningTaskInfo runningTopTask = getRunningTopTask(context);
        return runningTopTask != null ? runningTopTask.topActivity : null;
    }

    /**
     * 
     * @param context
     * @return if nothing is in top of task, then return null;
     */
    public static String getTopPackageName(Context context) {
        final ComponentName topActivity = getTopActivity(context);
        return topActivity != null ? topActivity.getPackageName() : null;
    }

    /**
     * 
     * @param context
     * @return if nothing is in top of task, then return null;
     */
    public static String getTopClassName(Context context) {
        final ComponentName topActivity = getTopActivity(context);
        return topActivity != null ? topActivity.getClassName() : null;
    }

    public static void moveTaskToFront(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Inspects at most 10 recent tasks, so a task of this app that is deeper in the stack is
        // not found.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(10);
        // Nothing to do when the stack is empty, the top task has no activity, or this app is
        // already on top.
        if (tasks.isEmpty() || tasks.get(0).topActivity == null || tasks.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
            return;
        }

        RunningTaskInfo task;
        // Starts at index 1 because index 0 was checked above; only the first matching task is
        // moved.
        for (int i = 1; i < tasks.size(); i++) {
            task = tasks.get(i);
            if (task.topActivity == null) {
                continue;
            }

            if (task.topActivity.getPackageName().equals(context.getPackageName())) {
                // ActivityManager.moveTaskToFront exists only from Honeycomb on; on older releases
                // the loop still stops at the match without moving anything.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    activityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                }

                break;
            }
        }
    }

    public static Intent newLockerScreenIntent(Context context) {
        final Intent intent = new Intent();
        // CLEAR_TOP with SINGLE_TOP reuses an existing lock screen instance instead of stacking a
        // new one; NEW_TASK lets the intent start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClass(context, LockScreenActivity.class);
        // Marks the launch as coming from the service, not from the user.
        intent.putExtra("launchedByService", true);

        return intent;
    }

    /**
     * check whether a locker package is default home.
     * 
     * @param context
     * @return
     * @see #isLockerDefault(Context, String...)
     */
    public static boolean isLockerDefault(final Context context) {
        return isLockerDefault(context, context.getPackageName());
    }

    /**
     * check whether a specific package is default home.
     * if you want to check, whether {@code GoodLocker} or {@code BadLocker} is installed as default home,
     * <pre>
     * {@code
     * if (isLockerDefault(context, "com.boob.goodlocker", "com.boob.badlocker")) {
     *     // it means BadLocker or GoodLocker is set as default home.
     * }
     * </pre>
     *    
     * @param context
     * @param packageNames a null entry is never matched.
     * @return true if one of the packages is set as default home, false otherwise.
     */
    public static boolean isLockerDefault(final Context context, String... packageNames) {
        // Returns false when there is no single default home, because findDefaultHomeActivity then
        // returns null.
        final ComponentName componentName = LockUtils.findDefaultHomeActivity(context);
        if (componentName != null) {
            for (String string : packageNames) {
                if (componentName.getPackageName().equals(string)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static ComponentName findDefaultHomeActivity(final Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
            // When the resolver chooser is returned, no single home is set as the default, so this
            // counts as no default.
            if ("com.android.internal.app.ResolverActivity".equals(resolveInfo.activityInfo.name)) {
                // More than one home
                return null;
            } else {
                // Launcher is default now.
                final String defaultHomeName = resolveInfo.activityInfo.packageName;
                final String activityName = resolveInfo.activityInfo.name;
                return new ComponentName(defaultHomeName, activityName);
            }
        }

        return null;
    }

    /**
     * Lists the home apps other than this one, with the launcher named by
     * DODOL_LAUNCHER_PACKAGE_NAME moved to the front; other entries keep the query order.
     */
    public static List<String> getLauncherItems(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launcherActivities = pm.queryIntentActivities(intent, 0);
        List<String> launcherItems = new ArrayList<String>(launcherActivities.size());

        String packageName = context.getPackageName();
        for (ResolveInfo resolveInfo : launcherActivities) {
            // A package that declares several home activities appears once per activity.
            String launcherPackageName = resolveInfo.activityInfo.packageName;
            if (!packageName.equals(launcherPackageName)) {
                if (launcherPackageName.equals(DODOL_LAUNCHER_PACKAGE_NAME)) {
                    launcherItems.add(0, launcherPackageName);
                } else {
                    launcherItems.add(launcherPackageName);    
                }
            } 
        }

        return launcherItems;
    }
}
