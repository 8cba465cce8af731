/*
 * Collects static bitmap helpers for loading, resizing, rounding, rotating, saving and deleting
 * image files, plus a network download. The decode paths share one pattern: getBitmapOption reads
 * only the image bounds, getFitnessSampleSize turns them into a sample size for the target, the
 * file is decoded at that size, and rotateBitmap applies the EXIF orientation.
 * resizeTempBitmapFile goes further by writing the result under the app's external temp directory
 * via saveBitmap, whose path-plus-name concatenation relies on directory strings ending in a
 * slash.
 */
package com.peldatia.locker.imagecrop.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtil {
    private static final String TAG = ImageUtil.class.getSimpleName();

    private static final String FILE_PREFIX = "kin";
    private static final int THUMBNAIL_WIDTH = 100;
    private static final int THUMBNAIL_HEIGHT = 100;
    private static final int ORIGINAL_WIDTH = 960;
    private static final int ORIGINAL_HEIGHT = 1600;
    public static final int PHOTO_INFRA_MIN_SIZE = 120;

    /**
     * Recycling frees the pixels while the ImageView still holds the drawable, so the view must
     * get a new image before it draws again; drawables of other types are only detached from their
     * callback.
     */
    public static void recycleBitmap(ImageView iv) {
        if (iv != null) {
            Drawable d = iv.getDrawable();
            if (d != null) {
                if (d instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    if (b != null) {
                        b.recycle();
                        Log.w(TAG, "bitmap Recycle");
                    }
                }
                d.setCallback(null);
            }
        }
    }

    public static BitmapFactory.Options getBitmapOption(String filePath, BitmapFactory.Options options) {
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the flag is
        // reset so the same options can then decode the real bitmap.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(filePath, options);
            options.inJustDecodeBounds = false;
        } catch (Exception e) {
            Log.e("ERROR", "error", e);
        }
        return options;
    }

    /**
     * pixels is the corner radius; the picture is masked by a rounded rectangle inset 5 pixels on
     * each side, so that margin stays transparent, and a null input returns null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap b, int pixels) {
        if (b != null) {
            Bitmap output = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(5, 5, b.getWidth() - 5, b.getHeight() - 5);
            RectF rectF = new RectF(rect);
            float roundPx = pixels;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // SRC_IN keeps the source only where the mask was drawn, trimming the bitmap to the
            // rounded shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(b, rect, rect, paint);

            return output;
        } else {
            return null;
        }
    }

    public static Bitmap decodeBitmapForThumbnail(String filePath, BitmapFactory.Options options) {
        options = getBitmapOption(filePath, options);
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        int widthSampleSize = getFitnessSampleSize(bitmapWidth, THUMBNAIL_WIDTH);
        int heightSampleSize = getFitnessSampleSize(bitmapHeight, THUMBNAIL_HEIGHT);
        // The larger of the two sample sizes wins so the stricter dimension decides; BitmapFactory
        // rounds non-power-of-two values down, so 6, 10 and 12 act as 4, 8 and 8.
        options.inSampleSize = (widthSampleSize > heightSampleSize) ? widthSampleSize : heightSampleSize;
        options.inPurgeable = true;

        Bitmap b = BitmapFactory.decodeFile(filePath, options);
        return rotateBitmap(b, filePath);
    }

    public static Bitmap decodeBitmapForOriginal(String filePath, BitmapFactory.Options options) {
        options = getBitmapOption(filePath, options);
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        int widthSampleSize = getFitnessSampleSize(bitmapWidth, ORIGINAL_WIDTH);
        int heightSampleSize = getFitnessSampleSize(bitmapHeight, ORIGINAL_HEIGHT);
        // For a 1920×2560 photo the width gives 2 and the height gives 2, so it decodes at
        // 960×1280.
        options.inSampleSize = (widthSampleSize > heightSampleSize) ? widthSampleSize : heightSampleSize;
        options.inPurgeable = true;

        Bitmap b = BitmapFactory.decodeFile(filePath, options);

        return rotateBitmap(b, filePath);
    }

    public static String resizeTempBitmapFile(Context context, String filePath) {
        String resizedFilePath = filePath;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options = getBitmapOption(filePath, options);
            int bitmapWidth = options.outWidth;
            int bitmapHeight = options.outHeight;

            int retWidth = bitmapWidth;
            int retHeight = bitmapHeight;
            // Only widths above 620 are capped, keeping the aspect ratio: 1240×930 becomes 620×465
            // with sample size 2, while 1000×800 targets 620×496 with sample size 1, decodes at
            // full size and is then scaled down.
            if (bitmapWidth > 620) {
                retWidth = 620;
                retHeight = (int) ((double) bitmapHeight * ((double) retWidth / (double) bitmapWidth));
            }

            options.inSampleSize = Math.max(bitmapWidth / retWidth, 1);
            options.outWidth = retWidth;
            options.outHeight = retHeight;
            Bitmap b = BitmapFactory.decodeFile(filePath, options);
            // Rescaled when either dimension differs from the target.
            if (b != null && (b.getWidth() != retWidth || b.getHeight() != retHeight)) {
                b = Bitmap.createScaledBitmap(b, retWidth, retHeight, false);
            }

            if (b == null) {
                return null;
            } else {
                // Rotation runs after scaling, so a 90 or 270 degree EXIF orientation swaps the
                // saved width and height.
                b = rotateBitmap(b, filePath);

                // The name has one-second resolution and saveBitmap overwrites, so two calls
                // within the same second write the same file.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
                String imageFileName = FILE_PREFIX + timeStamp + getFileSuffix(filePath);
                String tempDirPath = getExternalTemporaryDirPath(context);

                resizedFilePath = saveBitmap(tempDirPath, imageFileName, b, 100, getImageCompressFormat(filePath));
            }

        } catch (OutOfMemoryError e) {
            Log.e("ERROR", "error", e);
        } catch (Exception e) {
            Log.e("ERROR", "error", e);
        }

        // Returns the source path if decoding throws, and null if the decode returns no bitmap or
        // the resized file cannot be written.
        return resizedFilePath;
    }

    private static String getExternalTemporaryDirPath(Context context) {
        // The trailing slash is required because saveBitmap joins path and name by plain
        // concatenation.
        String resizedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/temp/";
        File tempDir = new File(resizedFilePath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return resizedFilePath;
    }

    public static Bitmap.CompressFormat getImageCompressFormat(String filePath) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // Only a lower-case or upper-case png ending selects PNG; mixed case such as Png, null,
        // empty or any other path fall back to JPEG.
        if (!TextUtils.isEmpty(filePath) && (filePath.endsWith("png") || filePath.endsWith("PNG"))) {
            format = Bitmap.CompressFormat.PNG;
        }

        return format;
    }

    public static String getFileSuffix(String filePath) {
        String suffix = ".jpg";
        // Uses the same ending test as getImageCompressFormat so the file extension matches the
        // chosen format.
        if (!TextUtils.isEmpty(filePath) && (filePath.endsWith("png") || filePath.endsWith("PNG"))) {
            suffix = ".png";
        }

        return suffix;
    }

    public static int getExifOrientation(String imagePath) {
        // A file without an orientation tag, or one that cannot be read, reports
        // ORIENTATION_NORMAL and so is left unrotated.
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e("ERROR", "error", e);
            e.printStackTrace();
        }
        return exifOrientation;
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;

            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;

            // Mirrored and transposed orientations have no pure rotation and map to 0.
            default:
                return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, String imagePath) {
        int exifOrientation = getExifOrientation(imagePath);
        if (exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
            int rotationAngle = exifOrientationToDegrees(exifOrientation);
            Matrix matrix = new Matrix();
            // Rotating about the centre with createBitmap yields the rotated bounds, so 90 and 270
            // degrees swap width and height; mirrored orientations reach here with angle 0 and
            // produce an unrotated copy.
            matrix.setRotate(rotationAngle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            // On OutOfMemoryError the method returns null and the input bitmap remains the
            // caller's to release.
            try {
                Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (b != null) {
                    return b;
                }
            } catch (OutOfMemoryError e) {
                Log.e("ERROR", "error", e);
            }
            // rotation failed
            return null;
        }
        // no need to rotate
        return bitmap;
    }

    /**
     * Maps the ratio of image to target size onto fixed steps: 100 for a 100 target gives 1, 350
     * gives 4, and anything above ten times the target gives 12.
     */
    private static int getFitnessSampleSize(int imageSize, int standardSize) {
        int size = 1;

        if (imageSize <= standardSize) {
            size = 1;
        } else if (imageSize <= standardSize * 2) {
            size = 2;
        } else if (imageSize <= standardSize * 4) {
            size = 4;
        } else if (imageSize <= standardSize * 6) {
            size = 6;
        } else if (imageSize <= standardSize * 8) {
            size = 8;
        } else if (imageSize <= standardSize * 10) {
            size = 10;
        } else {
            size = 12;
        }
        return size;
    }

    public static File createImageFile(Context context) {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        String imageFileName = FILE_PREFIX + timeStamp + "_";
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/cache/";
        File storageDir = new File(dir);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = null;
        try {
            // createTempFile inserts generated characters between prefix and suffix; the suffix is
            // taken from the directory path, which ends in cache, so it is .jpg. Any IOException
            // leaves the result null.
            image = File.createTempFile(imageFileName, getFileSuffix(storageDir.getAbsolutePath()), storageDir);
        } catch (IOException e) {
        }

        return image;
    }

    public static String saveBitmap(String path, String name, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        FileOutputStream fout = null;
        boolean saved = false;
        try {
            fout = new FileOutputStream(path + name, false);
            // The result depends only on compress; an existing file is truncated first, and PNG
            // output ignores quality.
            saved = bitmap.compress(format, quality, fout);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when compress throws.
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null when writing failed; path must end with a separator.
        return saved ? path + name : null;
    }

    /**
     * Returns false when the file is absent, the delete fails or an exception is thrown.
     */
    public static boolean removeFile(String path) {
        boolean isDeleted = false;
        try {
            File removeFile = new File(path);
            if (removeFile.exists()) {
                isDeleted = removeFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDeleted;
    }

    /**
     * Blocks on the network, so it must run off the main thread; there Android rejects the call,
     * the exception is caught and null is returned, as for any failed connection or undecodable
     * body.
     */
    public static Bitmap getImageFromURL(String strImageURL) {
        Bitmap imgBitmap = null;
        BufferedInputStream bis = null;

        try {
            URL url = new URL(strImageURL);
            URLConnection conn = url.openConnection();
            conn.connect();
            int nSize = conn.getContentLength();
            // content length is unknown (-1) for chunked responses
            bis = nSize > 0
                    ? new BufferedInputStream(conn.getInputStream(), nSize)
                    : new BufferedInputStream(conn.getInputStream());
            imgBitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (Exception e) {
            Log.e("ERROR", "error", e);
            IoUtils.closeSilently(bis);
        }

        return imgBitmap;
    }
}
