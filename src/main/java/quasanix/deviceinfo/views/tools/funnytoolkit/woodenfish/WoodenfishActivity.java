/*
 * Plays a wooden-fish sound and counts merits. Touching the image vibrates the device and starts a
 * MediaPlayer prepared from a raw resource. Each time the sound finishes, the completion listener
 * floats a GoodView label over the image and shows the new count. The count changes only when
 * playback completes, so touches during playback vibrate but add no merit.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.woodenfish;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.wx.goodview.GoodView;

import java.io.IOException;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.VibratorUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class WoodenfishActivity extends BaseActivity {

    private Context context;

    private MediaPlayer player;

    private ImageView woodenfish;
    private TextView merits;

    /**
     * Held only in memory, so it starts again from zero whenever the activity is created.
     */
    private int meritsCount = 0;

    private final static String TAG = "WoodenfishActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wooden_fish);

        // 上下文
        context = this;

        // 标题栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t425);
        setSupportActionBar(toolbar);

        GoodView goodView = new GoodView(this);

        player = new MediaPlayer();

        //获取文件的Uri
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.muyu);

        try {
            player.setDataSource(this, uri);
            // prepare() runs synchronously here, so the player is ready before the touch listener
            // can call start().
            player.prepare();
            // Uses woodenfish and merits, which are assigned below; completion can only follow a
            // touch on that view, so both are set by then.
            player.setOnCompletionListener(mp -> {
                goodView.setText(getString(R.string.t426));
                goodView.show(woodenfish);
                meritsCount += 1;
                merits.setText(getString(R.string.t427) + meritsCount);
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

        merits = findViewById(R.id.merits);
        woodenfish = findViewById(R.id.woodenfish);
        woodenfish.setOnTouchListener((v, event) -> {
            Log.i(TAG, "播放木鱼");
            VibratorUtils.vibrate((Activity) context, 50L);
            // Skips start() while a sound is still playing, so rapid touches neither restart nor
            // stack playback.
            if (!player.isPlaying()) {
                player.start();
            }

            // Returning false leaves the touch event unconsumed by this listener.
            return false;
        });

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);

        // 弹窗广告
        AdUtils.getInstance().showPopupAds(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
