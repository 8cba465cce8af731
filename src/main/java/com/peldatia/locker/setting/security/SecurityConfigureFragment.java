/*
 * Builds the security settings screen from the R.xml.setting_security preference resource and
 * looks up each row by its key. It wires handlers for the lock type (none, PIN, pattern), the
 * display mode (normal, float, hidden), and the options: lock timer, vibration, visible pattern
 * and status bar. initSecureLock reads the stored type and mode into fields on view creation and
 * on every resume. onResume derives check marks and row visibility from those fields. PIN and
 * pattern open a sub-fragment on the back stack, and the type is stored only when that fragment
 * reports onChanged. Each change fires an event through the EventManager. The pattern capture file
 * is deleted whenever the view is destroyed.
 */
package com.peldatia.locker.setting.security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.setting.OnSettingChangeListener;
import com.peldatia.locker.setting.pref.SettingPreference;
import com.peldatia.locker.setting.pref.SettingPreferenceManager;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.google.inject.Inject;

import java.io.File;

import roboguice.event.EventManager;
import roboguice.util.Ln;

public class SecurityConfigureFragment extends LockScreenSettingFragment {

	public static SecurityConfigureFragment newInstance() {
		return new SecurityConfigureFragment();
	}

	private static final String TAG_SECURITY_LOCK = "setting_security_lock";

	@Inject
	private SettingPreferenceManager settingPreferenceManager;
	
	@Inject
    private EventManager eventManager;
	
	@Inject 
	private FragmentManager fragmentManager;
	
	private SettingPreference prefSecurityPin;
	private SettingPreference prefSecurityPattern;
	private SettingPreference prefSecurityNone;
	private SettingPreference prefLabelSecurityType;
    private SettingPreference prefSecurityVisiblePattern;
    private SettingPreference prefSecurityVibration;
    private SettingPreference prefSecurityLockedDurationTime;
    private SettingPreference prefSecurityModeNormal;
    private SettingPreference prefSecurityModeHidden;
    private SettingPreference prefSecurityModeFloat;
    private SettingPreference prefSecurityDisableStatusBar;
    
	/**
	 * Cached copies of the stored type and mode, refreshed by initSecureLock and read by the
	 * checked-state and visibility methods.
	 */
	private SecurityType securityType;
	private SecurityMode securityMode;
	private SharedPreferences sharedPreferences;
	
	/**
	 * Holds the inflated preference rows; it is kept as a field so a recreated view can clear the
	 * old rows first.
	 */
	private ViewGroup container;

	public SecurityConfigureFragment() {  }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before onViewCreated, which reads it through initSecureLock and the lock timer
        // summary.
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
		return TypefaceLayoutInflaterFactory.from(getActivity(),inflater).inflate(R.layout.setting_container, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		setSettingMenuTitle(view, R.string.setting_menu_security);
        // When the view is recreated, for example after returning from the back stack, the
        // previous container's rows are removed before the preferences are inflated again.
        if (container != null) {
            container.removeAllViews();
        }
        container = (ViewGroup) view.findViewById(R.id.item_list);
		
		// All findSettingPreference lookups below depend on the keys defined in this XML resource.
		settingPreferenceManager.addSettingPreferencesFromResource(R.xml.setting_security);
		settingPreferenceManager.inflateSettingPreferences(container);

        initSecureLock();
		
		// These calls assign every pref field, and onResume dereferences them, so they must finish
		// here before the first onResume.
		setLabel();
		setSecurityType();
		setSecurityMode();
		setSecurityOption();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The values are reread on each resume so the checks match whatever was stored while a
		// sub-screen was shown.
		initSecureLock();
		setSecurityTypeChecked();
		setSecurityModeChecked();
        setSecureItemVisibility();
	}

