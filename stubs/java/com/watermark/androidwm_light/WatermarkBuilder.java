// Stand-in for androidwm-light (com.huangyz0918:androidwm-light, not served here): collects a background picture and
// a text watermark, with the members the app calls.
package com.watermark.androidwm_light;

import android.content.Context;
import android.graphics.Bitmap;

import com.watermark.androidwm_light.bean.WatermarkText;

public class WatermarkBuilder {
    private final Bitmap background;
    private WatermarkText watermarkText;
    private boolean tileMode = false;

    private WatermarkBuilder(Bitmap background) {
        this.background = background;
    }

    public static WatermarkBuilder create(Context context, Bitmap backgroundImg) {
        return new WatermarkBuilder(backgroundImg);
    }

    public WatermarkBuilder loadWatermarkText(WatermarkText watermarkText) {
        this.watermarkText = watermarkText;
        return this;
    }

    /** true repeats the text over the whole picture; false draws it once at its position. */
    public WatermarkBuilder setTileMode(boolean tileMode) {
        this.tileMode = tileMode;
        return this;
    }

    public Watermark getWatermark() {
        return new Watermark(background, watermarkText, tileMode);
    }
}
