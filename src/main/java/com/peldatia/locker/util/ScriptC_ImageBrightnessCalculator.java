/*
 * Binds Java code to a compiled RenderScript loaded from the raw resource named by RESOURCE_NAME,
 * with one int global and three pointer globals. set_size writes the int and keeps a Java copy.
 * The bind methods attach the bitmap, brightCount and darkCount allocations. All three should be
 * bound and size set before invoke_calculateBrightness runs script function 0.
 */
package com.peldatia.locker.util;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_ImageBrightnessCalculator extends ScriptC {

    private static final String RESOURCE_NAME = "imagebrightnesscalculator";

    private static final int FUNC_CALCULATE_BRIGHTNESS = 0;

    /**
     * Slot numbers of the script globals, in the order the script declares them.
     */
    private static final int VAR_SIZE = 0;
    private static final int VAR_BITMAP = 1;
    private static final int VAR_BRIGHT_COUNT = 2;
    private static final int VAR_DARK_COUNT = 3;

    private int size;
    private Allocation bitmap;
    private Allocation brightCount;
    private Allocation darkCount;

    private Element intElement;
    private FieldPacker intFieldPacker;

    /**
     * Looks up the script by name among the application package's raw resources.
     */
    public ScriptC_ImageBrightnessCalculator(RenderScript renderScript) {
        this(renderScript, renderScript.getApplicationContext().getResources(), renderScript.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME, "raw", renderScript.getApplicationContext().getPackageName()));
    }
    public ScriptC_ImageBrightnessCalculator(RenderScript renderScript, Resources resources, int resId) {
        super(renderScript, resources, resId);
        size = 0;
        intElement = Element.I32(renderScript);
    }

    /**
     * Sends the value to slot 0 and keeps the copy that get_size returns, under the instance lock.
     */
    public synchronized void set_size(int size) {
        setVar(VAR_SIZE, size);
        this.size = size;
    }
    public int get_size() {
        return size;
    }
    public Script.FieldID getFieldID_size() {
        return createFieldID(VAR_SIZE, null);
    }

    public void bind_bitmap(Allocation bitmap) {
        this.bitmap = bitmap;
        if (bitmap == null) {
            bindAllocation(null, VAR_BITMAP);
        } else {
            bindAllocation(bitmap, VAR_BITMAP);
        }
    }
    public Allocation get_bitmap() {
        return bitmap;
    }

    /**
     * Keeps the allocation and binds it to slot 2, and null unbinds it. bind_darkCount does the
     * same for slot 3.
     */
    public void bind_brightCount(Allocation brightCount) {
        this.brightCount = brightCount;
        if (brightCount == null) {
            bindAllocation(null, VAR_BRIGHT_COUNT);
        } else {
            bindAllocation(brightCount, VAR_BRIGHT_COUNT);
        }
    }
    public Allocation get_brightCount() {
        return brightCount;
    }

    public void bind_darkCount(Allocation darkCount) {
        this.darkCount = darkCount;
        if (darkCount == null) {
            bindAllocation(null, VAR_DARK_COUNT);
        } else {
            bindAllocation(darkCount, VAR_DARK_COUNT);
        }
    }
    public Allocation get_darkCount() {
        return darkCount;
    }

    public void invoke_calculateBrightness() {
        invoke(FUNC_CALCULATE_BRIGHTNESS);
    }
}
