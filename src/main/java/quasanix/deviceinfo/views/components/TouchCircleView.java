/*
 * Tracks every finger on the screen by pointer id. onTouchEvent keeps the fingers map current from
 * the masked action and requests a redraw. onDraw paints one filled circle per entry plus the
 * total. The map is the only state the two methods share, and its size also becomes the content
 * description.
 */
package quasanix.deviceinfo.views.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen touch counter: a circle under each finger and the number of fingers on the screen.
 */
public class TouchCircleView extends View {

    /**
     * Indexed by pointer id modulo the array length, so a finger keeps its colour while it stays
     * down; pointer id 12 maps to entry 2, blue.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN,
            Color.YELLOW, Color.rgb(255, 128, 0), Color.rgb(128, 0, 255), Color.GRAY, Color.DKGRAY};

    /** Finger positions by pointer id. */
    private final SparseArray<float[]> fingers = new SparseArray<>();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public TouchCircleView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 40 density-independent pixels: at density 2.0 the circle radius is 80 px.
        radius = 40 * density;
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24 * density);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        switch (action) {
            // ACTION_DOWN reports the first finger and ACTION_POINTER_DOWN each extra one, both at
            // getActionIndex.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                fingers.put(event.getPointerId(index), new float[]{event.getX(index), event.getY(index)});
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer still down, so all stored positions are
                // refreshed, not only one.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    fingers.put(event.getPointerId(i), new float[]{event.getX(i), event.getY(i)});
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the lifted pointer is removed; the other fingers stay.
                fingers.remove(event.getPointerId(index));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last finger lifting, or a cancelled gesture, ends all tracking.
                fingers.clear();
                break;
            default:
                break;
        }
        setContentDescription(fingers.size() + " fingers");
        invalidate();
        // Returning true claims the gesture, so the following move and up events keep arriving.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < fingers.size(); i++) {
            float[] p = fingers.valueAt(i);
            circlePaint.setColor(COLORS[fingers.keyAt(i) % COLORS.length]);
            canvas.drawCircle(p[0], p[1], radius, circlePaint);
        }
        // The count sits near the top-left corner, half a radius in from the left and one radius
        // down.
        canvas.drawText("Fingers: " + fingers.size(), radius / 2, radius, textPaint);
    }
}
