/*
 * Callback that a container invokes to fill a given widget root view.
 */
package com.peldatia.locker.widget.appwidget;

import android.view.ViewGroup;

public interface OnLoadWidgetListener {

    void onLoadWidget(ViewGroup widgetRoot);
}
