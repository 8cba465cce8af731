/*
 * Sliding drawer whose content is filled lazily. The first open with an empty body asks the
 * OnLoadWidgetListener to load widgets into it. notifyChanged empties the body and closes the
 * drawer, so the next open loads again. The drawer is clickable only while open.
 */
package com.peldatia.locker.widget.appwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.peldatia.locker.widget.SlidingDrawer;

public class SlidingContainer extends SlidingDrawer implements AppWidgetContainer {

    private OnLoadWidgetListener onLoadWidgetListener;

    private boolean initialized;

    public SlidingContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnLoadWidgetListener(OnLoadWidgetListener onLoadWidgetListener) {
        this.onLoadWidgetListener = onLoadWidgetListener;
    }

    @Override
    public ViewGroup getContainerBody() {
        return (ViewGroup) getContent();
    }

    @Override
    public void notifyChanged() {
        if (getContainerBody() != null) {
            getContainerBody().removeAllViews();
            closeDrawer();
            initialized = false;
        }
    }

    @Override
    protected void openDrawer() {
        super.openDrawer();

        // Loading is skipped once initialized or when the body already has children; a null body
        // is still passed on to the listener.
        if (!initialized && (getContainerBody() == null || getContainerBody().getChildCount() == 0)) {
            doInit();
        }

        setClickable(true);
    }

    @Override
    protected void closeDrawer() {
        super.closeDrawer();
        setClickable(false);
    }

    private void doInit() {
        // initialized is set only when a listener exists, so an open before one is registered
        // retries on the next open.
        if (onLoadWidgetListener != null) {
            onLoadWidgetListener.onLoadWidget(getContainerBody());
            initialized = true;
        }
    }

}
