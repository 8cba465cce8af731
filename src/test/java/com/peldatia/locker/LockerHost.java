package com.peldatia.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * Starts the app as a phone would, with Robolectric as the host: `mvn -B test -Dtest=LockerHost`.
 * The host only does what the system does: it boots the application from the manifest, connects
 * the MainService binding, opens the launcher activity, grants the permissions it asks for at the
 * prompt, turns the screen off and shows the lock screen that the service's receiver opens. It
 * writes target/lockscreen.png and the screen's visible text to target/lockscreen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockerHost {

    /**
     * Shared by boot and screenOff, so a later screen-off resumes or replaces the activity boot
     * opened.
     */
    private static ActivityController<LockScreenActivity> lockScreen;

    @Test
    public void start() throws Exception {
        boot();
        show(screenOff(), new File("target/lockscreen"));
    }

    /** Boots the application, connects MainService and opens the launcher activity. */
    public static Activity boot() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no local receivers left from an earlier run in this JVM.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Runs the work posted while the application started, before the service gets connected.
        shadowOf(Looper.getMainLooper()).idle();
        // The application bound MainService in its onCreate: the system creates it and connects.
        ComponentName name = new ComponentName(app, MainService.class);
        // The service is created here and its binder handed to every connection the app
        // registered, as the system would on binding.
        IBinder binder = Robolectric.setupService(MainService.class).onBind(new Intent(app, MainService.class));
        // Later bindService calls for this component get the same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(name, binder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent only supplies the intent; the activity built is always
        // LockScreenActivity.
        lockScreen = Robolectric.buildActivity(LockScreenActivity.class, launcher).setup();
        ShadowActivity.PermissionsRequest prompt = shadowOf(lockScreen.get()).getLastRequestedPermission();
        if (prompt != null) {
            // The user allows all at the prompt, which pauses the activity while it shows.
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
            lockScreen.pause();
            lockScreen.get().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                    new int[prompt.requestedPermissions.length]);
            lockScreen.resume();
            // Taken off the started queue so screenOff reads only what the receiver opens.
            shadowOf(app).getNextStartedActivity(); // the prompt itself
        }
        shadowOf(Looper.getMainLooper()).idle();
        return lockScreen.get();
    }

    /**
     * Turns the screen off and returns the lock screen the receivers open: a lock screen still
     * shown gets the intent (single top), a finished one is destroyed and a new one is created.
     */
    static Activity screenOff() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Nothing started, or another activity, leaves the current lock screen to be returned
        // unchanged.
        if (started != null && new ComponentName(app, LockScreenActivity.class).equals(started.getComponent())) {
            // A finishing activity can't take a new intent; it is torn down in lifecycle order
            // before the new one is set up.
            if (lockScreen.get().isFinishing()) {
                lockScreen.pause().stop().destroy();
                lockScreen = Robolectric.buildActivity(LockScreenActivity.class, started).setup();
            } else {
                // Single-top delivery: pause, onNewIntent, then resume.
                lockScreen.pause().newIntent(started).resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return lockScreen.get();
    }

    /** Writes a screenshot and the visible text of an activity's window. */
    static void show(Activity activity, File base) throws Exception {
        // 1000 ms at 100 ms steps draws 11 frames, at 0, 100, ... 1000.
        Bitmap bitmap = frames(activity, 1000);
        // base needs a parent directory: a bare file name has no parent file.
        base.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(base.getPath() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        try (PrintWriter out = new PrintWriter(base.getPath() + ".txt", "UTF-8")) {
            out.print(text);
        }
        System.out.println(activity.getClass().getSimpleName() + " shows:\n" + text);
    }

    /**
     * Draws the window frame by frame for the given time, stamping each frame's drawing time as
     * the system does, so animations and scrollers run; returns the last frame.
     */
    static Bitmap frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size; at least 1x1 keeps createBitmap from rejecting
        // it.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        for (long time = 0; ; time += 100) {
            // Views read the frame time from the attach info; set on every frame, animations see
            // time move on.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
                    SystemClock.uptimeMillis());
            // Clears to transparent so nothing of the previous frame remains where the window
            // draws nothing.
            bitmap.eraseColor(0);
            root.draw(new Canvas(bitmap));
            // Checked after drawing, so the frame at exactly millis is the one returned.
            if (time >= millis) {
                return bitmap;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that isn't visible hides its whole subtree, so it isn't descended.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
