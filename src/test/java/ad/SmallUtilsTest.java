package ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ad.cluster.SetUtils;
import ad.util.EmptyMaps;

import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Collections;

import net.pubnative.lite.sdk.utils.svgparser.utils.GradientUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallUtilsTest {

    @Test
    public void singletonHoldsJustTheValue() {
        assertEquals(Collections.singleton("x"), SetUtils.singleton("x"));
    }

    @Test
    public void emptyMapIsEmpty() {
        assertTrue(EmptyMaps.emptyMap(null).isEmpty());
    }

    @Test
    public void radialGradientIsMadeFromTheTwoCircles() {
        RadialGradient gradient = GradientUtils.createRadialGradient(10f, 10f, 5f, 8f, 8f, 1f,
                new long[]{Color.pack(Color.RED), Color.pack(Color.GREEN)}, null, Shader.TileMode.CLAMP);
        assertTrue(gradient != null);
    }
}
