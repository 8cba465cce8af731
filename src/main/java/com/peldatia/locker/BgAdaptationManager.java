package com.peldatia.locker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.util.ColorUtils;
import com.peldatia.locker.util.LayoutUtils;
import com.peldatia.locker.widget.BackgroundAdaptable;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContextSingleton;

/**
 * Tells background-adaptive views and the menu button whether the captured wallpaper under them is
 * bright. Each view's rectangle is taken once and kept until cleared, so views that move later
 * (unlock animations) are still judged at their resting place.
 */
@ContextSingleton
public class BgAdaptationManager {

	/**
	 * Rectangles are keyed by the view instance itself. They stay until clearBgAdaptiveRectMap, so
	 * clear the map whenever the layout is rebuilt or views are replaced.
	 */
	private Map<View, Rect> bgAdaptiveRectMap = new HashMap<View, Rect>();
	private Bitmap capturedBackground;

	public void clearBgAdaptiveRectMap() {
		bgAdaptiveRectMap.clear();
	}

	public void clearCapturedBackground() {
		capturedBackground = null;
	}

	/**
	 * A null capture (no wallpaper drawable) adapts nothing.
	 */
	public void registerBgAdaptation(Context context, ThemeManager themeManager, ViewGroup themeLayout, Bitmap captured) {
		// The capture is replaced even when null, so a later menu button call adapts nothing until
		// a new capture arrives.
		capturedBackground = captured;
		if (captured != null) {
			registerAdaptableViews(context, themeLayout, themeLayout);
		}
	}

	/**
	 * Uses the capture given to registerBgAdaptation. The button is selected on a dark background,
	 * like the widgets' adaptive drawables.
	 */
	public void registerMenuButtonBgAdaptation(Context context, ViewGroup root, final ImageView button) {
		judgeBrightness(context, root, button, new ColorUtils.CalculatedBrightnessListener() {
			@Override
			public void calculated(Boolean mostBrightBackground) {
				if (mostBrightBackground != null) {
					// A null result means no judgement was made, so the button keeps its current
					// state.
					button.setSelected(!mostBrightBackground);
				}
			}
		});
	}

	private void registerAdaptableViews(Context context, ViewGroup themeLayout, ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof BackgroundAdaptable && ((BackgroundAdaptable) child).isBackgroundAdaptive()) {
				final BackgroundAdaptable adaptable = (BackgroundAdaptable) child;
				// A view marked parent_background_adaptive is judged by its parent's area.
				View area = adaptable.isParentBackgroundAdaptive() ? parent : child;
				judgeBrightness(context, themeLayout, area, new ColorUtils.CalculatedBrightnessListener() {
					@Override
					public void calculated(Boolean mostBrightBackground) {
						if (mostBrightBackground != null) {
							adaptable.adaptToBackground(mostBrightBackground);
						}
					}
				});
			}
			// Adaptive groups are still searched, so adaptive views nested inside them are found
			// too.
			if (child instanceof ViewGroup) {
				registerAdaptableViews(context, themeLayout, (ViewGroup) child);
			}
		}
	}

	/**
	 * Crops the capture to the view's kept rectangle (taken relative to base) and has ColorUtils
	 * judge it. Views without a size or outside the capture are skipped.
	 */
	private void judgeBrightness(Context context, ViewGroup base, View view, ColorUtils.CalculatedBrightnessListener listener) {
		if (capturedBackground == null) {
			return;
		}
		// A kept rectangle wins over the view's current place. This is how a view that has moved
		// is still judged at its first position.
		Rect rect = bgAdaptiveRectMap.get(view);
		if (rect == null) {
			rect = LayoutUtils.getRectPositionFrom(base, view);
			// An empty or missing rectangle is not kept, so a view measured later is tried again
			// on the next call.
			if (rect == null || rect.isEmpty()) {
				return;
			}
			bgAdaptiveRectMap.put(view, rect);
		}
		// Rect.intersect changes its receiver in place. The copy keeps the stored rectangle from
		// being clipped to this capture's size.
		Rect area = new Rect(rect);
		// A rectangle partly outside is clipped to the overlap. For example, (900,100,1200,200) on
		// a 1080 wide capture becomes (900,100,1080,200). No overlap at all skips the view.
		if (!area.intersect(0, 0, capturedBackground.getWidth(), capturedBackground.getHeight())) {
			return;
		}
		ColorUtils.calculateBrightness(context, Bitmap.createBitmap(capturedBackground, area.left, area.top, area.width(), area.height()), listener);
	}
}
