/*
 * Decides whether the secure input container is shown. When a PIN or pattern lock applies and the
 * user is not yet authorized, it puts a new PinCheckFragment or PatternCheckFragment into the
 * container under TAG_SECURITY_LOCK. setSecureInputLayout has to come first, because
 * setEnableSecureInput does nothing without a layout; setEnableSecureInput then stores the
 * securityType that attach and the fragment checks read later. Each fragment listener finds the
 * attached fragment by tag, checks the input against securityType, and on success calls the
 * layout's unlock listener.
 */
package com.peldatia.locker.security;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.peldatia.locker.R;
import com.peldatia.locker.widget.security.SecureInputLayout;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

/**
 * PIN, PATTERN 번호 입력시 키패드 및 번호들을 정의, 컨트롤한다. <br/>
 * 1. 잠금이 on 되어있다면 secureInputLayout view의 visibility를 해제해준다. <br/>
 * 2. 성공 이벤트 식별을 위해 onSecurityUnlockListener를 secureInputLayout에 등록해서 delegate 한다. <br/>
 * 3. secureInputLayout visible / gone 여부를 결정한다.
 */
@ContextSingleton
public class SecureInputManager {
    /**
     * The same tag is used to add the check fragment and to find it again from the listeners and
     * clearInput.
     */
    public static final String TAG_SECURITY_LOCK = "security_lock";

    @Inject
    private Context context;

    @Inject
    private FragmentManager fragmentManager;

    private SecureInputLayout secureInputLayout; // 속성 view
    private SecurityType securityType; // security type
    /**
     * The visibility the layout had when it was handed in; it is restored before each show or hide
     * decision.
     */
    private int defaultVisibility = View.VISIBLE;

    /**
     * 보안잠금 설정 UI를 컨트롤한다. (visiblity등)
     */
    public void setSecureInputLayout(SecureInputLayout secureInputLayout) {
        this.secureInputLayout = secureInputLayout;

        // A null layout is stored as well, and setEnableSecureInput then does nothing until a real
        // layout is set.
        if (secureInputLayout != null) {
            // view initialized view 의 visibility default값을 가져와서 보안설정이 off됬을때 default visibility를 적용
            defaultVisibility = secureInputLayout.getVisibility();
        }
    }

