/*
 * Lets the user pick, bind, configure, replace or remove the app widget that AppWidgetManager
 * displays, and set the alpha of its black background. init() finds the body and guide views and
 * runs initAppWidget, which wires the add button to an external listener, ties the seekbar to the
 * background color and starts LoadAppWidgetTask to show the stored widget. A widget is chosen
 * through startWidgetPicker or startWidgetBind. Results come back through onActivityResult, which
 * routes them to configureWidget and then createWidget. createWidget saves the new id under
 * "appWidget", pops the fragments counted in mBackStackCount, rebuilds the view and fires
 * OnAppWidgetUpdateEvent.
 */
package com.peldatia.locker.appwidget;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.peldatia.locker.R;
import com.peldatia.locker.widget.appwidget.AppWidgetFrame;
import com.peldatia.locker.widget.appwidget.OnLoadWidgetListener;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.activity.event.OnActivityResultEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;
import roboguice.util.RoboAsyncTask;

@ContextSingleton
public class SettingAppWidgetManager {
    /**
     * The host id is shared with AppWidgetManager; the three request codes let onActivityResult
     * tell the picker, configure and bind results apart.
     */
    public static final int WIDGET_HOST_ID = 2438;
    public static final int REQUEST_PICK_APPWIDGET = 2439;
    public static final int REQUEST_CREATE_APPWIDGET = 2440;
    public static final int REQUEST_BIND_APPWIDGET = 2441;

    private android.appwidget.AppWidgetManager mAppWidgetManager;
    private AppWidgetHost mAppWidgetHost;

    private OnAddWidgetButtonClickListener onAddWidgetButtonClickListener;

    @Inject
    private FragmentManager mFragmentManager;
    @Inject
    private Activity activity;

    @Inject
    private EventManager eventManager;

    @Inject
    private SharedPreferences sharedPreferences;

    private SeekBar mSeekbar;
    private ViewGroup appWidgetBody;
    private ViewGroup guideView;
    private Button addButton;
    private Dialog mDialog;
    /**
     * Number of fragment back-stack entries to pop when a widget flow completes or is cancelled;
     * startWidgetPicker sets it to 0 and startWidgetBind to its argument.
     */
    private int mBackStackCount;

    public void setOnAddWidgetButtonClickListener(OnAddWidgetButtonClickListener onAddWidgetButtonClickListener) {
        this.onAddWidgetButtonClickListener = onAddWidgetButtonClickListener;
    }

    /**
     * Maps the color's alpha 0-255 onto 0-100, truncating; alpha 128 gives 128/255*100 = 50.19, so
     * 50.
     */
    private int getCurrentSeekbarProgress(int color) {
        int alpha = Color.alpha(color);
        return (int) ((alpha / 255f) * 100);
    }

    /**
     * Turns progress into a clamped alpha and builds an opaque-black ARGB string from two hex
     * digits. Progress 50 gives 12750/100 = 127, "7F", #7F000000. Progress 2 gives 5, "5", which
     * is padded to "05". Truncation on both sides means 127 reads back through
     * getCurrentSeekbarProgress as 49.
     */
    private int getWidgetBackgroundColor(int progress){
        int hex = Math.max(Math.min(((progress * 255) / 100), 255), 0);
        StringBuffer hexString = new StringBuffer(2);
        hexString.append(Long.toHexString(hex).toUpperCase());
        if (hexString.length() == 1) {
            hexString.insert(0, "0");
        }
        return Color.parseColor("#" + hexString + "000000");
    }

