/*
 * Background made of two stacked full-size, center-cropped image views: a blur image and the
 * original image. showBlur and showOriginal switch between them by fading the original view out or
 * in over 400 ms. The alpha setters set each view's image alpha directly. buildOriginalCapture
 * snapshots the original view after a layout pass and caches the bitmap until the view is
 * detached. All touches are intercepted here, so the child image views never receive them.
 */
package com.peldatia.locker.widget.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.peldatia.locker.util.CaptureUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Wallpaper extends BackgroundLayout {
	private final static String TAG = "Wallpaper";

	private Handler handler = new Handler();

	private Bitmap capturedOriginal;
	private ImageView originalView;
	private DisplayImageOptions photoDisplayOptions;
	private ImageView blurView;

	public Wallpaper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Wallpaper(Context context) {
		this(context, null);
	}

	public Wallpaper(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void initialized(Context context) {
		blurView = new ImageView(getContext());
		blurView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		blurView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(blurView);
		// originalView is added after blurView, so in default child order it draws on top; hiding
		// it is what reveals the blur image.
		originalView = new ImageView(getContext());
		originalView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		originalView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(originalView);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Resets image alpha to opaque and drops both bitmaps and the cached capture, so a later
		// buildOriginalCapture takes a fresh snapshot.
		originalView.setAlpha(255);
		originalView.setImageBitmap(null);
		blurView.setImageBitmap(null);
		capturedOriginal = null;
	}

	@Override
	public void reloadPhotos() {

        /*
         * 이미지를 다시 로딩하지 않고 invalidate 하도록 처리한다.
         */
        invalidate();

        // 원본 이미지가 보여지도록 처리한다.
        showOriginal();
	}

	@Override
	public void showOriginal() {
		// Fades in only when the view is not already visible, so repeated calls do not restart the
		// fade.
		if (originalView.getVisibility() != View.VISIBLE) {
			Animation ani = new AlphaAnimation(0f, 1f);
			ani.setDuration(400);
			ani.setInterpolator(new AccelerateDecelerateInterpolator());
			originalView.setVisibility(VISIBLE);
			originalView.startAnimation(ani);
		}
	}

	@Override
	public void showBlur() {
		// Skipped when the original is already hidden; the end listener applies INVISIBLE again
		// once the fade finishes.
		if (originalView.getVisibility() == View.VISIBLE) {
			Animation ani = new AlphaAnimation(1f, 0f);
			ani.setDuration(400);
			ani.setInterpolator(new AccelerateDecelerateInterpolator());
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					originalView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			// Hidden as the fade starts (the running fade still draws it), so a showOriginal
			// during the fade sees INVISIBLE and fades it back in.
			originalView.setVisibility(View.INVISIBLE);
			originalView.startAnimation(ani);
		}
	}

	@Override
    public void setOriginalImage(Drawable image) {
        originalView.setImageDrawable(image);
    }

	@Override
	public void setBlurImage(Bitmap image) {
		blurView.setImageBitmap(image);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Consumes every touch at this level, so the image views never see them.
		return true;
	}

	@Override
	public void setBlurAlpha(float alpha) {
		// Maps 0..1 to ImageView image alpha 0..255 with truncation: 0.5 gives 127.
		blurView.setAlpha((int) (255f * alpha));
	}

	@Override
	public void setOriginalAlpha(float alpha) {
		originalView.setAlpha((int) (255f * alpha));
	}

	@Override
	public void buildOriginalCapture(final CaptureListener listener) {
		// The cached capture is returned at once only when a listener is given; otherwise a
		// one-shot layout listener recaptures, even when the listener is null.
		if (capturedOriginal != null && listener != null)
			listener.captured(capturedOriginal);
		else

			originalView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Runs after the next layout so the view has its size; with no drawable, the
					// cached capture becomes null.
					capturedOriginal = originalView.getDrawable() == null ? null : CaptureUtils.capture(originalView);
					if (listener != null)
						listener.captured(capturedOriginal);
					ViewTreeObserver obs = originalView.getViewTreeObserver();
					// removeOnGlobalLayoutListener exists from API 16 on, and older releases use
					// the deprecated name; removing the listener keeps this a one-time capture.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeGlobalOnLayoutListener(this);
					} else {
						obs.removeOnGlobalLayoutListener(this);
					}
				}
			});
	}
}
