/*
 * Builds the locker settings screen from the XML preference list and gives each row its click
 * behaviour. A row either flips its stored value or opens a sub-screen through the hosting
 * LockScreenActivity. onViewCreated inflates the rows and wires them. onResume binds MainService
 * and refreshes the home-key, security and font rows, and onPause unbinds. Theme-affecting changes
 * are sent as OnThemeSettingChangedEvent through the injected EventManager, both from individual
 * toggles and from a shared-preferences listener that lives from onViewCreated to onDestroyView.
 */
package com.peldatia.locker.setting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.peldatia.locker.CoachFragment;
import com.peldatia.locker.IRemoteMainService;
import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.MainService;
import com.peldatia.locker.R;
import com.peldatia.locker.home.HomeActivity;
import com.peldatia.locker.home.HomeSettingGuideFragment;
import com.peldatia.locker.home.SettingDefaultLauncherFragment;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.setting.pref.SettingPreference;
import com.peldatia.locker.setting.pref.SettingPreferenceManager;
import com.peldatia.locker.setting.security.SecurityConfigureFragment;
import com.peldatia.locker.theme.ThemeInfo;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.google.inject.Inject;

import roboguice.event.EventManager;
import roboguice.util.Ln;

public class SettingFragment extends LockScreenSettingFragment {

	/**
	 * Passed to startActivityForResult when opening the overlay-permission screen, and matched in
	 * onActivityResult so only that screen's return flips the hide-status-bar row.
	 */
	public static final int REQUEST_CODE_PERMISION_SYSTEM_ALERT_WINDOW = 109;

	private ViewGroup settingTitle;
	private ViewGroup container;

	private SettingPreference enableLocker;
	private SettingPreference prefHome;
	private SettingPreference prefSystemLock;
	private SettingPreference prefSecurityType;
	private SettingPreference prefHideStatusBar;
	private SettingPreference prefTransparentStatusBar;
	private SettingPreference prefUsageThemeFont;
	private SettingPreference prefRingtoneType;
	private SettingPreference prefUsageBgAdaptation;
	private SettingPreference prefUsageAppWidget;
	private SettingPreference prefHelp;

	private Handler mHandler;

	/**
	 * Set by checkHomeKey to whether LockUtils reports the locker as the default home app, and
	 * drives the home row's checked state and sub-row visibility.
	 */
	private boolean homeKeyLocked = false;
	/**
	 * Set when the user turns the home row on. checkHomeKey then opens the launcher picker once if
	 * no preferred launcher is stored, and clears the flag when the sub-row exists.
	 */
	private boolean clickedHomeKeySetting = false;

	private SharedPreferences sharedPref;
	/**
	 * Null until serviceConnection connects and again after a disconnect, so callers must check
	 * before use.
	 */
	private IRemoteMainService mainService;

	@Inject
	private EventManager eventManager;

	@Inject
	private ThemeManager themeManager;

	@Inject
	private SettingPreferenceManager settingPreferenceManager;

	@Inject
	private FragmentManager fragmentManager;