    /**
     * Needs init() to have set guideView first. The add button and seekbar are looked up on every
     * call, and nothing happens if the add button is missing; the seekbar is then assumed to
     * exist.
     */
    private void initAppWidget(final ViewGroup appWidgetBody) {
        if (!activity.isFinishing() && appWidgetBody != null) {
            addButton = (Button) activity.findViewById(R.id.setting_widget_add_button);
            mSeekbar = (SeekBar) activity.findViewById(R.id.seekbar);
            if (addButton != null) {
                // A reload just clears the old widget; a first load with an empty body shows the
                // guide and hides the body and seekbar until LoadAppWidgetTask finds a widget.
                if (appWidgetBody.getChildCount() > 0) {
                    appWidgetBody.removeAllViews();
                } else {
                    appWidgetBody.setVisibility(View.GONE);
                    mSeekbar.setVisibility(View.INVISIBLE);
                    guideView.setVisibility(View.VISIBLE);
                }
                // Clicks are forwarded to the listener set by setOnAddWidgetButtonClickListener
                // and are ignored while none is set.
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onAddWidgetButtonClickListener != null){
                            onAddWidgetButtonClickListener.onClick(v);
                        }
                    }
                });

                int color = sharedPreferences.getInt("app_widget_bg_color", Color.parseColor(AppWidgetManager.DEFAULT_WIDGET_BODY_COLOR));
                int progress = getCurrentSeekbarProgress(color);
                appWidgetBody.setBackgroundColor(color);
                mSeekbar.setProgress(progress);
                // Dragging recolors the body live, but only onStopTrackingTouch saves the color,
                // so a drag writes the preference once.
                mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        appWidgetBody.setBackgroundColor(getWidgetBackgroundColor(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int color = getWidgetBackgroundColor(seekBar.getProgress());
                        sharedPreferences.edit().putInt("app_widget_bg_color", color).commit();
                    }
                });

                // With no stored widget (-1) no task runs and the body is just cleared.
                int widgetId = sharedPreferences.getInt("appWidget", -1);
                if (mAppWidgetHost == null) {
                    mAppWidgetHost = new AppWidgetHost(activity, WIDGET_HOST_ID);
                }
                if (widgetId != -1) {
                    new LoadAppWidgetTask(activity, widgetId).execute();
                } else {
                    appWidgetBody.removeAllViews();
                }
            }
        }
    }

    private OnLoadWidgetListener onLoadWidgetListener = new OnLoadWidgetListener() {
        @Override
        public void onLoadWidget(ViewGroup appWidgetBody) {
            initAppWidget(appWidgetBody);
        }
    };

    /**
     * Must run before startWidgetPicker or startWidgetBind, because mAppWidgetHost is only created
     * in initAppWidget, and only when the body and add button are found.
     */
    public void init() {
        mAppWidgetManager = android.appwidget.AppWidgetManager.getInstance(activity);

        appWidgetBody = (ViewGroup) activity.findViewById(R.id.setting_app_widget_body);
        guideView = (ViewGroup) activity.findViewById(R.id.setting_app_widget_guide);

        if (appWidgetBody != null) {
            // Spinner shown while the system picker is open and dismissed when its result arrives.
            mDialog = new Dialog(activity, R.style.TransparentProgressDialog);
            mDialog.addContentView(new ProgressBar(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            onLoadWidgetListener.onLoadWidget(appWidgetBody);
        }
    }

    /**
     * Allocates a fresh widget id on the host and opens the system picker with it; the result
     * arrives as REQUEST_PICK_APPWIDGET.
     */
    public void startWidgetPicker() {
        // The system picker pushes no fragments, so a cancel pops none.
        mBackStackCount = 0;
        Intent i = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_PICK);
        i.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetHost.allocateAppWidgetId());
        ArrayList<AppWidgetProviderInfo> infos = new ArrayList<AppWidgetProviderInfo>();
        // An empty list adds no custom entries to the picker.
        i.putExtra(android.appwidget.AppWidgetManager.EXTRA_CUSTOM_INFO, infos);
        activity.startActivityForResult(i, REQUEST_PICK_APPWIDGET);
        if(mDialog != null){
            mDialog.show();
        }
    }

    /**
     * For a provider chosen inside the app. backStackCount is the number of fragments to pop when
     * the flow ends. Below Jelly Bean only the count is stored and nothing is bound.
     */
    public void startWidgetBind(AppWidgetProviderInfo appWidgetProviderInfo, int backStackCount) {
        mBackStackCount = backStackCount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
            // Binding succeeds directly when the app already has bind permission; otherwise the
            // system bind dialog asks the user and answers with REQUEST_BIND_APPWIDGET.
            boolean isAllowed = mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, appWidgetProviderInfo.provider);
            if (isAllowed) {
                configureWidget(appWidgetId);
            } else {
                Intent bindIntent = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_BIND);
                bindIntent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                bindIntent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, appWidgetProviderInfo.provider);
                activity.startActivityForResult(bindIntent, REQUEST_BIND_APPWIDGET);
            }
        }
    }

    public void setButtonClickable(boolean clickable) {
        if (addButton != null) {
            addButton.setClickable(clickable);
        }
    }

    /**
     * Widgets that declare a configure activity go through it first, with the result arriving as
     * REQUEST_CREATE_APPWIDGET; others are created at once.
     */
    private void configureWidget(int appWidgetId) {
        if (appWidgetId == -1) {
            //fail to create widget
            mAppWidgetHost.deleteAppWidgetId(appWidgetId);
        } else {
            AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo.configure != null) {
                Intent intent = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(appWidgetInfo.configure);
                intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                activity.startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
            } else {
                createWidget(appWidgetId);
            }
        }
    }

    /**
     * Persists the id, pops the flow's fragments, rebuilds this screen's view and notifies
     * observers. For example, with 12 stored and 15 created, id 12 is released and 15 saved;
     * recreating 12 releases nothing.
     */
    public void createWidget(int appWidgetId) {
        if (appWidgetId == -1) {
            //fail to create widget
            mAppWidgetHost.deleteAppWidgetId(appWidgetId);
        } else {
            // A widget it replaces is released from the host.
            int replacedAppWidgetId = sharedPreferences.getInt("appWidget", -1);
            if (replacedAppWidgetId != -1 && replacedAppWidgetId != appWidgetId) {
                mAppWidgetHost.deleteAppWidgetId(replacedAppWidgetId);
            }
            sharedPreferences.edit()
                    .putInt("appWidget", appWidgetId)
                    .commit();

            // Pops the fragments reported to startWidgetBind; the picker flow sets the count to 0,
            // so nothing is popped.
            for (int i = 0; i < mBackStackCount; i++) {
                mFragmentManager.popBackStack();
            }
            onLoadWidgetListener.onLoadWidget(appWidgetBody);
            eventManager.fire(new AppWidgetManager.OnAppWidgetUpdateEvent());
        }
    }

    /**
     * The widget id comes from the result intent, or -1 when there is no data or no id extra.
     */
    public void onActivityResult(@Observes OnActivityResultEvent event) {
        if(event != null) {
            int appWidgetId = -1;
            if (event.getData() != null) {
                appWidgetId = event.getData().getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            }

            switch (event.getRequestCode()) {
                // There is no break here: after dismissing the spinner a picked widget falls
                // through to the same configure path as a bound one.
                case  REQUEST_PICK_APPWIDGET:
                    if(mDialog != null && mDialog.isShowing()){
                        mDialog.dismiss();
                    }
                case REQUEST_BIND_APPWIDGET:
                    if (event.getResultCode() == Activity.RESULT_OK) {
                        configureWidget(appWidgetId);
                    }
                    break;
                case REQUEST_CREATE_APPWIDGET:
                    if (event.getResultCode() == Activity.RESULT_OK) {
                        createWidget(appWidgetId);
                    }
                    break;
            }
            // On cancel of one of these requests the allocated id is released so unused ids do not
            // stay with the host, and the fragments pushed for the flow are popped.
            if (event.getResultCode() == Activity.RESULT_CANCELED && (event.getRequestCode() == REQUEST_PICK_APPWIDGET
                    || event.getRequestCode() == REQUEST_BIND_APPWIDGET || event.getRequestCode() == REQUEST_CREATE_APPWIDGET)) {
                // With no id in the result there is nothing to release, but the fragments are
                // still popped.
                if (appWidgetId != -1) {
                    mAppWidgetHost.deleteAppWidgetId(appWidgetId);
                }
                for (int i = 0; i < mBackStackCount; i++) {
                    mFragmentManager.popBackStack();
                }
            }
            // Re-enables the add button after every result, including those for unrelated request
            // codes.
            setButtonClickable(true);
        }
    }

    /**
     * Start and stop only affect the host once initAppWidget has created it.
     */
    public void onActivityStart(@Observes OnStartEvent event) {
        if (mAppWidgetHost != null) {
            mAppWidgetHost.startListening();
        }
    }

    public void onActivityStop(@Observes OnStopEvent event){
        if (mAppWidgetHost != null) {
            mAppWidgetHost.stopListening();
        }
    }

    /**
     * Same lookup as AppWidgetManager's task, but it also switches the guide, seekbar and button
     * label, and adds long-press removal.
     */
    class LoadAppWidgetTask extends RoboAsyncTask<AppWidgetProviderInfo> {

        private int widgetId;

        protected LoadAppWidgetTask(Context context, int widgetId) {
            super(context);
            this.widgetId = widgetId;
        }

        @Override
        public AppWidgetProviderInfo call() throws Exception {
            return widgetId != -1 ? android.appwidget.AppWidgetManager.getInstance(activity).getAppWidgetInfo(widgetId) : null;
        }

        @Override
        protected void onSuccess(AppWidgetProviderInfo info) throws Exception {
            if (info != null) {
                final AppWidgetHostView appWidgetHostView = mAppWidgetHost.createView(activity, widgetId, info);
                AppWidgetFrame appWidgetFrame = new AppWidgetFrame(activity, info);
                // Unlike the frame AppWidgetManager builds, this one is not clickable.
                appWidgetFrame.setClickable(false);
                appWidgetFrame.addView(appWidgetHostView);

                // Removal clears the stored id, releases it from the host and returns the screen
                // to its empty state with the guide and the add label.
                appWidgetFrame.setOnLongPressListener(new AppWidgetFrame.OnLongPressListener() {
                    @Override
                    public void onLongPress(View view) {
                        sharedPreferences.edit()
                                .remove("appWidget")
                                .commit();
                        mAppWidgetHost.deleteAppWidgetId(appWidgetHostView.getAppWidgetId());
                        if (appWidgetBody != null) {
                            if (appWidgetBody.getChildCount() > 0) {
                                appWidgetBody.removeAllViews();
                            }
                            guideView.setVisibility(View.VISIBLE);
                            mSeekbar.setVisibility(View.INVISIBLE);
                            appWidgetBody.setVisibility(View.GONE);
                            addButton.setText(R.string.button_add);
                            appWidgetBody.setEnabled(true);
                        }
                    }
                });

                // Shows the widget with the seekbar and the change label, and hides the guide.
                if (appWidgetBody != null) {
                    appWidgetBody.addView(appWidgetFrame);
                    appWidgetBody.setEnabled(false);
                    guideView.setVisibility(View.GONE);
                    mSeekbar.setVisibility(View.VISIBLE);
                    appWidgetBody.setVisibility(View.VISIBLE);
                    addButton.setText(R.string.button_change);
                }
                mAppWidgetHost.startListening();
            }
        }

    }

    public interface OnAddWidgetButtonClickListener {
        public void onClick(View v);
    }
}
