package com.peldatia.locker.widget.security;

/**
 * A layout holding the secure input, telling its listener when the input unlocks.
 */
public interface SecurityLayoutHandler {

    void setOnAuthorizedListener(OnAuthorizedListener onAuthorizedListener);

    /**
     * Implemented by the owner of the layout to hear of a successful unlock.
     */
    interface OnAuthorizedListener {
        void onSecurityUnlock();
    }
}
