package com.peldatia.locker.widget.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.peldatia.locker.widget.WidgetFrameLayout;

/**
 * Lock-screen background showing the original image over its blurred copy.
 */
public abstract class BackgroundLayout extends WidgetFrameLayout {

	public BackgroundLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract void reloadPhotos();

	public abstract void showOriginal();

	public abstract void showBlur();

	public abstract void setOriginalImage(Drawable image);

	public abstract void setBlurImage(Bitmap image);

	/**
	 * The two layers have separate alphas, so a cross-fade sets both.
	 */
	public abstract void setBlurAlpha(float alpha);

	public abstract void setOriginalAlpha(float alpha);

	/**
	 * Captures the original image as shown and hands it to the listener.
	 */
	public abstract void buildOriginalCapture(CaptureListener listener);

	public interface CaptureListener {
		void captured(Bitmap captured);
	}
}
