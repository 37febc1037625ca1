/*
 * Shows a percentage progress bar driven by ProgressDialog2Event over the default EventBus.
 * DOWNLOAD_PROGRESS events carry the percent as text and update the bar and label, and
 * HIDE_PING_PROCESS_DIALOG finishes the screen. The subscription lasts from onCreate to onDestroy.
 */
package quasanix.deviceinfo.views.components;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.ProgressDialog2Event;

/**
 * 带百分比的进度框：ProgressDialog2Event动作26更新进度，动作4关闭
 */
public class ProgressDialog2 extends AppCompatActivity {
    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress2);
        setFinishOnTouchOutside(false);
        // The views are looked up before registering, so they are already set when the first event
        // reaches the handler.
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProgressDialog2Event event) {
        if (event.getAction() == Actions.DOWNLOAD_PROGRESS) {
            int progress;
            try {
                // Content "42" sets the bar to 42 and the label to "42%". Null or non-numeric
                // content throws NumberFormatException, and that event is dropped without touching
                // the views.
                progress = Integer.parseInt(event.getContent());
            } catch (NumberFormatException e) {
                return;
            }
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        } else if (event.getAction() == Actions.HIDE_PING_PROCESS_DIALOG) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // 下载中，返回键不关闭
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
