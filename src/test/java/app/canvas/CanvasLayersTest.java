/*
 * Checks, on a Robolectric canvas over a 10 by 10 bitmap, that CanvasLayers.saveLayer pushes
 * exactly one save level. It also checks that the count it returns is the one restoreToCount needs
 * to get back to the level before the call.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasLayersTest {

    @Test
    public void saveLayerReturnsTheCountThatRestoresTheCanvas() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        int before = canvas.getSaveCount();
        // For example, from a save count of 1 the call leaves 2, and restoring to the returned
        // count brings it back to 1.
        int count = CanvasLayers.saveLayer(canvas, 0, 0, 10, 10, 128);
        assertEquals(before + 1, canvas.getSaveCount());
        canvas.restoreToCount(count);
        assertEquals(before, canvas.getSaveCount());
    }
}
