package com.peldatia.locker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app as a phone would, with Robolectric as the host: `mvn -B test -Dtest=LockerHost`.
 * The host only does what the system does: it boots the application from the manifest, connects
 * the MainService binding, grants the storage permissions at the prompt, opens the launcher
 * activity, turns the screen off and shows the activity that the service's receiver starts. It
 * writes target/lockscreen.png and the screen's visible text to target/lockscreen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockerHost {

    @Test
    public void start() throws Exception {
        Activity lockScreen = boot();
        lockScreen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(LockScreenActivity.class.getName())) {
            lockScreen = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        show(lockScreen, new File("target/lockscreen"));
    }

    /** Boots the application, connects MainService and opens the launcher activity. */
    static Activity boot() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainService service = Robolectric.setupService(MainService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(new Intent(app, MainService.class)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LockScreenActivity> controller =
                Robolectric.buildActivity(LockScreenActivity.class, launcher).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Writes a screenshot and the visible text of an activity's window. */
    static void show(Activity activity, File base) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        base.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(base.getPath() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        try (PrintWriter out = new PrintWriter(base.getPath() + ".txt", "UTF-8")) {
            out.print(text);
        }
        System.out.println(activity.getClass().getSimpleName() + " shows:\n" + text);
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
