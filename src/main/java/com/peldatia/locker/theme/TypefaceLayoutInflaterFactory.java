/*
 * Lets layouts inflate with the Roboto typeface applied to every framework TextView and Button.
 * from installs this factory on a cloned inflater. onCreateView builds unqualified tags itself by
 * trying android.widget, then android.view, and returns null for anything it cannot build, so the
 * inflater falls back to its default creation.
 */
package com.peldatia.locker.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldatia.locker.util.TypefaceUtils;

import java.lang.reflect.Constructor;

import roboguice.util.Ln;

public class TypefaceLayoutInflaterFactory implements LayoutInflater.Factory {

    private static final String PREFIX_ANDROID_VIEW = "android.view.";
    private static final String PREFIX_ANDROID_WIDGET = "android.widget.";

    public static LayoutInflater from(Context context, LayoutInflater layoutInflater) {
        LayoutInflater inflater;
        try {
            // The factory is set on a clone, so the caller's inflater is not altered. If setting
            // it fails, for example because a factory is already set, the original inflater is
            // returned unchanged.
            inflater = layoutInflater.cloneInContext(context);
            inflater.setFactory(new TypefaceLayoutInflaterFactory());
        } catch (Exception e) {
            inflater = layoutInflater;
        }
        return inflater;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // A dotted name is fully qualified (a custom or library view), so null hands it back to
        // the inflater.
        if (name.indexOf(".") != -1) {
            return null;
        }

        // loadClass
        View view = null;
        try {
            Class clazz = loadClass(name, context);
            Constructor constructor = clazz.getConstructor(Context.class, AttributeSet.class);
            view = (View) constructor.newInstance(context, attrs);

            // Button is a TextView subclass, so the cast holds for both.
            if(view instanceof TextView || view instanceof Button) {
                ((TextView) view).setTypeface(TypefaceUtils.getRobotoTypeFace(context));
            }
        } catch (Exception e) {
            // Any failure in loading, constructing or styling is logged and yields null, so the
            // inflater creates the view itself.
            Ln.e(e);
            view = null;
        }
        return view;
    }

    /**
     * Tries the android.widget package first, then android.view. For example, "TextView" resolves
     * to android.widget.TextView and "SurfaceView" to android.view.SurfaceView. A second miss
     * propagates to onCreateView.
     */
    private Class loadClass(String name, Context context) throws ClassNotFoundException {
        Class clazz = null;
        try {
            clazz = context.getClassLoader().loadClass(PREFIX_ANDROID_WIDGET + name).asSubclass(View.class);
        } catch (ClassNotFoundException e) {
            clazz = context.getClassLoader().loadClass(PREFIX_ANDROID_VIEW + name).asSubclass(View.class);
        }
        return clazz;
    }
}
