/*
 * Frame layout that hosts a secure input view, lets every touch pass to its children, stores the
 * listener for authorization, and fades itself in when shown.
 */
package com.peldatia.locker.widget.security;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.peldatia.locker.widget.WidgetFrameLayout;

public class SecureInputLayout extends WidgetFrameLayout implements SecurityLayoutHandler {
    private OnAuthorizedListener onSecurityUnlockListener;

    public SecureInputLayout(Context context) {
        super(context);
    }

    public SecureInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecureInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Returning false means this layout never takes over a gesture, so child views such as keys
     * receive the whole touch stream.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    public OnAuthorizedListener getOnSecurityUnlockListener() {
        return onSecurityUnlockListener;
    }

    @Override
    public void setOnAuthorizedListener(OnAuthorizedListener onSecurityUnlockListener) {
        this.onSecurityUnlockListener = onSecurityUnlockListener;
    }
    
    @Override
    public void setVisibility(int visibility) {
    	super.setVisibility(visibility);
    	// Attaches a 500 ms fade from transparent to opaque only when no animation is set, so an
    	// existing one is kept; setAnimation does not start it at once, it plays from the view's
    	// next drawn frame.
    	if ( visibility == VISIBLE && getAnimation() == null) {
            final Animation anim = new AlphaAnimation(0.0f, 1f);
            anim.setDuration(500);
            setAnimation(anim);
    	}
    }
}
