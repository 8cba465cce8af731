/*
 * Runs the lock screen's background service. It registers broadcast receivers for screen on/off,
 * lock and unlock requests, manufacturer alarm events, flip covers, language changes, weather,
 * notification alarms and ringtones, and reacts by showing a full-screen overlay, blocking the
 * status bar with an invisible touch-eating window, or starting the locker screen. A bound client
 * drives it through the binder: updateStatus registers or drops the locker-only receivers, and the
 * other binder calls set flags that the receivers read. Lock requests arrive as in-process local
 * broadcasts. FLOAT mode adds the overlay window, and HIDDEN mode starts a task runnable on one
 * background thread, interrupting the previous runner first. On destroy everything is torn down
 * and, if the locker is enabled, a repeating alarm is armed to restart the service; the next
 * onCreate cancels it.
 */
package com.peldatia.locker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RemoteViews;

import com.peldatia.locker.notification.NotiAlarmManager;
import com.peldatia.locker.notification.NotiAlarmReceiver;
import com.peldatia.locker.security.LockerTaskRunnable;
import com.peldatia.locker.security.ObserverTaskRunnable;
import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.security.SecurityWhiteListManager;
import com.peldatia.locker.security.TaskRunnable;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.peldatia.locker.weather.WeatherManager;
import com.peldatia.locker.weather.WeatherReceiver;
import com.peldatia.locker.widget.weather.WeatherStatus;
import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.service.RoboService;
import roboguice.util.Ln;

public class MainService extends RoboService {
    /**
     * One id is shared by startForeground, the delayed notification in doPost and the cancel
     * handler, so each of them acts on the same notification slot.
     */
    private static final int NOTIFICATION_ID = 6553;
    /**
     * Static so isAuthorized can be read without a service instance; only the binder's
     * setAuthorized writes it.
     */
    private static boolean authorized = false;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private ScreenOffReceiver screenOffReceiver;
    @Inject
    private ScreenOnReceiver screenOnReceiver;
    @Inject
    private WeatherManager weatherManager;
    @Inject
    private WeatherReceiver weatherReceiver;
    @Inject
    private NotiAlarmManager notiAlarmManager;
    @Inject
    private NotiAlarmReceiver notiAlarmReceiver;
    @Inject
    private TelephonyManager telephonyManager;
    @Inject
    private WindowManager windowManager;
    @Inject
    private AlarmManager alarmManager;
    @Inject
    private SecurityWhiteListManager securityWhiteListManager;
    @Inject
    private RingtoneReceiver ringtoneReceiver;

    /**
     * Created anew on each registration; the unregister methods use these fields, so they must
     * point at the instance that was registered.
     */
    private BroadcastReceiver screenLockReceiver;
    private BroadcastReceiver securityChangeReceiver;

    /**
     * Starts from the "setting_enable_locker" preference in onCreate and then follows
     * updateStatus; it decides which receivers registerReceiver adds and whether onDestroy arms
     * the restart alarm.
     */
    private boolean lockerEnabled;
    /**
     * Set only through the binder; the alarm and flip-cover receivers start the locker screen only
     * while it is true.
     */
    private boolean lockerRunning;

    /**
     * Runs on the main looper and handles only SECURITY_MODE_FLOAT_ID, which turns a click on the
     * overlay into a delayed forced unlock.
     */
    private Handler mHandler;

    /**
     * The message id for that delayed forced unlock; floatingSecureLayer(false) removes any
     * pending one.
     */
    private static final int SECURITY_MODE_FLOAT_ID = 10649;

    /**
     * One worker thread, so task runners run one after another; a new runner waits in the queue
     * until the one before it returns.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds only the latest runner, so taskInterrupt reaches that one and no earlier runner.
     */
    private TaskRunnable taskRunner;

    public static boolean isAuthorized() {
        return authorized;
    }

    private WindowManager.LayoutParams floatingSecureLayerParams;
    /**
     * Inflated again when the language changes, so any code holding the old view would remove the
     * wrong window.
     */
    private View floatingSecureLayout;
    /**
     * Ignores repeat clicks until the next floatingSecureLayer call resets it.
     */
    private boolean floatingSecureLayerClicked = false;
    /**
     * True only after WindowManager.addView succeeded, so it tells whether removeView is needed.
     */
    private boolean floatingSecureLayerEnabled;

    // Transparent view over the status bar that swallows touches.
    private LayoutParams statusBarLockParam;
    private View statusBarView;
    private boolean statusBarLocked = false;

