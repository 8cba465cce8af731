/*
 * Provides color math helpers plus three background tasks that examine a bitmap and report back
 * through listeners on the main thread: average color, brighter-or-darker majority, and most
 * frequent non-gray color. The average and brightness tasks run a RenderScript kernel when
 * RenderScriptUtils allows it, and fall back to a plain Java loop when it does not or when the
 * script throws. One RenderScript context and one instance of each script are created lazily and
 * then reused by every later task. The dominant-color task always uses plain Java.
 */
package com.peldatia.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.util.Ln;

public class ColorUtils {
    /**
     * Weighted luma scaled to 0..1 with weights that sum to 1, so white gives 1.0 and pure red
     * gives 0.299.
     */
    public static double getBrightness(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    public static boolean isBrightColor(int color) {
        // Strictly above half counts as bright: gray 128 gives about 0.502 (bright), while gray
        // 127 gives about 0.498 (dark).
        return getBrightness(color) > 0.5;
    }

    public static int getComplementaryColor(int colorToInvert) {
        int a = Color.alpha(colorToInvert);
        int r = Color.red(colorToInvert);
        int g = Color.green(colorToInvert);
        int b = Color.blue(colorToInvert);

        // Alpha is kept and each channel is mirrored around 255, so (255, 200, 10) becomes (0, 55,
        // 245).
        return Color.argb(a, 255 - r, 255 - g, 255 - b);
    }

    /**
     * Scripts are created on first use and then shared by every later task, so each call must
     * reset any values a previous run left in the script.
     */
    private static ScriptC_ImageBrightnessCalculator brightnessScript;
    private static ScriptC_ImageAverageColorCalculator colorScript;

    private static RenderScript renderScript;

    private static void initRenderScript(Context context) {
        if (renderScript == null)
            renderScript = RenderScript.create(context);
    }

    public static void calculateBrightness(Context context, Bitmap bitmap, CalculatedBrightnessListener listener) {
        if (bitmap == null && listener != null) {
            // A null bitmap is answered at once on the calling thread, without starting a task.
            listener.calculated(null);
            return;
        }
        new BrightnessCalculateTask(context, listener).execute(bitmap);
    }

    public static void calculateAverageColor(Context context, Bitmap bitmap, CalculatedColorListener listener) {
        if (bitmap == null && listener != null) {
            // A null bitmap is reported as 0 rather than null, unlike the task's own failure
            // result.
            listener.calculated(0);
            return;
        }
        new AverageColorCalculateTask(context, listener).execute(bitmap);
    }

    public static void calculateDominantColor(Bitmap bitmap, CalculatedColorListener listener) {
        if (bitmap == null && listener != null) {
            listener.calculated(0);
            return;
        }
        new DominantColorCalculateTask(listener).execute(bitmap);
    }

    public static class AverageColorCalculateTask extends AsyncTask<Object, Void, Integer> {
        private Context context;
        private CalculatedColorListener calculatedColorListener;

        public AverageColorCalculateTask(Context context, CalculatedColorListener calculatedColorListener) {
            super();
            this.context = context;
            this.calculatedColorListener = calculatedColorListener;
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            Bitmap bitmap = (Bitmap) objects[0];
            // Runs off the main thread; the outcome reaches the listener in onPostExecute.
            return RenderScriptUtils.isRenderScriptSupportable() ? calculateUsingRS(bitmap) : calculateUsingPlainJava(bitmap);
        }

    	private Integer calculateUsingRS(Bitmap bitmap) {
			Integer averageColor = null;
			try {
				initRenderScript(context);
				if (colorScript == null)
					colorScript = new ScriptC_ImageAverageColorCalculator(renderScript);

				// The accumulators live in the shared script, so they are zeroed here; otherwise
				// sums from the previous bitmap would carry over.
				colorScript.set_alpha(0f);
				colorScript.set_red(0f);
				colorScript.set_green(0f);
				colorScript.set_blue(0f);
				colorScript.set_size(bitmap.getWidth() * bitmap.getHeight());

				Allocation bitmapAlloc = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
				colorScript.bind_bitmap(bitmapAlloc);

				// The kernel writes its answer into a 1x1 ARGB_8888 bitmap, whose single pixel
				// becomes the result after the copy back.
				Bitmap resultColorBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				Allocation colorAlloc = Allocation.createFromBitmap(renderScript, resultColorBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
				colorScript.bind_averageColor(colorAlloc);

				colorScript.invoke_calculateAverage();

				colorAlloc.copyTo(resultColorBitmap);
				averageColor = resultColorBitmap.getPixel(0, 0);
				bitmapAlloc.destroy();
				colorAlloc.destroy();
				
				Ln.d("RenderScript(average color) is working!!");

			} catch (Exception e) {
				// Any RenderScript failure, including script creation, falls back to the Java loop
				// on the same bitmap.
				averageColor = calculateUsingPlainJava(bitmap);
			}
			return averageColor;
		}
    	
        private Integer calculateUsingPlainJava(Bitmap bitmap) {
        	Ln.e("RenderScript(average color) is not working!! : (Model: %s, OS: %s, CPU : %s)", Build.MODEL, Build.VERSION.SDK_INT, Build.CPU_ABI);
        	
            Integer averageColor = null;
            try {
        		// Images over 10000 pixels are shrunk tenfold in each dimension before reading, so
        		// 1080x1920 becomes 108x192, which is 20736 pixels.
        		if ( bitmap.getWidth() * bitmap.getHeight() > 10000 ) {
        			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 10, bitmap.getHeight() / 10, false);
				}
        		
                final int width = bitmap.getWidth(), height = bitmap.getHeight();
                // long sums keep large pixel counts times 255 from overflowing.
                long r = 0, g = 0, b = 0;
                int pixels[] = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                final long size = pixels.length;

                for (int i = 0; i < pixels.length; i++) {
                    int color = pixels[i];

                    r += Color.red(color);
                    g += Color.green(color);
                    b += Color.blue(color);
                }

                // Integer division truncates each channel mean, and alpha is forced to 255
                // whatever the source alpha was.
                averageColor = Color.argb(255, (int) (r / size), (int) (g / size), (int) (b / size));
            } catch (Exception e) {

            }

            // Stays null when reading or scaling threw.
            return averageColor;
        }
        
        @Override
        protected void onPostExecute(Integer color) {
            super.onPostExecute(color);
            // The color passed on can be null when both paths failed.
            if (calculatedColorListener != null)
                calculatedColorListener.calculated(color);
        }
    }

    public static class BrightnessCalculateTask extends AsyncTask<Object, Void, Boolean> {
        private Context context;
        private CalculatedBrightnessListener calculatedBrightnessListener;

        public BrightnessCalculateTask(Context context, CalculatedBrightnessListener calculatedBrightnessListener) {
            super();
            this.context = context;
            this.calculatedBrightnessListener = calculatedBrightnessListener;
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            Bitmap bitmap = (Bitmap) objects[0];
            return RenderScriptUtils.isRenderScriptSupportable() ? calculateUsingRS(bitmap) : calculateUsingPlainJava(bitmap);
        }

        private Boolean calculateUsingRS(Bitmap bitmap) {
        	Boolean result = null;
        	try {
				initRenderScript(context);
				if (brightnessScript == null)
					brightnessScript = new ScriptC_ImageBrightnessCalculator(renderScript);

				// size is set before binding, and the shared script keeps it until the next call
				// sets it again.
				brightnessScript.set_size(bitmap.getWidth() * bitmap.getHeight());

				Allocation bitmapAlloc = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
				brightnessScript.bind_bitmap(bitmapAlloc);

				// Each counter is a one-element I32 allocation that the kernel fills and that is
				// copied into a Java array afterwards.
				Allocation brightCountAlloc = Allocation.createSized(renderScript, Element.I32(renderScript), 1);
				Allocation darkCountAlloc = Allocation.createSized(renderScript, Element.I32(renderScript), 1);
				brightnessScript.bind_brightCount(brightCountAlloc);
				brightnessScript.bind_darkCount(darkCountAlloc);

				brightnessScript.invoke_calculateBrightness();

				int[] brightCountArray = new int[1];
				int[] darkCountArray = new int[1];
				brightCountAlloc.copyTo(brightCountArray);
				darkCountAlloc.copyTo(darkCountArray);

				int brightCount = brightCountArray[0];
				int darkCount = darkCountArray[0];

				bitmapAlloc.destroy();
				brightCountAlloc.destroy();
				darkCountAlloc.destroy();
				
				Ln.d("RenderScript(brightness) is working!!");

				// Ties count as bright, and null means no pixels were counted: 60 bright and 40
				// dark give true, and 50 and 50 also give true.
				result = (brightCount == 0 && darkCount == 0) ? null : (brightCount >= darkCount);
			} catch (Exception e) {
				result = calculateUsingPlainJava(bitmap);
			}
        	return result;
		}
        
        private Boolean calculateUsingPlainJava(Bitmap bitmap) {
        	Ln.e("RenderScript(brightness) is not working!! : (Model: %s, OS: %s, CPU : %s)", Build.MODEL, Build.VERSION.SDK_INT, Build.CPU_ABI);

        	Boolean result = null;
        	try {
        		if ( bitmap.getWidth() * bitmap.getHeight() > 10000 ) {
        			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 10, bitmap.getHeight() / 10, false);
				}
        		
                final int width = bitmap.getWidth(), height = bitmap.getHeight();
                long bright = 0, dark = 0;
                int pixels[] = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                for (int i = 0; i < pixels.length; i++) {
                    int color = pixels[i];
                    // Each pixel is classed with isBrightColor, so the strict 0.5 threshold
                    // applies here too.
                    boolean brightColor = ColorUtils.isBrightColor(color);
                    if (brightColor)
                        bright++;
                    else
                        dark++;
                }

                // Same rule as the RenderScript path, so both paths give the same answer for equal
                // counts.
                result = (bright == 0 && dark == 0) ? null : (bright >= dark);
            } catch (Exception e) {

            }

            return result;

		}

        @Override
        protected void onPostExecute(Boolean brightness) {
            super.onPostExecute(brightness);
            if (calculatedBrightnessListener != null)
                calculatedBrightnessListener.calculated(brightness);
        }
    }

