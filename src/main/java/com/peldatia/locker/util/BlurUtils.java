package com.peldatia.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Blurs a scaled-down copy of an image with a box blur on a worker thread.
 */
public class BlurUtils {

    /**
     * Dividing each side by 8 shrinks the pixels to blur by 64 times and widens the blur in the
     * final image. For example, 1080x1920 becomes 135x240.
     */
    private static final int SCALE = 8;
    private static final int RADIUS = 3;

    public interface BlurListener {
        void blurCompleted(Bitmap blurredBitmap);
    }

    /**
     * The listener is called on the main thread with a small bitmap; views scale it up.
     */
    public static void doBlur(Context context, final Bitmap original, final BlurListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Math.max keeps each side at least 1 px, so an image narrower or shorter than
                // SCALE still gives a bitmap.
                Bitmap small = Bitmap.createScaledBitmap(original, Math.max(1, original.getWidth() / SCALE),
                        Math.max(1, original.getHeight() / SCALE), true);
                int w = small.getWidth(), h = small.getHeight();
                int[] pixels = new int[w * h];
                int[] temp = new int[w * h];
                small.getPixels(pixels, 0, w, 0, 0, w, h);
                // Each pass blurs rows and writes them transposed, so two passes blur both ways.
                for (int i = 0; i < 2; i++) {
                    blurRows(pixels, temp, w, h);
                    // temp holds the transposed image, so width and height swap here; after this
                    // call pixels is back in w-by-h order.
                    blurRows(temp, pixels, h, w);
                }
                final Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                // The listener is posted to the main thread, so it can set the bitmap on views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.blurCompleted(blurred);
                    }
                });
            }
        }).start();
    }

    private static void blurRows(int[] in, int[] out, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n counts only real pixels: 4 at an edge,
                // 7 inside.
                for (int k = Math.max(0, x - RADIUS); k <= Math.min(w - 1, x + RADIUS); k++, n++) {
                    int c = in[y * w + k];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // Writing at x * h + y stores the row as a column, which transposes the image.
                out[x * h + y] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
