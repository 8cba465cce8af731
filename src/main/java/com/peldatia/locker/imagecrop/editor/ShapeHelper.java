/*
 * Converts a shape constant into a corner radius as a fixed fraction of a length: for 200,
 * SHAPE_RECTANGLE gives 0, SHAPE_ROUNDED_RECTANGLE 40 and SHAPE_CIRCLE 100, half the side, which
 * turns a square into a circle. Unknown shape values fall through to 0.
 */
package com.peldatia.locker.imagecrop.editor;

public class ShapeHelper {

    public static final String SHAPE_TYPE_KEY = "SHAPE_TYPE_KEY";

    public static final float ROUND_FACTOR_RECTANGLE = 0;
    public static final float ROUND_FACTOR_ROUNDED = 0.2f;
    public static final float ROUND_FACTOR_CIRCLE = 0.5f;

    public static final int SHAPE_RECTANGLE = 1;
    public static final int SHAPE_ROUNDED_RECTANGLE = 2;
    public static final int SHAPE_CIRCLE = 3;

    public static float getRoundFactor(float length, int shape) {
        float result = 0;
        switch (shape) {
            case SHAPE_CIRCLE:
                result = ROUND_FACTOR_CIRCLE * length;
                break;
            case SHAPE_ROUNDED_RECTANGLE:
                result = ROUND_FACTOR_ROUNDED * length;
                break;
            case SHAPE_RECTANGLE:
                result = ROUND_FACTOR_RECTANGLE * length;
                break;
        }
        return result;
    }
}