    public interface CalculatedColorListener {
        /**
         * The color is an ARGB int; it can be null when the calculation failed or no color
         * qualified.
         */
        public void calculated(Integer color);
    }

    public interface CalculatedBrightnessListener {
        /**
         * true means bright pixels are at least as many as dark ones; null means no decision could
         * be made.
         */
        public void calculated(Boolean mostBrightBackground);
    }

    public static class DominantColorCalculateTask extends AsyncTask<Object, Void, Integer> {

        private CalculatedColorListener calculatedColorListener;

        public DominantColorCalculateTask(CalculatedColorListener calculatedColorListener) {
            this.calculatedColorListener = calculatedColorListener;
        }

        /**
         * Unlike the other tasks, this one scans every pixel at full size, and exact ARGB values
         * are counted as distinct colors.
         */
        protected Integer doInBackground(Object[] objects) {
            Bitmap bitmap = (Bitmap) objects[0];

            final int width = bitmap.getWidth(), height = bitmap.getHeight();
            int pixels[] = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // Maps each exact ARGB value to how many pixels have it.
            Map<Integer, Integer> colorFrequency = new HashMap();

            for (int i = 0; i < pixels.length; i++) {
                int color = pixels[i];
                if (isGray(color))
                    continue;

                int frequency = 0;

                if (colorFrequency.containsKey(color))
                    frequency = colorFrequency.get(color);

                frequency++;
                colorFrequency.put(color, frequency);
            }

            return getMostCommonColor(colorFrequency);
        }

