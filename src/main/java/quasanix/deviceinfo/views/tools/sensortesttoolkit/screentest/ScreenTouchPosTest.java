/*
 * Shows the coordinates of each ACTION_DOWN that reaches the activity in a text view from the
 * activity_screen_pos_test layout. Every event is then passed on to the superclass handler.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class ScreenTouchPosTest extends BaseActivity {

    private TextView positionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_pos_test);
        positionText = findViewById(R.id.Tv);
        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * Activity.onTouchEvent only sees touches that no view in the layout consumed, so presses on a
     * view that handles touch leave the text unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 一个手指 按下的时候坐标显示
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            positionText.setText("Touch position is ：\nx:" + x + "\n y:" + y);
        }
        return super.onTouchEvent(event);
    }
}
