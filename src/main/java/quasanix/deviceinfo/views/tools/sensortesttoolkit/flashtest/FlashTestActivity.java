/*
 * Flash test screen whose two buttons both call the same FlashUtils singleton method. Creation
 * requests the camera permission, shows a popup ad and attaches the drawer menu to the toolbar.
 * The permission callback does nothing but report a denial with a toast.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.flashtest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.FlashUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class FlashTestActivity extends BaseActivity {

    private Button open;
    private Button close;
    private Context context;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_test);

        context = this;

        this.mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.t466);
        setSupportActionBar(mToolbar);

        open = findViewById(R.id.open);
        // Open and close run the same action, so the state the flash ends in depends on FlashUtils
        // and not on which button was pressed.
        open.setOnClickListener(v -> FlashUtils.getInstance().switchFlash());

        close = findViewById(R.id.close);
        close.setOnClickListener(v -> FlashUtils.getInstance().switchFlash());

        PermissionUtils.accessPermission(new String[]{Manifest.permission.CAMERA}, this);

        AdUtils.getInstance().showPopupAds(this);

        DrawerHelper.setupActivityDrawerMenu(this, mToolbar);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; other codes get just the superclass call above. An empty
        // grantResults array leaves allGranted true, so no toast appears.
        if (requestCode == 1) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted)
                Toast.makeText(context, "camera permission not granted!", Toast.LENGTH_LONG).show();
        }
    }
}
