/*
 * Grid container that rewrites every incoming touch event, moves and ups included, into
 * ACTION_DOWN before normal dispatch. A finger dragged across the grid therefore delivers a down
 * event to each child it passes over.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridLayout;

public class ScreenTestLayout extends GridLayout {
    public ScreenTestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        MotionEvent downEvent = MotionEvent.obtain(event);
        downEvent.setAction(MotionEvent.ACTION_DOWN);
        return super.dispatchTouchEvent(downEvent);
    }
}
