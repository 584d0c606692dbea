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
        // Passes every argument through unchanged and unchecked. Android expects positions to be
        // null (colors spread evenly) or to match the colors array in length.
        return new RadialGradient(cx, cy, radius, fx, fy, fr, gradientColors, gradientPositions, tileMode);
    }
}
