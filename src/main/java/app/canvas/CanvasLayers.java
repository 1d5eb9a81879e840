/*
 * Holds a drawing callback type and a helper that saves an alpha-blended canvas layer and returns
 * its save count.
 */
package app.canvas;

import android.graphics.Canvas;

public abstract class CanvasLayers {

    public interface LayerDrawer {
        void draw(Canvas canvas);
    }

    public static int saveLayer(Canvas canvas, float l, float t, float r, float b, int alpha) {
        return canvas.saveLayerAlpha(l, t, r, b, alpha);
    }
}
