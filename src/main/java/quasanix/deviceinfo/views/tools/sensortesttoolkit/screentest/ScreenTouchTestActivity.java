/*
 * Full-screen touch test in which a 9 by 5 grid of empty TextViews fills a ScreenTestLayout. Each
 * cell turns the accent color once it receives ACTION_DOWN. Because ScreenTestLayout rewrites
 * every event to ACTION_DOWN, dragging a finger paints each cell it crosses, and cells that never
 * respond stay visible as gaps.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.utils.AdUtils;

public class ScreenTouchTestActivity extends AppCompatActivity implements View.OnTouchListener {
    private ScreenTestLayout layout;
    private int touchedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_screen_test);
        hideBottomUIMenu();
        this.touchedColor = ContextCompat.getColor(this, R.color.colorAccent);
        layout = findViewById(R.id.screen_test_layout);
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 5; ++j) {
                TextView textView = new TextView(this);
                textView.setOnTouchListener(this);
                // Weight 1f on both specs makes the 45 cells share the grid's width and height
                // evenly instead of shrinking to the size of empty text.
                GridLayout.Spec rowSpec = GridLayout.spec(i, 1f);
                GridLayout.Spec colSpec = GridLayout.spec(j, 1f);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, colSpec);
                layout.addView(textView, params);
            }
        }
        AdUtils.getInstance().showPopupAds(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves other actions unconsumed; with ScreenTestLayout in front, every
        // event arrives here as ACTION_DOWN anyway.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        v.setBackgroundColor(this.touchedColor);
        return true;
    }

    /**
     * Sticky immersive mode hides the navigation and status bars so the grid covers the whole
     * display, and bars swiped into view hide again on their own.
     */
    protected void hideBottomUIMenu() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
