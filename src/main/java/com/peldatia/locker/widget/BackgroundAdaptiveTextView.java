/*
 * Gives a text view a black or white text color that contrasts with whatever is drawn behind it.
 * The text is made transparent at construction, and onFinishInflate registers a global layout
 * listener. adaptToBackground captures the root view's pixels inside this view's rect and passes
 * them to ColorUtils for an average color. A listener then receives that average, fills the view's
 * background with it and sets the contrasting text color. If the capture yields no bitmap, the
 * saved original text color is restored.
 */
package com.peldatia.locker.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.peldatia.locker.util.CaptureUtils;
import com.peldatia.locker.util.ColorUtils;
import com.peldatia.locker.util.LayoutUtils;

import roboguice.util.Ln;

public class BackgroundAdaptiveTextView extends WidgetTextView {


	private int originalTextColor;
	private boolean colorAdaptEnabled = false;

	public BackgroundAdaptiveTextView(Context context) {
		super(context);
		initAdaptive(context,null);
	}

	public BackgroundAdaptiveTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAdaptive(context,attrs);
	}

	public BackgroundAdaptiveTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAdaptive(context, attrs);
	}

	private void initAdaptive(Context context, AttributeSet attrs) {
		colorAdaptEnabled = true;

		if (colorAdaptEnabled) {
			// Saved before hiding the text, so adaptToBackground can restore it when capturing
			// fails.
			originalTextColor = getCurrentTextColor();
			this.setTextColor(getContext().getResources().getColor(android.R.color.transparent)); // 색을 정할 때까지 숨겨놓음.
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (colorAdaptEnabled) {
			getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutCallback(this));
		}

	}

	final void adaptToBackground() {
		final Bitmap backgroundImage = captureBackground();
		if (backgroundImage == null) {
			setTextColor(originalTextColor);
			return;
		}

		ColorUtils.calculateAverageColor(getContext(), backgroundImage, new ColorUtils.CalculatedColorListener() {
			@Override
			public void calculated(Integer averageColor) {
				// Recycled inside the callback, after the average has been computed from the
				// bitmap.
				backgroundImage.recycle();
				adaptToColor(averageColor);
			}
		});
	}

	private void adaptToColor(int averageColor) {
		int invertedColor = getContrastColor(averageColor);
		setBackground(new ColorDrawable(averageColor));
		setTextColor(invertedColor);

		Ln.d("jdoe origianl : " + Integer.toHexString(originalTextColor) + ", average : " + Integer.toHexString(averageColor) + ", invertedColor : " + Integer.toHexString(invertedColor));
	}

	/**
	 * Keeps the input's alpha and picks black above brightness 0.5, white otherwise. For example,
	 * 0x80E0E0E0 with brightness 0.8 gives 0x80000000.
	 */
	private int getContrastColor(int colorIn) {
		int A, R, G, B;
		int alpha = Color.alpha(colorIn);

		double y = ColorUtils.getBrightness(colorIn);

		// luminance that is greater than 0.5 is bright colors
		if (y > 0.5) {
			R = 0;
			G = 0;
			B = 0;
			A = alpha;
			return Color.argb(A, R, G, B); // color is light
				
		} else {
			R = 255;
			G = 255;
			B = 255;
			A = alpha;
			return Color.argb(A, R, G, B); // color is dark
		}
	}

	private Bitmap captureBackground() {
		// Finds this view's rect relative to the root, so the capture covers only the pixels
		// behind it.
		Rect captureRect = LayoutUtils.getRectPositionFrom((ViewGroup)this.getRootView(), this);
		return CaptureUtils.capture(this.getRootView(), captureRect);
	}
}
