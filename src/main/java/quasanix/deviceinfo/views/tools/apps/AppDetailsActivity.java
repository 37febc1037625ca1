/*
 * Shows the details of one installed app, received as a serialized AppInfo under the extra key
 * appInfo, and lets the user start the system uninstall flow for it.
 */
package quasanix.deviceinfo.views.tools.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.models.AppInfo;

public class AppDetailsActivity extends AppCompatActivity {
    private TextView pkg, gids, label, versionName, versionCode,
            lastUpdateTime, firstInstallTime, requestPermissions, sharedUserId;
    private ImageView icon;
    private Button delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        this.pkg = findViewById(R.id.pkg);
        this.gids = findViewById(R.id.gids);
        this.label = findViewById(R.id.label);
        this.versionName = findViewById(R.id.version_name);
        this.versionCode = findViewById(R.id.version_code);
        this.lastUpdateTime = findViewById(R.id.last_update_time);
        this.firstInstallTime = findViewById(R.id.first_install_time);
        this.requestPermissions = findViewById(R.id.request_permissions);
        this.sharedUserId = findViewById(R.id.shared_user_id);
        this.icon = findViewById(R.id.icon);
        this.delete = findViewById(R.id.delete);

        Intent intent = getIntent();

        // The extra is read once and held in a final local so the click listener below can use its
        // package name.
        final AppInfo appInfo = (AppInfo) intent.getSerializableExtra("appInfo");

        this.pkg.setText(appInfo.getPackageName());
        this.label.setText(appInfo.getLabel());
        // Concatenating with an empty string turns the version values into text, so a null version
        // name shows as "null".
        this.versionName.setText(appInfo.getVersionName() + "");
        this.versionCode.setText("" + appInfo.getVersionCode());
        this.sharedUserId.setText(appInfo.getSharedUserId());
        this.icon.setImageDrawable(appInfo.getIcon().getDrawable());
        // Times are epoch milliseconds shown in the device's default time zone; for example, 0
        // becomes 1970-01-01 00:00:00 on a UTC device, and HH gives a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.lastUpdateTime.setText(sdf.format(new Date(appInfo.getLastUpdateTime())));
        this.firstInstallTime.setText(sdf.format(new Date(appInfo.getFirstInstallTime())));

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package: scheme names the app for ACTION_DELETE, so the system asks the user
                // to confirm removing it; request code 1 tags the result returned to this
                // activity.
                Uri uri = Uri.parse("package:" + appInfo.getPackageName());
                Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                startActivityForResult(intent, 1);
            }
        });
    }
}
