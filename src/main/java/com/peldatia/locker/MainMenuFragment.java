/*
 * Shows the settings main menu and enables its wallpaper, widget and shortcut buttons according to
 * which widget groups the current theme's container holds. All three buttons are first disabled
 * and their icons dimmed. Each one is then restored if its group key is present. The shortcut
 * button stays clickable even when its group is absent: its text is faded and tapping it opens a
 * dialog pointing to the theme shop. After the first layout pass the fragment opens the theme shop
 * coach fragment once.
 */
package com.peldatia.locker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.peldatia.locker.setting.AlertFragmentDialog;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeWidgetManager;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.widget.WidgetContainer;
import com.google.inject.Inject;

/**
 * 락커 메인메뉴로 원하지 않는 버튼에 대해서는 alpha값을 줄인다.
 */
public class MainMenuFragment extends LockScreenSettingFragment {

    /**
     * Alpha on a 0–255 scale; 60 leaves icons about 24% opaque (60 / 255 ≈ 0.235).
     */
    private static final int BUTTON_DISABLED = 60;
    private static final int BUTTON_ENABLED = 255; // same as Alpha value

    public static final int ANI_ENTER = R.anim.setting_main_enter;
    public static final int ANI_POP_EXIT = R.anim.setting_main_pop_exit;
    public static final int ANI_EXIT = R.anim.setting_main_exit;
    public static final int ANI_POP_ENTER = R.anim.setting_main_pop_enter;


    /**
     * Supplies the current theme's package context, from which the widget container is looked up.
     */
    @Inject ThemeManager themeManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Not attached to the container (false) because the fragment manager adds the returned
        // view itself.
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.main_menu, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        enableButtons(view);

        ViewTreeObserver watcher = view.getViewTreeObserver();
        // The listener removes itself after its first call, so the coach fragment is opened once
        // per created view rather than on every layout pass.
        watcher.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                final CoachFragment mainCoachFragment = new CoachFragment(CoachFragment.CoachType.COACH_THEMESHOP);
                // Skipped when the fragment is detached or the activity is finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((LockScreenActivity) getActivity()).openCoachFragment(mainCoachFragment);
                }
                // Fetched again because the observer captured earlier may no longer be alive by
                // the time layout happens.
                ViewTreeObserver watcher = view.getViewTreeObserver();

                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    watcher.removeOnGlobalLayoutListener(this);
                } else {
                    watcher.removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    private void enableButtons(View view) {
        if (view == null) {
            return;
        }
        Button wallpaperBtn = (Button) view.findViewById(R.id.wallpaper_button);
        Button widgetBtn = (Button) view.findViewById(R.id.widgets_button);
        final Button shortcutBtn = (Button) view.findViewById(R.id.shortcut_button);

        // Every button starts disabled and dimmed; each is restored below only if its group key is
        // in the theme container.
        wallpaperBtn.setEnabled(false);
        widgetBtn.setEnabled(false);
        shortcutBtn.setEnabled(false);
        Context context = getActivity();

        setOpacityButtons(BUTTON_DISABLED, wallpaperBtn, widgetBtn, shortcutBtn);
        WidgetContainer container = ThemeWidgetManager.getInstance().getThemeWidgetContainer(context, themeManager.getThemeResources().getPackageContext());
        if (container.containsKey(getString(R.string.widget_group_key_background))) {
            wallpaperBtn.setEnabled(true);
            setOpacityButtons(BUTTON_ENABLED, wallpaperBtn);
        }

        if (container.containsKey(getString(R.string.widget_group_key_widget))) {
            widgetBtn.setEnabled(true);
            setOpacityButtons(BUTTON_ENABLED, widgetBtn);
        }

        // In both branches the shortcut button ends up enabled. When its group is missing, the
        // icon stays dimmed, the text is faded to alpha 60 and the click opens a dialog instead.
        if (container.containsKey(getString(R.string.widget_group_key_shortcut))) {
            shortcutBtn.setEnabled(true);
            setOpacityButtons(BUTTON_ENABLED, shortcutBtn);
        } else {
            shortcutBtn.setEnabled(true);
            shortcutBtn.setTextColor(shortcutBtn.getTextColors().withAlpha(BUTTON_DISABLED).getDefaultColor());
            shortcutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertFragmentDialog.Builder dialogBuilder = new AlertFragmentDialog.Builder(getFragmentManager());
                    dialogBuilder.setMessage(R.string.main_menu_disabled_shortcut_msg);
                    // Not cancelable, so only the theme shop or close button dismisses it.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.button_go_themeshop, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((LockScreenActivity) getActivity()).onThemeShopClick(v);
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.button_close, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogBuilder.dismiss();
                        }
                    });

                    dialogBuilder.show();
                }
            });
        }

    }

    /**
     * Changes only the first non-null compound drawable of each button, not its text.
     */
    private void setOpacityButtons(int opacity, Button... buttons) {
        for (Button b : buttons) {
            Drawable cd = getCompoundDrawable(b.getCompoundDrawables());
            if (cd != null) {
                cd.setAlpha(opacity);
            }
        }
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom in that order; the first non-null
     * one wins, or null if all are null.
     */
    private Drawable getCompoundDrawable(Drawable[] compoundDrawables) {
        if (compoundDrawables != null) {
            for (Drawable d : compoundDrawables) {
                if (d != null) {
                    return d;
                }
            }
        }
        return null;
    }


}
