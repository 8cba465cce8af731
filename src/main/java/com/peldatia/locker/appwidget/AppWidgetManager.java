/*
 * Shows the saved app widget inside a sliding container on the activity and keeps it updating
 * across the activity lifecycle. init() reads the stored widget id, enabled flag and background
 * color from SharedPreferences and, when a widget is enabled and chosen, gives the container a
 * listener. The container calls that listener with its body view, which is cleared before
 * LoadAppWidgetTask starts. The task looks up the provider info in the background, then adds the
 * hosted view, wrapped in an AppWidgetFrame, to the body. RoboGuice start, stop and back-press
 * events start or stop the host's listening, reload the view after a stop, and close an open
 * container.
 */
package com.peldatia.locker.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.R;
import com.peldatia.locker.widget.appwidget.AppWidgetContainer;
import com.peldatia.locker.widget.appwidget.AppWidgetFrame;
import com.peldatia.locker.widget.appwidget.OnLoadWidgetListener;
import com.peldatia.locker.widget.appwidget.SlidingContainer;
import com.google.inject.Inject;

import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;
import roboguice.util.RoboAsyncTask;

@ContextSingleton
public class AppWidgetManager {
    /**
     * Background used when "app_widget_bg_color" was never saved; SettingAppWidgetManager falls
     * back to the same value.
     */
    public static final String DEFAULT_WIDGET_BODY_COLOR = "#cc000000";

    @Inject
    private Activity activity;
    @Inject
    private SharedPreferences sharedPreferences;

    private AppWidgetHost appWidgetHost;
    private AppWidgetContainer appWidgetContainer;
    /**
     * Set by onActivityStop and cleared by onActivityStart, so the widget view is rebuilt only on
     * a start that follows a stop.
     */
    private boolean mIsOnStop = false;
    private OnLoadWidgetListener onLoadWidgetListener = new OnLoadWidgetListener() {
        @Override
        public void onLoadWidget(ViewGroup appWidgetBody) {
            initAppWidget(appWidgetBody);
        }
    };

    private void initAppWidget(final ViewGroup appWidgetBody) {
        if (!activity.isFinishing() && appWidgetBody != null) {
            if (appWidgetBody.getChildCount() > 0) {
                appWidgetBody.removeAllViews();
            }
            // -1 is the stored value meaning no widget has been chosen.
            int widgetId = sharedPreferences.getInt("appWidget", -1);

            // Created lazily with the same host id as SettingAppWidgetManager, so ids allocated on
            // that screen belong to this host too.
            if (appWidgetHost == null) {
                appWidgetHost = new AppWidgetHost(activity, SettingAppWidgetManager.WIDGET_HOST_ID);
            }

            if (widgetId != -1) {
                new LoadAppWidgetTask(activity, widgetId).execute();
            } else {
                appWidgetBody.removeAllViews();
            }
        }
    }

    /**
     * Must run after the activity's layout is set, since it looks the container up by id; loading
     * itself waits until the container invokes the listener.
     */
    public void init() {
        appWidgetContainer = (AppWidgetContainer) activity.findViewById(R.id.app_widget_container);
        if (appWidgetContainer != null) {
            if (appWidgetContainer.getContainerBody() != null) {
                int color = sharedPreferences.getInt("app_widget_bg_color", Color.parseColor(DEFAULT_WIDGET_BODY_COLOR));
                appWidgetContainer.getContainerBody().setBackgroundColor(color);
            }
            // The container is assumed to also be a SlidingContainer; any other type throws
            // ClassCastException.
            SlidingContainer slidingContainer = (SlidingContainer) appWidgetContainer;
            boolean enabledAppWidget = sharedPreferences.getBoolean("setting_usage_app_widget", true);
            int widgetId = sharedPreferences.getInt("appWidget", -1);
            if (enabledAppWidget && widgetId != -1) {
                slidingContainer.setVisibility(View.VISIBLE);
                appWidgetContainer.setOnLoadWidgetListener(onLoadWidgetListener);
            } else {
                slidingContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until initAppWidget has created the host; after a stop it rebuilds the widget
     * view in the container body.
     */
    public void onActivityStart(@Observes OnStartEvent event) {
        if (appWidgetHost != null) {
            appWidgetHost.startListening();
            if (mIsOnStop && onLoadWidgetListener != null && appWidgetContainer != null && appWidgetContainer.getContainerBody() != null) {
                onLoadWidgetListener.onLoadWidget(appWidgetContainer.getContainerBody());
            }
            mIsOnStop = false;
        }
    }

    public void onActivityStop(@Observes OnStopEvent event) {
        if (appWidgetHost != null) {
            appWidgetHost.stopListening();
            mIsOnStop = true;
        }
    }

    public void onBackPressed(@Observes OnBackPressEvent event) {
        if (appWidgetContainer != null) {
            SlidingContainer slidingContainer = (SlidingContainer) appWidgetContainer;
            if (slidingContainer.isOpened()) {
                slidingContainer.animateClose();
            }
        }
    }

    /**
     * call() runs in the background and onSuccess on the UI thread; a null result, for -1 or an id
     * the system has no info for, adds nothing to the body.
     */
    class LoadAppWidgetTask extends RoboAsyncTask<AppWidgetProviderInfo> {

        private int widgetId;

        protected LoadAppWidgetTask(Context context, int widgetId) {
            super(context);
            this.widgetId = widgetId;
        }

        @Override
        public AppWidgetProviderInfo call() throws Exception {
            return widgetId != -1 ? android.appwidget.AppWidgetManager.getInstance(AppWidgetManager.this.activity).getAppWidgetInfo(widgetId) : null;
        }

        @Override
        protected void onSuccess(AppWidgetProviderInfo info) throws Exception {
            if (info != null) {
                AppWidgetHostView appWidget = appWidgetHost.createView(activity, widgetId, info);
                AppWidgetFrame appWidgetFrame = new AppWidgetFrame(activity, info);
                appWidgetFrame.setClickable(true);
                appWidgetFrame.addView(appWidget);

                ViewGroup appWidgetBody = appWidgetContainer.getContainerBody();
                if (appWidgetBody != null) {
                    appWidgetBody.addView(appWidgetFrame);
                    appWidgetBody.setEnabled(false);
                }
                // Listening is started again so the newly created host view receives updates.
                appWidgetHost.startListening();
            }
        }
    }

    public static class OnBackPressEvent {
    }

    public static class OnAppWidgetUpdateEvent {
    }
}
