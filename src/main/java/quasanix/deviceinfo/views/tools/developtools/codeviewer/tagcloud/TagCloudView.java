/*
 * Places one adapter view per point of a unit sphere. setAdapter creates the points and the
 * children in the same order, so child i belongs to points[i]. onLayout projects each point
 * straight onto the view and sets the child's scale, alpha, elevation and adapter colour from its
 * depth z. Drags rotate every point in place and request a new layout, which repeats the
 * projection.
 */
package quasanix.deviceinfo.views.tools.developtools.codeviewer.tagcloud;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A sphere of tags: each view from the adapter sits on a point of a sphere, is projected onto the
 * screen, and is scaled and faded by its depth. Dragging turns the sphere.
 */
public class TagCloudView extends ViewGroup {
    private static final int LIGHT = Color.rgb(0x9e, 0x9e, 0x9e);
    private static final int DARK = Color.rgb(0x3f, 0x51, 0xb5);

    private TagsAdapter adapter;
    /**
     * Unit-length x, y, z triples, one per child, rewritten in place by rotate.
     */
    private float[][] points = new float[0][];
    private float lastX, lastY;

    public TagCloudView(Context context) {
        super(context);
    }

    public TagCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(TagsAdapter adapter) {
        this.adapter = adapter;
        // Old children are removed before new ones are added, keeping child indexes aligned with
        // points.
        removeAllViews();
        int n = adapter == null ? 0 : adapter.getCount();
        points = new float[n][];
        for (int i = 0; i < n; i++) {
            // Points spread evenly over the unit sphere (golden-angle spiral).
            double y = n == 1 ? 0 : 1 - 2.0 * i / (n - 1);
            double r = Math.sqrt(1 - y * y);
            double a = i * Math.PI * (3 - Math.sqrt(5));
            points[i] = new float[]{(float) (r * Math.cos(a)), (float) y, (float) (r * Math.sin(a))};
            addView(adapter.getView(getContext(), i, this));
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // With no height limit the view becomes square, as tall as it is wide.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            h = w;
        }
        measureChildren(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float cx = (r - l) / 2f, cy = (b - t) / 2f;
        // For a 400x600 view the centre is (200, 300) and the sphere radius is 150 px.
        float radius = Math.min(cx, cy) * 0.75f;
        for (int i = 0; i < getChildCount() && i < points.length; i++) {
            View child = getChildAt(i);
            float[] p = points[i];
            // Depth 0 (back) .. 1 (front): nearer tags are bigger, brighter and on top.
            float depth = (p[2] + 1) / 2;
            float x = cx + p[0] * radius, y = cy + p[1] * radius;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            child.layout((int) (x - w / 2f), (int) (y - h / 2f), (int) (x + w / 2f), (int) (y + h / 2f));
            // Depth 0 gives scale 0.6 and alpha 0.3; depth 1 gives scale 1.2 and alpha 1.0.
            float scale = 0.6f + 0.6f * depth;
            child.setScaleX(scale);
            child.setScaleY(scale);
            float alpha = 0.3f + 0.7f * depth;
            child.setAlpha(alpha);
            child.setTranslationZ(depth);
            if (adapter != null) {
                // Depth 1 with popularity 0 gives 0.2 + 0.5 = 0.7. With popularity 4 it gives 1.5,
                // capped at 1, the full dark colour. Depth 0 always gives the light colour.
                float mix = Math.min(1f, depth * (1 + adapter.getPopularity(i)) / 5f + depth / 2);
                adapter.onThemeColorChanged(child, blend(LIGHT, DARK, mix), alpha);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // A vertical drag turns the sphere around the x axis and a horizontal drag around the
            // y axis; 100 px of drag is one radian.
            rotate((e.getY() - lastY) / 100f, (e.getX() - lastX) / 100f);
        }
        // Updated on every event, including ACTION_DOWN, so a new drag starts from the touch point
        // rather than from the end of the previous drag.
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    /** Turns the sphere by the given angles (radians) around the x and y axes. */
    private void rotate(float ax, float ay) {
        double sx = Math.sin(ax), cxr = Math.cos(ax), sy = Math.sin(ay), cyr = Math.cos(ay);
        for (float[] p : points) {
            // Rotates about the x axis first, then turns the result about the y axis. Both are
            // pure rotations, so points stay on the unit sphere up to float rounding.
            double y = p[1] * cxr - p[2] * sx, z = p[1] * sx + p[2] * cxr;
            double x = p[0] * cyr + z * sy;
            z = -p[0] * sy + z * cyr;
            p[0] = (float) x;
            p[1] = (float) y;
            p[2] = (float) z;
        }
        requestLayout();
    }

    private static int blend(int from, int to, float f) {
        // Linear interpolation per channel: f = 0 returns from, f = 1 returns to, and values in
        // between are truncated to int.
        return Color.rgb((int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
