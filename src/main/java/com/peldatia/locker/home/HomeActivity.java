/*
 * Routes a home request. While the locker is running it brings up the locker screen instead.
 * Otherwise it forwards to the launcher package stored in preferences. It opens
 * LauncherChooserDialog when nothing is stored or the stored launcher can no longer be started.
 * The choice lives under the preferred_launcher key, which both the dialog and an intent extra can
 * set. On pause it broadcasts a local screen-lock request when a secure lock is set and has not
 * been passed.
 */
package com.peldatia.locker.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;
import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.theme.ThemeShopActivity;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.google.inject.Inject;

import java.util.List;

import roboguice.activity.RoboFragmentActivity;
import roboguice.fragment.RoboDialogFragment;
import roboguice.util.Ln;

public class HomeActivity extends RoboFragmentActivity {
    public static final String PARAM_PREFERRED_LAUNCHER = "preferred_launcher";
    public static final String PARAM_FORCE_UPDATE_LAUNCHER = "force_update_launcher";
    public static final String THEME_SHOP_ACTIVITY_CLASS_NAME = ThemeShopActivity.class.getName();

    private SharedPreferences sharedPreferences;
    private SecurityType securityType;
    private SecurityMode securityMode;
    @Inject private ActivityManager activityManager;
    /**
     * Set when a new intent arrives and cleared only in onCreate, so onResume can tell that the
     * relaunch below has already happened.
     */
    private boolean isOnNewIntent = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOnNewIntent = false;
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(this);
        initSecureLock();
    }

    private void initSecureLock() {
        securityType = SecurityUtils.getSecurityType(sharedPreferences);
        securityMode = SecurityUtils.getSecurityMode(sharedPreferences);
    }

    @Override protected void onResume() {
        super.onResume();
        // Read again on each resume, so a security setting changed while paused is picked up.
        initSecureLock();
        // An intent with this extra only updates the preference or opens the chooser, and then
        // returns; it never reaches the routing below.
        if (getIntent().hasExtra(PARAM_PREFERRED_LAUNCHER)) {
            String launcherParam = getIntent().getStringExtra(PARAM_PREFERRED_LAUNCHER);
            // An empty value names no launcher. The chooser opens only when the
            // isHomeKeySettingNoti extra is true; otherwise the activity just closes.
            if (launcherParam.isEmpty()) {
                if( getIntent().getBooleanExtra("isHomeKeySettingNoti", false)) {
                    showLauncherChooserDialog();
                }else {
                    finish();
                }
            } else {
                sharedPreferences.edit().putString(PARAM_PREFERRED_LAUNCHER, launcherParam)
                    .commit();
                finish();
            }
            return;
        }

        // Tasks are listed most recent first, so entry 1 is treated as what was on screen before
        // this activity.
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(2);
        String visiblePackageName = null;
        String visibleClassName = null;
        if (taskInfos.size() > 1) {
            ComponentName top = taskInfos.get(1).topActivity;
            if (top != null) {
                visiblePackageName = top.getPackageName();
                visibleClassName = top.getClassName();
            }
        }

        if (isLockerRunning()) {
            // When this app was in front, the locker screen is restarted only on KitKat or later,
            // and the activity then stays open. On older versions nothing is started and the
            // activity finishes below.
            if (getPackageName().equals(visiblePackageName)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    startActivity(LockUtils.newLockerScreenIntent(this));
                    return;
                }
            } else {
                startActivity(LockUtils.newLockerScreenIntent(this));
            }

            // If the theme shop was the screen behind, a broadcast asks it to close before this
            // activity finishes.
            if (THEME_SHOP_ACTIVITY_CLASS_NAME.equals(visibleClassName)) {
                sendBroadcast(new Intent("com.peldatia.locker.ACTION_FINISH_THEME_SHOP"));
            }
            finish();
        } else {
            String launcherPackageName = sharedPreferences.getString(PARAM_PREFERRED_LAUNCHER,
                null
            );
            if (launcherPackageName == null) {
                showLauncherChooserDialog();
            } else {
                // On the first resume this activity relaunches itself with CLEAR_TOP and
                // SINGLE_TOP. When this instance is reused, the intent goes to onNewIntent, which
                // sets the flag, and the resume that follows takes the else branch and opens the
                // launcher.
                if( !isOnNewIntent ) {
                    Intent relaunchIntent = new Intent(this, HomeActivity.class);
                    relaunchIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(relaunchIntent);
                }else {
                    // setPackage limits this home intent to the stored launcher package, so only
                    // that package can receive it.
                    Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                    launcherIntent.addCategory(Intent.CATEGORY_HOME);
                    launcherIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                            | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    launcherIntent.setPackage(launcherPackageName);
                    try {
                        startActivity(launcherIntent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        Ln.w(e);
                        showLauncherChooserDialog();
                        sharedPreferences.edit().remove(PARAM_PREFERRED_LAUNCHER).commit();
                    }
                }

            }
        }
    }

    @Override public void finish() {
        super.finish();
    }

    private LockerApplication getLockApplication() {
        return (LockerApplication) getApplicationContext();
    }

    @Override protected void onPause() {
        // The lock request goes out only when LockUtils.hasTopPosition reports false, the security
        // type is secure, the app is not authorized and the locker is running.
        if (!LockUtils.hasTopPosition(this) && SecurityType.isSecureType(securityType)
            && !getLockApplication().isAuthorized()) {
            if (getLockApplication().isLockerRunning()) {
                Intent securityIntent = new Intent("com.peldatia.locker.SCREEN_LOCK");
                securityIntent.putExtra("security_type", securityType.name());
                securityIntent.putExtra("security_mode", securityMode.name());
                LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(securityIntent);
            }
        }
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        isOnNewIntent = true;
    }

    private void showLauncherChooserDialog() {
        LauncherChooserDialog chooserDialog = LauncherChooserDialog.newInstance();
        chooserDialog.show(getSupportFragmentManager(), "launcher_chooser");
    }

    private boolean isLockerRunning() {
        return ((LockerApplication) getApplication()).isLockerRunning();
    }

    /**
     * Lists launcher packages. Picking one saves its package name as the preferred launcher and
     * closes the host activity. The back key, a cancel and the cancel button also close the
     * activity, but they save nothing.
     */
    public static class LauncherChooserDialog extends RoboDialogFragment {
        private SharedPreferences sharedPref;

        public static LauncherChooserDialog newInstance() {
            return new LauncherChooserDialog();
        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            sharedPref = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
            List<String> launcherItems = LockUtils.getLauncherItems(getActivity());

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = TypefaceLayoutInflaterFactory.from(getActivity(), layoutInflater).inflate(
                R.layout.chooser_launcher, null);
            ListView launcherList = (ListView) view.findViewById(R.id.launcher_app_list);
            launcherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                    String selectedItem = (String) parent.getItemAtPosition(position);
                    sharedPref.edit().putString(PARAM_PREFERRED_LAUNCHER, selectedItem).commit();
                    getDialog().dismiss();
                    finishActivity();
                }
            });
            launcherList.setAdapter(new LauncherAdapter(getActivity(), launcherItems));

            final Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        finishActivity();
                    }
                    // Returning true consumes every key, not only back, so no key event reaches
                    // the dialog's default handling.
                    return true;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    finishActivity();
                }
            });
            dialog.setContentView(view);

            View cancelButton = view.findViewById(R.id.chooser_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dialog.dismiss();
                    finishActivity();
                }
            });

            return dialog;
        }

        /**
         * getActivity returns null once the fragment is detached, and finishing an activity that
         * is already finishing is skipped.
         */
        private void finishActivity() {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }

        /**
         * Items are package names; each row shows that package's icon and label instead of the raw
         * string.
         */
        static class LauncherAdapter extends ArrayAdapter<String> {
            private LayoutInflater inflater;

            public LauncherAdapter(Context context, List<String> items) {
                super(context, android.R.layout.simple_list_item_1, items);
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                inflater = TypefaceLayoutInflaterFactory.from(context, layoutInflater);
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled; a new one is inflated through the typeface-aware inflater
                // only when no view is passed in.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.chooser_launcher_item, parent, false);
                }

                String item = getItem(position);
                ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
                TextView label = (TextView) convertView.findViewById(R.id.app_name);

                PackageManager pm = getContext().getPackageManager();
                try {
                    ApplicationInfo info = pm.getApplicationInfo(item, 0);
                    icon.setImageDrawable(info.loadIcon(pm));
                    label.setText(info.loadLabel(pm));
                } catch (PackageManager.NameNotFoundException e) {
                    Ln.w(e);
                }
                return convertView;
            }
        }
    }
}