	/**
	 * Only keeps the remote interface for updateEnableLocker; binding happens in onResume and
	 * unbinding in onPause.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mainService = IRemoteMainService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mainService = null;
		}
	};

	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Loaded here because onViewCreated, which runs after this, reads it in the set and check
		// methods and registers the change listener on it.
		sharedPref = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
		return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_container, null);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		settingTitle = (ViewGroup) view.findViewById(R.id.theme_setting_title);

		// On a recreated view this field still points at the previous view's list, whose rows are
		// removed before the field is switched to the new list.
		if (container != null) {
			container.removeAllViews();
		}

		mHandler = new Handler();
		container = (ViewGroup) view.findViewById(R.id.item_list);

		// Definitions must be loaded and inflated into container before the set methods below,
		// which look rows up by key inside container.
		settingPreferenceManager.addSettingPreferencesFromResource(R.xml.setting);
		settingPreferenceManager.inflateSettingPreferences(container);

		setEnableLocker();

		setHomePreference();
		setSystemLockPreference();
		setSecurityTypePreference();
		setHideStatusBarPreference();
		setTransparentStatusBarPreference();
		setUsageThemeFontPreference();
		setRingtoneTypePreference();
		setUsageBgAdaptationPreference();
		setUsageAppWidgetPreference();
		setHelpPreference();

		// Any stored-setting change from here on fires a theme event; onDestroyView removes the
		// listener.
		sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// With flags 0 the bind does not create MainService; mainService is filled only if the
		// service is already running.
		getActivity().bindService(new Intent(getActivity(), MainService.class), serviceConnection, 0);

		// Rerun on each resume because the default launcher or lock type may have changed in
		// another screen or in system settings.
		checkHomeKey();
		checkSecurityType();
		checkUsageThemeFont();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the bind in onResume so the connection never outlives the visible screen.
		getActivity().unbindService(serviceConnection);
	}

	/**
	 * Pushes the new enabled state to the running service, then updates both the row and its
	 * backing setting preference.
	 */
	private void updateEnableLocker(boolean newValue) {
		try {
			// Without a connected MainService only the setting is stored; the service reads it when
			// it starts.
			if (mainService != null) {
				mainService.updateStatus(newValue);
			}

			enableLocker.setChecked(newValue);
			enableLocker.getSettingPreference().setChecked(newValue);
		} catch (RemoteException e) {
			// Reached when updateStatus throws. The two setChecked calls are skipped, so the row
			// and stored value keep their old state.
			e.printStackTrace();
		}
	}

	/**
	 * Turning the locker on applies at once. Turning it off first shows a non-cancelable
	 * confirmation; confirming disables it, resets the coach list and closes the activity, while
	 * the negative button only dismisses.
	 */
	private void setEnableLocker() {
		enableLocker = settingPreferenceManager.findSettingPreference(container, "setting_enable_locker");
		enableLocker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The row is read before any change, so newValue is the state the user is asking
				// for.
				boolean newValue = !enableLocker.isChecked();

				if (newValue) {
					updateEnableLocker(true);
				} else {
					final AlertFragmentDialog.Builder dialogBuilder = new AlertFragmentDialog.Builder(getFragmentManager());

					dialogBuilder.setMessage(R.string.locker_disable_confirm_msg);
					dialogBuilder.setCancelable(false);
					dialogBuilder.setPositiveButton(R.string.locker_disable_confirm_btn, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							updateEnableLocker(false);
							initializeCoachNeededSetting();
							// The activity closes right after disabling, so no further setting
							// changes happen on this screen.
							getActivity().finish();
						}
					});

