/*
 * Screen that switches the file-transfer web service on and off and shows the address for reaching
 * it. onCreate reads the Wi-Fi IP, builds the URL with Constants.HTTP_PORT, and wires the switch
 * to WebService start and stop. It also wires the help icon to FileTransferHelpDialog and the
 * button to FileRecvActivity. The switch starts from Global.isFileTransferServiceRunning. The
 * activity registers on the default EventBus to toast upload-success events. onDestroy unregisters
 * it and stops the service, so leaving this screen ends the service.
 */
package quasanix.deviceinfo.views.tools.filetransfer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.FileTransferActivityEvent;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class FileTransferActivity extends BaseActivity {

    private Button recvFiles;
    private Switch serviceSwitch;
    private ImageView help;

    private TextView serviceUrl;
    /**
     * Read once in onCreate; the switch uses it only as a null check, so later Wi-Fi changes are
     * not seen.
     */
    private String ip;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transfer);

        this.context = this;
        this.ip = WifiUtils.getWifiIp(this);

        serviceUrl = this.findViewById(R.id.service_url);
        serviceUrl.setText(String.format("Service url : http://%1$s:%2$d", WifiUtils.getWifiIp(context), Constants.HTTP_PORT));

        help = this.findViewById(R.id.help);
        help.setOnClickListener(view -> {
            Intent i = new Intent(context, FileTransferHelpDialog.class);
            startActivity(i);
        });

        serviceSwitch = this.findViewById(R.id.service_switch);
        // Set before the listener is attached, so restoring the state does not start or stop
        // anything.
        serviceSwitch.setChecked(Global.isFileTransferServiceRunning);

        serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Without an IP, starting is refused and the switch is reset to the global running
                // flag.
                if (ip != null) {
                    // 弹窗开启配置
                    new PopupMenuDialog(this).builder().setCancelable(true).setCanceledOnTouchOutside(true).show();
                    // startService still checks the Wi-Fi state and may show a message instead of
                    // starting.
                    startService();
                } else {
                    Toast.makeText(context, "Can not get ip address.", Toast.LENGTH_LONG).show();
                    // Resetting to an unchecked state fires this listener again with isChecked
                    // false, which runs the stop branch.
                    serviceSwitch.setChecked(Global.isFileTransferServiceRunning);
                }
            } else {
                WebService.stop(this);
                Toast.makeText(this, "File transfer service turn off", Toast.LENGTH_LONG).show();
            }
        });

        recvFiles = this.findViewById(R.id.recv_files);
        recvFiles.setOnClickListener(view -> {
            Intent i = new Intent(context, FileRecvActivity.class);
            startActivity(i);
        });

        // 动态申请权限
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // Asks at runtime for external storage read and write access; the result goes only to the
        // superclass handler.
        PermissionUtils.accessPermission(perms, this);

        // Paired with the unregister in onDestroy; without it, upload events would never reach
        // onMessageEvent.
        EventBus.getDefault().register(this);
        AdUtils.getInstance().showPopupAds(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping here ties the service's lifetime to this activity.
        WebService.stop(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The shared menu resource includes a search item, which this screen hides.
        item.setVisible(false);
        return true;
    }


    /**
     * 接收后台服务的消息，显示提示语
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FileTransferActivityEvent event) {
        // Only upload-success events show a toast, with the event content placed before the
        // message; other actions are ignored.
        if (event.getAction() == Actions.FILE_UP_LOAD_SUCCESS) {
            Toast.makeText(context, event.getContent() + " has been transferred to the phone", Toast.LENGTH_LONG).show();
        }
    }

    private void startService() {
        // Only WIFI_STATE_DISABLED blocks the start; other states, such as enabling, go on to
        // WebService.start.
        if (WifiUtils.getWifiState(context) == WifiManager.WIFI_STATE_DISABLED) {
            Toast.makeText(context, getText(R.string.wlan_disabled), Toast.LENGTH_LONG).show();
            return;
        }

        WebService.start(this);
    }

}
