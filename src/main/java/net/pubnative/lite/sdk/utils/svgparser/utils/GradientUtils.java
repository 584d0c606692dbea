/*
 * Builds a radial gradient shader from two circles in one static call: an end circle at (cx, cy)
 * with radius, and a start circle at focal point (fx, fy) with radius fr.
 */
package net.pubnative.lite.sdk.utils.svgparser.utils;

import android.graphics.RadialGradient;
import android.graphics.Shader;

public final class GradientUtils {

    // Uses the RadialGradient overload that takes colors as packed longs.
    public static RadialGradient createRadialGradient(float cx, float cy, float radius, float fx, float fy,
                                                      float fr, long[] gradientColors, float[] gradientPositions, Shader.TileMode tileMode) {
        // Android takes the start circle, where the first color lies, before the end circle: here
        // the focal circle, then (cx, cy, radius). Nothing is checked; Android expects positions to be
        // null (colors spread evenly) or to match the colors array in length.
        return new RadialGradient(fx, fy, fr, cx, cy, radius, gradientColors, gradientPositions, tileMode);
    }
}
