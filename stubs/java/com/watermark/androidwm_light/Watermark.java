// Stand-in for androidwm-light (com.huangyz0918:androidwm-light, not served here): draws the text watermark onto a
// copy of the background, once (top-left corner at the position, turned by the rotation) or tiled over the whole
// picture, in the text colour and alpha with the given shadow.
package com.watermark.androidwm_light;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.watermark.androidwm_light.bean.WatermarkText;

public class Watermark {
    private final Bitmap outputImage;

    Watermark(Bitmap background, WatermarkText text, boolean tileMode) {
        outputImage = background.copy(Bitmap.Config.ARGB_8888, true);
        if (text == null || text.getText() == null || text.getText().isEmpty()) {
            return;
        }
        Bitmap textBitmap = textToBitmap(text, Math.min(background.getWidth(), background.getHeight()));
        Canvas canvas = new Canvas(outputImage);
        float x = (float) (text.getPositionX() * outputImage.getWidth());
        float y = (float) (text.getPositionY() * outputImage.getHeight());
        if (tileMode) {
            // Each tile holds the text plus a gap of half its size, repeated from the position on.
            Bitmap tile = Bitmap.createBitmap(textBitmap.getWidth() * 3 / 2, textBitmap.getHeight() * 2,
                    Bitmap.Config.ARGB_8888);
            new Canvas(tile).drawBitmap(textBitmap, 0, 0, null);
            BitmapShader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix matrix = new Matrix();
            matrix.setRotate((float) text.getRotation());
            matrix.postTranslate(x, y);
            shader.setLocalMatrix(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            canvas.drawRect(0, 0, outputImage.getWidth(), outputImage.getHeight(), paint);
        } else {
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate((float) text.getRotation());
            canvas.drawBitmap(textBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
        }
    }

    private static Bitmap textToBitmap(WatermarkText text, int shortSide) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(Math.max(1f, (float) (text.getTextSize() * shortSide / 100)));
        paint.setColor(text.getTextColor());
        paint.setAlpha(Math.max(0, Math.min(255, text.getTextAlpha())));
        if (text.getShadowBlurRadius() > 0 || text.getShadowDx() != 0 || text.getShadowDy() != 0) {
            paint.setShadowLayer(Math.max(text.getShadowBlurRadius(), 0.01f), text.getShadowDx(), text.getShadowDy(),
                    text.getShadowColor());
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float pad = text.getShadowBlurRadius() * 2 + 2;
        int width = (int) Math.ceil(paint.measureText(text.getText()) + Math.abs(text.getShadowDx()) + 2 * pad);
        int height = (int) Math.ceil(fm.descent - fm.ascent + Math.abs(text.getShadowDy()) + 2 * pad);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        float left = pad + Math.max(0, -text.getShadowDx());
        float top = pad + Math.max(0, -text.getShadowDy());
        new Canvas(bitmap).drawText(text.getText(), left, top - fm.ascent, paint);
        return bitmap;
    }

    public Bitmap getOutputImage() {
        return outputImage;
    }
}
