/*
 * Sets up process-wide state when the app starts and keeps it in step with MainService. onCreate
 * runs its steps in a fixed order. It first installs a crash handler that schedules a service
 * restart and then passes the crash on. It then binds MainService, loads the widget container and
 * image loader, and reads the version from the manifest. Only after that does it inject members
 * and load wallpaper images. The lockerRunning and authorized flags are kept locally and forwarded
 * over the binder whenever it is connected, and are re-sent when a connection is made. A language
 * change reloads the widget container and sends two broadcasts.
 */
package com.peldatia.locker;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.peldatia.locker.launch.ShortcutManager;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeWidgetManager;
import com.peldatia.locker.wallpaper.WallpaperManager;
import com.peldatia.locker.widget.WidgetGroup;
import com.peldatia.locker.widget.weather.WeatherStatus;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class LockerApplication extends Application {

    public static final String ACTION_NOTIFICATION_HOME_KEY_SETTING = "com.peldatia.locker.NOTIFICATION_HOME_KEY";
    public static final String ACTION_MENU_BUTTON_ANIMATION = "com.peldatia.locker.ANIMATION_MENU_BUTTON";
    /**
     * PhoneStateReceiver sends this action and ACTION_SCREEN_UNLOCK through LocalBroadcastManager,
     * with the security type and mode names as extras under KEY_SECURITY_TYPE and
     * KEY_SECURITY_MODE.
     */
    public static final String ACTION_SCREEN_LOCK = "com.peldatia.locker.SCREEN_LOCK";
    public static final String ACTION_SCREEN_UNLOCK = "com.peldatia.locker.SCREEN_UNLOCK";
    public static final String ACTION_LOCK_STATUSBAR = "com.peldatia.locker.LOCK_STATUSBAR";
    public static final String ACTION_UNLOCK_STATUSBAR = "com.peldatia.locker.UNLOCK_STATUSBAR";
    public static final String ACTION_FORCE_SCREEN_LOCK = "com.peldatia.locker.FORCE_SCREEN_LOCK";
    public static final String ACTION_FORCE_SCREEN_UNLOCK = "com.peldatia.locker.FORCE_SCREEN_UNLOCK";
    public static final String ACTION_PLAY_RINGTONE = "com.peldatia.locker.PLAY_RINGTONE";
    public static final String ACTION_FINISH_THEME_SHOP = "com.peldatia.locker.ACTION_FINISH_THEME_SHOP";
    /**
     * Sent by notifyLanguageChangedReceiver after the weather broadcast whenever the configuration
     * language changes.
     */
    public static final String ACTION_CHANGE_CONFIGURATION_LANGUAGE = "com.peldatia.locker.ACTION_CHANGE_CONFIGURATION_LANGUAGE";
    public static final String KEY_TUTORIAL_NEEDED = "tutorial_needed";
    public static final String KEY_SETTING_ENABLE_LOCKER = "setting_enable_locker";
    public static final String KEY_SETTING_SECURITY_LOCKED_DURATION_TIME = "setting_security_locked_duration_time";
    public static final String KEY_SETTING_USAGE_BG_ADAPTATION= "setting_usage_bg_adaptation";

    /**
     * Also used as intent extra keys, carrying enum name() strings rather than the enums
     * themselves.
     */
    public static final String KEY_SECURITY_MODE = "security_mode";
    public static final String KEY_SECURITY_TYPE = "security_type";
    public static final String KEY_APPLY_THEME_PACKAGE = "theme.package.name";
    public static final String KEY_SETTING_SECURITY_MODE = "setting_security_mode";
    public static final String KEY_SETTING_SECURITY_TYPE = "setting_security_type";
    public static final String KEY_PREFERRED_LAUNCHER = "preferred_launcher";
    public static final String KEY_APP_WIDGET_BG_COLOR = "app_widget_bg_color";
    public static final String KEY_FORCE_TASK_TO_FRONT = "force_task_to_front";
    public static final String KEY_NEEDED_COACHES = "needed_coaches";
    public static final String WIDGET_PREFIX = "com.peldatia.locker.widget";
    public static final String KEY_APP_WIDGET = "appWidget";
    public static final String KEY_TRANSPARENT_STATUSBAR = "setting_transparent_statusbar";
    public static final String KEY_DISABLE_STATUSBAR = "setting_security_disable_statusbar";
    public static final String KEY_HIDE_STATUSBAR = "setting_hide_statusbar";
    public static final String KEY_THEME_INFO = "theme.info";
    public static final String KEY_RINGTONE_URI_PATH = "ringtoneUriPath";
    public static final String KEY_LAUNCHED_BY_SERVICE = "launchedByService";
    public static final String IS_HOME_KEY_SETTING_NOTI = "isHomeKeySettingNoti";
    public static final String KEY_NEED_FORCE_UNLOCK = "need_force_unlock";// 강제 언락을 해야하는지 체크

    public static final String KEY_LAST_LOCK_TIME = "last_lock_time";
    public static final String KEY_LOCKED_DURATION_TIME = "locked_duration_time";
    public static final String KEY_MY_EMAIL = "my_email";
    public static final String KEY_AGREE_LOCATION = "allow_location";
    public static final String KEY_FLIP_COVER_IGNORE_PACKAGE = "flipCoverIgnorePackage";
    public static final String KEY_THEME_WIDGET_USAGE = "theme.widget.usage:"; // widget details
    /**
     * NEW_TASK is needed when an activity is started from a non-activity context such as a service
     * or receiver; SINGLE_TOP with CLEAR_TOP reuses an existing lock screen instance and drops
     * activities above it instead of stacking a new one.
     */
    public static final int LOCK_SCREEN_INTENT_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_TOP;
    /**
     * Manifest meta-data key read as an int into lockerVer during onCreate.
     */
    public static final String METADATA_LOCKER_VER = "com.peldatia.locker.ver";

    /**
     * These four fields stay null until bindInjections runs partway through onCreate, so nothing
     * before that call in onCreate can use them.
     */
    @Inject private ThemeManager themeManager;
    @Inject private WallpaperManager wallpaperManager;
    @Inject private ShortcutManager shortcutManager;
    @Inject private AlarmManager alarmManager;

    private WidgetGroup widgetGroup;

    /**
     * Local copies of the flags, kept so they can be pushed to the service when the binding is
     * made or remade.
     */
    private boolean lockerRunning;
    private boolean authorized;

    /**
     * Whatever handler was installed before onCreate; crashes are passed on to it after the
     * restart alarm is set.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    /**
     * Created when the class is first loaded, on that thread's looper; getHandler only builds a
     * main-looper handler if this has become null.
     */
    protected static Handler sHandler = new Handler();

    private int lockerVer;
    private Locale locale;

    /**
     * Schedules a broadcast to RestartServiceReceiver 3 seconds after the crash, then delegates.
     * For example, a crash at elapsedRealtime 100000 ms sets the alarm for 103000 ms.
     * ELAPSED_REALTIME_WAKEUP fires even if the device is asleep.
     */
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Intent regReceiver = new Intent(getApplicationContext(), RestartServiceReceiver.class);
            regReceiver.setAction(RestartServiceReceiver.ACTION_RESTART);
            // Request code 0 and flags 0 give the same PendingIntent on every crash, so setting
            // the alarm again replaces the pending one rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, regReceiver, 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 1000, pendingIntent);
            // This is null when no default handler was installed before onCreate.
            if (mDefaultUncaughtExceptionHandler != null) {
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex); // 예외처리를 위임할 Default UncaughtExceptionHandler
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The previous handler must be captured before it is replaced, or the crash handler would
        // have nothing to delegate to.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);

        // BIND_AUTO_CREATE creates MainService if it is not running; serviceConnection then pushes
        // the current flags to it.
        bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        initWidgetContainer();

        initContentsImageLoader();

        // Kept for onConfigurationChanged, which compares only the language part of it.
        locale = getResources().getConfiguration().locale;

        PackageManager packageManager = getPackageManager();
        try {
            // If the manifest has no meta-data, metaData is null and the exception is swallowed;
            // getInt returns 0 for a missing key. In either case lockerVer stays 0.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            lockerVer = appInfo.metaData.getInt(METADATA_LOCKER_VER);
        } catch (Exception e) {
        }
        Ln.d("locker ver %d", lockerVer);

        // Injection happens here, after the service bind and loaders, and must come before the
        // wallpaper calls below, which use the injected wallpaperManager and themeManager.
        bindInjections();

        wallpaperManager.loadFavouritePhotos(this, themeManager);
        wallpaperManager.nextImage(themeManager.getThemeResources(), this);

        FlurryAgent.setLogLevel(Log.ERROR);

        // 불필요한 ThemeManager를 자원해제하기 위해 설정
        themeManager = null;
    }

    private void bindInjections() {
        Injector injector = RoboGuice.getInjector(getApplicationContext());

        injector.injectMembers(this);
    }

    /**
     * Sets up the ImageLoader singleton with a disk cache of at most 100 MB (100 * 1024 * 1024 =
     * 104857600 bytes) and 5000 files, in the directory from getDefaultCacheFile.
     */
    private void initContentsImageLoader() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A cache that cannot be opened there is left null, and the builder then makes its own
        // with the same limits.
        DiskCache diskCache = null;
        try {
            // The arguments are the cache directory, no reserve directory, file names built from
            // hash codes, the byte limit and the file-count limit.
            diskCache = new LruDiskCache(getDefaultCacheFile(this), null, new HashCodeFileNameGenerator(), 100 * 1024 * 1024, 5000);
        } catch (IOException e) {
        }
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(diskCache)
                .diskCacheFileCount(5000)
                .diskCacheSize(100 * 1024 * 1024) // 100 Mb
                .imageDownloader(new BaseImageDownloader(this))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple());
        ImageLoaderConfiguration configuration = config.build();

        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Uses a "data/<package>/cache" folder on external storage when it is mounted, creating it if
     * absent; otherwise it uses the app's internal cache directory.
     */
    public File getDefaultCacheFile(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 如果SD卡可用
            File dir = Environment.getExternalStorageDirectory(); // 获取SD卡通路
            File path = new File(dir, "data/" + context.getPackageName() + "/cache");// 获取图片文件地址
            if (!path.exists()) {// 判断文件是否存在
                path.mkdirs();// 不存在就新建文件夹
            }
            return path;
        } else {
            return context.getCacheDir();// 获取内置存储路径
        }
    }

    /**
     * Only a language change triggers work. For example, en_US to en_GB does nothing, while en to
     * ko reloads the widget container and sends both broadcasts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null && !locale.getLanguage().equals(newConfig.locale.getLanguage())) {
            initWidgetContainer();

            notifyLanguageChangedReceiver();

            // The stored locale is updated only after the reload and broadcasts, so the next
            // comparison is against the new language.
            locale = newConfig.locale;
        }

        super.onConfigurationChanged(newConfig);
    }

    private void notifyLanguageChangedReceiver() {
        Ln.d("onConfigurationChangedEvent");

        sendBroadcast(new Intent(WeatherStatus.ACTION_SERVICE_WEATHER)); // 우선 날씨만.
        sendBroadcast(new Intent(ACTION_CHANGE_CONFIGURATION_LANGUAGE));
    }

    /**
     * Runs once in onCreate and again on each language change.
     */
    private void initWidgetContainer() {
        ThemeWidgetManager.getInstance().loadApplicationWidgetContainer(getApplicationContext());
    }

    /**
     * Returns true if the secure setting lock_pattern_autolock is non-zero. A zero value or a
     * missing setting falls back to isSecure. For example, 5000 gives true without reflection,
     * while 0 defers to LockPatternUtils.
     */
    public static boolean useSystemSecureLock(final Context context) {
        boolean isUse = false;
        ContentResolver cr = context.getContentResolver();

        try {
            int autoLockTime = Settings.Secure.getInt(cr, "lock_pattern_autolock");
            if (autoLockTime == 0) {
                isUse = false;
            } else {
                isUse = true;
            }
        } catch (Settings.SettingNotFoundException snfe) {
            isUse = false;
        }

        if (!isUse) {
            isUse = isSecure(context);
        }
        return isUse;
    }

    /**
     * Calls the hidden LockPatternUtils.isSecure() through reflection, building it with its first
     * public constructor and passing the context. Any failure, such as the class being absent, a
     * different constructor or no constructors at all, is logged and yields false.
     */
    public static boolean isSecure(final Context context) {
        boolean useSecure = false;
        try {
            Class<?> clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
            Method isSecureMethod = clazz.getMethod("isSecure");
            Constructor<?> lockPatternUtilsConstructor = clazz.getConstructors()[0];
            Object lockPatternUtils = lockPatternUtilsConstructor.newInstance(context);
            useSecure = (Boolean) isSecureMethod.invoke(lockPatternUtils);
        } catch (Exception e) {
            Ln.w(e);
            useSecure = false;
        }

        return useSecure;
    }

    // ----------------------------------------------------------------------
    // IRemoteMainService.Stub

    private IRemoteMainService mainService;

    /**
     * Updates the local flag first, so it survives while unbound. A RemoteException is only logged
     * and the local value is kept.
     */
    public void setLockerRunning(boolean lockerRunning) {
        this.lockerRunning = lockerRunning;
        if (mainService != null) {
            try {
                mainService.setLockerRunning(lockerRunning);
            } catch (RemoteException e) {
                Ln.w(e);
            }
        }
    }

    /**
     * True on API 11 (Honeycomb) and later.
     */
    public static boolean isAnimatable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * On connect, the setters are called with the current fields so that values recorded while
     * unbound reach the new binder. On disconnect, mainService is nulled first, so the setters
     * reset only the local copies to false.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mainService = IRemoteMainService.Stub.asInterface(service);
            setAuthorized(authorized);
            setLockerRunning(lockerRunning);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mainService = null;
            setAuthorized(false);
            setLockerRunning(false);
        }
    };
    private int screenOffTimeout;

    public int getScreenOffTimeout() {
        return screenOffTimeout;
    }

    public void setScreenOffTimeout(int screenOffTimeout) {
        this.screenOffTimeout = screenOffTimeout;
    }

    public boolean isLockerRunning() {
        return lockerRunning;
    }

    /**
     * Same pattern as setLockerRunning: the local value is set first and then forwarded if the
     * service is bound.
     */
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
        if (mainService != null) {
            try {
                mainService.setAuthorized(authorized);
            } catch (RemoteException e) {
                Ln.w(e);
            }
        }
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public int getLockerVer() {
        return lockerVer;
    }

    /**
     * Only builds a new handler, on the main looper, if the static one is null.
     */
    public static Handler getHandler() {
        if(sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return  sHandler;
    }
    /**
     * The delay is in milliseconds; the runnable runs on the shared handler's looper thread.
     */
    public static void post(Runnable r, long delay) {
        Handler handler = getHandler();
        if (handler != null) {
            handler.postDelayed(r, delay);
        }
    }
    /**
     * The last locale seen; it changes only when the language changes.
     */
    public Locale getLocale() {
        return locale;
    }
}
