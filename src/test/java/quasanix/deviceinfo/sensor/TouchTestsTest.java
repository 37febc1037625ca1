/*
 * Three independent tests, one per touch activity, each feeding hand-built MotionEvents and
 * reading the result from a view. The position test dispatches through the activity and reads a
 * TextView; the count test dispatches to the content view and reads its content description; the
 * grid test sends a move to the centre of cell 7 and checks its background. The event helper
 * builds events with several pointers.
 */
package quasanix.deviceinfo.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest.ScreenTouchCountTest;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest.ScreenTouchPosTest;
import quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest.ScreenTouchTestActivity;

/** The three touch tests react to touches. */
@RunWith(RobolectricTestRunner.class)
public class TouchTestsTest {

    @Test
    public void touchPositionShowsWhereTheFingerWentDown() {
        ScreenTouchPosTest activity = Robolectric.buildActivity(ScreenTouchPosTest.class).setup().get();
        // Arguments are downTime, eventTime, action, x, y, metaState; floats print as "120.0",
        // which the check expects.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120f, 240f, 0));
        String text = ((TextView) activity.findViewById(R.id.Tv)).getText().toString();
        assertTrue(text, text.contains("x:120.0") && text.contains("y:240.0"));
    }

    @Test
    public void touchCountCountsTheFingers() {
        ScreenTouchCountTest activity = Robolectric.buildActivity(ScreenTouchCountTest.class).setup().get();
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1));
        // ACTION_POINTER_DOWN with index 1 shifted into the pointer-index bits means a second
        // finger went down at index 1; the event carries two pointers.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        assertEquals("2 fingers", view.getContentDescription());
        // An ACTION_UP with one pointer means the last finger lifted, so the count falls to 0.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1));
        assertEquals("0 fingers", view.getContentDescription());
    }

    @Test
    public void touchGridMarksACellThatAFingerSlidesOver() {
        ScreenTouchTestActivity activity = Robolectric.buildActivity(ScreenTouchTestActivity.class).setup().get();
        ViewGroup grid = activity.findViewById(R.id.screen_test_layout);
        assertEquals(45, grid.getChildCount());
        View cell = grid.getChildAt(7);
        // Cell bounds are relative to the grid, the same space the grid's dispatchTouchEvent uses;
        // a cell from left 100 to right 200 gives x 150.
        float x = (cell.getLeft() + cell.getRight()) / 2f;
        float y = (cell.getTop() + cell.getBottom()) / 2f;
        // A single ACTION_MOVE, with no ACTION_DOWN before it, must be enough to mark the cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), ((ColorDrawable) cell.getBackground()).getColor());
    }

    /**
     * Pointer i gets id i at x = 100 + 150·i, y = 200, so two pointers sit at (100,200) and
     * (250,200).
     */
    private static MotionEvent event(int action, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 150 * i;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // After the arrays come metaState 0, buttonState 0, x and y precision 1, then deviceId,
        // edgeFlags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
