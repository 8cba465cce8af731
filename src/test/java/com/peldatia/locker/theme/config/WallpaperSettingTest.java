/*
 * Exercises the wallpaper setting: adding a gallery photo through the crop screen, switching
 * photos on and off, resetting and removing them, and importing an image shared from another app.
 * Activity results are delivered by hand through shadowOf(...).receiveResult, so pick must answer
 * the pending gallery request before cropScreen runs the crop intent it returns. Native graphics
 * mode lets the generated PNG files be decoded and a pixel of the shown wallpaper be read. photos
 * counts grid cells by their check boxes, either checked ones only or all of them.
 */
package com.peldatia.locker.theme.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.MenuHost;
import com.peldatia.locker.R;
import com.peldatia.locker.imagecrop.ImageCropActivity;
import com.peldatia.locker.wallpaper.ImageImportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper setting opened from the lock screen's menu, and an image shared from another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSettingTest {
    /**
     * Adds a cropped photo, switches off the theme's three, and checks that the lock screen then
     * shows the added one.
     */
    @Test
    public void croppedGalleryPhotoJoinsAndIsTheOnlyOneTheLockScreenShows() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Wallpaper");
        GridView grid = lockScreen.findViewById(R.id.photo_thumbs);
        assertEquals(3, photos(grid, true));

        MenuHost.click(lockScreen, "Add photo");
        cropScreen(lockScreen, pick(lockScreen, 400));
        // The new cell and its thumbnail load asynchronously, so both are waited for rather than
        // asserted at once.
        MenuHost.waitFor(() -> photos(grid, true) == 4);
        MenuHost.waitFor(() -> ((ImageView) grid.getChildAt(3).findViewById(R.id.thumbnail)).getDrawable() != null);

        // Clicking cells 0 to 2 unchecks the theme's three photos, leaving the added photo the
        // only checked one.
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            MenuHost.idle();
        }
        assertEquals(1, photos(grid, true));
        lockScreen.onBackPressed();
        lockScreen.onBackPressed();
        // After two back presses, the test waits until pixel (10, 10) of the shown wallpaper is
        // blue.
        MenuHost.waitFor(() -> shownWallpaper(lockScreen).getPixel(10, 10) == Color.BLUE);
    }

    /**
     * Checks that the last checked photo can't be switched off, that Reset photos re-enables the
     * theme's three, and that an added photo can be removed.
     */
    @Test
    public void onePhotoStaysOnResetAndRemoveAndUnusableImageIsPickedAgain() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Wallpaper");
        GridView grid = lockScreen.findViewById(R.id.photo_thumbs);
        MenuHost.click(lockScreen, "Add photo");
        // Width 50 gives a 50 x 75 picture, since the height is width * 3 / 2.
        cropScreen(lockScreen, pick(lockScreen, 50));
        // Too small: the gallery opens again.
        cropScreen(lockScreen, pick(lockScreen, 400));
        MenuHost.waitFor(() -> photos(grid, false) == 4);

        // Clicking all four cells unchecks three of them, but the last checked one stays on and a
        // toast explains why.
        for (int i = 0; i < 4; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            MenuHost.idle();
        }
        assertEquals(1, photos(grid, true));
        assertEquals("At least one wallpaper must stay on.", ShadowToast.getTextOfLatestToast());

        // Reset re-checks the three theme photos and leaves the added one at index 3 unchecked.
        // Removing it brings the total back to three.
        MenuHost.click(lockScreen, "Reset photos");
        assertEquals(3, photos(grid, true));
        assertFalse(((CheckBox) grid.getChildAt(3).findViewById(R.id.enable_check_view)).isChecked());
        grid.getChildAt(3).findViewById(R.id.remove_button).performClick();
        MenuHost.idle();
        assertEquals(3, photos(grid, false));
    }

    @Test
    public void imageSharedFromAnotherAppIsCroppedIntoTheList() throws Exception {
        // A 400 x 600 PNG is shared as ACTION_SEND with its file URI in EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(MenuHost.png(400, 600)));
        ActivityController<ImageImportActivity> controller = Robolectric.buildActivity(ImageImportActivity.class, share).setup();
        ImageImportActivity importer = controller.get();
        MenuHost.idle();
        // The importer asks for the crop screen for a result, and that request is answered through
        // cropScreen.
        cropScreen(importer, shadowOf(importer).getNextStartedActivityForResult().intent);
        GridView grid = importer.findViewById(R.id.photo_thumbs);
        MenuHost.waitFor(() -> photos(grid, true) == 4);

        // Made again, as when the phone is turned: the screen shows its one wallpaper setting.
        controller.recreate();
        MenuHost.idle();
        // A single child in the fragment container shows the setting was not added a second time
        // on re-creation.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    /** Answers the gallery with a picture of this width and returns the crop screen it leads to. */
    private static Intent pick(LockScreenActivity lockScreen, int width) throws Exception {
        // Precondition: a gallery request must be pending. The ACTION_PICK check fails fast if
        // something else was started.
        Intent pick = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.fromFile(MenuHost.png(width, width * 3 / 2));
        shadowOf(lockScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        MenuHost.idle();
        // The result leads the lock screen to start the crop screen, whose intent is returned for
        // cropScreen.
        return shadowOf(lockScreen).getNextStartedActivityForResult().intent;
    }

    /** Runs the crop screen: OK unless it refused the picture; its result goes back to the caller. */
    private static void cropScreen(Activity caller, Intent crop) {
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
        MenuHost.idle();
        // A refused picture leaves the cropper already finishing, so OK is clicked only when it is
        // not.
        if (!cropper.isFinishing()) {
            MenuHost.click(cropper, "OK");
        }
        // Only the result code is passed back, with null data.
        shadowOf(caller).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        MenuHost.idle();
    }

    private static int photos(GridView grid, boolean checkedOnly) {
        int count = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            CheckBox check = grid.getChildAt(i).findViewById(R.id.enable_check_view);
            // Cells without the enable check box are never counted. With checkedOnly false, every
            // cell that has one counts.
            count += check != null && (check.isChecked() || !checkedOnly) ? 1 : 0;
        }
        return count;
    }

    private static Bitmap shownWallpaper(LockScreenActivity lockScreen) {
        // The wallpaper is the second child of unlock_background. The cast requires its drawable
        // to be a BitmapDrawable.
        ImageView original = (ImageView) ((ViewGroup) lockScreen.findViewById(R.id.unlock_background)).getChildAt(1);
        return ((BitmapDrawable) original.getDrawable()).getBitmap();
    }
}