    /**
     * Starts as true, so until the first screen-off broadcast moveTaskToFront treats the screen as
     * on.
     */
    private boolean isScreenOn = true;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The binder API for a bound client. Calls from another process run on binder threads, not on
     * the main thread.
     */
    private final IRemoteMainService.Stub binder = new IRemoteMainService.Stub() {
        @Override
        public void updateStatus(boolean enable) throws RemoteException {
            // A repeated value is ignored, so receivers are never registered twice through this
            // path.
            if (lockerEnabled != enable) {
                lockerEnabled = enable;
                if (lockerEnabled) {
                    registerReceiver();
                } else {
                    // With false, only the locker-only receivers are dropped; the security-change
                    // and notification-alarm receivers stay registered.
                    unregisterReceiver(false);
                }
            }
        }

        @Override
        public void setAuthorized(boolean isAuthorized) throws RemoteException {
            authorized = isAuthorized;
        }

        @Override
        public void setLockerRunning(boolean isLockerRunning) {
            lockerRunning = isLockerRunning;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The foreground notification and the delayed notification post are used only below API
        // 18. On newer releases the service does not enter the foreground here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ForegroundNotification foregroundNotification = createForegroundNotification(false);
            Notification notification = foregroundNotification.getNotification();
            startForeground(NOTIFICATION_ID, notification);
            foregroundNotification.doPost();

            // One second after start, mGhostNotiCallHandler builds a fresh ForegroundNotification
            // and calls its doPost.
            mGhostNotiCallHandler.sendEmptyMessageDelayed(0, 1000);
        }

        // Both overlay views and their layout params are built before any lock broadcast can need
        // them; they are added to the window only later.
        createFloatingSecureLayout();
        createStatusBarLocker();

        // Built after createFloatingSecureLayout, which is fine because the click listener reads
        // mHandler only when a click happens.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Fires 2000 ms after the overlay is clicked unless floatingSecureLayer(false)
                // removed it first. The broadcast reaches screenLockReceiver, which removes the
                // layer and interrupts the runner.
                if (msg.what == SECURITY_MODE_FLOAT_ID) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.peldatia.locker.FORCE_SCREEN_UNLOCK"));
                }
            }
        };

        SharedPreferences preferences = ContextUtils.getLockerDefaultSharedPreferences(getApplicationContext());
        // A missing preference counts as enabled.
        lockerEnabled = preferences.getBoolean("setting_enable_locker", true);

        registerReceiver();

        // Cancels the repeating restart alarm armed by an earlier onDestroy, since matching
        // PendingIntents compare equal and the service is running again.
        unregisterRestartAlarm();
    }

    private ForegroundNotification createForegroundNotification(boolean isRenotify) {
        // Picks the notification variant by API level; it returns a new object on each call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? new DelayedHidableNotification(isRenotify) : new NotShowableFaultNotification();
    }

    /**
     * A bare ongoing, foreground-flagged notification with no content, for API levels below 18;
     * its doPost does nothing.
     */
    class NotShowableFaultNotification implements ForegroundNotification {
        @Override
        public Notification getNotification() {
            Notification notification = new Notification();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
            return notification;
        }

        @Override
        public void doPost() {
        }
    }

    /**
     * For API 18 and up: a notification with a transparent icon and an empty remote view. doPost
     * later posts a second one under the same id.
     */
    class DelayedHidableNotification implements ForegroundNotification {
        boolean isRenotify;

        public DelayedHidableNotification(boolean isRenotify) {
            this.isRenotify = isRenotify;
        }

        @Override
        public Notification getNotification() {
            Notification notification = new Notification();
            notification.icon = R.drawable.transparent;
            notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.statusbar_empty_remoteview);

            if (isRenotify) {
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            } else {
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            }

            return notification;
        }

        @Override
        public void doPost() {
            // Through LockerApplication.post with a delay argument of 500, a notification with
            // only the transparent icon is posted under NOTIFICATION_ID, replacing any
            // notification of this app with that id. Any Throwable is swallowed, so a failure here
            // leaves the earlier notification as it was.
            LockerApplication.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = new Notification();
                        notification.icon = R.drawable.transparent;
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    } catch (Throwable t) {

                    }
                }
            }, 500);
        }
    }

    /**
     * Splits building the foreground notification from the follow-up post that each API level
     * needs.
     */
    interface ForegroundNotification {
        Notification getNotification();

        void doPost();
    }

    /**
     * Public and called again on language change. Each call replaces the view and params fields,
     * so the caller must take a shown layer down first and add the new view itself.
     */
    public void createFloatingSecureLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getApplicationContext());
        layoutInflater = TypefaceLayoutInflaterFactory.from(this.getApplicationContext(), layoutInflater);
        floatingSecureLayout = layoutInflater.inflate(R.layout.floating_secure_layer, null);
        floatingSecureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First click: the locker screen is opened with "need_force_unlock" and a forced
                // unlock is scheduled 2000 ms later. Clicks after that do nothing until
                // floatingSecureLayer resets the flag.
                if (floatingSecureLayerClicked == false) {
                    floatingSecureLayerClicked = true;
                    Intent intent = LockUtils.newLockerScreenIntent(MainService.this.getApplicationContext());
                    intent.putExtra("need_force_unlock", true);
                    MainService.this.startActivity(intent);
                    mHandler.sendEmptyMessageDelayed(SECURITY_MODE_FLOAT_ID, 2000);
                }
            }
        });
        // A full-screen system window. NOT_FOCUSABLE keeps key input going to the window below,
        // NOT_TOUCH_MODAL passes touches outside it to windows behind, and WATCH_OUTSIDE_TOUCH
        // still reports those as ACTION_OUTSIDE.
        floatingSecureLayerParams = new LayoutParams(//
                LayoutParams.MATCH_PARENT, // width
                LayoutParams.MATCH_PARENT, // height
                LayoutParams.TYPE_SYSTEM_ERROR, // type
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_IN_SCREEN, // flags
                PixelFormat.TRANSLUCENT);
        floatingSecureLayerParams.gravity = Gravity.TOP;
    }

    private void createStatusBarLocker() {
        // If the system dimension is missing this is 0, and the blocking window has zero height.
        int statusBarHeight = getStatusBarHeight();
        statusBarView = new View(this);
        statusBarView.setBackgroundColor(Color.GREEN);
        statusBarLockParam = new LayoutParams(LayoutParams.MATCH_PARENT, statusBarHeight,//
                LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        statusBarLockParam.gravity = Gravity.TOP;
        // Alpha 0 makes the green window invisible; it still receives touches in the status-bar
        // strip.
        statusBarLockParam.alpha = 0;

        // Returning true consumes the touch, so presses in that strip do not reach the status bar
        // below.
        statusBarView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // consume every touch.
                return true;
            }
        });

    }

    /**
     * The notification alarm receiver is registered whatever lockerEnabled is; the rest are
     * registered only while it is true.
     */
    private void registerReceiver() {
        if (lockerEnabled) {
            registerScreenOffReceiver();
            registerScreenOnReceiver();
            registerScreenLockReceiver();
            registerSecurityChangeReceiver();
            registerWeatherReceiver();
            registerTaskRunnerReceiver();
            registerConfigurationChangedReceiver();
            registerFlipCoverChangedReceiver();
            registerRingtoneReceiver();
        }

        registerNotiAlarmReceiver();
    }

    private void unregisterReceiver(boolean destroyService) {
        // These are registered only while the locker is enabled. Disabling clears lockerEnabled
        // before it calls this; at destroy, a disabled locker has none of them left.
        if (lockerEnabled || !destroyService) {
            unregisterScreenOffReceiver();
            unregisterScreenOnReceiver();
            unregisterScreenLockReceiver();
            unregisterWeatherReceiver();
            unregisterTaskRunnerReceiver();
            unregisterConfigurationChangedReceiver();
            unregisterFlipCoverChangedReceiver();
            unregisterRingtoneReceiver();
        }

        // Only a full teardown drops these two, so they survive updateStatus(false).
        if (destroyService) {
            unregisterSecurityChangeReceiver();
            unregisterNotiAlarmReceiver();
        }
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this process through the same
     * manager, on the main thread.
     */
    public void registerLocalBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    public void unregisterLocalBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    private void registerScreenOffReceiver() {
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenOffFilter);
    }

    private void unregisterScreenOffReceiver() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Callers must only call this after the matching register call.
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
    }

    private void registerScreenOnReceiver() {
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnReceiver, screenOnFilter);
    }

    private void unregisterScreenOnReceiver() {
        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
        }
    }

    /**
     * The receiver is registered before notiAlarmManager.register runs, so it is already listening
     * for that action.
     */
    private void registerNotiAlarmReceiver() {
        registerReceiver(notiAlarmReceiver, new IntentFilter(NotiAlarmManager.ACTION_SERVIE_NOTI));
        notiAlarmManager.register();
    }

    private void unregisterNotiAlarmReceiver() {
        if (notiAlarmManager != null) {
            notiAlarmManager.clear();
        }
        if (notiAlarmReceiver != null) {
            unregisterReceiver(notiAlarmReceiver);
        }
    }

    private void registerWeatherReceiver() {
        registerReceiver(weatherReceiver, new IntentFilter(WeatherStatus.ACTION_SERVICE_WEATHER));
        weatherManager.register();
        // Sends the weather action once right away, as a global broadcast, so the just-registered
        // receiver gets an update without waiting for the manager.
        sendBroadcast(new Intent(WeatherStatus.ACTION_SERVICE_WEATHER));
    }

    private void unregisterWeatherReceiver() {
        if (weatherManager != null) {
            weatherManager.clear();
        }
        if (weatherReceiver != null) {
            unregisterReceiver(weatherReceiver);
        }
    }

    private void registerScreenLockReceiver() {
        // Handles four local actions. FORCE_SCREEN_UNLOCK works even when the locker is disabled.
        // The other three are ignored unless lockerEnabled is set.
        screenLockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Ln.d("lockReceiver : %s", action);
                if ("com.peldatia.locker.FORCE_SCREEN_UNLOCK".equals(action)) {
                    floatingSecureLayer(false);
                    taskInterrupt();
                } else {
                    if (lockerEnabled) {
                        // A FORCE_SCREEN_LOCK without "security_type" brings the locker task to
                        // the front with force set, but only when no call is ringing or active.
                        if ("com.peldatia.locker.FORCE_SCREEN_LOCK".equals(action) && intent.getStringExtra("security_type") == null) {
                            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                moveTaskToFront(context, true);
                            }
                        } else {
                            // Enum.valueOf throws NullPointerException on a missing extra and
                            // IllegalArgumentException on an unknown name, so senders must put
                            // valid "security_type" and "security_mode" names. A FORCE_SCREEN_LOCK
                            // carrying a type reaches here, is parsed, and then matches neither
                            // branch below.
                            SecurityType securityType = SecurityType.valueOf(intent.getStringExtra("security_type"));
                            SecurityMode securityMode = SecurityMode.valueOf(intent.getStringExtra("security_mode"));
                            boolean forceTaskToFront = intent.getBooleanExtra("force_task_to_front", false);

                            // Lock and unlock requests for a type that is not a secure type are
                            // dropped.
                            if (SecurityType.isSecureType(securityType)) {
                                if ("com.peldatia.locker.SCREEN_LOCK".equals(action)) {
                                    lockScreen(context, securityMode, forceTaskToFront);
                                } else if ("com.peldatia.locker.SCREEN_UNLOCK".equals(action)) {
                                    unlockScreen(context, securityMode);
                                }
                            }
                        }
                    }
                }
            }
        };

        IntentFilter screenLockIntentFilter = new IntentFilter();
        screenLockIntentFilter.addAction("com.peldatia.locker.SCREEN_LOCK");
        screenLockIntentFilter.addAction("com.peldatia.locker.SCREEN_UNLOCK");
        screenLockIntentFilter.addAction("com.peldatia.locker.FORCE_SCREEN_LOCK");
        screenLockIntentFilter.addAction("com.peldatia.locker.FORCE_SCREEN_UNLOCK");

        registerLocalBroadcastReceiver(screenLockReceiver, screenLockIntentFilter);
    }

    /**
     * Acts only when forced or when the locker is not already on top, and never during a call.
     * FLOAT mode shows the overlay only if the locker is the default and the top package is not on
     * the white list. HIDDEN mode starts a task runner. Any other mode does nothing.
     */
    private void lockScreen(Context context, SecurityMode securityMode, boolean forceTaskToFront) {
        if (forceTaskToFront || !LockUtils.hasTopPosition(context)) {
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                if (SecurityMode.FLOAT == securityMode) {
                    if (LockUtils.isLockerDefault(getApplicationContext())) {
                        String topPackageName = LockUtils.getTopPackageName(context);
                        if (!securityWhiteListManager.ignore(topPackageName)) {
                            floatingSecureLayer(true);
                        }
                    }
                } else if (SecurityMode.HIDDEN == securityMode) {
                    moveTaskToFront(context, forceTaskToFront);
                }
            }
        }
    }

    /**
     * Only FLOAT mode is undone here; a runner started for HIDDEN mode is not interrupted by an
     * unlock.
     */
    private void unlockScreen(Context context, SecurityMode securityMode) {
        if (SecurityMode.FLOAT == securityMode) {
            floatingSecureLayer(false);
        }
    }

    private void unregisterScreenLockReceiver() {
        if (screenLockReceiver != null) {
            unregisterLocalBroadcastReceiver(screenLockReceiver);
        }
    }

    private void registerSecurityChangeReceiver() {
        // Maps the two local status-bar actions onto lockStatusBar and unlockStatusBar; the
        // flip-cover receiver is one sender.
        securityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.peldatia.locker.LOCK_STATUSBAR".equals(action)) {
                    lockStatusBar();
                }

                if ("com.peldatia.locker.UNLOCK_STATUSBAR".equals(action)) {
                    unlockStatusBar();
                }
            }
        };

        IntentFilter securityChangeIntentFilter = new IntentFilter();
        securityChangeIntentFilter.addAction("com.peldatia.locker.LOCK_STATUSBAR");
        securityChangeIntentFilter.addAction("com.peldatia.locker.UNLOCK_STATUSBAR");


        registerLocalBroadcastReceiver(securityChangeReceiver, securityChangeIntentFilter);
    }

    private void unregisterSecurityChangeReceiver() {
        if (securityChangeReceiver != null) {
            unregisterLocalBroadcastReceiver(securityChangeReceiver);
        }
    }

    /**
     * Schedules a repeating alarm that restarts the service.
     */
    private void registerRestartAlarm() {
        // The restart alarm is identified by this component, action and request code 0.
        // unregisterRestartAlarm must build the same PendingIntent for cancel to match.
        Intent intent = new Intent(this, RestartServiceReceiver.class);
        intent.setAction("ACTION.Restart.MainService");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        long firstTime = SystemClock.elapsedRealtime();
        firstTime += 3000; // 3초 후에 알람이벤트 발생

        // With ELAPSED_REALTIME_WAKEUP it fires even while the device sleeps. Example: armed at
        // elapsed time 100000 ms, it fires at 103000, then 106000, and so on, until cancelled.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 3000, sender);
    }

    private void unregisterRestartAlarm() {
        Intent intent = new Intent(this, RestartServiceReceiver.class);
        intent.setAction("ACTION.Restart.MainService");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager.cancel(sender);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers go first so that no broadcast can add an overlay again after the steps below
        // remove it.
        unregisterReceiver(true);

        // The overlay windows and the task runner do not outlive the service.
        floatingSecureLayer(false);
        unlockStatusBar();
        taskInterrupt();
        // After shutdown, any further execute throws RejectedExecutionException. Receivers are
        // already gone, so no new runner should be queued.
        singleThreadExecutor.shutdown();

        // Restarts are scheduled only for an enabled locker; onCreate cancels the alarm once the
        // service runs again.
        if (lockerEnabled) {
            registerRestartAlarm();
        }

        // 100 ms later, whatever notification sits under NOTIFICATION_ID is cancelled.
        mGhostNotiCancelHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Bound to the looper of the thread that constructs the service; message contents are ignored,
     * each message just runs doPost once.
     */
    private Handler mGhostNotiCallHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ForegroundNotification foregroundNotification = createForegroundNotification(false);
            if (foregroundNotification != null) {
                foregroundNotification.doPost();
            }
            return false;
        }
    });

    private Handler mGhostNotiCancelHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
            return false;
        }
    });

    /**
     * Returns false on any exception, for example when overlay permission is missing or the view
     * is already attached, so callers update their shown flags only on success.
     */
    private boolean addWindowView(View view, ViewGroup.LayoutParams params) {
        boolean result = true;
        try {
            windowManager.addView(view, params);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    private boolean removeWindowView(View view) {
        boolean result = true;
        try {
            windowManager.removeView(view);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    private void floatingSecureLayer(boolean on) {
        // Reset on every call, even when the state is unchanged, so a new lock or unlock request
        // re-arms the click handling.
        floatingSecureLayerClicked = false;

        // Adding an attached view or removing a detached one would fail, so a call that matches
        // the current state returns here.
        if (floatingSecureLayerEnabled == on) {
            return;
        }

        if (on) {
            if (addWindowView(floatingSecureLayout, floatingSecureLayerParams)) {
                floatingSecureLayerEnabled = true;
            }
        } else {
            if (removeWindowView(floatingSecureLayout)) {
                // A pending forced unlock is dropped together with the layer, so it cannot fire
                // against a later overlay.
                mHandler.removeMessages(SECURITY_MODE_FLOAT_ID);
                floatingSecureLayerEnabled = false;
            }
        }
    }

    private void moveTaskToFront(Context context, boolean forceTaskToFront) {
        // Read before the old runner is interrupted, so the choice below is based on what is on
        // top at this moment.
        String topClassName = LockUtils.getTopClassName(context);

        taskInterrupt();

        // Whitelisted top activities, alarm screens included, get an observer runner, and so does
        // a screen that is off without force. Anything else gets the locker runner. Example:
        // screen off and forceTaskToFront false gives an observer.
        if (securityWhiteListManager.ignoreIncludeAlarm(topClassName)) {
            taskRunner = new ObserverTaskRunnable(context, topClassName);
        } else if (!isScreenOn && !forceTaskToFront) {
            taskRunner = new ObserverTaskRunnable(context, topClassName);
        } else {
            taskRunner = new LockerTaskRunnable(context);
        }

        // Queued on the single worker, so it starts only after the interrupted runner's run method
        // has returned.
        singleThreadExecutor.execute(taskRunner);
    }

    /**
     * From Android 6.0 on, a missing overlay permission makes this return silently without trying
     * to add the window.
     */
    private void lockStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }

        // statusBarLocked turns true only after addView succeeds, so a failed add leaves it false
        // and the next request tries again.
        if (statusBarLocked == false) {
            try {
                windowManager.addView(statusBarView, statusBarLockParam);
                statusBarLocked = true;
            } catch (Exception e) {
                // statusbar lock error!
                Ln.e(e);
            }
        }
    }

    /**
     * Removes the window only if it was added; on failure the flag stays true and the error is
     * logged.
     */
    private void unlockStatusBar() {
        if (statusBarLocked) {
            try {
                windowManager.removeView(statusBarView);
                statusBarLocked = false;
            } catch (Exception e) {
                // statusbar unlock error!
                Ln.e(e);
            }
        }
    }

    /**
     * getIdentifier returns 0 when the framework has no such dimension, and the result stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Skips a null or already-interrupted runner; calling it again has no further effect.
     */
    private void taskInterrupt() {
        if (taskRunner != null && !taskRunner.isInterrupted()) {
            taskRunner.interrupt();
        }
    }

    /************************************************* TaskRunnerReceiver ***************************************************/
    enum AlarmIntentFilterType {
        /**
         * The constant names become action suffixes, so renaming one changes which broadcasts are
         * caught.
         */
        ALARM_DISMISS, ALARM_SNOOZE, ALARM_DONE
    }

    private BroadcastReceiver taskRunnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on and off only update isScreenOn, which moveTaskToFront reads. Turning the
            // screen off also interrupts the current runner.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOn = false;
                taskInterrupt();
            } else {
                // Any other action is one of the manufacturer alarm actions. The runner is
                // interrupted, and the locker screen is reopened only when the locker is both
                // enabled and running.
                taskInterrupt();
                Ln.d("taskRunnerReceiver : %s", intent.getAction());
                if (lockerEnabled && lockerRunning) {
                    startActivity(LockUtils.newLockerScreenIntent(context));
                }
            }
        }
    };

    private void registerTaskRunnerReceiver() {
        IntentFilter intentFilters = new IntentFilter();
        intentFilters.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilters.addAction(Intent.ACTION_SCREEN_ON);

        // Each package from the resource array gets three actions. Example: a package "p" adds
        // "p.ALARM_DISMISS", "p.ALARM_SNOOZE" and "p.ALARM_DONE", so n packages plus the two
        // screen actions give 3n + 2 actions.
        String[] alarmPackageItems = getResources().getStringArray(R.array.manufacturer_alarm_package_items);
        for (String alarmPackage : alarmPackageItems) {
            for (AlarmIntentFilterType alarmType : AlarmIntentFilterType.values()) {
                intentFilters.addAction(alarmPackage + "." + alarmType.name());
            }
        }
        // For ordered broadcasts a low priority means this receiver runs after those with higher
        // priority.
        intentFilters.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
        registerReceiver(taskRunnerReceiver, intentFilters);
    }

    private void unregisterTaskRunnerReceiver() {
        // Unlike the screen receivers there is no null check; the receiver field is set at
        // construction.
        unregisterReceiver(taskRunnerReceiver);
    }
    /************************************************* ConfigurationChangedReceiver ***************************************************/

    private BroadcastReceiver configurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.peldatia.locker.ACTION_CHANGE_CONFIGURATION_LANGUAGE")) {
                // The layout is inflated again so its text picks up the new language. A shown layer
                // is taken down first and the new view is put up in its place.
                boolean shown = floatingSecureLayerEnabled && removeWindowView(floatingSecureLayout);
                MainService.this.createFloatingSecureLayout();
                if (shown) {
                    floatingSecureLayerEnabled = addWindowView(floatingSecureLayout, floatingSecureLayerParams);
                }
            }
        }
    };

    /**
     * Registered only while the locker is enabled; while it is disabled, a language change does
     * not rebuild the overlay until the next enable and change.
     */
    private void registerConfigurationChangedReceiver() {
        registerReceiver(configurationChangedReceiver, new IntentFilter("com.peldatia.locker.ACTION_CHANGE_CONFIGURATION_LANGUAGE"));
    }

    private void unregisterConfigurationChangedReceiver() {
        unregisterReceiver(configurationChangedReceiver);
    }
    /************************************************* ConfigurationChangedReceiver ***************************************************/

    /******************************************* Flip Cover Closed Receiver **********************************************/

    private void registerFlipCoverChangedReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.cover.OPEN");
        intentFilter.addAction("com.lge.android.intent.action.ACCESSORY_EVENT");
        intentFilter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
        registerReceiver(flipCoverChangedReceiver, intentFilter);
    }

    private void unregisterFlipCoverChangedReceiver() {
        unregisterReceiver(flipCoverChangedReceiver);
    }

    /**
     * Ignores broadcasts without extras and all broadcasts while the locker is not running. The
     * Samsung action turns into a local status-bar lock or unlock broadcast. The two LG actions
     * open the locker screen for one given state value each.
     */
    private BroadcastReceiver flipCoverChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (bundle == null || !lockerRunning) {
                return;
            }

            if (action.equals("com.samsung.cover.OPEN")) {
                SharedPreferences sharedPref = ContextUtils.getLockerDefaultSharedPreferences(getApplicationContext());
                // The security type is read fresh from preferences on each event, not cached.
                SecurityType type = SecurityUtils.getSecurityType(sharedPref);

                // The status bar is blocked or released only while a secure lock type is set.
                if (SecurityType.isSecureType(type)) {// 보안 설정이 있나?
                    if (bundle.getBoolean("coverOpen")) {    // 플립커버 열림 : true, 닫힘 : false
                        LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(new Intent("com.peldatia.locker.LOCK_STATUSBAR"));        // 상태바 보안 실행
                    } else {
                        LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(new Intent("com.peldatia.locker.UNLOCK_STATUSBAR"));    // 상태바 잠금해제
                    }
                }
            } else if (action.equals("com.lge.android.intent.action.ACCESSORY_EVENT")) {
                // A missing extra defaults to -1, which never matches, so the screen stays as it
                // is.
                if (bundle.getInt("com.lge.android.intent.extra.ACCESSORY_STATE", -1) == 6) {
                    startActivity(LockUtils.newLockerScreenIntent(context));
                }
            } else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
                // As above, -1 for a missing extra never matches the compared state.
                if (bundle.getInt("com.lge.intent.extra.ACCESSORY_COVER_STATE", -1) == 0) {
                    startActivity(LockUtils.newLockerScreenIntent(context));
                }
            }
        }
    };

    /******************************************* Flip Cover Closed Receiver **********************************************/

    // 컬러링톤용 리시버 등록
    private void registerRingtoneReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("com.peldatia.locker.PLAY_RINGTONE");
        // A high priority makes this receiver run before most others for ordered broadcasts.
        // ACTION_HEADSET_PLUG is sticky, so its last value is delivered as soon as the receiver is
        // registered.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(ringtoneReceiver, intentFilter);
    }

    // 컬러링톤용 리시버 해제
    private void unregisterRingtoneReceiver() {
        // Throws IllegalArgumentException if the receiver is not registered, so it must follow
        // registerRingtoneReceiver.
        unregisterReceiver(ringtoneReceiver);
    }
}
