package com.peldatia.locker.theme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/** Shows the current theme's layouts, as ThemeManager and its inflater factory build them, in a plain activity. */
public class ThemeLayoutHost {

    public static ThemeManager themeManager() {
        // Taken from the application's injector, so it is the instance the app itself uses.
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ThemeManager.class);
    }

    /** The current theme's widget settings, as the widget setting screen writes them. */
    public static android.content.SharedPreferences.Editor themeSettings() {
        return themeManager().getThemeResources().getThemePreferences().getSharedPreferences().edit();
    }

    public static ViewGroup show() {
        return show(themeManager().getThemeLayout());
    }

    public static ViewGroup show(ViewGroup layout) {
        // A bare activity attaches and lays out the view. The idle runs work posted during that.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    /** Shows a theme layout inflated as the lock screen does, with a tag named rename[0] built as rename[1]. */
    public static ViewGroup show(String name, final String... rename) {
        ThemeResource theme = themeManager().getThemeResources();
        Context themeContext = theme.getPackageContext();
        // The factory gets both the app context and the theme package's context.
        final ThemeLayoutInflaterFactory factory = new ThemeLayoutInflaterFactory(RuntimeEnvironment.getApplication(), themeContext);
        LayoutInflater inflater = LayoutInflater.from(themeContext);
        inflater.setFactory((tag, context, attrs) ->
                factory.onCreateView(rename.length > 0 && tag.equals(rename[0]) ? rename[1] : tag, context, attrs));
        return show((ViewGroup) inflater.inflate(theme.getIdentifier(name, ThemeResource.LAYOUT), null));
    }

    /** The views of the given types in the tree, in layout order, not inside an EmptyView. */
    public static List<View> find(View view, Class<?>... types) {
        List<View> found = new ArrayList<View>();
        for (Class<?> type : types) {
            if (type.isInstance(view)) {
                found.add(view);
                // A match is returned alone, so its children are never searched.
                return found;
            }
        }
        // Children of an EmptyView are skipped.
        if (view instanceof ViewGroup && !(view instanceof ThemeLayoutInflaterFactory.EmptyView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), types));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    public static <T> T findOne(View view, Class<T> type) {
        // Throws IndexOutOfBoundsException when no view matches.
        return (T) find(view, type).get(0);
    }

    /** The centre of a view in root's coordinates. */
    public static float[] center(View root, View view) {
        int[] rootAt = new int[2], at = new int[2];
        root.getLocationInWindow(rootAt);
        view.getLocationInWindow(at);
        // Window positions minus the root's. Example: root at (0, 100), a 40 x 20 view at (10,
        // 150) gives (30, 60).
        return new float[] {at[0] - rootAt[0] + view.getWidth() / 2f, at[1] - rootAt[1] + view.getHeight() / 2f};
    }

    /** A finger on root: down at the first (x, y), moving to each next one 100 ms apart, up at the last. */
    public static void touch(View root, float... points) {
        long time = SystemClock.uptimeMillis();
        // last is the index of the final x. Example: for (10, 20, 30, 40), last is 2. That gives a
        // down at (10, 20), a move and an up both at (30, 40).
        int last = points.length - 2;
        for (int i = 0; i <= last + 2; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // i steps by 2, so 50 * i puts events 100 ms apart. Math.min repeats the last point
            // for the up.
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * i, action, points[Math.min(i, last)],
                    points[Math.min(i, last) + 1], 0));
        }
    }
}
