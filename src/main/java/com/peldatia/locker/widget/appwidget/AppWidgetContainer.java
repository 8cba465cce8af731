/*
 * Contract for a widget host: body view, load-listener hookup and a reload signal.
 */
package com.peldatia.locker.widget.appwidget;

import android.view.ViewGroup;

public interface AppWidgetContainer {

    void setOnLoadWidgetListener(OnLoadWidgetListener onLoadWidgetListener);
    ViewGroup getContainerBody();
    void notifyChanged();
}
