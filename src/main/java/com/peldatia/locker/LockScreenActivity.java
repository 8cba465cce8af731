/*
 * Runs the lock screen. Once storage permissions are granted, startProcess picks the window theme,
 * reads the lock settings and adds the current theme's layout to the root view, then connects the
 * unlock gesture, the secure input and the shortcut icons to it. A single pendingJob slot holds
 * what runs after an unlock: releasing the lock, launching an icon's target, or opening the menu.
 * It is written only by runnables posted to the main-thread handler, and it runs only once secure
 * input is no longer needed. Settings and menu screens live on the fragment back stack, and when
 * that stack empties, refreshLockScreen either relocks or reloads the theme. Lifecycle callbacks
 * send local broadcasts that lock or release the status bar and report the screen lock state, and
 * onStart/onStop open and close a Flurry analytics session.
 */
package com.peldatia.locker;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldatia.locker.appwidget.AppWidgetManager;
import com.peldatia.locker.launch.ShortcutManager;
import com.peldatia.locker.security.SecureInputManager;
import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.setting.SettingFragment;
import com.peldatia.locker.theme.MyThemeListFragment;
import com.peldatia.locker.theme.ThemeInfo;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeResource;
import com.peldatia.locker.theme.ThemeShopActivity;
import com.peldatia.locker.theme.ThemeWidgetManager;
import com.peldatia.locker.theme.ThemeWidgetPreferences;
import com.peldatia.locker.theme.config.IconSettingFragment;
import com.peldatia.locker.theme.config.WallpaperSettingFragment;
import com.peldatia.locker.theme.config.WidgetSettingFragment;
import com.peldatia.locker.util.BlurUtils;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.DateUtils;
import com.peldatia.locker.util.LockTimerUtils;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.RecycleUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.peldatia.locker.util.StatusBarUtils;
import com.peldatia.locker.wallpaper.WallpaperManager;
import com.peldatia.locker.weather.LocationAgreeDialog;
import com.peldatia.locker.weather.WeatherStatusManager;
import com.peldatia.locker.widget.Widget;
import com.peldatia.locker.widget.WidgetContainer;
import com.peldatia.locker.widget.appwidget.SlidingContainer;
import com.peldatia.locker.widget.background.BackgroundLayout;
import com.peldatia.locker.widget.security.SecureInputLayout;
import com.peldatia.locker.widget.security.SecurityLayoutHandler;
import com.peldatia.locker.widget.unlock.UnlockLayout;
import com.peldatia.locker.widget.weather.WeatherStatus;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.almemex.clientinterface.URQAController;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

import roboguice.activity.RoboFragmentActivity;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * The layout named here is inflated during super.onCreate, so the injected views exist before
 * startProcess runs. Theme layouts are later inserted at index 0 of this layout's root, beneath
 * the activity's own children.
 */
@ContentView(R.layout.lockscreen)
public class LockScreenActivity extends RoboFragmentActivity {

	/**
	 * Preference key for the epoch milliseconds of the day when the daily Flurry state events were
	 * last sent.
	 */
	private static final String KEY_LAST_DAILY_LOGGING_DATE = "lastDailyLoggingDate";

	/**
	 * May be null when the layout lacks the container, so every use here checks for null first.
	 */
	@InjectView(R.id.app_widget_container)
	private SlidingContainer widgetContainer;

	/**
	 * Shown and hidden only through runnables posted to mHandler. Its drawable comes from the
	 * theme package when the theme has one, otherwise from the app's own resources (see
	 * applyMainMenuButtonImage).
	 */
	@InjectView(R.id.option_button)
	private ImageView menuButton;

	@Inject
	private AppWidgetManager appWidgetManager;
	
	@Inject
	private WeatherStatusManager weatherStatusManager;

	@Inject
	private FragmentManager fragmentManager;

	@Inject
	private ShortcutManager shortcutManager;

	@Inject
	private SecureInputManager secureInputManager;

	@Inject
	private ThemeManager themeManager;

	@Inject
	private WallpaperManager wallpaperManager;

	@Inject
	private BgAdaptationManager bgAdaptationManager;

	private ViewGroup unlockControllerLayout;
	private ViewGroup unlockContentsGroup;

	/**
	 * Looked up inside each newly loaded theme layout. It stays null until the first loadTheme,
	 * and lock, unlock, onResume and openMainMenus call it directly, so they rely on a theme
	 * having been loaded.
	 */
	private UnlockLayout unlockLayout;

	/**
	 * Both are replaced on every theme load. secureInputLayout is null when the theme has no
	 * secure input view, and needSecureInput then reports that no input is needed.
	 */
	private BackgroundLayout backgroundLayout;
	private SecureInputLayout secureInputLayout;

	/**
	 * Set when a theme or setting change is waiting. refreshLockScreen and onResume do a full
	 * theme reload instead of a relock while it is set, and loadTheme clears it after adding the
	 * new layout.
	 */
	private boolean needApplyTheme = false;
	/**
	 * Taken from the "need_force_unlock" extra in onNewIntent. onResume unlocks after 500 ms only
	 * if no theme reload takes priority.
	 */
	private boolean needForceUnlock = false;
	/**
	 * Set by a type 3 settings event. While it is set, configureTransparentStatusBarVisibility
	 * does nothing, and the next loadTheme flips the stored setting and restarts the activity
	 * instead of loading.
	 */
	private boolean changeTransparentStatusbar = false;

	/**
	 * Ensures onStartSession is called at most once between an onStart and the matching onStop.
	 */
	private boolean flurrySessionStarted = false;

	/**
	 * Loaded once in init and handed to each new unlockLayout in loadTheme.
	 */
	private LayoutAnimationController contentsLayoutAnimation;
	/**
	 * Job to run after an unlock completes. Assignments go through postAssignPendingJob* and the
	 * clear happens in executePendingJob's finally, all on the main looper, so the handler queue
	 * order decides which assignment a run sees.
	 */
	private Runnable pendingJob;
	/**
	 * Child count of the content root before any theme layout is added. loadTheme compares against
	 * it to tell whether an older theme layout already sits at index 0.
	 */
	private int initChildren;

	/**
	 * Lock settings, loaded in startProcess and reloaded in onWindowFocusChanged.
	 * themeSharedPreferences belongs to the theme package named by "current.theme".
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences themeSharedPreferences;

	// Locked Duration Time attributes
	private Intent intentData;

	/**
	 * Read from preferences by initSecureLock. newIntentForScreenLock calls name() on both, so
	 * initSecureLock must have run before those broadcasts are built.
	 */
	private SecurityType securityType;
	private SecurityMode securityMode;

	private boolean launchedByService = false;

	/**
	 * True from the moment a coach is shown until closeCoachFragment. While it is true, onResume
	 * does not prompt for location consent.
	 */
	private boolean isShowingCoach = false;

	/**
	 * Kept so that checkLocationAgree does not show a second dialog while one is still added.
	 */
	private LocationAgreeDialog locationAgreeDialog;

	// 최초 1일1회 날짜
	private long lastDailyLoggingDate;

	/**
	 * Bound to the main looper and created in init. Every helper that posts work needs
	 * startProcess to have run first.
	 */
	private Handler mHandler;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected.
	 */
	private IRemoteMainService mainService;

	/**
	 * Set by closeSystemDialogReceiver on a recent-apps event. The next focus loss resends
	 * CLOSE_SYSTEM_DIALOGS, and any focus change clears it.
	 */
	private boolean closeSystemDialogs = false;

	/**
	 * Stays true until initSecureLock reads the stored value. For secure types it chooses
	 * LOCK_STATUSBAR over UNLOCK_STATUSBAR.
	 */
	private boolean disabledStatusBar = true;

	/**
	 * The coach most recently shown, closed by onNewIntent.
	 */
	private CoachFragment coachFragment;

