/*
 * Binds Java code to a compiled RenderScript loaded from the raw resource named by RESOURCE_NAME.
 * Each setter writes a script global by slot number and keeps a Java copy that the getter returns.
 * Each bind method attaches an Allocation to a pointer global. Callers set alpha, red, green, blue
 * and size and bind both allocations, then call invoke_calculateAverage, which runs script
 * function 0 with whatever is set at that moment.
 */
package com.peldatia.locker.util;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_ImageAverageColorCalculator extends ScriptC {

    private static final String RESOURCE_NAME = "imageaveragecolorcalculator";

    /**
     * Index of the invokable function inside the script, passed to invoke.
     */
    private static final int FUNC_CALCULATE_AVERAGE = 0;

    /**
     * Global slot numbers used by setVar, bindAllocation and createFieldID. They must match the
     * order in which the globals are declared in the script.
     */
    private static final int VAR_ALPHA = 0;
    private static final int VAR_RED = 1;
    private static final int VAR_GREEN = 2;
    private static final int VAR_BLUE = 3;
    private static final int VAR_SIZE = 4;
    private static final int VAR_BITMAP = 5;
    private static final int VAR_AVERAGE_COLOR = 6;

    /**
     * Java copies of the last values sent to the script. The getters read these copies, not the
     * script.
     */
    private float alpha = 0.0f;
    private float red;
    private float green;
    private float blue;
    private int size;
    private Allocation bitmap;
    private Allocation averageColor;

    private Element floatElement;
    private FieldPacker floatFieldPacker;

    private Element intElement;
    private FieldPacker intFieldPacker;

    /**
     * Finds the script by resource name in the application package. getIdentifier yields 0 if no
     * raw resource has that name.
     */
    public ScriptC_ImageAverageColorCalculator(RenderScript renderScript) {
        this(renderScript, renderScript.getApplicationContext().getResources(), renderScript.getApplicationContext().getResources().getIdentifier(RESOURCE_NAME, "raw", renderScript.getApplicationContext().getPackageName()));
    }
    public ScriptC_ImageAverageColorCalculator(RenderScript renderScript, Resources resources, int resId) {
        super(renderScript, resources, resId);
        floatElement = Element.F32(renderScript);
        red = 0.0f;
        green = 0.0f;
        blue = 0.0f;
        size = 0;
        intElement = Element.I32(renderScript);
    }

    /**
     * Synchronized so that each call sends the value and updates the copy as one step. The getter
     * reads the copy without taking the lock.
     */
    public synchronized void set_alpha(float alpha) {
        setVar(VAR_ALPHA, alpha);
        this.alpha = alpha;
    }
    public float get_alpha() {
        return alpha;
    }
    /**
     * Field id for slot 0, created with no element.
     */
    public Script.FieldID getFieldID_alpha() {
        return createFieldID(VAR_ALPHA, null);
    }

    public synchronized void set_red(float red) {
        setVar(VAR_RED, red);
        this.red = red;
    }
    public float get_red() {
        return red;
    }
    public Script.FieldID getFieldID_red() {
        return createFieldID(VAR_RED, null);
    }

    public synchronized void set_green(float green) {
        setVar(VAR_GREEN, green);
        this.green = green;
    }
    public float get_green() {
        return green;
    }
    public Script.FieldID getFieldID_green() {
        return createFieldID(VAR_GREEN, null);
    }

    public synchronized void set_blue(float blue) {
        setVar(VAR_BLUE, blue);
        this.blue = blue;
    }
    public float get_blue() {
        return blue;
    }
    public Script.FieldID getFieldID_blue() {
        return createFieldID(VAR_BLUE, null);
    }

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

    /**
     * Keeps the allocation and binds it to slot 5. Passing null unbinds the slot.
     */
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
     * Binds slot 6 the same way bind_bitmap binds slot 5.
     */
    public void bind_averageColor(Allocation averageColor) {
        this.averageColor = averageColor;
        if (averageColor == null) {
            bindAllocation(null, VAR_AVERAGE_COLOR);
        } else {
            bindAllocation(averageColor, VAR_AVERAGE_COLOR);
        }
    }
    public Allocation get_averageColor() {
        return averageColor;
    }

    public void invoke_calculateAverage() {
        // Bind the allocations and set the values before calling this.
        invoke(FUNC_CALCULATE_AVERAGE);
    }

}
