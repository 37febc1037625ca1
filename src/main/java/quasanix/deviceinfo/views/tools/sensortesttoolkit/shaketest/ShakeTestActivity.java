/*
 * Lets the user pick a vibration length on a seek bar and fire a test vibration with a button. The
 * seek bar listener and the click listener share the vibrateTime field: dragging writes it, and
 * each tap reads it and hands it to VibratorUtils. The toolbar, drawer menu and popup ad are set
 * up once in onCreate.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.shaketest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.xw.repo.BubbleSeekBar;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.VibratorUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class ShakeTestActivity extends BaseActivity {
    private static final String TAG = "ShakeTestActivity";
    private BubbleSeekBar bubbleSeekBar;
    private Button startVibrate;
    private Toolbar toolbar;
    private Context context;

    /**
     * Starts at 500 and is overwritten only when the seek bar reports progress, so a tap before
     * any drag vibrates for 500.
     */
    private long vibrateTime = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake_test);
        context = this;
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t468);
        setSupportActionBar(toolbar);

        startVibrate = findViewById(R.id.start_vibrate);
        // The field is read at click time, not when the listener is registered, so each tap uses
        // the latest seek bar value. The cast always holds because context was set to this
        // activity.
        startVibrate.setOnClickListener(v -> {
            VibratorUtils.vibrate((Activity) context, vibrateTime);
        });
        bubbleSeekBar = findViewById(R.id.bubbleSeekBar);
        bubbleSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                Log.i(TAG, "设置震动时间 : " + progress);
                // The int progress widens to long. For example, dragging to 1200 makes the next
                // tap call vibrate with 1200.
                vibrateTime = progress;
            }

            // Left empty because onProgressChanged already records every value, including the last
            // one.
            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });


        DrawerHelper.setupActivityDrawerMenu(this, toolbar);

        AdUtils.getInstance().showPopupAds(this);
    }
}
