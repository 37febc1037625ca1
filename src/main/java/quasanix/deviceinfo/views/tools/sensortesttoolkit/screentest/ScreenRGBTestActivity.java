package quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;

/**
 * Fills the whole screen with one solid colour at a time, to spot dead or stuck pixels; each tap
 * shows the next colour, after the last one the first comes again.
 */
public class ScreenRGBTestActivity extends BaseActivity {

    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};

    private View screen;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new View(this);
        screen.setBackgroundColor(COLORS[index]);
        screen.setOnClickListener(v -> {
            index = (index + 1) % COLORS.length;
            screen.setBackgroundColor(COLORS[index]);
        });
        setContentView(screen);
        hideBottomUIMenu();
        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * Immersive full screen, as in the touch grid test.
     */
    protected void hideBottomUIMenu() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
