package com.peldatia.locker.theme.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.MenuHost;
import com.peldatia.locker.R;
import com.peldatia.locker.imagecrop.ImageCropActivity;
import com.peldatia.locker.util.StorageUtils;
import com.peldatia.locker.wallpaper.ImageImportActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The wallpaper setting opened from the lock screen's menu, and an image shared from another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSettingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void croppedGalleryPhotoJoinsAndIsTheOnlyOneTheLockScreenShows() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Wallpaper");
        GridView grid = lockScreen.findViewById(R.id.photo_thumbs);
        assertEquals(3, checkedPhotos(grid));

        MenuHost.click(lockScreen, "Add photo");
        crop(lockScreen, Uri.fromFile(png(400, 600)));
        assertEquals(4, checkedPhotos(grid));
        File photo = StorageUtils.getPictureStorageDir(lockScreen).listFiles((dir, name) -> name.endsWith(".png"))[0];
        assertTrue(StorageUtils.getPictureThumbnailFile(lockScreen, photo.getName()).exists());
        assertTrue(((ImageView) grid.getChildAt(3).findViewById(R.id.thumbnail)).getDrawable() != null);

        for (int i = 0; i < 3; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            MenuHost.idle();
        }
        assertEquals(1, checkedPhotos(grid));
        lockScreen.onBackPressed();
        lockScreen.onBackPressed();
        waitFor(() -> shownWallpaper(lockScreen).getPixel(10, 10) == Color.BLUE);
    }

    @Test
    public void onePhotoStaysOnResetAndRemoveAndUnusableImageIsPickedAgain() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Wallpaper");
        GridView grid = lockScreen.findViewById(R.id.photo_thumbs);

        MenuHost.click(lockScreen, "Add photo");
        Intent cropIntent = pick(lockScreen, Uri.fromFile(png(50, 50)));
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        assertTrue(cropper.isFinishing());
        shadowOf(lockScreen).receiveResult(cropIntent, shadowOf(cropper).getResultCode(), null);
        MenuHost.idle();
        crop(lockScreen, Uri.fromFile(png(400, 600)));

        for (int i = 0; i < 4; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            MenuHost.idle();
        }
        assertEquals(1, checkedPhotos(grid));
        assertEquals("At least one wallpaper must stay on.", ShadowToast.getTextOfLatestToast());

        MenuHost.click(lockScreen, "Reset photos");
        assertEquals(3, checkedPhotos(grid));
        assertFalse(((CheckBox) grid.getChildAt(3).findViewById(R.id.enable_check_view)).isChecked());
        grid.getChildAt(3).findViewById(R.id.remove_button).performClick();
        MenuHost.idle();
        assertEquals(3, photoTiles(grid));
    }

    @Test
    public void imageSharedFromAnotherAppIsCroppedIntoTheList() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png(400, 600)));
        ImageImportActivity importer = Robolectric.buildActivity(ImageImportActivity.class, share).setup().get();
        MenuHost.idle();
        Intent cropIntent = shadowOf(importer).getNextStartedActivityForResult().intent;
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        MenuHost.idle();
        MenuHost.click(cropper, "OK");
        shadowOf(importer).receiveResult(cropIntent, shadowOf(cropper).getResultCode(), null);
        GridView grid = importer.findViewById(R.id.photo_thumbs);
        waitFor(() -> checkedPhotos(grid) == 4);
    }

    /** Answers the gallery pick with the image, crops it on the crop screen and waits for the photo to be saved. */
    private void crop(LockScreenActivity lockScreen, Uri image) throws Exception {
        GridView grid = lockScreen.findViewById(R.id.photo_thumbs);
        int photos = photoTiles(grid);
        Intent cropIntent = pick(lockScreen, image);
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        MenuHost.idle();
        MenuHost.click(cropper, "OK");
        shadowOf(lockScreen).receiveResult(cropIntent, shadowOf(cropper).getResultCode(), null);
        waitFor(() -> photoTiles(grid) == photos + 1);
    }

    private Intent pick(LockScreenActivity lockScreen, Uri image) {
        Intent pick = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(lockScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        MenuHost.idle();
        Intent cropIntent = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        assertEquals(ImageCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        return cropIntent;
    }

    private static int photoTiles(GridView grid) {
        int count = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            count += grid.getChildAt(i).findViewById(R.id.enable_check_view) != null ? 1 : 0;
        }
        return count;
    }

    private static int checkedPhotos(GridView grid) {
        int count = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            CheckBox check = grid.getChildAt(i).findViewById(R.id.enable_check_view);
            count += check != null && check.isChecked() ? 1 : 0;
        }
        return count;
    }

    private static Bitmap shownWallpaper(LockScreenActivity lockScreen) {
        ViewGroup wallpaper = lockScreen.findViewById(R.id.unlock_background);
        ImageView original = (ImageView) wallpaper.getChildAt(1);
        return original.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) original.getDrawable()).getBitmap() : null;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            MenuHost.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private File png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
