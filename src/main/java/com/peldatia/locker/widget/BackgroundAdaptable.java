/*
 * Contract for views that switch their look between bright and dark backgrounds.
 */
package com.peldatia.locker.widget;

public interface BackgroundAdaptable {
    public boolean isBackgroundAdaptive();

    public boolean isParentBackgroundAdaptive();

    public void adaptToBackground(boolean isBrightBg);
}
