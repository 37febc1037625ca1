/*
 * Shows a progress screen that cannot be dismissed by the user and closes only when a
 * ProgressDialogEvent with the HIDE_PING_PROCESS_DIALOG action arrives over the default EventBus.
 * It subscribes in onCreate and unsubscribes in onDestroy.
 */
package quasanix.deviceinfo.views.components;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.ProgressDialogEvent;

/**
 * 进度框（对话框样式的Activity），收到ProgressDialogEvent的隐藏动作(4)后关闭
 */
public class ProgressDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        // Together with the empty onBackPressed, neither an outside tap nor the back key closes
        // the screen, so only the event ends it.
        setFinishOnTouchOutside(false);
        // EventBus throws when the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProgressDialogEvent event) {
        if (event.getAction() == Actions.HIDE_PING_PROCESS_DIALOG) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // 等待任务结束，返回键不关闭
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
