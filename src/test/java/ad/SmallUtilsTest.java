/*
 * Robolectric tests of three small helpers: a one-element set, the map built from a null argument,
 * and a radial gradient that is drawn into a bitmap and read back pixel by pixel.
 */
package ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ad.cluster.SetUtils;
import ad.util.EmptyMaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Collections;

import net.pubnative.lite.sdk.utils.svgparser.utils.GradientUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SmallUtilsTest {

    @Test
    public void singletonHoldsJustTheValue() {
        assertEquals(Collections.singleton("x"), SetUtils.singleton("x"));
    }

    @Test
    public void emptyMapIsEmpty() {
        // A null argument still yields an empty map rather than an exception.
        assertTrue(EmptyMaps.emptyMap(null).isEmpty());
    }

    /**
     * NATIVE graphics mode makes Robolectric really rasterize the shader, so getPixel returns
     * drawn colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radialGradientStartsAtTheFocalPointAndEndsAtTheEdge() {
        RadialGradient gradient = GradientUtils.createRadialGradient(60f, 60f, 50f, 60f, 60f, 2f,
                new long[]{Color.pack(Color.BLUE), Color.pack(Color.RED)}, null, Shader.TileMode.CLAMP);
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(gradient);
        new Canvas(bitmap).drawPaint(paint);
        // The pixel at (60,60), the focal point, must be the first colour; (60,110), 50 pixels
        // below it, lies on the radius-50 edge and must be the last.
        assertEquals(Color.BLUE, bitmap.getPixel(60, 60));
        assertEquals(Color.RED, bitmap.getPixel(60, 110));
    }
}