	/**
	 * Its padding is set to the status and navigation bar heights when translucent bars are in
	 * use.
	 */
	@InjectView(R.id.lockscreen_layout)
	private FrameLayout lockScreenLayout;

    /**
     * Matched in onRequestPermissionsResult; only its distinctness from other request codes
     * matters.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0x6c;    // Permission 요청 코드

	/**
	 * Becomes true when startProcess starts. onResume skips all its work until then, because the
	 * fields it reads are created there.
	 */
	private boolean mbGetPermission = false;

	/**
	 * Holds the return value of bindService, so onDestroy unbinds only when a bind was accepted.
	 */
	private boolean serviceBound = false;

	/**
	 * When the service connects, reports the locker as enabled and stores setting_enable_locker as
	 * true, so enableLockerIfDisabled does not bind again on later launches.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mainService = IRemoteMainService.Stub.asInterface(service);
			if (mainService != null) {
				try {
					mainService.updateStatus(true);
					sharedPreferences.edit()
							.putBoolean("setting_enable_locker", true)
							.commit();
				} catch (RemoteException e) {
					Ln.e(e);
				}
			}
		}

		// Clearing the reference lets enableLockerIfDisabled bind again, because it binds only
		// while mainService is null.
		public void onServiceDisconnected(ComponentName className) {
			mainService = null;
		}
	};

	/**
	 * Called from startProcess after sharedPreferences is loaded. intentData must be set before
	 * setSecureLockAuthority reads its extras, and mHandler must exist before anything posts to
	 * it.
	 */
	private void init() {
		intentData = getIntent();
		// When no theme is stored, the app's own package is used, and that choice decides which
		// preference file isWeatherWidgetOn reads.
		String themePackageName = sharedPreferences.getString("current.theme", "com.peldatia.locker");
		themeSharedPreferences = ContextUtils.getThemeSharedPreferences(getApplicationContext(),
                themePackageName);
        launchedByService = intentData.getBooleanExtra("launchedByService", false);
		enableLockerIfDisabled();
		mHandler = new Handler(getMainLooper());
		// Starts unauthorized unless the app was already authorized and the lock timer has not
		// expired (see setSecureLockAuthority).
		setSecureLockAuthority(false);
		getLockApplication().setLockerRunning(true);

		// The first child of the content view is the inflated lockscreen layout. Its child count
		// at this point becomes the baseline for swapping theme layouts in loadTheme.
		ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		initChildren = rootView.getChildCount();

		contentsLayoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.contents_layout_anim);