    /**
     * 보안 입력 처리 (PIN/PATTER)
     */
    public void setEnableSecureInput(SecurityType securityType, boolean authorized) {
        if (secureInputLayout != null) {
            this.securityType = securityType;

            // default visibility 적용
            if (defaultVisibility != secureInputLayout.getVisibility()) {
                secureInputLayout.setVisibility(defaultVisibility);
            }

            // 보안설정이 on 되어있고 보안설정이 pin/pattern 일 경우
            if (securityType != null && SecurityType.isSecureType(securityType) && !authorized) {
                // The tag records the state chosen here: TRUE while secure input is required,
                // FALSE otherwise.
                secureInputLayout.setTag(Boolean.TRUE);

                // A layout whose default is gone or invisible is shown while secure input is on.
                if (secureInputLayout.getVisibility() != View.VISIBLE) {
                    secureInputLayout.setVisibility(View.VISIBLE);
                }

                // A fragment is attached only to an empty container, so repeated calls keep the
                // existing fragment and its partial input.
                if (secureInputLayout.getChildCount() == 0) {
                    attach(secureInputLayout.getId());
                }
            } else {
                secureInputLayout.setTag(Boolean.FALSE);

                // default visibility 적용
                int visibility = defaultVisibility == View.INVISIBLE ? defaultVisibility : View.GONE;
                if (visibility != secureInputLayout.getVisibility()) {
                    secureInputLayout.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * attach container 에 pin/pattern fragment를 실행시킨다. <br/> {@link
     * com.peldatia.locker.widget.security.SecureInputLayout }
     *
     * @param containerId attach container id
     */
    public void attach(int containerId) {
        // A new fragment is built for PIN or PATTERN. For any other type, the fragment already
        // under the tag is used, and nothing is attached if there is none.
        Fragment securityFragment = getSecurityFragment(true);

        if (securityFragment != null && context != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // replace removes whatever fragment is in the container, so only one check fragment
            // lives there.
            ft.replace(containerId, securityFragment, TAG_SECURITY_LOCK);
            // commitAllowingStateLoss lets this run after the activity has saved its state; the
            // transaction may then be missing after a restore.
            ft.commitAllowingStateLoss();
        }
    }

    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        // Both check fragments open in the user-front view type, so the pattern view follows the
        // visible-pattern preference.
        bundle.putInt("viewType", SecurityCheckFragment.VIEW_TYPE_USER_FRONT);
        return bundle;
    }

    private PinCheckFragment getSecurityPinCheckFragment() {
        PinCheckFragment pinCheckFragment = (PinCheckFragment) Fragment.instantiate(context, PinCheckFragment.class.getName(), getBundle());

        pinCheckFragment.setOnSecureInputListener(new OnSecureInputListener() {
            @Override
            public void onInputCompleted(String pin) {
                // The fragment is looked up by tag, so the check runs on whichever fragment is
                // attached now.
                PinCheckFragment fragment = (PinCheckFragment) fragmentManager.findFragmentByTag(TAG_SECURITY_LOCK);
                if (fragment.isCorrect(pin, securityType)) {
                    if (secureInputLayout != null && secureInputLayout.getOnSecurityUnlockListener() != null) {
                        secureInputLayout.getOnSecurityUnlockListener().onSecurityUnlock();
                    }
                } else {
                    // A wrong PIN clears the boxes, shakes them, vibrates when allowed, and shows
                    // pin_input_title_text as the message.
                    fragment.handleWrongInput(R.string.pin_input_title_text);
                }
            }

            @Override
            public void onInputCanceled() {
                // Cancel comes from the cancel key or after an input error, and it empties the PIN
                // boxes at once.
                clearInput();
            }
        });

        return pinCheckFragment;
    }

    private PatternCheckFragment getSecurityPatternCheckFragment() {
        PatternCheckFragment patternCheckFragment = (PatternCheckFragment) Fragment.instantiate(context, PatternCheckFragment.class.getName(), getBundle());

        patternCheckFragment.setOnSecureInputListener(new OnSecureInputListener() {
            @Override
            public void onInputCompleted(String pattern) {
                PatternCheckFragment fragment = (PatternCheckFragment) fragmentManager.findFragmentByTag(TAG_SECURITY_LOCK);
                if (fragment.isCorrect(pattern, securityType)) {
                    // Unlike the PIN path, a correct pattern is first drawn in Correct mode before
                    // the unlock listener runs.
                    fragment.handleCorrectInput();
                    if (secureInputLayout != null && secureInputLayout.getOnSecurityUnlockListener() != null) {
                        secureInputLayout.getOnSecurityUnlockListener().onSecurityUnlock();
                    }
                } else {
                    // A wrong pattern shows the retry text and is cleared one second later.
                    fragment.handleWrongInput(R.string.pattern_input_retry_text);
                }
            }

            @Override
            public void onInputCanceled() {

            }
        });

        return patternCheckFragment;
    }

    private Fragment getSecurityFragment(boolean isNew) {
        Fragment fragment = null;

        // Without an injected FragmentManager there is neither a lookup nor a new fragment.
        if (fragmentManager == null) {
            return null;
        }

        fragment = fragmentManager.findFragmentByTag(TAG_SECURITY_LOCK);
        // With isNew, a new fragment replaces the looked-up one only for PIN or PATTERN. Otherwise
        // the tagged fragment, possibly null, is returned.
        if (isNew) {
            if (securityType == SecurityType.PIN) {
                fragment = getSecurityPinCheckFragment();
            } else if (securityType == SecurityType.PATTERN) {
                fragment = getSecurityPatternCheckFragment();
            }
        }
        return fragment;
    }

    public void clearInput() {
        Fragment fragment = getSecurityFragment(false);
        // Acts only while securityType is a secure type. A PIN is cleared at once, without the 100
        // ms delay, and a pattern is cleared along with its title.
        if (fragment != null && SecurityType.isSecureType(securityType)) {
            if (fragment instanceof PinCheckFragment) {
                ((PinCheckFragment) fragment).clearPinInputBox(false);
            } else if (fragment instanceof PatternCheckFragment) {
                ((PatternCheckFragment) fragment).clearPattern();
            }
        }
    }
}