    /**
     * Shows every row for a secure type and hides every row otherwise, then corrects the
     * exceptions. For example, PIN shows all rows except visible pattern, while NONE shows only
     * the label and the three type rows.
     */
    private void setSecureItemVisibility() {
        if (container != null) {
            boolean isSecure = SecurityType.isSecureType(securityType);
            // Only the container's direct children are toggled, so each preference row must be a
            // direct child.
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                container.getChildAt(i).setVisibility(isSecure ? View.VISIBLE : View.GONE);
            }

            if (isSecure) {
                // The visible pattern option applies only to the pattern type.
                if (SecurityType.PATTERN != securityType) {
                    prefSecurityVisiblePattern.setVisibility(View.GONE);
                }
            } else {
                // Without a secure lock only the type selection stays visible
                prefLabelSecurityType.setVisibility(View.VISIBLE);
                prefSecurityNone.setVisibility(View.VISIBLE);
                prefSecurityPin.setVisibility(View.VISIBLE);
                prefSecurityPattern.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
	public void onPause() {
		super.onPause();
	}
	
	private void setLabel() {
		prefLabelSecurityType = settingPreferenceManager.findSettingPreference(container, "setting_label_security_type");
	}
	
	private void setSecurityType() {
        setOnSecurityNoneChangeListener();
		setOnSecurityPatternChangeListener();
		setOnSecurityPinChangeListener();
	}
	
	private void setSecurityMode() {
        setOnSecurityModeNormalChangeListener();
		setOnSecurityModeFloatChangeListener();
		setOnSecurityModeHiddenChangeListener();
	}
	
	private void setSecurityOption() {
        setOnSecurityLockedDurationTimeChangeListener();
		setOnSecurityVibrationChangeListener();
        setOnSecurityVisiblePatternChangeListener();
        setOnSecurityDisableStatusBarChangeListener();
	}
	
	private void initSecureLock() {
		this.securityType = SecurityUtils.getSecurityType(sharedPreferences);
		this.securityMode = SecurityUtils.getSecurityMode(sharedPreferences);
	}
	
	/**
	 * Sets all three type rows to the same state. Called with false to clear them before exactly
	 * one is checked, which gives radio behaviour.
	 */
	private void setSecurityTypeChecked(boolean checked) {
        prefSecurityNone.setChecked(checked);
		prefSecurityPin.setChecked(checked);
		prefSecurityPattern.setChecked(checked);
	}

    private void setSecurityTypeChecked() {
		setSecurityTypeChecked(false);

		// Any other value, including null, falls through to checking "none".
		if(SecurityType.PIN == securityType) {
			prefSecurityPin.setChecked(true);
		} else if(SecurityType.PATTERN == securityType) {
			prefSecurityPattern.setChecked(true);
        } else {
            prefSecurityNone.setChecked(true);
        }
	}
	
	/**
	 * Clears the checks and the summaries so that only the selected mode shows its description.
	 */
	private void setSecurityModeChecked(boolean checked) {
		prefSecurityModeNormal.setChecked(checked);
		prefSecurityModeFloat.setChecked(checked);
		prefSecurityModeHidden.setChecked(checked);
		
		prefSecurityModeNormal.setSummary("");
		prefSecurityModeFloat.setSummary("");
		prefSecurityModeHidden.setSummary("");
	}
	
	private void setSecurityModeChecked() {
		setSecurityModeChecked(false);
		
		// If the stored mode matches none of the three, every mode row stays unchecked with an
		// empty summary.
		if(SecurityMode.NORMAL == securityMode) {
			prefSecurityModeNormal.setChecked(true);
			prefSecurityModeNormal.setSummary(getString(R.string.setting_menu_security_mode_normal_desc));
		} else if(SecurityMode.FLOAT == securityMode) {
			prefSecurityModeFloat.setChecked(true);
			prefSecurityModeFloat.setSummary(getString(R.string.setting_menu_security_mode_float_desc));
		} else if(SecurityMode.HIDDEN == securityMode) {
			prefSecurityModeHidden.setChecked(true);
			prefSecurityModeHidden.setSummary(getString(R.string.setting_menu_security_mode_hidden_desc));
		}
	}

    private void setOnSecurityNoneChangeListener() {
        prefSecurityNone = settingPreferenceManager.findSettingPreference(container, "setting_security_none");
        prefSecurityNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking an already checked "none" does nothing: nothing is written and no event
                // is fired.
                boolean prevChecked = prefSecurityNone.isChecked();
                if (prevChecked == false) {
                    setSecurityTypeChecked(false);
                    // Sets the check on both the object returned by getSettingPreference() and the
                    // row itself, so the two agree.
                    prefSecurityNone.getSettingPreference().setChecked(true);
                    prefSecurityNone.setChecked(true);

                    updateSecurityType(SecurityType.NONE);
                    sendBroadcastSecuritySettingChanged();
                }
            }
        });
    }
	private void setOnSecurityPinChangeListener() {
		prefSecurityPin = settingPreferenceManager.findSettingPreference(container, "setting_security_pin");
		prefSecurityPin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click always opens the PIN screen, even when PIN is already selected. The
				// stored type changes only in onChanged.
				SecurityPinSettingFragment pinSettingFragment = (SecurityPinSettingFragment) Fragment.instantiate(getActivity(), SecurityPinSettingFragment.class.getName());
				pinSettingFragment.setOnSettingChangeListener(new OnSettingChangeListener() {
					@Override
					public void onChanged() {
						setSecurityTypeChecked(false);
						prefSecurityPin.getSettingPreference().setChecked(true);
						prefSecurityPin.setChecked(true);
			            
						updateSecurityType(SecurityType.PIN);
						sendBroadcastSecuritySettingChanged();
						
						// Returns to this screen by undoing the back-stack entry added in
						// replaceFragment.
						fragmentManager.popBackStack();
					}
					
					@Override
					public void onCancel() {
						// Cancelling leaves the stored type and the check marks unchanged.
						fragmentManager.popBackStack();
					}
				});
				replaceFragment(pinSettingFragment);
			}
		});
	}
	
	private void setOnSecurityPatternChangeListener() {
		prefSecurityPattern = settingPreferenceManager.findSettingPreference(container, "setting_security_pattern");
		prefSecurityPattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works the same way as the PIN flow: the type becomes PATTERN only after the
				// pattern screen reports onChanged.
				SecurityPatternSettingFragment patternSettingFragment = (SecurityPatternSettingFragment) Fragment.instantiate(getActivity(), SecurityPatternSettingFragment.class.getName());
				patternSettingFragment.setOnSettingChangeListener(new OnSettingChangeListener() {
					@Override
					public void onChanged() {
						setSecurityTypeChecked(false);
						prefSecurityPattern.getSettingPreference().setChecked(true);
						prefSecurityPattern.setChecked(true);
			            
						updateSecurityType(SecurityType.PATTERN);
						sendBroadcastSecuritySettingChanged();
						
						fragmentManager.popBackStack();
					}
					
					@Override
					public void onCancel() {
						fragmentManager.popBackStack();
					}
				});
				replaceFragment(patternSettingFragment);
			}
		});
	}
	
    private void setOnSecurityModeNormalChangeListener() {
		prefSecurityModeNormal = settingPreferenceManager.findSettingPreference(container, "setting_security_mode_normal");
		prefSecurityModeNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on an already checked mode is ignored. Otherwise all modes are cleared
				// and this one is checked, given its description, stored, and announced.
				boolean prevChecked = prefSecurityModeNormal.isChecked();
				if(prevChecked == false) {
					setSecurityModeChecked(false);
					prefSecurityModeNormal.setChecked(true);
					prefSecurityModeNormal.setSummary(getString(R.string.setting_menu_security_mode_normal_desc));
					
					updateSecurityMode(SecurityMode.NORMAL);
					sendBroadcastSecuritySettingChanged();
				}
			}
		});
	}
	
	private void setOnSecurityModeFloatChangeListener() {
		prefSecurityModeFloat = settingPreferenceManager.findSettingPreference(container, "setting_security_mode_float");
		prefSecurityModeFloat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean prevChecked = prefSecurityModeFloat.isChecked();
				if(prevChecked == false) {
					setSecurityModeChecked(false);
					prefSecurityModeFloat.setChecked(true);
					prefSecurityModeFloat.setSummary(getString(R.string.setting_menu_security_mode_float_desc));
					
					updateSecurityMode(SecurityMode.FLOAT);
					sendBroadcastSecuritySettingChanged();
				}
			}
		});
	}
	
	private void setOnSecurityModeHiddenChangeListener() {
		prefSecurityModeHidden = settingPreferenceManager.findSettingPreference(container, "setting_security_mode_hidden");
		prefSecurityModeHidden.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean prevChecked = prefSecurityModeHidden.isChecked();
				if(prevChecked == false) {
					setSecurityModeChecked(false);
					prefSecurityModeHidden.setChecked(true);
					prefSecurityModeHidden.setSummary(getString(R.string.setting_menu_security_mode_hidden_desc));
					
					updateSecurityMode(SecurityMode.HIDDEN);
					sendBroadcastSecuritySettingChanged();
				}
			}
		});
	}
	
	private void setOnSecurityVisiblePatternChangeListener() {
		prefSecurityVisiblePattern = settingPreferenceManager.findSettingPreference(container, "setting_security_visible_pattern");
        prefSecurityVisiblePattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the current state and applies it to both the row and its preference
				// object. This listener writes nothing to sharedPreferences directly.
				boolean checked = prefSecurityVisiblePattern.isChecked();
                checked = !checked;

                prefSecurityVisiblePattern.setChecked(checked);
                prefSecurityVisiblePattern.getSettingPreference().setChecked(checked);

				sendBroadcastSecuritySettingChanged();
			}
		});
	}
    private void setOnSecurityLockedDurationTimeChangeListener() {
        prefSecurityLockedDurationTime = settingPreferenceManager.findSettingPreference(container, "setting_security_locked_duration_time");
        prefSecurityLockedDurationTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened through the host activity's replaceSettingFragment, not replaceFragment,
                // so the host must be a LockScreenActivity or the cast throws.
                Fragment securityLockTimerFragment = Fragment.instantiate(getActivity(), SecureLockTimerFragment.class.getName());
                ((LockScreenActivity) getActivity()).replaceSettingFragment(securityLockTimerFragment);
            }
        });

        // The summary is computed only when the view is created. It shows the display text for the
        // stored key (default "0"), or null if the key is not in the key array.
        String lockTimerKey = sharedPreferences.getString("setting_security_locked_duration_time", "0");
        String lockTimerValue = getLockTimerValue(lockTimerKey);
        prefSecurityLockedDurationTime.setTitle(getString(R.string.setting_menu_security_locked_duration_time) + " :");
        prefSecurityLockedDurationTime.setSummary(lockTimerValue);
    }

    private void setOnSecurityVibrationChangeListener() {
		prefSecurityVibration = settingPreferenceManager.findSettingPreference(container, "setting_security_vibration");
        prefSecurityVibration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = prefSecurityVibration.isChecked();
                checked = !checked;

                prefSecurityVibration.setChecked(checked);
                prefSecurityVibration.getSettingPreference().setChecked(checked);

				sendBroadcastSecuritySettingChanged();
			}
		});
	}

	private void setOnSecurityDisableStatusBarChangeListener() {
		prefSecurityDisableStatusBar = settingPreferenceManager.findSettingPreference(container, "setting_security_disable_statusbar");
        prefSecurityDisableStatusBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = prefSecurityDisableStatusBar.isChecked();
                checked = !checked;
                
                prefSecurityDisableStatusBar.setChecked(checked);
                prefSecurityDisableStatusBar.getSettingPreference().setChecked(checked);

				sendBroadcastSecuritySettingChanged();
			}
		});
	}

    private void updateSecurityType(SecurityType securityType) {
		// commit returns false when the write fails. In that case the cached fields and row
		// visibility are left as they were.
		boolean result = sharedPreferences.edit().putString("setting_security_type", securityType.name()).commit();
		
		if(result) {
			initSecureLock();
            setSecureItemVisibility();

            // Switching to a non-secure type removes the stored duration, so later reads fall back
            // to the default "0".
            if (!SecurityType.isSecureType(securityType)) {
                sharedPreferences.edit().remove("setting_security_locked_duration_time").commit();
            }
		}
	}
	private void updateSecurityMode(SecurityMode securityMode) {
		// The result of commit is ignored here, unlike in updateSecurityType.
		sharedPreferences.edit().putString("setting_security_mode", securityMode.name()).commit();
	}

    private void sendBroadcastSecuritySettingChanged(){
		eventManager.fire(new OnThemeSettingChangedEvent(1));
	}
    
    /**
     * Deletes the file at the pattern screen's capture path if it exists and logs whether the
     * delete succeeded. Nothing happens once the fragment has no activity.
     */
    private void cleanPatternCaptureFile() {
    	if( getActivity() != null ) {
	    	String filePath = SecurityPatternSettingFragment.getCaptureFilePath(getActivity());
	    	if( filePath != null ) {
	    		File f = new File(filePath);
	    		if( f != null && f.exists() ) {
	    			boolean answer = f.delete();
	    			Ln.d("delete : %s", answer );
	    		}
	    	}
    	}
    }

    /**
     * Searches the key array linearly and returns the entry at the same index from
     * setting_lock_timer_list_entry, a different array from the one the timer screen displays. For
     * example, a key found at index 2 yields list entry 2. A key that is not found yields null.
     */
    private String getLockTimerValue(String key) {

        int index = -1;
        String[] keySet = getResources().getStringArray(R.array.setting_lock_timer_key);
        for (int i = 0 ; i < keySet.length; i++) {
            if (keySet[i].equals(key)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            return getResources().getStringArray(R.array.setting_lock_timer_list_entry)[index];
        }
        return null;
    }


    /**
     * Adding to the back stack is what lets the PIN and pattern listeners return here with
     * popBackStack.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.setting_fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs every time this fragment's view is torn down.
		cleanPatternCaptureFile();
	}
}
