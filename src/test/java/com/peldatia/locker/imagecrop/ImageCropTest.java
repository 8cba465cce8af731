package com.peldatia.locker.imagecrop;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.peldatia.locker.MenuHost;
import com.peldatia.locker.R;
import com.peldatia.locker.imagecrop.editor.ImageUtil;
import com.peldatia.locker.imagecrop.editor.ShapeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The crop screen's guide, and the resize of a picked image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropTest {
    /** At this density the circle's border is wider than the erased outline, so part of it shows. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void circleGuideKeepsItsBorderWhenDrawnAgain() throws Exception {
        // A 400x600 picture cropped with the circle guide.
        Intent crop = new Intent().setData(Uri.fromFile(MenuHost.png(400, 600))).putExtra("cropShape", ShapeHelper.SHAPE_CIRCLE);
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
        MenuHost.idle();
        View guide = cropper.findViewById(R.id.crop_guide);
        // Drawn twice: the second draw must keep the border the first one left.
        for (int i = 0; i < 2; i++) {
            Bitmap drawn = Bitmap.createBitmap(guide.getWidth(), guide.getHeight(), Bitmap.Config.ARGB_8888);
            guide.draw(new Canvas(drawn));
            // Two pixels below the top, in the middle, is on the circle's border.
            assertEquals(Color.WHITE, drawn.getPixel(guide.getWidth() / 2, 2));
        }
    }

    /** 1241 px wide decodes at half size to 620x500; the height must still be scaled to 499. */
    @Test
    public void resizedImageTakesTheTargetSize() throws Exception {
        String resized = ImageUtil.resizeTempBitmapFile(RuntimeEnvironment.getApplication(), MenuHost.png(1241, 1000).getPath());
        // Reads back only the bounds of the written file.
        BitmapFactory.Options options = ImageUtil.getBitmapOption(resized, new BitmapFactory.Options());
        assertEquals(620, options.outWidth);
        assertEquals(499, options.outHeight);
    }
}
