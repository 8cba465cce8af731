/*
 * Base for unlock screens that tracks a four-value lock state and reports changes to an
 * OnLockStateChangedListener. Each do method sets lockState at once and posts the listener call to
 * the handler. Callers therefore see the new state immediately, while the listener hears of it on
 * a later turn of the handler's looper, in the order the calls were made. Subclasses supply the
 * secure input view, launch icons and forced lock and unlock. They may override onUnlock and
 * onLaunchIcon, which run synchronously before the post.
 */
package com.peldatia.locker.widget.unlock;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LayoutAnimationController;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.WidgetFrameLayout;

import roboguice.util.Ln;

public abstract class UnlockLayout extends WidgetFrameLayout {
    /**
     * Built from the dimmColor attribute when it is present; otherwise null, so code using it must
     * check.
     */
    protected ColorDrawable dimmDrawable;

    public static final int STATE_LOCKED = 0;
    public static final int STATE_UNLOCKING = 1;
    public static final int STATE_UNLOCKED = 2;
    public static final int STATE_LOCKING = 3;
    protected static final String ATTR_DIMMING_COLOR = "dimmColor";
    /**
     * Holds one of the four STATE constants and starts as STATE_LOCKED.
     */
    protected int lockState;

    /**
     * Created at field initialization, so it is tied to the Looper of the thread that constructs
     * the view, and every listener call runs there.
     */
    protected Handler handler = new Handler();
    private Vibrator vibrator;
    protected OnLockStateChangedListener onLockStateChangedListener;
    private int mOffsetBottom;
    private int mOffsetTop;
    /**
     * A flag for subclasses; nothing in this class reads it.
     */
    protected boolean fastAnimationEnabled = false;

    public UnlockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lockState = STATE_LOCKED;

        init(context, attrs);
    }

    public UnlockLayout(Context context) {
        this(context, null);
    }

    public UnlockLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        if(attrs != null) {
            String dimmingColor = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_DIMMING_COLOR);
            if(dimmingColor != null) {
                this.dimmDrawable = new ColorDrawable(ResourcesUtil.getColor(context, dimmingColor));
            }
        }

        // In the layout editor no vibrator is fetched, which leaves it null and makes vibrate a
        // no-op.
        if (!isInEditMode()) {
	        vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
	
	        lockState = STATE_LOCKED;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The offsets are only stored here, for subclasses to read through the getters; requestLayout
     * makes a new layout pass pick them up.
     */
    public void setForegroundOffset(int offsetTop, int offsetBottom) {
        mOffsetTop = offsetTop;
        mOffsetBottom = offsetBottom;
        requestLayout();
    }

    public int getOffsetTop() {
        return mOffsetTop;
    }

    public int getOffsetBottom() {
        return mOffsetBottom;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    protected void vibrate(long milliseconds) {
        if(vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    public abstract View getSecureInput();

    public void setOnLockStateChangedListener(OnLockStateChangedListener onLockStateChangedListener) {
        this.onLockStateChangedListener = onLockStateChangedListener;
    }

    protected void doUnlock() {
        lockState = STATE_UNLOCKED;
        Ln.d("lockState : onUnlocked");
        onUnlock();
        // The runnable reads the listener field when it runs, not when it is posted, so a listener
        // set in between gets the event. If doUnlock is followed by doLock in the same turn,
        // lockState is already STATE_LOCKED when onUnlocked arrives, and onLocked follows.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(onLockStateChangedListener != null) {
                    onLockStateChangedListener.onUnlocked();
                }
            }
        });
    }

    /**
     * Unlocks like doUnlock but tells the listener which icon was chosen; iconPos is passed
     * through unchanged.
     */
    protected void doLaunchIcon(final int iconPos) {
        lockState = STATE_UNLOCKED;
        Ln.d("lockState : onUnlocked(launch app)");
        onLaunchIcon(iconPos);
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(onLockStateChangedListener != null) {
                    onLockStateChangedListener.onUnlockedWithIcon(iconPos);
                }
            }
        });
    }

    protected void doLock() {
        lockState = STATE_LOCKED;
        Ln.d("lockState : onLocked");
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(onLockStateChangedListener != null) {
                    onLockStateChangedListener.onLocked();
                }
            }
        });
    }

    protected void doStartUnlocking() {
        lockState = STATE_UNLOCKING;
        Ln.d("lockState : onStartUnlocking");
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(onLockStateChangedListener != null) {
                    onLockStateChangedListener.onStartUnlocking();
                }
            }
        });
    }

    protected void doStartLocking() {
        lockState = STATE_LOCKING;
        Ln.d("lockState : onStartLocking");
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(onLockStateChangedListener != null) {
                    onLockStateChangedListener.onStartLocking();
                }
            }
        });
    }

    /**
     * Always posts onLocked, even when the state is already STATE_LOCKED.
     */
    public void reset() {
        doLock();
    }

    public int getLockState() {
        return lockState;
    }

    public boolean isLockedState() {
        return lockState == STATE_LOCKED;
    }

    public boolean isUnlockedState() {
        return lockState == STATE_UNLOCKED;
    }

    public boolean isLockingState() {
        return lockState == STATE_LOCKING;
    }

    public boolean isUnlockingState() {
        return lockState == STATE_UNLOCKING;
    }

    public static interface OnLockStateChangedListener {
        void onLocked();

        void onUnlocked();

        void onUnlockedWithIcon(int iconPos);

        void onStartUnlocking();

        void onStartLocking();
    }

    protected void onUnlock() {

    }

    protected void onLaunchIcon(int iconPos) {

    }

    /**
     * Returns the icon's index among this layout's direct children, or -1 if it is not one of
     * them.
     */
    protected int indexOfLaunchIcon(View icon) {
        return indexOfChild(icon);
    }

    public abstract void addLaunchIcon(int iconPos, Drawable drawable);

    public abstract void clearLaunchIcons();

    public abstract void forceUnlock();

    public abstract void forceLock();

    public abstract void setContentLayoutAnimation(LayoutAnimationController animation);

    public boolean isFastAnimationEnabled() {
        return fastAnimationEnabled;
    }

    public void setFastAnimationEnabled(boolean fastAnimationEnabled) {
        this.fastAnimationEnabled = fastAnimationEnabled;
    }
}
