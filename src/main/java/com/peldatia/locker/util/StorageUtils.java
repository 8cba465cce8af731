/*
 * Locates the app's picture folder and the thumbnail and blur folders inside it, creating them
 * when they are missing. The picture folder is the external files Pictures folder when external
 * storage is mounted, otherwise a Pictures folder under internal files. The other helpers build on
 * getPictureStorageDir and return null, logging a warning, when a folder cannot be made.
 */
package com.peldatia.locker.util;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

    private static final String THUMB_DIR = ".thumbnail";
    private static final String BLUR_DIR = ".blur";

    /**
     * Also drops an empty .nomedia file into the folder on every call. createNewFile leaves an
     * existing one as it is.
     */
    public static File getPictureStorageDir(Context context) {
        File picDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            picDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            picDir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);

            if (!picDir.exists()) {
                if (!picDir.mkdirs()) {
                    L.w("Unable to create picture directory.");
                    return null;
                }
            }
        }

        // 안드로이드의 미디어 스캔 모듈이 앨범이나 갤러리에서 먼저 이미지를 렌더링하지 않도록 처리한다.
        try {
            new File(picDir, ".nomedia").createNewFile();
        } catch (IOException e) {
            L.i("Can't create \".nomedia\" file in application external cache directory");
        }


        return picDir;
    }

    /**
     * Returns a File for picName in the picture folder without creating the file itself, or null
     * if the folder is unavailable.
     */
    public static File getPictureFile(Context context, String picName) {
        File picDir = getPictureStorageDir(context);
        if (picDir != null && (picDir.exists() || picDir.mkdir())) {
            return new File(picDir, picName);
        }

        return null;
    }

    /**
     * Picks the same folder as getPictureStorageDir but returns its path and writes no .nomedia
     * file. Returns null when the external folder is unavailable or the internal one cannot be
     * made.
     */
    public static String getPictureStoragePath(Context context) {
        String path;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final File picDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            path = picDir == null ? null : picDir.getPath();
        } else {
            final File picDir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
            if (!picDir.exists()) {
                if (!picDir.mkdirs()) {
                    L.w("Unable to create picture directory.");
                    return null;
                }
            }

            path = picDir.getPath();
        }

        return path;
    }

    /**
     * Returns the .thumbnail folder under the picture folder, creating it if needed. Returns null
     * for a null context, a missing picture folder or a failed mkdirs.
     */
    public static File getPictureThumbnailDir(Context context) {
        if (context == null) {
            L.w("Unable to create thumbDir. context is null");
            return null;
        }

        File picDir = getPictureStorageDir(context);
        File thumbDir = null;
        if (picDir != null) {
            thumbDir = new File(picDir, THUMB_DIR);
            if (!thumbDir.exists() && !thumbDir.mkdirs()) {
                L.w("Unable to create thumbDir.");
                thumbDir = null;
            }
        }

        return thumbDir;
    }

    /**
     * Works the same as getPictureThumbnailDir, for the .blur folder.
     */
    public static File getPictureBlurDir(Context context) {
        if (context == null) {
            L.w("Unable to create blurDir. context is null");
            return null;
        }

        File picDir = getPictureStorageDir(context);
        File blurDir = null;
        if (picDir != null) {
            blurDir = new File(picDir, BLUR_DIR);
            if (!blurDir.exists() && !blurDir.mkdirs()) {
                L.w("Unable to create blurDir.");
                blurDir = null;
            }
        }

        return blurDir;
    }

    /**
     * Only builds the File path and does not create the file. getPictureBlurFile does the same in
     * the blur folder.
     */
    public static File getPictureThumbnailFile(Context context, String picName) {
        File thumbnailDir = getPictureThumbnailDir(context);
        if (thumbnailDir != null && (thumbnailDir.exists() || thumbnailDir.mkdir())) {
            return new File(thumbnailDir, picName);
        }

        return null;
    }

    public static File getPictureBlurFile(Context context, String picName) {
        File blurDir = getPictureBlurDir(context);
        if (blurDir != null && (blurDir.exists() || blurDir.mkdir())) {
            return new File(blurDir, picName);
        }

        return null;
    }


}