        private boolean isGray(int color) {
            int rgDiff = Color.red(color) - Color.green(color);
            int rbDiff = Color.red(color) - Color.blue(color);
            int tollerance = 10;
            // Only red is compared with green and with blue, so (100, 110, 90) counts as gray
            // because both differences are 10, even though green and blue differ by 20.
            if (Math.abs(rgDiff) > tollerance || Math.abs(rbDiff) > tollerance) {
                return false;
            }
            return true;
        }

        private Integer getMostCommonColor(Map map) {
            List list = new LinkedList(map.entrySet());
            // Sorts entries by count in ascending order, so the highest count ends up last.
            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((Comparable) ((Map.Entry) (o1)).getValue()).compareTo(((Map.Entry) (o2)).getValue());
                }
            });
            // Empty when every pixel was near gray, and then the listener gets null.
            if (list.isEmpty())
                return null;
            // Among equal top counts the sort keeps the HashMap's iteration order, so which one
            // wins has no fixed rule.
            Map.Entry me = (Map.Entry) list.get(list.size() - 1);
            return (Integer) me.getKey();
        }

        @Override
        protected void onPostExecute(Integer color) {
            super.onPostExecute(color);
            if (calculatedColorListener != null)
                calculatedColorListener.calculated(color);
        }
    }
}