		// Local receiver that animates the menu button; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(animateMenuButtonReceiver, new IntentFilter("com.peldatia.locker.ANIMATION_MENU_BUTTON"));
	}

	private void backupScreenOffTimeout() {
		try {
			getLockApplication().setScreenOffTimeout(
					Settings.System.getInt(getContentResolver(),
							"screen_off_timeout", -1));
		} catch (Exception e) {

		}
	}

	private void restoreScreenOffTimeout() {
		if (getLockApplication().getScreenOffTimeout() > 0) {
			setScreenOffTimeout(getLockApplication().getScreenOffTimeout());
		}
	}

	private void setScreenOffTimeout(int timeout) {
		if (timeout > 0) {
			try {
				Settings.System.putInt(getContentResolver(), "screen_off_timeout",
						timeout);
			} catch (Exception e) {
			}
		}
	}

	private void setVisibilityWidgetContainer(int visibility) {
		if (widgetContainer != null) {
			widgetContainer.setVisibility(visibility);
		}
	}

	@Override
	public void onAttachedToWindow() {
		Ln.d("onAttachedToWindow");
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before super.onCreate, because the content view is set there and window
		// features cannot be requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Ln.d("onCreate");
		super.onCreate(savedInstanceState);
		// The rest of setup happens in startProcess, which may wait for the permission dialog's
		// result.
		checkPermission();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE: {
				// Every requested permission must be granted. If any is denied, or the result
				// array is empty after a cancel, setup does not proceed.
				boolean bAllowAll = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED)
						bAllowAll = false;
				}

				if (bAllowAll) {
					startProcess();
				}
			}
			break;
		}
	}

	/**
	 * On API 23 and above, both read and write external storage must already be held to proceed at
	 * once; otherwise both are requested together. Below API 23 setup proceeds immediately. If the
	 * request is denied, startProcess never runs and the screen stays without a theme.
	 */
	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					&& (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				startProcess();
			} else {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		} else {
			startProcess();
		}
	}

	/**
	 * Performs the main setup after permissions are granted. Its order matters: window flags, then
	 * preferences, then the theme and translucent flags, then init, the tutorial and the theme
	 * load, and finally the back-stack listener.
	 */
	private void startProcess() {
		mbGetPermission = true;
		Window window = getWindow();
		// Lets this window appear above the system keyguard.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Starts the URQA crash-reporting session with the key stored in resources.
		URQAController.InitializeAndStartSession(getApplicationContext(), getString(R.string.urqa_api_key));

		// On HTC devices and on API 10 or lower, the system keyguard is also dismissed when this
		// window shows.
		if (Build.MANUFACTURER.equalsIgnoreCase("HTC") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { // HTC, 2.3.3
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		// On API 10 and below, the system keyguard is disabled outright through a KeyguardLock.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { // 2.3.3
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("kg");
			kl.disableKeyguard();
		}

		sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(this);

		boolean needTransparentStatusBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		needTransparentStatusBar = needTransparentStatusBar
				&& sharedPreferences.getBoolean("setting_transparent_statusbar", true);
		// The theme must be set before init() touches views. Translucent decor needs API 19 and
		// the stored setting, which defaults to on. The window was already built from the content
		// view, so its translucent bars are set here as the theme gives them.
		setTheme(needTransparentStatusBar ? R.style.Theme_Holo_TranslucentDecor : R.style.Theme_Black_NoTitleBar);
		// The mask covers both bits, so a value of 0 clears them. For example, on API 18 the value
		// is 0 and both flags are removed; on API 21 with the setting left on, both are added.
		int translucentBars = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		window.setFlags(needTransparentStatusBar ? translucentBars : 0, translucentBars);

		// A recreated activity may still hold restored menu fragments, so all of them are popped
		// and the lock screen shows first.
		if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		init();

		boolean tutorialNeeded = sharedPreferences.getBoolean("tutorial_needed", true);

		// The tutorial_needed flag stays true until closeTutorialFragment stores false.
		if (tutorialNeeded) {
			openTutorialFragment();
		}

		// A theme named in the launching intent becomes current before loadTheme runs, so the
		// first load already uses it.
		setThemeInfoForIntent();
		loadTheme();

		// When the last menu closes, the stack count drops to 0 and refreshLockScreen relocks or
		// reloads. Any other count means a menu is showing, so the widgets are hidden.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (fragmentManager.getBackStackEntryCount() == 0) {
					refreshLockScreen();
				} else {
					configureTransparentStatusBarVisibility();
					setVisibilityWidgetContainer(View.GONE);
				}
			}
		});
	}

	/**
	 * The result starts as the argument. If the app is already authorized, the type is secure, and
	 * both the "locked_duration_time" and "last_lock_time" extras are positive, the result becomes
	 * whether LockTimerUtils.expired is false, whatever was passed in. For example, with PIN
	 * already authorized and extras 60000 and a positive time: if expired is true, authorized
	 * becomes false and fast animation is re-evaluated; if false, it stays true.
	 */
	private void setSecureLockAuthority(boolean authorized) {
		// Reloads the security type first so the checks below use the current settings.
		initSecureLock();
		boolean expired = false;
		if (getLockApplication().isAuthorized()) {
			long lockedDurationTime = intentData.getLongExtra(
					"locked_duration_time", 0);
			long lastUpdateTime = intentData.getLongExtra(
					"last_lock_time", 0);
			if (SecurityType.isSecureType(securityType)
					&& lockedDurationTime > 0 && lastUpdateTime > 0) {
				expired = LockTimerUtils.expired(lockedDurationTime,
						lastUpdateTime);
				authorized = !expired;
			}
		}

		getLockApplication().setAuthorized(authorized);

		if (expired) {
			setFastAnimationEnabled();
		}
	}

	/**
	 * Keeps the current authorization unless the lock timer has expired.
	 */
	private void setSecureLockAuthority() {
		setSecureLockAuthority(getLockApplication().isAuthorized());
	}

	/**
	 * Preferences are re-read on every focus change. Gaining focus after the tutorial asks for the
	 * main-option coach, and openCoachFragment shows it only while it is still listed as needed.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		sharedPreferences = ContextUtils
				.getLockerDefaultSharedPreferences(this);
		Ln.d("onWindowFocusChanged : %s", hasFocus);

		if (hasFocus) {
			boolean tutorialNeeded = sharedPreferences.getBoolean(
					"tutorial_needed", true);

			Ln.d("onWindowFocusChanged tutorialNeeded : " + tutorialNeeded);
			if (!tutorialNeeded) {
				openCoachFragment(new CoachFragment(CoachFragment.CoachType.COACH_MAIN_OPTION));
			}
		}
		else {
			// Only after a recent-apps event was caught, the dismissal is repeated once the window
			// loses focus.
			if(closeSystemDialogs) {
				sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
			}
		}

		if (closeSystemDialogs) {
			closeSystemDialogs = false;
		}


	}

	/**
	 * Runs when the back stack empties and after location consent. It drops any queued job and
	 * re-checks authorization, then either reloads the theme if a change is pending or relocks the
	 * current layout and resets its secure input.
	 */
	private void refreshLockScreen() {
		clearPendingJob();
		showMenuButton();

		setSecureLockAuthority(false);

		if (needApplyTheme) {
			// Posted so that the reload runs after the pop that triggered this call has finished.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A secure type keeps the status bar locked only when the settings disable it;
					// every other case releases it.
					if (SecurityType.isSecureType(securityType)) {
						if(disabledStatusBar) {
							LocalBroadcastManager.getInstance(
									getApplicationContext()).sendBroadcast(
									new Intent(
											"com.peldatia.locker.LOCK_STATUSBAR"));
						}
						else {
							LocalBroadcastManager.getInstance(
									getApplicationContext()).sendBroadcast(
									new Intent(
											"com.peldatia.locker.UNLOCK_STATUSBAR"));
						}
					} else {
						LocalBroadcastManager.getInstance(
								getApplicationContext()).sendBroadcast(
								new Intent("com.peldatia.locker.UNLOCK_STATUSBAR"));
					}
					loadTheme();
					configureStatusBarVisibility();
				}

			});
		} else {
			lock();
			setFastAnimationEnabled();

			configureTransparentStatusBarVisibility();

			// Re-initialises the app widgets after the menus close, because they were hidden while
			// the menus were showing.
			appWidgetManager.init();
			if (SecurityType.isSecureType(securityType)) {
				secureInputManager
						.setEnableSecureInput(
								securityType,
                                getLockApplication().isAuthorized());
				clearSecureInput();
			}
		}
	}

	/**
	 * Replaces intentData, so later reads of the lock-timer and theme extras use this intent.
	 * Popping the back stack makes the listener refresh the screen when menus were open.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Ln.d("onNewIntent");
		intentData = intent;
		super.onNewIntent(intent);
		if (!getLockApplication().isLockerRunning()) {
			getLockApplication().setLockerRunning(true);
		}

		setThemeInfoForIntent();
		setSecureLockAuthority(false);

		needForceUnlock = intent.getBooleanExtra("need_force_unlock",
				false);

		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		closeCoachFragment(coachFragment);

		showMenuButton();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		Ln.d("onUserLeaveHint");
	}


	@Override
	protected void onResume() {
		Ln.d("onResume");

		// Everything below needs the fields and preferences created by startProcess, so none of it
		// runs before permission is granted.
		if(mbGetPermission) {
			if (!getLockApplication().isLockerRunning()) {
				getLockApplication().setLockerRunning(true);
			}

			configureStatusBarVisibility();

			// Authorization is re-evaluated before secure input is enabled, so the input state
			// matches the lock timer.
			setSecureLockAuthority();

			registerCloseSystemDialogReceiver();

			// Secure input is touched only when no menu is showing.
			if (fragmentManager.getBackStackEntryCount() == 0) {
				secureInputManager
						.setEnableSecureInput(
								securityType,
								getLockApplication().isAuthorized());
			}
			// Reports to local listeners that the screen is unlocked, including the security type
			// and mode names.
			if (SecurityType.isSecureType(securityType)) {
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(
								newIntentForScreenLock("com.peldatia.locker.SCREEN_UNLOCK"));
				if (disabledStatusBar) {
					LocalBroadcastManager.getInstance(getApplicationContext())
							.sendBroadcast(
									new Intent("com.peldatia.locker.LOCK_STATUSBAR"));
				}
			}

			// A pending theme reload wins over a forced unlock. The forced unlock then stays
			// pending until a resume without a reload.
			if (needApplyTheme
					&& fragmentManager.getBackStackEntryCount() == 0) {
				loadTheme();

			} else if (needForceUnlock) {
				forceUnlockForSecurityFloatMode();
			}

			if (fragmentManager.getBackStackEntryCount() == 0) {
				unlockLayout.reset();
			}

			// The default lists every coach type, so on a fresh install every coach counts as
			// needed.
			String coachesValue = sharedPreferences.getString("needed_coaches",
					CoachFragment.CoachType.getCommaDelimiteredNames());

			List<CoachFragment.CoachType> neededCoachTypeList = CoachFragment.CoachType
					.parseFromCommaDelimiteredNames(coachesValue);
			boolean coachNeeded = neededCoachTypeList
					.contains(CoachFragment.CoachType.COACH_MAIN_OPTION);
			Ln.d(coachNeeded);
			Ln.d(isShowingCoach);

			if (!coachNeeded && !isShowingCoach) {
				checkLocationAgree();
			}
		}
		// super.onResume is called at the end, whether or not setup has happened.
		super.onResume();
	}

	/**
	 * Adds FLAG_FULLSCREEN when setting_hide_statusbar is true, and removes it otherwise.
	 */
	public void configureStatusBarVisibility() {
		boolean hideStatusBar = sharedPreferences.getBoolean(
				"setting_hide_statusbar", false);
		if (!hideStatusBar) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Applies only on API 19 and above, and not while a translucent-bar restart is pending. During
	 * the tutorial, or with translucent bars off, the padding is zero. Otherwise, 200 ms later,
	 * top is the status bar height (or 0 when the bar is hidden) and bottom is the navigation bar
	 * height. With menus open the padding stays zero; with none open it becomes (0, top, 0,
	 * bottom) and unlockLayout gets the same offsets.
	 */
	public void configureTransparentStatusBarVisibility() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !changeTransparentStatusbar) {
			if(lockScreenLayout == null) {
				return;
			}

			boolean needTutorial = sharedPreferences.getBoolean("tutorial_needed", true);
			if(needTutorial) {
				lockScreenLayout.setPadding(0,0,0,0);
			} else {
				boolean transparentStatusBar = sharedPreferences.getBoolean("setting_transparent_statusbar", true);
				if(!transparentStatusBar) {
					lockScreenLayout.setPadding(0, 0, 0, 0);

				} else {

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean hideStatusBar = sharedPreferences.getBoolean(
									"setting_hide_statusbar", false);
							int top;
							if(hideStatusBar) {
								top = 0;
							} else {
								top = StatusBarUtils.getStatusBarHeight(LockScreenActivity.this);
							}

							int bottom = StatusBarUtils.getNavigationBarHeight(LockScreenActivity.this);

							unlockLayout.setForegroundOffset(top, bottom);
							if(fragmentManager.getBackStackEntryCount() != 0) {
								lockScreenLayout.setPadding(0, 0, 0, 0);

							} else {
								backgroundLayout.setPadding(0, 0, 0, 0);
								lockScreenLayout.setPadding(0, top, 0, bottom);
							}
						}
					}, 200);
				}
			}
		}
	}

	/**
	 * Returns true only when it restarted the activity. The flag is cleared before anything else,
	 * so re-entering does nothing. The stored setting is flipped (true becomes false and the
	 * reverse), and the activity finishes and starts again with its own intent, because the window
	 * theme is chosen only in startProcess.
	 */
	private boolean changeTransparentStatusbar() {
		boolean changed = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return changed;
		}

		if (!changeTransparentStatusbar) {
			return changed;
		}

		changeTransparentStatusbar = false;
		boolean transparentOff = !sharedPreferences.getBoolean(
				"setting_transparent_statusbar", true);
		sharedPreferences.edit()
				.putBoolean("setting_transparent_statusbar", transparentOff)
				.commit();

		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(android.R.anim.fade_in, 0);
		startActivity(intent);
		Ln.d("restarted");
		changed = true;
		return changed;
	}

	private void lock() {
		unlockLayout.forceLock();
	}

	private void unlock() {
		unlockLayout.forceUnlock();
	}

	/**
	 * The flag is cleared when the delayed runnable runs, not when it is posted.
	 */
	private void forceUnlockForSecurityFloatMode() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				needForceUnlock = false;
				if (unlockLayout != null) {
					unlock();
				}

			}
		}, 500);
	}

	/**
	 * Does nothing for non-secure types or when the theme has no secure input view.
	 */
	private void clearSecureInput() {
		if ((!SecurityType.isSecureType(securityType))
				|| secureInputLayout == null) {
			return;
		}

		secureInputManager.clearInput();
	}

	@Override
	protected void onPause() {
		Ln.d("onPause");
		// onResume registers this receiver only after permission is granted, so it may not be
		// registered at this point.
		try {
			unregisterReceiver(closeSystemDialogReceiver);
		} catch (Exception e) {

		}

		if (getLockApplication().isLockerRunning()) {

			// Reports a lock to local listeners only while the locker is running and input is
			// still needed. The status bar is released on every pause.
			if (needSecureInput()) {
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(
								newIntentForScreenLock("com.peldatia.locker.SCREEN_LOCK"));
			}
		}

		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(
						new Intent("com.peldatia.locker.UNLOCK_STATUSBAR"));

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Ln.d("onDestroy");
		// Removing handler callbacks stops posted jobs and delayed padding updates from touching
		// views after destroy. The view tree is recycled last.
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(animateMenuButtonReceiver);
		// A binding made in enableLockerIfDisabled is released even when the service never
		// connected or has disconnected.
		if (serviceBound) {
			unbindService(serviceConnection);
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}

		themeManager.destroy();

		RecycleUtils.recursiveRecycle(findViewById(android.R.id.content));
	}

	/**
	 * Removes every fragment tagged "security_lock". Commits allowing state loss so it also works
	 * after the state has been saved.
	 */
	private void removeSecureInputFragments() {
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			for (Fragment f : fragments) {
				if (f != null
						&& "security_lock"
								.equals(f.getTag())) {
					ft.remove(f);
				}
			}
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * For secure types with an input view, connects it to secureInputManager and attaches it; for
	 * other types, drops the secure-input fragments.
	 */
	private void setSecureInput() {
		if (SecurityType.isSecureType(securityType)) {
			if (secureInputLayout != null) {
				secureInputLayout
						.setOnAuthorizedListener(new SecurityLayoutHandler.OnAuthorizedListener() {

							@Override
							public void onSecurityUnlock() {
								Ln.d("pendingJob : %s",
										pendingJob);
								getLockApplication().setAuthorized(true);
								secureInputManager.setEnableSecureInput(
										securityType, true);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										clearSecureInput();
                                        postAssignPendingJobIfJobEmpty(new ShortcutManager.LaunchReleaseLock(LockScreenActivity.this));
                                        executePendingJob();
									}
								});
							}
						});

				secureInputManager.setSecureInputLayout(secureInputLayout);
				secureInputManager.setEnableSecureInput(securityType,
                        getLockApplication().isAuthorized());
				secureInputManager.attach(secureInputLayout.getId());
			}
		} else {
			removeSecureInputFragments();
		}
	}

	/**
	 * Connects the unlock gesture to the job slot and adds one launch icon for each shortcut index
	 * from 0 to getIconCount() minus 1.
	 */
	private void setUnlockGroup() {
		if (unlockLayout != null) {
			unlockLayout
                    .setOnLockStateChangedListener(new UnlockLayout.OnLockStateChangedListener() {

                        @Override
                        public void onStartUnlocking() {
                            hideMenuButton();
                        }

                        @Override
                        public void onUnlocked() {
                            // Queues a release-lock job only when no job is waiting, so an icon or
                            // menu job queued earlier wins. The assignment's place in the handler
                            // queue ahead of execution makes it visible to the run.
                            postAssignPendingJobIfJobEmpty(new ShortcutManager.LaunchReleaseLock(LockScreenActivity.this));
                            executePendingJob();
                            hideMenuButton();
                            if (widgetContainer != null) {
                                widgetContainer.notifyChanged();
                            }
                        }

                        @Override
                        public void onUnlockedWithIcon(int iconPos) {
                            // An icon unlock replaces whatever job was waiting.
                            postAssignPendingJob(shortcutManager
                                    .newIconJob(LockScreenActivity.this, iconPos));
                            executePendingJob();
                            hideMenuButton();
                        }

                        @Override
                        public void onStartLocking() {
                            showMenuButton();
                        }

                        @Override
                        public void onLocked() {
                            // Relocking discards any queued job and clears typed input.
                            clearPendingJob();
                            clearSecureInput();
                            showMenuButton();
                        }
                    });

			int iconCount = shortcutManager.getIconCount();
			for (int i = 0; i < iconCount; i++) {
				unlockLayout.addLaunchIcon(i, shortcutManager.getIconDrawable(i));
			}

		}
	}

	/**
	 * Does nothing while secure input is still needed; the job then waits until onSecurityUnlock
	 * calls this again. Otherwise the slot is read on the handler. After a release-lock job, a
	 * PLAY_RINGTONE broadcast is sent if a ringtone path is stored. The finally block always
	 * empties the slot.
	 */
	private void executePendingJob() {
		boolean noNeedSecureInput = !(needSecureInput());

		if (noNeedSecureInput) {
			mHandler.post(new Runnable() {
				public void run() {
					if (pendingJob != null) {
						Ln.d("executePendingJob : "
								+ String.valueOf(pendingJob));
						try {
							pendingJob.run();
							if (pendingJob instanceof ShortcutManager.LaunchReleaseLock) {

								String ringtoneUriPath = sharedPreferences
										.getString("ringtoneUriPath",
												"");

								if (!TextUtils.isEmpty(ringtoneUriPath)) {
									Intent intent = new Intent(
											"com.peldatia.locker.PLAY_RINGTONE");
									intent.putExtra(
											"ringtoneUriPath",
											ringtoneUriPath);
									sendBroadcast(intent);
								}
							}
						} catch (ShortcutManager.LaunchUserApplicationException exception) {
							Ln.w(exception);
							Toast.makeText(LockScreenActivity.this,
									R.string.illegal_shortcut_error, Toast.LENGTH_LONG)
									.show();
							shortcutManager.resetLaunchApp(
									getApplicationContext(),
									themeManager.getThemeResources(),
									exception.launchIconPos);
							loadTheme();
							lock();
						} catch (ShortcutManager.LaunchShortcutException e) {
							Ln.w(e);
							Toast.makeText(LockScreenActivity.this,
									R.string.illegal_shortcut_error, Toast.LENGTH_LONG)
									.show();
							lock();
						} finally {
							pendingJob = null;
						}
					}
				}
			});
		}

	}

	/**
	 * Posted like every other assignment, so it keeps its place in the handler queue.
	 */
	private void clearPendingJob() {
		postAssignPendingJob(null);
	}

	/**
	 * Keeps a job that is already waiting; assigns only when the slot is empty at run time.
	 */
	private void postAssignPendingJobIfJobEmpty(final Runnable job) {
		mHandler.post(new Runnable() {
			public void run() {
				if (pendingJob == null) {
					pendingJob = job;
					Ln.d("postAssignPendingJobIfJobEmpty : "
							+ String.valueOf(pendingJob));
				}
			}
		});
	}

	/**
	 * Overwrites the slot when it runs, even with null.
	 */
	private void postAssignPendingJob(final Runnable job) {
		mHandler.post(new Runnable() {
			public void run() {
				pendingJob = job;
				Ln.d("postAssignPendingJob : " + String.valueOf(pendingJob));
			}
		});
	}

	/**
	 * Receives settings-change events through RoboGuice. Each event marks the theme for reload
	 * when the menus close. Type 1 reloads the security settings and sets authorization to whether
	 * the new type is secure. Type 3 records a translucent-bar change. Type 2 applies status bar
	 * visibility at once.
	 */
	public void applySettingsLater(
			@Observes LockScreenSettingFragment.OnThemeSettingChangedEvent event) {

		needApplyTheme = true;

		if (event.getType() == 1) {

			initSecureLock();
			getLockApplication().setAuthorized(
					SecurityType.isSecureType(securityType));
		}
        if (event.getType() == 3) {
            changeTransparentStatusbar = event.getChange();
        }

		if (event.getType() == 2) {
			configureStatusBarVisibility();
		}

		bgAdaptationManager.clearBgAdaptiveRectMap();
	}
	/**
	 * Popping every menu empties the back stack, and the listener's refreshLockScreen then sees
	 * needApplyTheme and reloads.
	 */
	public void changeThemeImmediately() {
		needApplyTheme = true;
		bgAdaptationManager.clearBgAdaptiveRectMap();
		bgAdaptationManager.clearCapturedBackground();
		Toast.makeText(this, R.string.apply_theme_message, Toast.LENGTH_SHORT)
				.show();
		fragmentManager.popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Returns after only clearing adaptive state if a translucent-bar restart happened. Otherwise
	 * it falls back to the default theme with a toast when the theme layout cannot be built. It
	 * then looks up the theme's unlock, security, background and contents views and connects them
	 * in order. Failures there are logged, and the layout is still added.
	 */
	@SuppressWarnings("deprecation")
	private void loadTheme() {
		Ln.d("loadTheme");
		boolean changed = changeTransparentStatusbar();

		if (changed) {
			bgAdaptationManager.clearBgAdaptiveRectMap();
		} else {
			wallpaperManager.clearImageLoadingListener();
			ViewGroup themeLayout = themeManager.getThemeLayout();
			shortcutManager.invalidate(getApplicationContext(),
					themeManager.getThemeResources());

			if (themeLayout == null) {
				themeLayout = themeManager.getDefaultThemeLayout();
				themeManager.setCurrentThemeInfo(themeManager
						.getDefaultThemeInfo());
				Toast.makeText(this,
						getResources().getText(R.string.inflate_error_theme_message), Toast.LENGTH_SHORT).show();
			}

			try {

				ThemeResource themeResource = themeManager.getThemeResources();

				if (unlockLayout != null) {
					unlockLayout.removeAllViews();
				}

				if (secureInputLayout != null) {
					secureInputLayout.removeAllViews();
				}

				// IDs are mapped through the theme resources, because views in a theme layout
				// carry the theme package's IDs.
				unlockLayout = (UnlockLayout) themeLayout.findViewById(themeResource
						.getResId(R.id.unlock_group));
				secureInputLayout = (SecureInputLayout) themeLayout.findViewById(themeResource
						.getResId(R.id.unlock_security));
				backgroundLayout = (BackgroundLayout) themeLayout
						.findViewById(themeResource.getResId(R.id.unlock_background));
				unlockContentsGroup = (ViewGroup) themeLayout
						.findViewById(themeResource.getResId(R.id.unlock_contents_group));

				unlockLayout.setContentLayoutAnimation(contentsLayoutAnimation);
                configureTransparentStatusBarVisibility();
                applyMainMenuButtonImage(false);
				configureBackground(themeLayout);
				setSecureInput();
				setUnlockGroup();
				setFastAnimationEnabled();

			} catch (Exception e) {
				Ln.e(e);
			}

			ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			// A child count above the baseline means an earlier theme layout is at index 0, so it
			// is removed before the new one takes its place.
			if (rootView.getChildCount() > initChildren) {
				rootView.removeViewAt(0);
			}
			rootView.addView(themeLayout, 0);

			needApplyTheme = false;

			appWidgetManager.init();
		}
	}

	/**
	 * Images that arrive while a menu is open are ignored. With adaptation on and a non-default
	 * image, the captured original registers adaptive colours and the menu button switches to its
	 * adaptive image. A null isDefaultImage counts as not adaptive. Bitmap images are then blurred
	 * on the handler for the blur layer.
	 */
	private void configureBackground(final ViewGroup themeLayout) {

		bgAdaptationManager.clearCapturedBackground();
		wallpaperManager
				.setImageLoadingListener(new WallpaperManager.ImageLoadingListener() {

					@Override
					public void onImageLoadingFinish(final Drawable image,
							final Boolean isDefaultImage) {
						if (fragmentManager.getBackStackEntryCount() == 0) {
							backgroundLayout.setOriginalImage(image);

							if (isBgAdaptive() && isDefaultImage != null
									&& !isDefaultImage) {
								backgroundLayout
										.buildOriginalCapture(new BackgroundLayout.CaptureListener() {
											@Override
											public void captured(Bitmap captured) {
												bgAdaptationManager
														.registerBgAdaptation(
																LockScreenActivity.this,
																themeManager,
																themeLayout,
																captured);

                                                applyMainMenuButtonImage(true);

                                                ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);

                                                bgAdaptationManager.registerMenuButtonBgAdaptation(LockScreenActivity.this, rootView, menuButton);

                                            }
										});
							} else {
								applyMainMenuButtonImage(false);
							}

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (image instanceof BitmapDrawable) {

										Bitmap original = ((BitmapDrawable) image)
												.getBitmap();

										BlurUtils.doBlur(getApplicationContext(), original,
												new BlurUtils.BlurListener() {

													@Override
													public void blurCompleted(
															Bitmap blurredBitmap) {
														backgroundLayout
																.setBlurImage(blurredBitmap);
													}
												});
									}

								}
							});

						}

					}
				});
	}

	/**
	 * Defaults to true when the setting has never been stored.
	 */
	private boolean isBgAdaptive() {
		return sharedPreferences.getBoolean(
                "setting_usage_bg_adaptation", true);
	}

	/**
	 * Fast animation is off only for a secure type that is not yet authorized, so the unlock waits
	 * for input.
	 */
	private void setFastAnimationEnabled() {
		if (unlockLayout == null) {
			return;
		}
		if (SecurityType.isSecureType(securityType)
				&& !getLockApplication().isAuthorized()) {
			unlockLayout.setFastAnimationEnabled(false);
		} else {
			unlockLayout.setFastAnimationEnabled(true);
		}
	}

	/**
	 * When the theme has no default button, the app's own drawables are used. Otherwise the
	 * theme's adaptive drawable is used only when requested and present. For example, with
	 * adaptive true and only a default theme drawable, the theme default is shown.
	 */
	private void applyMainMenuButtonImage(boolean adaptive) {
		String defaultResName = "selector_setting_button";
		String adaptiveResName = "selector_setting_button_adaptive";
		int defaultThemeResId = themeManager.getThemeResources().getIdentifier(defaultResName, "drawable");
		int adaptiveThemeResId = themeManager.getThemeResources().getIdentifier(adaptiveResName, "drawable");
		if (defaultThemeResId == 0) {	// 테마에 기본형 버튼이 없는 경우.
			if(adaptive) {
				menuButton.setImageResource(R.drawable.selector_setting_button_adaptive);
			}
			else {
				menuButton.setImageResource(R.drawable.selector_setting_button);
			}
		}
		else {

			if(adaptive && adaptiveThemeResId != 0) {
				menuButton.setImageDrawable(themeManager.getThemeResources().getDrawable(adaptiveThemeResId));
			}
			else {
				menuButton.setImageDrawable(themeManager.getThemeResources().getDrawable(defaultThemeResId));
			}
		}
	}

	/**
	 * True only when all three hold: the type is secure, the app is unauthorized, and the theme
	 * provides an input view.
	 */
	private boolean needSecureInput() {
		return SecurityType.isSecureType(securityType)
				&& !(getLockApplication().isAuthorized())
				&& secureInputLayout != null;
	}

	private Intent newIntentForScreenLock(String action) {
		Intent securityIntent = new Intent(action);
		securityIntent.putExtra("security_type", securityType.name());
		securityIntent.putExtra("security_mode", securityMode.name());
		return securityIntent;
	}
	/**
	 * A menu key press after the tutorial opens the menus and is consumed. On API 14 and 15, key
	 * code 240 on key-up is turned into a recent-apps CLOSE_SYSTEM_DIALOGS broadcast and consumed.
	 * Every other event goes to super.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
		boolean result = true;

		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

			switch (keyEvent.getKeyCode()) {
				case KeyEvent.KEYCODE_MENU:
					boolean tutorialNeeded = sharedPreferences.getBoolean(
							"tutorial_needed", true);
					if (!tutorialNeeded) {
						openMainMenus(menuButton);
					} else {
						result = super.dispatchKeyEvent(keyEvent);
					}
					break;
				default:
					result = super.dispatchKeyEvent(keyEvent);
					break;
			}
		}
		else if(keyEvent.getAction() == KeyEvent.ACTION_UP ) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				if(keyEvent.getKeyCode() == 240) {
					Intent closeSystemDialogIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					closeSystemDialogIntent.putExtra("reason", "recentapps");
					sendBroadcast(closeSystemDialogIntent);
				} else {
					result = super.dispatchKeyEvent(keyEvent);
				}
			} else {
				result = super.dispatchKeyEvent(keyEvent);
			}
		}
		else {
			result = super.dispatchKeyEvent(keyEvent);
		}

		return result;
	}

	/**
	 * Marks the locker as not running and moves the wallpaper on to its next image for the next
	 * showing, before finishing and applying the theme's exit animation.
	 */
	@Override
	public void finish() {
		Ln.d("finish");
		getLockApplication().setLockerRunning(false);
		wallpaperManager.clearImageLoadingListener();
		wallpaperManager.nextImage(
                themeManager.getThemeResources(),
                getApplicationContext());
		bgAdaptationManager.clearCapturedBackground();
		super.finish();
		finishOverridePendingTransition();
	}

	/**
	 * Clears the default transition first. Then it reads the theme string "finish_anim_exit" and
	 * resolves it as an anim name in this app's package. If no name is found, or anything throws,
	 * there is no exit animation.
	 */
	private void finishOverridePendingTransition() {
		overridePendingTransition(0, 0);
		try {
			int finishExitAnimThemeResId = themeManager.getThemeResources()
					.getStringId("finish_anim_exit");
			if (finishExitAnimThemeResId != 0) {
				String finishExitAnimResName = themeManager.getThemeResources()
						.getString(finishExitAnimThemeResId);
				int finishExitAnimResId = getResources().getIdentifier(
						finishExitAnimResName, "anim", getPackageName());

				if (finishExitAnimResId != 0) {
					overridePendingTransition(0, finishExitAnimResId);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Consumes every long press.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return true;
	}

	/**
	 * Never calls super, so Back never finishes the activity. It closes a menu when one is open,
	 * and otherwise relocks an unlocked screen.
	 */
	@Override
	public void onBackPressed() {
		// 앱 위젯에 Back 키 이벤트 전달
		eventManager.fire(new AppWidgetManager.OnBackPressEvent());

		boolean closedMenuFragment = moveToBackMenu();
		if (!closedMenuFragment) {
			if(unlockLayout != null) {
				if(!unlockLayout.isLockedState()) {
					lock();
				}
			}
		}
	}

	public void onClickMenuBackButton(View closeButton) {
		moveToBackMenu();
	}

	/**
	 * Returns true whenever the back stack is non-empty, even when a tutorial or coach fragment
	 * prevents the pop, so Back does not relock under them.
	 */
	public boolean moveToBackMenu() {
		boolean result = true;

		int stackCount = fragmentManager.getBackStackEntryCount();
		if (stackCount == 0) {
			result = false;
		} else {
			Fragment fragment = fragmentManager.findFragmentByTag(TutorialFragment.class.getSimpleName());

			if (fragment == null) {
				fragment = fragmentManager.findFragmentByTag(CoachFragment.class.getSimpleName());
				if (fragment == null) {
					fragmentManager.popBackStack();
				}
			}

		}
		return result;
	}

	public void onThemeShopClick(View view) {
		// The "internal_call" extra marks this launch as coming from the lock screen.
		Intent intent = new Intent(LockScreenActivity.this, ThemeShopActivity.class);
		intent.putExtra("internal_call", true);
		startActivity(intent);
	}

	public void onMyThemeClick(View view) {
		replaceSettingFragment(MyThemeListFragment.newInstance());
		FlurryAgent.logEvent("click_themeshop_btn");
	}

	public void onPreferencesClick(View view) {
		replaceSettingFragment(SettingFragment.newInstance());
	}

	public void onWallpaperSettingClick(View view) {
		replaceSettingFragment(WallpaperSettingFragment.newInstance());
	}

	public void onWidgetSettingClick(View view) {
		replaceSettingFragment(WidgetSettingFragment.newInstance());
	}

	public void onIconSettingClick(View view) {
		replaceSettingFragment(IconSettingFragment.newInstance());
	}

	public void replaceSettingFragment(Fragment fragment) {

		replaceSettingFragment(
				fragment,
				R.anim.setting_menu_enter,
				R.anim.setting_menu_exit,
				R.anim.setting_menu_pop_enter,
				R.anim.setting_menu_pop_exit
		);
	}

	/**
	 * Does nothing for a null fragment. Custom animations apply only on API 11 and above. Adding
	 * to the back stack is what later triggers the back-stack listener.
	 */
	public void replaceSettingFragment(Fragment fragment, int enter, int exit, int popEnter, int popExit) {
		if (fragment != null) {

			FragmentTransaction ft = fragmentManager.beginTransaction();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ft.setCustomAnimations(enter, exit, popEnter, popExit);
			}
			ft.replace(R.id.setting_fragment_container, fragment);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Tagged with the class name so moveToBackMenu can find it. It is not on the back stack, so it
	 * does not count as an open menu.
	 */
	public void openTutorialFragment() {
		Ln.d("openTutorialFragment");
		TutorialFragment tutorialFragment = new TutorialFragment();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.tutorial_fragment_container, tutorialFragment,
				TutorialFragment.class.getSimpleName());
		ft.commitAllowingStateLoss();
	}

	/**
	 * Stores tutorial_needed as false, so later focus changes and menu keys behave as
	 * post-tutorial, and then shows the first coach.
	 */
	public void closeTutorialFragment(TutorialFragment fragment) {
		Ln.d("closeTutorialFragment");
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.remove(fragment);
		ft.commitAllowingStateLoss();
		sharedPreferences.edit().putBoolean("tutorial_needed", false)
				.commit();

		openCoachFragment(new CoachFragment(CoachFragment.CoachType.COACH_MAIN_OPTION));

	}

	/**
	 * Shows each coach type at most once. For example, if two names are stored and the first is
	 * shown, only the second name is written back, and a later request for the first returns
	 * without showing it.
	 */
	public void openCoachFragment(final CoachFragment coachFragment) {
		if (coachFragment == null) {
			return;
		}
		CoachFragment.CoachType coachType = coachFragment.getCoachType();

		String coachesValue = sharedPreferences.getString("needed_coaches",
				CoachFragment.CoachType.getCommaDelimiteredNames());
		List<CoachFragment.CoachType> neededCoachTypeList = CoachFragment.CoachType
				.parseFromCommaDelimiteredNames(coachesValue);
		boolean coachNeeded = neededCoachTypeList.contains(coachType);
		Ln.d(coachNeeded);
		if (coachNeeded) {
			isShowingCoach = true;
			neededCoachTypeList.remove(coachType);
			sharedPreferences
					.edit()
					.putString("needed_coaches",
                            StringUtils.collectionToCommaDelimitedString(neededCoachTypeList))
					.commit();

			this.coachFragment = coachFragment;
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.tutorial_fragment_container, coachFragment,
					CoachFragment.class.getSimpleName());
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Closing the main-option coach moves on to the location consent prompt.
	 */
	public void closeCoachFragment(final CoachFragment coachFragment) {
		if (coachFragment == null) {
			return;
		}
		isShowingCoach = false;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.remove(coachFragment);
		ft.commitAllowingStateLoss();

		if (coachFragment.getCoachType() == CoachFragment.CoachType.COACH_MAIN_OPTION) {
			checkLocationAgree();
		}

	}

	/**
	 * Posted to keep its order with the job and unlock runnables on the same handler.
	 */
	private void showMenuButton() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (menuButton.getVisibility() != View.VISIBLE) {
					menuButton.setVisibility(View.VISIBLE);
                }
			}
		});
	}

	/**
	 * Clears any running animation before hiding.
	 */
	private void hideMenuButton() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (menuButton.getVisibility() == View.VISIBLE) {
                    menuButton.clearAnimation();
					menuButton.setVisibility(View.GONE);
                }
			}
		});
	}

	/**
	 * Works only when no menu is open. It unlocks without fast animation. Without secure input, a
	 * placeholder job goes into the slot and the menu opens at once. With secure input, opening
	 * the menu itself becomes the job and runs after authorization.
	 */
	public void openMainMenus(View view) {
		if (fragmentManager.getBackStackEntryCount() <= 0) {
			hideMenuButton();

			if(widgetContainer != null) {
				widgetContainer.notifyChanged();
			}

			unlockLayout.setFastAnimationEnabled(false);
			unlock();

			if (!needSecureInput()) {
				Ln.d("openMainMenus");

				// Takes the slot so the unlock's release-lock job is not queued. When run while a
				// menu is still open, it queues itself again, because executePendingJob's finally
				// clears the slot before this repost lands.
				Runnable job = new Runnable() {
					public void run() {
						if (fragmentManager.getBackStackEntryCount() != 0) {
							postAssignPendingJobIfJobEmpty(this);
						}
					}
				};
				postAssignPendingJobIfJobEmpty(job);
				replaceSettingFragment(new MainMenuFragment(),
						R.anim.setting_main_enter,
						R.anim.setting_main_exit,
						R.anim.setting_main_pop_enter,
						R.anim.setting_main_pop_exit
				);
				FlurryAgent.logEvent("click_menu_btn");
			}

			else {
				postAssignPendingJob(new Runnable() {
					public void run() {
						replaceSettingFragment(new MainMenuFragment(),
								R.anim.setting_main_enter,
								R.anim.setting_main_exit,
								R.anim.setting_main_pop_enter,
								R.anim.setting_main_pop_exit
						);
						FlurryAgent.logEvent("click_menu_btn");

					}
				});
			}
		}
	}

	/**
	 * Runs only while the button is visible. The animation is loaded through the theme package's
	 * context, because the ID belongs to that package.
	 */
	private void startMenuButton() {

		if (menuButton == null || menuButton.getVisibility() != View.VISIBLE)
            return;

        try {
            int settingButtonAnimResId = themeManager.getThemeResources().getAnimationId("setting_button");

            if (settingButtonAnimResId != 0) {
                Animation settingAnim = AnimationUtils.loadAnimation(themeManager.getThemeResources().getPackageContext(),
                        settingButtonAnimResId);
                if (settingAnim != null) {
                    menuButton.startAnimation(settingAnim);
                }
            }
        } catch (Exception e) {
            Ln.d(e);
        }
    }

	/**
	 * securityMode is used only in broadcasts and analytics.
	 */
	private void initSecureLock() {
		securityType = SecurityUtils.getSecurityType(sharedPreferences);
		securityMode = SecurityUtils.getSecurityMode(sharedPreferences);
		disabledStatusBar = SecurityUtils.isDisabledStatusBar(sharedPreferences);
	}

	/**
	 * A known theme package in the intent becomes current and marks a reload. The flip-cover extra
	 * is removed once handled, so the cover broadcast is sent once per intent.
	 */
	private void setThemeInfoForIntent() {
		if (intentData.getStringExtra("theme.package.name") != null) {
			ThemeInfo themeInfo = themeManager.getThemeInfo(intentData
					.getStringExtra("theme.package.name"));
			if (themeInfo != null) {
				themeManager.setCurrentThemeInfo(themeInfo);
				needApplyTheme = true;
			}
		}

		if (intentData.getStringExtra("flipCoverIgnorePackage") != null) {
			intentData.removeExtra("flipCoverIgnorePackage");
			sendBroadcastFlipCoverEvent();
		}
	}

	/**
	 * API 19 and above use the cover-event action with state 1; older versions use the
	 * accessory-event action with state 5.
	 */
	private void sendBroadcastFlipCoverEvent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent closeCoverIntent = new Intent(
					"com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
			closeCoverIntent
					.putExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE",
							1);
			sendBroadcast(closeCoverIntent);

		} else {
			Intent closeCoverIntent = new Intent(
					"com.lge.android.intent.action.ACCESSORY_EVENT");
			closeCoverIntent.putExtra(
					"com.lge.android.intent.extra.ACCESSORY_STATE", 5);
			sendBroadcast(closeCoverIntent);
		}
	}

	/**
	 * Relies on the manifest application class being LockerApplication.
	 */
	private LockerApplication getLockApplication() {
		return (LockerApplication) getApplicationContext();
	}

	/**
	 * Starts the session only while the window is active. On the first session of a day, it logs
	 * the current security type, the security mode (unless the type is NONE), each theme widget's
	 * on/off state, and the home-button lock with its preferred launcher.
	 */
	private void startFlurryLogging() {
		if (!getWindow().isActive()) {
			flurrySessionStarted = false;
		} else if (!flurrySessionStarted) {
            String apiKey = getString(R.string.flurry_api_key);
			FlurryAgent.onStartSession(this, apiKey);
			flurrySessionStarted = true;
			Ln.d("Flurry Session Started");

			lastDailyLoggingDate = sharedPreferences.getLong(KEY_LAST_DAILY_LOGGING_DATE, 0);

			// The default of 0 means a fresh install always counts as a new day.
			if (!DateUtils.isToday(lastDailyLoggingDate)) {

				// 날짜 업데이트
				lastDailyLoggingDate = System.currentTimeMillis();
				sharedPreferences.edit()
                        .putLong(KEY_LAST_DAILY_LOGGING_DATE, lastDailyLoggingDate)
                        .commit();

				Ln.d("Flurry lastDailyLoggingDate : " + new Date(lastDailyLoggingDate));

				// 1. 잠금해제 보안설정(P:패턴, S:Pin, N:안함 user수 (신규)
				String securityTypeEventId;
				if (securityType == SecurityType.PATTERN) {
					securityTypeEventId = "pattern_security_user";
				} else if (securityType == SecurityType.PIN) {
					securityTypeEventId = "pin_security_user";
				} else {
					securityTypeEventId = "non_security_user";
				}
				logStateEvent("security_type_setting", securityTypeEventId);

				// 2. 잠금모드 H, F, L user수(신규)
				if (securityType != SecurityType.NONE) {

					String securityModeEventId;
					if (securityMode == SecurityMode.HIDDEN) {
						securityModeEventId = "high_security_user";

					} else if (securityMode == SecurityMode.FLOAT) {
						securityModeEventId = "medium_security_user";

					} else {
						securityModeEventId = "low_security_user";
					}
					logStateEvent("security_mode_setting", securityModeEventId);
				}
				// 3. 위젯 on/off 설정 user수(신규)

				ThemeWidgetPreferences themeWidgetPreferences = themeManager
						.getThemeResources().getThemePreferences();

				final WidgetContainer widgetContainer = ThemeWidgetManager
						.getInstance().getThemeWidgetContainer(this,
								themeManager.getThemeResources()
										.getPackageContext());

				SparseArray<Widget> widgetList = widgetContainer.get(
						getString(R.string.widget_group_key_widget))
						.getWidgetList();

				for (int i = 0; i < widgetList.size(); i++) {
					Widget widget = widgetList.valueAt(i);

					// The widget's own enabled value is the default when the theme preferences
					// hold no entry for it.
					boolean enabled = Boolean.parseBoolean(themeWidgetPreferences
							.getItemValue("theme.widget.usage:"
									+ widget.getWidgetClass(), String
									.valueOf(widget.getEnabled())));

					String widgetClassName = widget.getWidgetClass();
					// For a widget class such as x.y.Clock, the events are "widget_Clock_setting"
					// and "widget_Clock_on" or "widget_Clock_off".
					String className = widgetClassName.substring(widgetClassName.lastIndexOf(".") + 1);
					String widgetEventId = "widget_" + className;
					if (enabled) {
						widgetEventId += "_on";
					} else {
						widgetEventId += "_off";
					}
					logStateEvent("widget_" + className + "_setting", widgetEventId);
				}
				// 4. 홈 버튼 잠금화면 설정 on/off  user수(신규)
				String preferedLauncher = sharedPreferences.getString("preferred_launcher", null);
				String homeButtonLockEventId;
				if (!TextUtils.isEmpty(preferedLauncher)) {
					homeButtonLockEventId = "home_button_lock_on_user";
				} else {
					homeButtonLockEventId = "home_button_lock_off_user";
				}
				logStateEvent("home_button_lock_setting", homeButtonLockEventId);

				// 5. 최초 1일 1회만 - 홈 버튼 잠금화면 사용자 중 선호 런처 앱이 어떤 것인지?(APP 이름)
				if (!TextUtils.isEmpty(preferedLauncher)) {

					// The fallback label is logged when the package is not installed.
					String preferedLauncherName = "없음";
					try {
						PackageManager pm = getPackageManager();
						preferedLauncherName = (String) pm.getApplicationInfo(preferedLauncher, 0).loadLabel(pm);
					} catch (PackageManager.NameNotFoundException e) {
						Ln.w(e);
					}

					Map<String, String> eventParams = new HashMap<>();
					eventParams.put("prefered_launcher", preferedLauncherName);
					FlurryAgent.logEvent("prefered_launcher", eventParams);
				}
			}
		}
	}

	/**
	 * Each state is logged twice: once as an event named by the state type with the id as a
	 * parameter, and once as a bare event named by the id.
	 */
	private void logStateEvent(String stateType, String eventId) {
		Map<String, String> eventParams = new HashMap<>();
		eventParams.put(stateType, eventId);
		FlurryAgent.logEvent(stateType, eventParams);
		FlurryAgent.logEvent(eventId);
		Ln.d("[Flurry log event] eventId : " + stateType + ", eventParam : " + eventParams);
	}

	private void endFlurryLogging() {
		if (flurrySessionStarted) {
			FlurryAgent.onEndSession(this);
			flurrySessionStarted = false;
			Ln.d("Flurry Session Ended");
		}
	}

	/**
	 * Binds only when the setting says disabled and no service is connected. Flag 0 does not
	 * create the service, so the connection arrives only if it is already running.
	 */
	private void enableLockerIfDisabled() {
		boolean lockEnabled = sharedPreferences.getBoolean("setting_enable_locker", true);

        if (!lockEnabled && mainService == null) {
			Intent intent = new Intent(this, MainService.class);
			serviceBound = bindService(intent, serviceConnection, 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
        Ln.d("main onStart");
		startFlurryLogging();

	}

	@Override
	protected void onStop() {
		super.onStop();
		Ln.d("main onStop");
		endFlurryLogging();
	}

	public void checkLocationAgree() {

		Ln.d("checkLocationAgree");
		// Asked once while unanswered (-1) and the weather widget is on; the dialog refreshes the
		// lock screen on consent.
		if (sharedPreferences.getInt("allow_location", -1) == -1 && isWeatherWidgetOn()
				&& (locationAgreeDialog == null || !locationAgreeDialog.isAdded())) {
			locationAgreeDialog = LocationAgreeDialog.newInstance(true);
			locationAgreeDialog.show(getSupportFragmentManager(), "location_agree");
		}
	}

    /**
     * Forcing a theme reload rebuilds the widgets, and the broadcast asks the weather service to
     * update.
     */
    public void refreshLockScreenForLocationAgree() {
        needApplyTheme = true;
        refreshLockScreen();

        sendBroadcast(new Intent(WeatherStatus.ACTION_SERVICE_WEATHER));
    }

	/**
	 * Reads the theme preference for the weather widget class, treating a missing value as on.
	 */
	private boolean isWeatherWidgetOn() {
		return Boolean.parseBoolean(themeSharedPreferences.getString(
				"theme.widget.usage:"
						+ WeatherStatus.class.getName(),
						String.valueOf(true)));
	}

    /**
     * Triggered by the local ANIMATION_MENU_BUTTON broadcast registered in init.
     */
    private BroadcastReceiver animateMenuButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startMenuButton();
        }
    };

    /**
     * Registered with high priority on each resume and unregistered on each pause.
     */
    private void registerCloseSystemDialogReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(closeSystemDialogReceiver, intentFilter);
    }

	private BroadcastReceiver closeSystemDialogReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				// On a recent-apps press, marks the flag for onWindowFocusChanged, resends the
				// dismissal, and on API 11 and above asks local listeners to force the screen
				// lock.
				if ("recentapps".equals(reason)) {
					closeSystemDialogs = true;

					sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						LocalBroadcastManager.getInstance(getApplicationContext())
								.sendBroadcast(new Intent("com.peldatia.locker.FORCE_SCREEN_LOCK"));
					}
				}
				else if ("homekey".equals(reason)) {

					if(!LockUtils.isLockerDefault(LockScreenActivity.this)) {

					}
				}
			}
		}
	};

	/**
	 * Refreshes the widget container on app-widget update events, if the container exists.
	 */
	public void onAppWidgetUpdated(@Observes AppWidgetManager.OnAppWidgetUpdateEvent event) {
		if(widgetContainer != null) {
			widgetContainer.notifyChanged();
		}
	}
}
