/*
 * Base for the fragments that take a PIN or a pattern, either on a settings screen or on the lock
 * screen itself. prepareCreateView must run before inflateLayout, findViewFromTheme, isCorrect or
 * getSharedPreferences, because it fills the preferences and the inflater that those members read.
 * viewType decides which inflater is built: lock-screen input inflates through the theme package's
 * context, and anything else uses the host activity's inflater with typeface handling. isCorrect
 * checks a candidate by encrypting it and comparing it with the value stored under the security
 * type's name.
 */
package com.peldatia.locker.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldatia.locker.theme.ThemeLayoutInflaterFactory;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeResource;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.CryptoUtils;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.util.Ln;

/**
 * 잠금설정 입력을 수행하는 fragment
 */
public abstract class SecurityCheckFragment extends RoboFragment {

    /**
     * Bundle key for viewType. It is read from the fragment arguments and written to and read from
     * the saved instance state.
     */
    public static final String PARAM_VIEW_TYPE = "viewType";
    public static final int PATTERN_MIN_COUNT = 4;

    public static final int VIEW_TYPE_SETTINGS = 1;  // 설정 패턴, 비밀번호 입력
    public static final int VIEW_TYPE_USER_FRONT = 2;  // 잠금해제 패턴, 비밀번호 입력

    protected OnSecureInputListener onSecureInputListener;
    protected TextView inputTitle;

    @Inject
    private ThemeManager themeManager;

    /**
     * Stays 0 when neither saved state nor arguments supply it. Any value other than
     * VIEW_TYPE_USER_FRONT, including 0, takes the settings inflater branch.
     */
    protected int viewType;
    private SharedPreferences sharedPreferences;
    /*for theme*/
    private LayoutInflater layoutInflater;

    /**
     * set secure input listener
     *
     * @param onSecureInputListener OnSecureInputListener
     */
    public void setOnSecureInputListener(final OnSecureInputListener onSecureInputListener) {
        this.onSecureInputListener = onSecureInputListener;
    }

    /**
     * on wrong input
     *
     * @param errorMessageResId string resource shown as the input title
     */
    public abstract void handleWrongInput(int errorMessageResId);

    /**
     * save instance state
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_VIEW_TYPE, viewType);
    }

    /**
     * setup view params
     *
     * @param inflater  LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     */
    protected void prepareCreateView(final LayoutInflater inflater,
                                        final ViewGroup container, final Bundle savedInstanceState) {
        // isCorrect and getSharedPreferences read this field, so both see null until this method
        // has run.
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());

        // Saved state wins over arguments, so a recreated fragment keeps the type that
        // onSaveInstanceState wrote, even if its arguments say otherwise.
        if (savedInstanceState != null) {
            viewType = savedInstanceState.getInt(PARAM_VIEW_TYPE);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                viewType = bundle.getInt(PARAM_VIEW_TYPE);
            }
        }

        Context context = themeManager.getThemeResources().getPackageContext();
        // Lock-screen input inflates through the theme package's context, and the factory is given
        // both the activity and that context. Views built this way carry the theme package's ids,
        // which findViewFromTheme looks up by name.
        if (viewType == VIEW_TYPE_USER_FRONT) {
            this.layoutInflater = LayoutInflater.from(context);
            layoutInflater.setFactory(new ThemeLayoutInflaterFactory(getActivity(), context));
        } else {
            // Settings screens inflate from the activity's own inflater, wrapped so that typefaces
            // are applied.
            this.layoutInflater = TypefaceLayoutInflaterFactory.from(getActivity(), inflater);
        }
    }

    /**
     * Looks up the id by name inside the theme package, not the app's own R, so the view should
     * come from inflateLayout. The cast is unchecked: a caller asking for the wrong view class
     * gets a ClassCastException where the result is assigned.
     */
    public final <T extends View> T findViewFromTheme(final View view, final String idName) {
        final ThemeResource themeResources = themeManager.getThemeResources();
        final int resId = themeResources.getResources().getIdentifier(idName, "id", themeResources.getPackageName());
        return (T) view.findViewById(resId);
    }

    /**
     * inflate layout with theme
     *
     * @param layoutName String
     * @return resource from theme package
     */
    protected View inflateLayout(final String layoutName) {
        Log.d("Tag", "리소스 패키지 " + themeManager.getThemeResources().getPackageName());
        final ThemeResource themeResources = themeManager.getThemeResources();
        // Looks up the layout by name in the theme package. getIdentifier returns 0 when the name
        // is not found there.
        final int layoutResId = themeResources.getResources().getIdentifier(layoutName, "layout", themeResources.getPackageName());
        Log.d("Tag", "리소스 layoutResId " + layoutResId);
        // The layout is inflated with no parent, so its root layout params are not applied and the
        // caller must attach the view itself.
        return layoutInflater.inflate(layoutResId, null, false);
    }

    /**
     * set input title
     *
     * @param inputTitle String
     */
    public void setInputTitle(final String inputTitle) {
        // Subclasses set the inputTitle field. Until they do, this call does nothing.
        if (this.inputTitle != null) {
            this.inputTitle.setText(inputTitle);
        }
    }

    /**
     * compare password
     *
     * @param inputPassword input password
     * @param securityType input security type
     * @return is equal
     */
    public boolean isCorrect(final String inputPassword, final SecurityType securityType) {
        try {
            // The stored value is keyed by the enum's name, for example "PIN" or "PATTERN". With
            // nothing stored under that key the result is false.
            String storedPassword = sharedPreferences.getString(securityType.name(), null);
            if (storedPassword != null) {
                if (storedPassword.equals(CryptoUtils.encryptPin(getActivity(), inputPassword))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the encryption, is logged and counted as a
            // wrong input rather than passed on.
            Ln.e(e);
        }
        return false;
    }

    /**
     * get shared preferences
     * @return SharedPreferences
     */
    protected SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }
}