					dialogBuilder.setNegativeButton(R.string.locker_disable_cancel_btn, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogBuilder.dismiss();
						}
					});

					dialogBuilder.show();
				}
			}
		});
	}

	//Locker를 비활성화할 때는 coach를 다시 띄우도록 코치 상태를 초기화한다.
	private void initializeCoachNeededSetting() {
		// commit writes synchronously, so the value is stored before the activity finishes in the
		// caller.
		sharedPref.edit().putString("needed_coaches", CoachFragment.CoachType.getCommaDelimiteredNames()).commit();
	}

	/**
	 * Wires the home-key row: turning it on opens a guide screen, and turning it off removes this
	 * app's preferred-activity entries. The default-launcher sub-row opens the launcher picker
	 * while the row is checked.
	 */
	private void setHomePreference() {
		prefHome = settingPreferenceManager.findSettingPreference(container, "setting_home");
		prefHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = !prefHome.isChecked();
				PackageManager pm = getActivity().getPackageManager();

				// The row is not checked here in either branch; its state comes from checkHomeKey,
				// which reads the real default-home setting.
				if (isChecked) {
					clickedHomeKeySetting = true;
					replaceSettingFragment(HomeSettingGuideFragment.newInstance());
				} else {
					// 키제거
					pm.clearPackagePreferredActivities(getActivity().getPackageName());
					checkHomeKey();
				}
			}
		});

		// The sub-row exists only if the row's layout has it; without it the text and click wiring
		// are skipped.
		ViewGroup defaultLauncherLayout = (ViewGroup) prefHome.findViewById(R.id.default_launcher_layout);

		if (defaultLauncherLayout != null) {
			prefHome.setText1(getString(R.string.setting_menu_default_launcher) + " :");
			defaultLauncherLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Ignores taps while the locker is not the default home.
					if (prefHome.isChecked()) {
						replaceSettingFragment(SettingDefaultLauncherFragment.newInstance());
					}
				}
			});

			boolean isChecked = prefHome.isChecked();
			defaultLauncherLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Tapping opens the system-unlock guide. After the first layout the row's bounds are known,
	 * and a system-unlock coach is opened pointing at them.
	 */
	private void setSystemLockPreference() {
		prefSystemLock = settingPreferenceManager.findSettingPreference(container, "setting_system_lock");
		prefSystemLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceSettingFragment(SystemUnlockGuideFragment.newInstance());
			}
		});

		prefSystemLock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// getActivity is null once detached; the listener is still removed below in that
				// case.
				if (getActivity() != null) {
					CoachFragment coachFragment = new CoachFragment(CoachFragment.CoachType.COACH_SYSTEM_UNLOCK);
					// Row coordinates are relative to the list, so the title height is added; for
					// example a row spanning 200 to 280 under a 56-pixel title gives a target from
					// 256 to 336.
					coachFragment.setCoachTargetRect(new Rect(
							prefSystemLock.getLeft(), prefSystemLock.getTop() + settingTitle.getHeight(), prefSystemLock.getRight(), prefSystemLock.getBottom() + settingTitle.getHeight()));
					((LockScreenActivity) getActivity()).openCoachFragment(coachFragment);
				}

				// Removing the listener after its first call opens the coach once per view rather
				// than on every layout pass. The two calls are the API 16+ and older names of the
				// same removal.
				ViewTreeObserver obs = prefSystemLock.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}

			}
		});
	}

	private void setSecurityTypePreference() {
		prefSecurityType = settingPreferenceManager.findSettingPreference(container, "setting_security_type");
		prefSecurityType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceSettingFragment(SecurityConfigureFragment.newInstance());
			}
		});

		// Fills the summary right away so it is shown before the first onResume refresh.
		checkSecurityType();
	}

	private void setHideStatusBarPreference() {
		prefHideStatusBar = settingPreferenceManager.findSettingPreference(container, "setting_hide_statusbar");
		prefHideStatusBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked;

				// On Android 6.0+ without overlay permission the toggle is left unchanged and the
				// permission screen is opened instead; onActivityResult flips it if permission was
				// granted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						!Settings.canDrawOverlays(getActivity())) {
					Toast.makeText(getContext(), R.string.toast_need_to_system_alert_permission, Toast.LENGTH_SHORT).show();

					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getContext().getPackageName()));
					startActivityForResult(intent, REQUEST_CODE_PERMISION_SYSTEM_ALERT_WINDOW);
				} else {
					isChecked = !prefHideStatusBar.isChecked();
					prefHideStatusBar.setChecked(isChecked);
					prefHideStatusBar.getSettingPreference().setChecked(isChecked);
				}

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the permission screen the toggle is flipped only if the permission was
		// granted there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && REQUEST_CODE_PERMISION_SYSTEM_ALERT_WINDOW == requestCode
				&& Settings.canDrawOverlays(getActivity())) {
			boolean isChecked = !prefHideStatusBar.isChecked();
			prefHideStatusBar.setChecked(isChecked);
			prefHideStatusBar.getSettingPreference().setChecked(isChecked);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hidden by default and shown with a click handler only on Android 4.4+. Clicks change only
	 * the row, not its backing setting preference, and report the difference through an event.
	 */
	private void setTransparentStatusBarPreference() {
		prefTransparentStatusBar = settingPreferenceManager.findSettingPreference(container, "setting_transparent_statusbar");
		prefTransparentStatusBar.setVisibility(View.GONE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			prefTransparentStatusBar.setVisibility(View.VISIBLE);
			prefTransparentStatusBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = !prefTransparentStatusBar.isChecked();
					prefTransparentStatusBar.setChecked(isChecked);

					// Every click tells whether the value now differs from the preference's
					// starting value, so toggling back cancels the pending change.
					eventManager.fire(new LockScreenSettingFragment.OnThemeSettingChangedEvent(
							3, prefTransparentStatusBar.isPrevChecked() != prefTransparentStatusBar.isChecked()
					));
				}
			});
		}
	}

	private void setUsageThemeFontPreference() {
		prefUsageThemeFont = settingPreferenceManager.findSettingPreference(container, "setting_usage_theme_font");
		prefUsageThemeFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = !prefUsageThemeFont.isChecked();
				prefUsageThemeFont.setChecked(isChecked);
				prefUsageThemeFont.getSettingPreference().setChecked(isChecked);
				// Refreshes the summary text to match the new state.
				checkUsageThemeFont();
			}
		});
	}

	private void setRingtoneTypePreference() {
		prefRingtoneType = settingPreferenceManager.findSettingPreference(container, "setting_ringtone_type");
		prefRingtoneType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other rows, this calls the activity directly without the null check
				// in replaceSettingFragment.
				Fragment ringtoneFragment = Fragment.instantiate(getActivity(), RingtoneFragment.class.getName());
				((LockScreenActivity) getActivity()).replaceSettingFragment(ringtoneFragment);
			}
		});
	}

	/**
	 * The row appears only when the current theme reports isAdaptation. Otherwise it stays hidden
	 * and has no click handler.
	 */
	private void setUsageBgAdaptationPreference() {
		prefUsageBgAdaptation = settingPreferenceManager.findSettingPreference(container, "setting_usage_bg_adaptation");

		ThemeInfo themeInfo = themeManager.getCurrentThemeInfo();

		if (!themeInfo.isAdaptation()) {
			prefUsageBgAdaptation.setVisibility(View.GONE);
		} else {
			prefUsageBgAdaptation.setVisibility(View.VISIBLE);

			prefUsageBgAdaptation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = !prefUsageBgAdaptation.isChecked();
					prefUsageBgAdaptation.setChecked(isChecked);
					prefUsageBgAdaptation.getSettingPreference().setChecked(isChecked);
				}
			});
		}
	}

	/**
	 * Toggles widget use and shows the row's default_launcher_layout sub-row, reused here as a
	 * configure-widgets entry, only while enabled.
	 */
	private void setUsageAppWidgetPreference() {
		prefUsageAppWidget = settingPreferenceManager.findSettingPreference(container, "setting_usage_app_widget");
		prefUsageAppWidget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = !prefUsageAppWidget.isChecked();
				prefUsageAppWidget.setChecked(isChecked);
				prefUsageAppWidget.getSettingPreference().setChecked(isChecked);

				ViewGroup defaultLauncherLayout = (ViewGroup) prefUsageAppWidget.findViewById(R.id.default_launcher_layout);

				if (defaultLauncherLayout != null) {
					defaultLauncherLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			}
		});

		ViewGroup defaultLauncherLayout = (ViewGroup) prefUsageAppWidget.findViewById(R.id.default_launcher_layout);

		if (defaultLauncherLayout != null) {
			prefUsageAppWidget.setText1(getString(R.string.setting_menu_configure_widget));
			defaultLauncherLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the widget screen only while widget use is on.
					if (prefUsageAppWidget.isChecked()) {
						replaceSettingFragment(AppWidgetFragment.newInstance());
					}
				}
			});

			boolean isChecked = prefUsageAppWidget.isChecked();
			defaultLauncherLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	}

	private void setHelpPreference() {
		prefHelp = settingPreferenceManager.findSettingPreference(container, "setting_help");
		prefHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceSettingFragment(SettingHelpFragment.newInstance());
			}
		});
	}

	/**
	 * The title is always reset. Only PIN, PATTERN and NONE set a summary, so any other type keeps
	 * whatever summary was shown before.
	 */
	private void checkSecurityType() {
		SecurityType securityType = SecurityUtils.getSecurityType(sharedPref);
		prefSecurityType.setTitle(getString(R.string.setting_menu_security) + " :");

		if (securityType == SecurityType.PIN) {
			prefSecurityType.setSummary(getString(R.string.setting_menu_security_pin_enabled));
		} else if (securityType == SecurityType.PATTERN) {
			prefSecurityType.setSummary(getString(R.string.setting_menu_security_pattern_enabled));
		} else if (securityType == SecurityType.NONE) {
			prefSecurityType.setSummary(getString(R.string.setting_menu_security_none));
		}
	}

	/**
	 * Syncs the home row with whether the locker is the default home. It then fills the sub-row
	 * label with a launcher name: the stored preferred launcher when the locker is default,
	 * otherwise the current default home app.
	 */
	private void checkHomeKey() {
		homeKeyLocked = LockUtils.isLockerDefault(getActivity());

		prefHome.setChecked(homeKeyLocked);
		prefHome.getSettingPreference().setChecked(homeKeyLocked);

		final ViewGroup defaultLauncherLayout = (ViewGroup) prefHome.findViewById(R.id.default_launcher_layout);

		if (defaultLauncherLayout != null) {
			defaultLauncherLayout.setVisibility(homeKeyLocked ? View.VISIBLE : View.GONE);
			PackageManager pm = getActivity().getPackageManager();
			String packageName = null;

			if (homeKeyLocked) {
				//locker를 기본 런처로 설정한 경우
				packageName = sharedPref.getString("preferred_launcher", null);
				// Runs only right after the user enabled the row through the guide with no
				// preferred launcher stored. The flag is cleared first so the picker opens once.
				if (clickedHomeKeySetting && TextUtils.isEmpty(packageName)) {
					clickedHomeKeySetting = false;
					//defaultLauncher를 선택하도록 유도함
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							replaceSettingFragment(SettingDefaultLauncherFragment.newInstance());
						}
					});
				}
			} else {
				// locker가 기본 런처가 아닌 경우
				ComponentName componentName = LockUtils.findDefaultHomeActivity(getActivity());
				// findDefaultHomeActivity may return null, which leaves packageName null and shows
				// the no-launcher text.
				if (componentName != null) {
					packageName = componentName.getPackageName();
				}

				// Disable HomeActivity.
				ComponentName homeActivity = new ComponentName(getActivity(), HomeActivity.class);
				// DONT_KILL_APP keeps this app's process running while the component state
				// changes.
				pm.setComponentEnabledSetting(homeActivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}

			// 기본 런처 라벨 설정.
			if (packageName == null) {
				prefHome.setText2(getString(R.string.no_preferred_launcher));
			} else {
				try {
					// A package that is no longer installed throws NameNotFoundException and falls
					// back to the no-launcher text.
					ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
					prefHome.setText2(app.loadLabel(pm) + "");
				} catch (PackageManager.NameNotFoundException e) {
					Ln.w(e);
					prefHome.setText2(getString(R.string.no_preferred_launcher));
				}
			}

			// Cleared even when no picker was opened, so a later resume will not open it
			// unprompted.
			clickedHomeKeySetting = false;
		}
	}

	/**
	 * The description shows only while the theme font is off; when on, the summary is blanked.
	 */
	private void checkUsageThemeFont() {
		if (prefUsageThemeFont.isChecked()) {
			prefUsageThemeFont.setSummary("");
		} else {
			prefUsageThemeFont.setSummary(getString(R.string.setting_menu_usage_theme_font_desc));
		}
	}

	/**
	 * Besides removing the preference listener, checks whether the hide-status-bar row differs
	 * from its starting value and, if so, fires one theme-change event.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

		if (prefHideStatusBar.isPrevChecked() != prefHideStatusBar.isChecked()) {
			eventManager.fire(new LockScreenSettingFragment.OnThemeSettingChangedEvent(
					2, true
			));
		}
	}

	/**
	 * Fires a parameterless theme-change event for every stored-setting change, whatever the key.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
			eventManager.fire(new LockScreenSettingFragment.OnThemeSettingChangedEvent());
		}

	};

	/**
	 * Skips the swap when the fragment is detached, as in delayed callbacks; the host must be a
	 * LockScreenActivity.
	 */
	private void replaceSettingFragment(Fragment fragment) {
		Activity activity = getActivity();
		if (activity != null) {
			((LockScreenActivity) activity).replaceSettingFragment(fragment);
		}
	}

}
