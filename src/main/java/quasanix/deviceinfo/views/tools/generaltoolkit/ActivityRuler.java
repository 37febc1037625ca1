/*
 * Measures lengths on the screen using its horizontal dots per inch. RulerView draws millimetre
 * ticks down the left edge and eighth-inch ticks down the right, from the top to the view height.
 * A touch sets markerY, which onDraw turns into a red line and a reading from getReading. The
 * activity only sets up the layout, toolbar, drawer menu and popup ad.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;

/**
 * On-screen ruler: centimetres on the left edge, inches on the right, scaled by the display's
 * physical density (DisplayMetrics.xdpi, pixels are square). A touch moves a marker and shows its
 * distance from the top edge in both units.
 */
public class ActivityRuler extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruler);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t371);
        setSupportActionBar(toolbar);

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
        AdUtils.getInstance().showPopupAds(this);
    }

    public static class RulerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float pxPerCm;
        private final float pxPerInch;
        /**
         * -1 means no touch yet; touches are clamped to 0 or more, so a negative value always
         * means no marker.
         */
        private float markerY = -1;

        public RulerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // xdpi is physical pixels per inch along x: at 400 dpi one centimetre is 400 / 2.54 ≈
            // 157.5 px.
            pxPerInch = context.getResources().getDisplayMetrics().xdpi;
            pxPerCm = pxPerInch / 2.54f;
            paint.setColor(Color.BLACK);
            paint.setTextSize(pxPerCm / 3);
        }

        public float getPxPerCm() {
            return pxPerCm;
        }

        /** The marker's distance from the top edge as "x.xx cm / y.yy in", or "" before a touch. */
        public String getReading() {
            if (markerY < 0) return "";
            // At 400 dpi a marker at 315 px reads "2.00 cm / 0.79 in".
            return String.format(Locale.US, "%.2f cm / %.2f in", markerY / pxPerCm, markerY / pxPerInch);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            paint.setStrokeWidth(2);
            // 毫米刻度：每 5 mm 中等长度，每 1 cm 最长并标数字
            for (int mm = 0; mm * pxPerCm / 10 <= h; mm++) {
                float y = mm * pxPerCm / 10;
                // Centimetre ticks are 0.8 cm long, half-centimetre ticks 0.55 cm and the rest 0.3
                // cm. The zero mark is drawn but not labelled.
                float len = mm % 10 == 0 ? pxPerCm * 0.8f : mm % 5 == 0 ? pxPerCm * 0.55f : pxPerCm * 0.3f;
                canvas.drawLine(0, y, len, y, paint);
                if (mm % 10 == 0 && mm > 0) canvas.drawText(String.valueOf(mm / 10), len + 6, y + paint.getTextSize() / 3, paint);
            }
            // 英寸刻度：每 1/8 英寸，每 1/2 英寸加长，每英寸标数字
            for (int e = 0; e * pxPerInch / 8 <= h; e++) {
                // At 400 dpi an eighth of an inch is 50 px. Every fourth tick marks a half inch
                // and every eighth an inch, using the same three lengths.
                float y = e * pxPerInch / 8;
                float len = e % 8 == 0 ? pxPerCm * 0.8f : e % 4 == 0 ? pxPerCm * 0.55f : pxPerCm * 0.3f;
                canvas.drawLine(w - len, y, w, y, paint);
                if (e % 8 == 0 && e > 0) {
                    String label = String.valueOf(e / 8);
                    // Subtracting the label's width makes it end just left of the tick, which sits
                    // flush with the right edge.
                    canvas.drawText(label, w - len - 6 - paint.measureText(label), y + paint.getTextSize() / 3, paint);
                }
            }
            canvas.drawText("cm", pxPerCm, pxPerCm / 2, paint);
            canvas.drawText("inch", w - pxPerCm - paint.measureText("inch"), pxPerCm / 2, paint);
            if (markerY >= 0) {
                paint.setColor(Color.RED);
                canvas.drawLine(0, markerY, w, markerY, paint);
                String reading = getReading();
                canvas.drawText(reading, (w - paint.measureText(reading)) / 2, markerY - 8, paint);
                // The shared paint goes back to black, so the next pass does not draw red ticks.
                paint.setColor(Color.BLACK);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every touch event, moves included, repositions the marker.
            markerY = Math.max(0, event.getY());
            invalidate();
            return true;
        }
    }
}
