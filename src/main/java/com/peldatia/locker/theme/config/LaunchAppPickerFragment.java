/*
 * Lets the user pick one launcher activity from a grid of installed apps, with a search box that
 * filters the grid by label, and reports each pick or unpick to an OnAppSelectedListener. onAttach
 * caches the PackageManager. onViewCreated then queries launcher activities, marks the preselected
 * component from the arguments and wires up the search input. Binding a grid cell starts an
 * IconLoadingTask on a background executor, which loads the icon, converts it to a bitmap and
 * posts a DisplayIconTask to the main thread. iconLoadingTasks records which component each
 * recycled ImageView should show, so loads that no longer match are dropped at every stage.
 */
package com.peldatia.locker.theme.config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.imageloader.DrawableImageLoader;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.GraphicsUtils;
import com.peldatia.locker.util.InitialSoundMatcher;
import com.peldatia.locker.widget.KeyHandleEditText;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class LaunchAppPickerFragment extends LockScreenSettingFragment {
    private static final int ICON_DIMMING_ALPHA = 25;
    public static final String KEY_SELECT_PACKAGE_NAME = "packageName";
    public static final String KEY_SELECT_ACTIVITY_NAME = "activityName";

    @InjectView(R.id.launch_apps_grid)
    private GridView launchAppsGrid;
    @InjectView(R.id.icons_empty)
    private View emptyView;
    @Inject
    private InputMethodManager inputMethodManager;
    @InjectView(R.id.app_search_input)
    private KeyHandleEditText searchInput;
    @InjectView(R.id.icon_query_clear)
    private ImageButton clearQueryButton;

    /**
     * Full, unfiltered result of queryActivities; filtering builds new lists from it, and an empty
     * query hands this same list back to the adapter.
     */
    private List<ActivityQueryResult> launchActivities;
    private LaunchAppAdapter launchAppAdapter;
    /**
     * Component of the checked app, or null when nothing is checked; compared with equals, so the
     * check survives filtering even while the checked app is not in the shown list.
     */
    private ComponentName currentCheckItem;

    private PackageManager packageManager;
    private LayoutInflater layoutInflater;
    /**
     * Main-looper handler created in onViewCreated; IconLoadingTask posts through it so that views
     * are only touched on the UI thread.
     */
    private Handler handler;
    private final Executor executor = DrawableImageLoader.createExecutor(2, 4);

    private OnAppSelectedListener onAppSelectedListener;

    /**
     * Maps an ImageView's hashCode to the short string of the component it should show now;
     * rebinding a recycled view overwrites its entry, which makes older tasks for that view give
     * up. Synchronized because background tasks read it while the main thread writes.
     */
    private final Map<Integer, String> iconLoadingTasks = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * One lock per component short string, handed out by getUriLock; with weak keys an entry can
     * vanish once its key string is unreferenced, and the next call then creates a fresh lock.
     */
    private final Map<String, ReentrantLock> uriLocks = new WeakHashMap<String, ReentrantLock>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the adapter inflates item and filler views with this same
        // inflater.
        layoutInflater = TypefaceLayoutInflaterFactory.from(getActivity(), inflater);
        return layoutInflater.inflate(R.layout.launch_app_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must exist before the adapter is attached in initGridView, since binding cells starts
        // tasks that post through it.
        handler = new Handler(Looper.getMainLooper());
        initGridView();
        initSearchInput();
    }

    private void initGridView() {
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle; missing keys just give null names that match nothing.
        Bundle args = getArguments();
        String packageName = args.getString(KEY_SELECT_PACKAGE_NAME);
        String activityName = args.getString(KEY_SELECT_ACTIVITY_NAME);

        // Uses packageManager, which onAttach sets before onViewCreated runs.
        launchActivities = queryActivities();
        launchAppAdapter = new LaunchAppAdapter(getActivity());
        launchAppAdapter.setData(launchActivities);

        launchAppsGrid.setAdapter(launchAppAdapter);
        launchAppsGrid.setEmptyView(emptyView);

        // Runs after setData because doCheckItem scans the adapter's data.
        doCheckItem(packageName, activityName);

        searchInput.setEnabled(true);

        launchAppsGrid.setOnItemClickListener(new OnIconGridItemClickListener() {
            @Override
            public int getCurrentCheckedItem() {
                // Scans the currently shown (possibly filtered) items, so the index is a grid
                // position. It returns -1 when nothing is checked or the checked app is filtered
                // out, and -1 never equals a clicked position, so that click selects.
                if (currentCheckItem != null) {
                    int iconCount = launchAppAdapter.getActualCount();
                    for (int i = 0; i < iconCount; i++) {
                        final ActivityQueryResult item = (ActivityQueryResult) launchAppAdapter.getItem(i);
                        if (item.activityName != null && item.activityName.equals(currentCheckItem)) {
                            return i;
                        }
                    }
                    return -1;
                } else {
                    return -1;
                }
            }

            @Override
            public void onRemoveItemSelection() {
                currentCheckItem = null;
                // Only visible cells have child views; cells scrolled in later read
                // currentCheckItem, now null, when getItemView binds them.
                int childCount = launchAppsGrid.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = launchAppsGrid.getChildAt(i);
                    ViewHolder viewHolder = (ViewHolder) child.getTag();
                    if (viewHolder != null) {
                        viewHolder.appChecked.setChecked(false);
                    }
                }

                if (onAppSelectedListener != null) {
                    onAppSelectedListener.onRemoveSelection();
                }
            }

            @Override
            public int getItemSize() {
                return launchAppAdapter.data.size();
            }

            @Override
            public void onItemSelected(int position) {
                ActivityQueryResult selectResult = (ActivityQueryResult) launchAppAdapter.getItem(position);
                // Stored before the visible checkboxes are updated, so cells bound later by
                // getItemView also show the new check.
                currentCheckItem = selectResult.activityName;

                int childCount = launchAppsGrid.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = launchAppsGrid.getChildAt(i);
                    ViewHolder viewHolder = (ViewHolder) child.getTag();
                    if (viewHolder != null) {
                        // getPositionForView turns a visible child into its adapter position; if
                        // the grid is scrolled so position 12 is the first visible cell, child 0
                        // maps to 12.
                        if (launchAppsGrid.getPositionForView(child) == position) {
                            viewHolder.appChecked.setChecked(true);
                        } else {
                            viewHolder.appChecked.setChecked(false);
                        }
                    }
                }

                if (onAppSelectedListener != null) {
                    ActivityQueryResult item = (ActivityQueryResult) launchAppAdapter.data.get(position);
                    ComponentName selectedComponent = item.activityName;
                    onAppSelectedListener.onAppSelected(selectedComponent.getPackageName(), selectedComponent.getClassName());
                }
                // Losing focus fires the focus listener below, which hides the soft keyboard.
                searchInput.clearFocus();
            }
        });
    }

    private List<ActivityQueryResult> queryActivities() {
        List<ActivityQueryResult> launchActivities = new ArrayList<ActivityQueryResult>();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities that a home screen lists as
        // apps.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activityResult = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo eachInfo : activityResult) {
            ActivityQueryResult resultItem = new ActivityQueryResult();
            resultItem.activityName = new ComponentName(eachInfo.activityInfo.packageName, eachInfo.activityInfo.name);
            // The label is loaded once here and kept for search matching; getItemView loads it
            // again for display.
            resultItem.label = eachInfo.activityInfo.loadLabel(packageManager).toString();
            launchActivities.add(resultItem);
        }
        return launchActivities;
    }

    /**
     * Sets currentCheckItem to the item whose package and class both match. If none match, it is
     * left as it was (null on first setup), and null names never match because equals(null) is
     * false.
     */
    private void doCheckItem(String packageName, String activityName) {
        int length = launchAppAdapter.data.size();
        for (int i = 0; i < length; i++) {
            ActivityQueryResult item = (ActivityQueryResult) launchAppAdapter.data.get(i);
            ComponentName componentName = item.activityName;
            if (componentName.getPackageName().equals(packageName) && componentName.getClassName().equals(activityName)) {
                currentCheckItem = item.activityName;
            }
        }
    }

    private void initSearchInput() {
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText handle the touch as well.
                int action = event.getAction();
                // Only ACTION_DOWN opens the keyboard, so a tap asks once rather than again on
                // move or up events.
                if (action == MotionEvent.ACTION_DOWN) {
                    showSoftkeyboard();
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including setText(null) from the clear button, which leaves
                // an empty string and restores the full list.
                doFilterActivities(s.toString());

                // Acts only on the change between empty and non-empty text. While the clear button
                // is shown, the input's right compound drawable (index 2) is made transparent, and
                // it is restored when the text is empty, so the input must have a drawable in that
                // slot.
                if (s.length() > 0 && clearQueryButton.getVisibility() != View.VISIBLE) {
                    clearQueryButton.setVisibility(View.VISIBLE);
                    searchInput.getCompoundDrawables()[2].setAlpha(0);
                } else if (s.length() == 0 && clearQueryButton.getVisibility() == View.VISIBLE) {
                    clearQueryButton.setVisibility(View.GONE);
                    searchInput.getCompoundDrawables()[2].setAlpha(255);
                }
            }
        });

        clearQueryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText(null);
            }
        });
    }

    private void doFilterActivities(String query) {
        List<ActivityQueryResult> filtered;
        if (query == null || query.length() == 0) {
            filtered = launchActivities;
        } else {
            filtered = new ArrayList<ActivityQueryResult>();
            for (ActivityQueryResult each : launchActivities) {
                // Keeps the items whose label InitialSoundMatcher.matchString accepts for the
                // query, in their original order.
                if (InitialSoundMatcher.matchString(each.label, query, true)) {
                    filtered.add(each);
                }
            }
        }
        launchAppAdapter.setData(filtered);
        // setData only swaps the list; the notify call makes the grid redraw with it.
        launchAppAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached here because queryActivities and the adapter's getItemView use it later.
        packageManager = activity.getPackageManager();
    }

    @Override
    public void onDetach() {
        // Hides the keyboard while searchInput still has a window token to pass.
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        super.onDetach();
    }

    private void showSoftkeyboard() {
        searchInput.requestFocus();
        // Focus is requested first so that the input is the focused view the keyboard attaches to;
        // SHOW_IMPLICIT makes this an implicit, not forced, request.
        inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setOnAppSelectedListener(OnAppSelectedListener onAppSelectedListener) {
        this.onAppSelectedListener = onAppSelectedListener;
    }

    /**
     * Called on the main thread by DisplayIconTask once an icon that is still wanted is ready.
     */
    interface IconLoadingListener {
        void iconLoadingFinish(ImageView iconView, Bitmap icon, ComponentName activityName);
    }

    /**
     * Stored as the tag of each inflated cell; the click listener and the selection loops reach
     * the CheckBox through it.
     */
    static class ViewHolder implements OnIconGridItemClickListener.CheckableViewHolder {
        private ImageView icon;
        private TextView appLabel;
        private CheckBox appChecked;

        @Override
        public CheckBox getCheckBox() {
            return appChecked;
        }
    }

    static class ActivityQueryResult {
        ComponentName activityName;
        String label;
    }

    class LaunchAppAdapter extends IconGridAdapter {
        public LaunchAppAdapter(Context context) {
            super(context);
        }

        @Override
        protected View getItemView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.launch_app_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.launch_app_icon);
                viewHolder.appLabel = (TextView) convertView.findViewById(R.id.launch_app_label);
                viewHolder.appChecked = (CheckBox) convertView.findViewById(R.id.launch_app_check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ActivityQueryResult item = (ActivityQueryResult) getItem(position);

            ActivityInfo activityInfo = null;
            try {
                activityInfo = packageManager.getActivityInfo(item.activityName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Ln.w(e);
            }
            if (activityInfo != null) {
                // A checked cell also has its label disabled.
                boolean checked = (item.activityName.equals(currentCheckItem));
                iconLoadingTasks.put(viewHolder.icon.hashCode(), item.activityName.toShortString());
                viewHolder.icon.setImageDrawable(null);
                // Every task for the same component gets the same lock, so that app's icon loads
                // run one at a time.
                ReentrantLock loadUriLock = getUriLock(item.activityName.toShortString());
                executor.execute(new IconLoadingTask(
                        viewHolder.icon,
                        item.activityName,
                        new IconLoadingListener() {
                            @Override
                            public void iconLoadingFinish(ImageView iconView, Bitmap icon, ComponentName activityName) {
                                iconView.setImageBitmap(icon);
                            }
                        },
                        loadUriLock,
                        item.activityName));
                viewHolder.appLabel.setText(activityInfo.loadLabel(packageManager));
                viewHolder.appChecked.setChecked(checked);
                viewHolder.appLabel.setEnabled(!checked);
            }
            return convertView;
        }

        @Override
        protected View getEmptyItemView(View convertView, ViewGroup parent) {
            // Filler cells reuse convertView as it is or inflate the empty-item layout.
            return convertView == null ? layoutInflater.inflate(R.layout.launch_icon_item_empty, parent, false) : convertView;
        }
    }

    /**
     * Background loader for one cell. It checks isActualTask before taking the lock, after taking
     * it and after loading the icon, and it stops at the first failed check or on interruption, so
     * a view rebound to another app gets no stale icon. The lock is released in finally on every
     * exit, and the bitmap conversion runs outside it.
     */
    class IconLoadingTask implements Runnable {
        private Drawable icon;
        private ImageView imageView;
        private ComponentName componentName;
        private IconLoadingListener listener;
        private final ReentrantLock loadFromUriLock;
        private ComponentName activityName;

        public IconLoadingTask(ImageView imageView, ComponentName componentName, IconLoadingListener listener, ReentrantLock loadFromUriLock, ComponentName activityName) {
            this.imageView = imageView;
            this.componentName = componentName;
            this.listener = listener;
            this.loadFromUriLock = loadFromUriLock;
            this.activityName = activityName;
        }

        @Override
        public void run() {
            if (!isActualTask()) {
                return;
            }
            // Only logs; lock() below still blocks until the other holder has released.
            if (loadFromUriLock.isLocked()) {
                Ln.d("locked");
            }
            loadFromUriLock.lock();
            try {
                if (!isActualTask()) {
                    return;
                }
                ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
                // mutate gives this drawable its own state, so later changes do not affect other
                // users of the same icon.
                icon = activityInfo.loadIcon(packageManager).mutate();
                if (!isActualTask()) {
                    return;
                } else if (Thread.interrupted()) {
                    return;
                }
            } catch (Exception e) {
                // Any failure, such as the app having been removed, logs and ends the task without
                // posting anything.
                Ln.w(e);
                return;
            } finally {
                loadFromUriLock.unlock();
            }
            if (isActualTask() && !Thread.interrupted()) {
                Bitmap iconBitmap = null;
                try {
                    // On OutOfMemoryError iconBitmap stays null and null is still posted, so the
                    // view shows no image.
                    iconBitmap = GraphicsUtils.drawableToBitmap(icon);
                } catch (OutOfMemoryError e) {
                    Ln.w(e);
                }
                handler.post(new DisplayIconTask(imageView, listener, iconBitmap, componentName.toShortString(), activityName));
            }
        }

        private boolean isActualTask() {
            Ln.d("imageView.hashCode() %s", imageView.hashCode());
            // True only while the map still points this task's ImageView at this task's component;
            // if the view was bound to A and then rebound to B, the entry holds B's string and A's
            // task returns false.
            return componentName.toShortString().equals(iconLoadingTasks.get(imageView.hashCode()));
        }
    }

    /**
     * Final step on the main thread: checks once more, then delivers the bitmap and removes the
     * entry, so finished views do not stay in the map.
     */
    class DisplayIconTask implements Runnable {
        private final ImageView imageView;
        private final Bitmap icon;
        private String uriString;
        private IconLoadingListener listener;
        private ComponentName activityName;

        DisplayIconTask(ImageView imageView, IconLoadingListener listener, Bitmap icon, String uriString, ComponentName activityName) {
            this.imageView = imageView;
            this.listener = listener;
            this.icon = icon;
            this.uriString = uriString;
            this.activityName = activityName;
        }

        @Override
        public void run() {
            // The entry may have changed between posting and running if the view was rebound in
            // the meantime.
            if (uriString.equals(iconLoadingTasks.get(imageView.hashCode()))) {
                listener.iconLoadingFinish(imageView, icon, activityName);
                iconLoadingTasks.remove(imageView.hashCode());
            }
        }
    }

    /**
     * Called only from getItemView on the main thread; it returns the lock already stored for an
     * equal string or creates and stores a new one.
     */
    private ReentrantLock getUriLock(String uri) {
        ReentrantLock lock = uriLocks.get(uri);
        if (lock == null) {
            lock = new ReentrantLock();
            uriLocks.put(uri, lock);
        }
        return lock;
    }

    /**
     * Implemented by the host: onAppSelected receives the picked package and class names
     * separately, and onRemoveSelection is called when the user unchecks the current app.
     */
    public interface OnAppSelectedListener {
        void onAppSelected(String packageName, String activityName);

        void onRemoveSelection();
    }
}
