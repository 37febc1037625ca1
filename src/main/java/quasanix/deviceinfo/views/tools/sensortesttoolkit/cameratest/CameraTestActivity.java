/*
 * Shows a camera test screen whose one button asks a camera app for a still picture through an
 * image capture intent carrying a facing extra. Creation also requests the camera permission
 * through PermissionUtils, attaches the drawer menu to the toolbar and shows a popup ad. No result
 * handler is defined here, so the picture that comes back is never read.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.cameratest;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class CameraTestActivity extends BaseActivity {

    private Button openFront;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_test);
        context=this;
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.BLACK);
        mToolbar.setTitle(R.string.t464);
        setSupportActionBar(mToolbar);

        openFront = findViewById(R.id.open_font);
        // startActivityForResult throws when no activity can handle the capture intent, and the
        // catch turns that into a long toast instead of a crash.
        openFront.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                Toast.makeText(context, "please check your camera permissions", Toast.LENGTH_LONG).show();
            }
        });

        PermissionUtils.accessPermission(new String[]{Manifest.permission.CAMERA}, this);

        DrawerHelper.setupActivityDrawerMenu(this, mToolbar);

        AdUtils.getInstance().showPopupAds(this);
    }
}
