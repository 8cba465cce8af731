package com.peldatia.locker.widget;

import android.view.ViewTreeObserver;

/**
 * Lets a BackgroundAdaptiveTextView adapt to its background once, after its first layout.
 */
public class GlobalLayoutCallback implements ViewTreeObserver.OnGlobalLayoutListener {

	private final BackgroundAdaptiveTextView view;

	public GlobalLayoutCallback(BackgroundAdaptiveTextView view) {
		this.view = view;
	}

	@Override
	public void onGlobalLayout() {
		// The listener is removed first, so layouts caused by adaptToBackground do not call it
		// again.
		view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		view.adaptToBackground();
	}
}
