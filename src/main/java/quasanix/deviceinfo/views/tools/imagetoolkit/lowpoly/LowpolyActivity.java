/*
 * Lets the user pick an image, runs a LowpolyGenerator on a new thread, and shows the result when
 * that thread's LowpolyActivityEvent is delivered on the main thread. Data moves from the pick
 * callback into bitmap, from the worker into workerResult, and from the event handler into
 * lowpolyBitmap. The picture and the result are also stored in Global.originImage and
 * Global.processedImage. The generate button stays disabled from launch until the event arrives.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.lowpoly;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.LowpolyActivityEvent;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.views.BaseActivity;
import quasanix.deviceinfo.views.tools.imagetoolkit.common.ImageDetailActivity;

/**
 * Low-poly picture: pick an image, generate its low-poly rendering on a worker thread (edge points and their
 * Delaunay triangulation, each triangle filled flat), shown when LowpolyActivityEvent LOWPOLY_FINISH arrives. The
 * image opens in ImageDetailActivity; download saves the result to the album.
 */
public class LowpolyActivity extends BaseActivity {
    private static final String TAG = "LowpolyActivity";
    /** Edge points sampled per picture; the triangle count is about twice the point count. */
    private static final int EDGE_POINTS = 1500;

    private Context context;
    private ImageView image;
    private TextView info;
    private ProgressBar progress;
    private Button generate;
    private Bitmap bitmap;//选择的原图
    private Bitmap lowpolyBitmap;//生成的低多边形图
    /** Written by the worker just before it posts LOWPOLY_FINISH. */
    private volatile Bitmap workerResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lowpoly);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t357);
        setSupportActionBar(toolbar);

        image = findViewById(R.id.image);
        info = findViewById(R.id.info);
        progress = findViewById(R.id.progress);

        Button select = findViewById(R.id.select);
        select.setOnClickListener(v -> mGetContent.launch("image/*"));

        generate = findViewById(R.id.generate);
        generate.setOnClickListener(v -> {
            if (bitmap == null) {
                Toast.makeText(context, "Please select a picture", Toast.LENGTH_SHORT).show();
                return;
            }
            // Keeps a second worker from starting until LOWPOLY_FINISH re-enables the button.
            generate.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            // Captures the current picture, so the worker's input stays fixed even if bitmap is
            // replaced while it runs.
            final Bitmap source = bitmap;
            new Thread(() -> {
                LowpolyGenerator generator = new LowpolyGenerator();
                workerResult = generator.generate(source, EDGE_POINTS, System.currentTimeMillis());
                LowpolyActivityEvent event = new LowpolyActivityEvent();
                event.setAction(Actions.LOWPOLY_FINISH);
                // triangleCount is read after generate returns, so it belongs to this result.
                event.setContent(String.valueOf(generator.triangleCount));
                // Posted after workerResult is written; the volatile write makes the bitmap
                // visible to the main thread that handles the event.
                EventBus.getDefault().post(event);
            }).start();
        });

        image.setOnClickListener(v -> {
            if (bitmap != null) {
                startActivity(new Intent(context, ImageDetailActivity.class));
            }
        });

        ImageView download = findViewById(R.id.download);
        download.setOnClickListener(v -> {
            if (lowpolyBitmap != null) {
                // Only a generated result can be saved, and picking a new image clears it.
                FileUtils.saveImageToMediaPath(context, lowpolyBitmap);
            } else {
                Toast.makeText(context, "Please generate the low-poly picture first", Toast.LENGTH_SHORT).show();
            }
        });

        PermissionUtils.accessPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this);
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
        // Registered after the views are assigned, because the handler uses image, progress and
        // generate.
        EventBus.getDefault().register(this);
        AdUtils.getInstance().showPopupAds(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LowpolyActivityEvent event) {
        if (event.getAction() != Actions.LOWPOLY_FINISH) {
            return;
        }
        Log.i(TAG, "triangles: " + event.getContent());
        // Moves the worker's bitmap into the field that download and the view use.
        lowpolyBitmap = workerResult;
        image.setImageBitmap(lowpolyBitmap);
        Global.processedImage = lowpolyBitmap;
        progress.setVisibility(View.GONE);
        generate.setEnabled(true);
    }

    /**
     * Created as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> mGetContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // A null URI means the picker closed without a choice, so the current picture and
                // result are kept.
                if (uri == null) {
                    return;
                }
                Bitmap picked = null;
                try {
                    picked = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                } catch (IOException e) {
                    // A failed load is only logged, which leaves picked null for the toast below.
                    e.printStackTrace();
                }
                if (picked == null) {
                    Toast.makeText(context, "Please select a image", Toast.LENGTH_SHORT).show();
                    return;
                }
                bitmap = picked;
                image.setImageBitmap(bitmap);
                info.setVisibility(View.INVISIBLE);
                // Clears the old result and Global.processedImage, so neither download nor Global
                // still holds output from the previous picture.
                lowpolyBitmap = null;
                Global.originImage = bitmap;
                Global.processedImage = null;
            });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
