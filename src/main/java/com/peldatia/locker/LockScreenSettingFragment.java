package com.peldatia.locker;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import roboguice.fragment.RoboFragment;

/**
 * Base of the setting and theme screens shown over the lock screen.
 */
public class LockScreenSettingFragment extends RoboFragment {

    /**
     * The support Fragment of this library has no getContext(); the activity serves.
     */
    public Context getContext() {
        // This is null while the fragment is not attached to an activity.
        return getActivity();
    }

    /**
     * Sets the title text of the setting screen's header.
     */
    protected void setSettingMenuTitle(View root, int titleResId) {
        ((TextView) root.findViewById(R.id.setting_menu_title)).setText(titleResId);
    }

    /**
     * Fired when a setting the lock screen shows has changed. Type 1 is security, 2 the status
     * bar, 3 the transparent status bar, 0 any other change.
     */
    public static class OnThemeSettingChangedEvent {
        /**
         * The type values are 1 security, 2 status bar, 3 transparent status bar, and 0 anything
         * else.
         */
        private final int type;
        private final boolean change;

        public OnThemeSettingChangedEvent() {
            // With no argument the event is type 0, any other change.
            this(0);
        }

        public OnThemeSettingChangedEvent(int type) {
            // change defaults to false.
            this(type, false);
        }

        public OnThemeSettingChangedEvent(int type, boolean change) {
            this.type = type;
            this.change = change;
        }

        public int getType() {
            return type;
        }

        public boolean getChange() {
            return change;
        }
    }
}
