/*
 * Resolves the intent data to a file path, decodes it, and rejects images that are unreadable or
 * too small. After the first layout, placeGuide computes scale and imageRect and sizes the guide.
 * The touch listener uses those values to keep the guide over the image. The done handler maps the
 * guide back to bitmap pixels through them, crops and scales the area, masks it with the shape and
 * writes it as PNG. scale and imageRect are valid only after that first layout.
 */
package com.peldatia.locker.imagecrop;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldatia.locker.R;
import com.peldatia.locker.imagecrop.editor.ImageIconDecorateView;
import com.peldatia.locker.imagecrop.editor.ImageUtil;
import com.peldatia.locker.imagecrop.editor.ShapeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Crops the image in the intent data to outputX x outputY with the aspectX:aspectY guide, masks it
 * to cropShape and writes it as PNG to outputImageFile. An image too small or unreadable returns
 * result code 2 so the caller picks again.
 */
@ContentView(R.layout.image_crop)
public class ImageCropActivity extends RoboActivity {
    /**
     * RESULT_OK is -1 and RESULT_CANCELED is 0, so 2 is distinct from both.
     */
    private static final int RESULT_PICK_AGAIN = 2;

    @InjectView(R.id.crop_image)
    private ImageView imageView;

    @InjectView(R.id.crop_guide)
    private ImageIconDecorateView guideView;

    private Bitmap bitmap;
    /** View pixels per bitmap pixel. */
    private float scale;
    /** Bounds of the shown image inside imageView. */
    private RectF imageRect = new RectF();
    /**
     * Raw screen coordinates of the previous touch event; each move adds only the change since
     * that event.
     */
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry data: getImagePath calls getScheme on it without a null check.
        String path = getImagePath(getIntent().getData());
        if (path != null) {
            bitmap = ImageUtil.decodeBitmapForOriginal(path, new BitmapFactory.Options());
        }
        // The shorter side decides: any image whose width or height is below PHOTO_INFRA_MIN_SIZE
        // is rejected.
        if (bitmap == null || Math.min(bitmap.getWidth(), bitmap.getHeight()) < ImageUtil.PHOTO_INFRA_MIN_SIZE) {
            Toast.makeText(this, R.string.image_crop_unusable_image, Toast.LENGTH_SHORT).show();
            setResult(RESULT_PICK_AGAIN);
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);

        guideView.setShape(getIntent().getIntExtra("cropShape", ShapeHelper.SHAPE_RECTANGLE));
        guideView.setStrokeWidth((int) (2 * getResources().getDisplayMetrics().density));
        guideView.setStrokeColor(Color.WHITE);
        guideView.setStrokeAlpha(255);
        guideView.setOnTouchListener(guideDragListener);

        // imageView has no size until it is laid out; the listener removes itself on its first
        // call, so placeGuide runs once.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                placeGuide();
            }
        });
    }

    private String getImagePath(Uri uri) {
        // A file uri gives its path directly. Any other uri is queried for the DATA column, and
        // the result stays null when there is no cursor or no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Centres the guide on the fitted image, as large as the aspect ratio allows times
     * cropGuideInitScale.
     */
    private void placeGuide() {
        // The image is fitted inside the view. For example, a 1080x1500 view and a 2000x1000
        // bitmap give min(0.54, 1.5) = 0.54, a shown size of 1080x540, and an offset of (0, 480).
        scale = Math.min((float) imageView.getWidth() / bitmap.getWidth(), (float) imageView.getHeight() / bitmap.getHeight());
        float shownWidth = bitmap.getWidth() * scale;
        float shownHeight = bitmap.getHeight() * scale;
        imageRect.set(0, 0, shownWidth, shownHeight);
        imageRect.offset((imageView.getWidth() - shownWidth) / 2, (imageView.getHeight() - shownHeight) / 2);

        // The cast makes the division floating point. For example, aspectX 16 and aspectY 9 give
        // 0.5625; the 1080x540 image above then gives min(1080, 960) = 960 and a 960x540 guide at
        // scale 1.0.
        float aspect = (float) getIntent().getIntExtra("aspectY", 1) / getIntent().getIntExtra("aspectX", 1);
        float guideWidth = Math.min(shownWidth, shownHeight / aspect) * getIntent().getFloatExtra("cropGuideInitScale", 1.0f);
        float guideHeight = guideWidth * aspect;
        guideView.setLayoutParams(new FrameLayout.LayoutParams((int) guideWidth, (int) guideHeight));
        guideView.setX(imageRect.centerX() - guideWidth / 2);
        guideView.setY(imageRect.centerY() - guideHeight / 2);
    }

    /**
     * Moves the guide with the finger, kept inside the shown image.
     */
    private View.OnTouchListener guideDragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A down event moves nothing and only records its position, so the first move starts
            // from where the finger landed. If the guide is wider than the image, the outer max
            // wins and pins it to the left edge.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                v.setX(Math.max(imageRect.left, Math.min(imageRect.right - v.getWidth(), v.getX() + event.getRawX() - lastX)));
                v.setY(Math.max(imageRect.top, Math.min(imageRect.bottom - v.getHeight(), v.getY() + event.getRawY() - lastY)));
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
            return true;
        }
    };

    public void onCropDoneClick(View view) {
        // Reverses placeGuide's mapping. For example, a guide at x 60 with imageRect.left 0 and
        // scale 0.54 starts at bitmap column 111.
        int x = (int) ((guideView.getX() - imageRect.left) / scale);
        int y = (int) ((guideView.getY() - imageRect.top) / scale);
        // Truncation can round the size up past the edge, so width and height are capped so the
        // crop stays inside the bitmap.
        int width = Math.min((int) (guideView.getWidth() / scale), bitmap.getWidth() - x);
        int height = Math.min((int) (guideView.getHeight() / scale), bitmap.getHeight() - y);
        // Without outputX or outputY, the cropped size is kept.
        int outputX = getIntent().getIntExtra("outputX", width);
        int outputY = getIntent().getIntExtra("outputY", height);
        Bitmap cropped = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, x, y, width, height), outputX, outputY, true);

        // The shape is painted first and the image kept only inside it.
        Bitmap output = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The default paint is opaque, so the rounded rectangle fills the opaque area that the
        // mask keeps.
        float round = ShapeHelper.getRoundFactor(outputX, guideView.getShape());
        canvas.drawRoundRect(new RectF(0, 0, outputX, outputY), round, round, paint);
        // SRC_IN keeps bitmap pixels only where the shape is already drawn; the corners outside it
        // stay transparent in the ARGB_8888 output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);

        // The caller must pass a File under outputImageFile.
        File outputImageFile = (File) getIntent().getSerializableExtra("outputImageFile");
        try {
            FileOutputStream out = new FileOutputStream(outputImageFile);
            output.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // RESULT_OK is set only after the PNG is written; on an IOException the activity
            // finishes with the default RESULT_CANCELED.
            setResult(RESULT_OK);
        } catch (IOException e) {
            Ln.e(e);
        }
        finish();
    }

    /**
     * Finishes with the default RESULT_CANCELED, so the caller can tell a cancel from a
     * pick-again.
     */
    public void onCropCancelClick(View view) {
        finish();
    }
}
