// Stand-in for close-pixelate (io.uuddlrlrba:close-pixelate, MIT, not served here): renders PixelateLayers onto a
// new transparent bitmap of the same size, layer after layer, as the original does.
package io.uuddlrlrba.closepixelate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Pixelate {
    private static final float SQRT2 = (float) Math.sqrt(2);

    public static Bitmap fromBitmap(Bitmap in, PixelateLayer... layers) {
        int w = in.getWidth();
        int h = in.getHeight();
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        for (PixelateLayer layer : layers) {
            render(canvas, paint, pixels, w, h, layer);
        }
        return out;
    }

    private static void render(Canvas canvas, Paint paint, int[] pixels, int w, int h, PixelateLayer layer) {
        float res = layer.resolution;
        float half = layer.size / 2;
        float halfDiamond = layer.size / SQRT2 / 2;
        // Squares stay sharp so cells meet exactly; circles and diamonds are smoothed.
        paint.setAntiAlias(layer.shape != PixelateLayer.Shape.Square);
        int cols = (int) (w / res) + 1;
        int rows = (int) (h / res) + 1;
        for (int row = 0; row <= rows; row++) {
            float y = (row - 0.5f) * res + layer.offsetY;
            int py = Math.min(Math.max((int) y, 0), h - 1);
            for (int col = 0; col <= cols; col++) {
                float x = (col - 0.5f) * res + layer.offsetX;
                int px = Math.min(Math.max((int) x, 0), w - 1);
                int color = pixels[py * w + px];
                paint.setColor(color);
                paint.setAlpha(Math.round(Color.alpha(color) * layer.alpha));
                switch (layer.shape) {
                    case Circle:
                        canvas.drawCircle(x, y, half, paint);
                        break;
                    case Diamond:
                        canvas.save();
                        canvas.translate(x, y);
                        canvas.rotate(45);
                        canvas.drawRect(-halfDiamond, -halfDiamond, halfDiamond, halfDiamond, paint);
                        canvas.restore();
                        break;
                    default:
                        canvas.drawRect(x - half, y - half, x + half, y + half, paint);
                        break;
                }
            }
        }
    }
}
