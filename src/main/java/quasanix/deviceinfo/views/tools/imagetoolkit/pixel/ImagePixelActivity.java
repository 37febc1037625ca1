/*
 * Pixelates one picked image with square, circle and diamond layers at a chosen resolution and
 * saves the result to media storage. The picked bitmap is kept both in bitmap and in
 * Global.originImage. Each generate pixelates Global.originImage afresh, so changed settings never
 * stack, and the result is stored in bitmap and Global.processedImage. The checkboxes and seek bar
 * write the shape flags and resolution directly. Saved parameter sets load from
 * ImagePixelParamActivity into those widgets, and the current settings can be stored under a name
 * typed into SingleLineInputDialog.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.pixel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import io.uuddlrlrba.closepixelate.Pixelate;
import io.uuddlrlrba.closepixelate.PixelateLayer;

import java.io.IOException;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONException;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.utils.PermissionUtils;
import quasanix.deviceinfo.views.BaseActivity;
import quasanix.deviceinfo.views.components.SingleLineInputDialog;
import quasanix.deviceinfo.views.tools.imagetoolkit.common.ImageDetailActivity;

/**
 * 马赛克化图片界面
 */
public class ImagePixelActivity extends BaseActivity {
    /**
     * Set to this activity at the start of onCreate. The listeners and the content picker callback
     * use it, and none of them runs before onCreate.
     */
    private Context context;
    private ImageView image;
    private TextView info;//提示用
    /**
     * Null until a picture is decoded. After generate it holds the pixelated result, so download
     * saves whichever image is the latest.
     */
    private Bitmap bitmap;//当前处理的图片
    private ActivityResultLauncher<Intent> paramResultLauncher;
    /**
     * Returns the name under which the current settings are saved.
     */
    private ActivityResultLauncher<Intent> titleResultLauncher;

    private boolean isSquareEnable = false;
    private boolean isCircleEnable = false;
    private boolean isDiamondEnable = false;
    /**
     * Starts at 30 until the seek bar or a loaded parameter set changes it. Unlike the batch
     * screen, a value of 0 does not block generation here.
     */
    private int resolution = 30;

    private String TAG = "ImagePixelActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pixel);

        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t455);
        setSupportActionBar(toolbar);

        image = findViewById(R.id.image);
        info = findViewById(R.id.info);

        Button select = findViewById(R.id.select);
        select.setOnClickListener(v -> {
            // Lets the user pick any image type. The result is handled by mGetContent.
            mGetContent.launch("image/*");
        });

        Button generate = findViewById(R.id.generate);
        generate.setOnClickListener(v -> {
            // bitmap is null only before any picture has been decoded, so this check stands for
            // "an image was picked".
            if(bitmap == null) {
                Toast.makeText(context, "Please select image", Toast.LENGTH_SHORT).show();
                return;
            }
            // The input is Global.originImage, not bitmap. Generating with square, then again with
            // circle, applies circle to the original rather than on top of the squares.
            bitmap = pixeling(Global.originImage, resolution);
            Glide.with(context).load(bitmap).into(image);
            // The result is published in Global next to originImage.
            Global.processedImage = bitmap;
        });

        DiscreteSeekBar resolutionSeekbar = findViewById(R.id.resolution_seekbar);
        resolutionSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Fires for both user and programmatic changes, since fromUser is ignored. The
                // setProgress call in the parameter result also updates resolution through here.
                resolution = value;//当前分辨率
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        CheckBox square = findViewById(R.id.square);
        // Each checkbox writes its flag directly, and generate reads the flags at the moment of
        // the click.
        square.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isSquareEnable = isChecked;
        });

        CheckBox circle = findViewById(R.id.circle);
        circle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isCircleEnable = isChecked;
        });

        CheckBox diamond = findViewById(R.id.diamond);
        diamond.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isDiamondEnable = isChecked;
        });

        image.setOnClickListener(v -> {
            // Opens the detail screen without passing any extras.
            startActivity(new Intent(context, ImageDetailActivity.class));
        });

        ImageView download = findViewById(R.id.download);
        download.setOnClickListener(v -> {
            // If a picture was picked but never generated, bitmap still holds the original, and
            // that is what gets saved.
            if (bitmap != null) {
                FileUtils.saveImageToMediaPath(context, bitmap);
            } else {
                Toast.makeText(context, "Please pixel the picture first", Toast.LENGTH_SHORT).show();
            }
        });

        // The fields are set first, then the widgets are updated to show the loaded set.
        // setChecked and setProgress fire the listeners above, which write the same values back. A
        // missing resolution extra gives 0.
        paramResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        isSquareEnable = data.getBooleanExtra("isSquareEnable", false);
                        isCircleEnable = data.getBooleanExtra("isCircleEnable", false);
                        isDiamondEnable = data.getBooleanExtra("isDiamondEnable", false);
                        resolution = data.getIntExtra("resolution", 0);
                        square.setChecked(isSquareEnable);
                        circle.setChecked(isCircleEnable);
                        diamond.setChecked(isDiamondEnable);
                        resolutionSeekbar.setProgress(resolution);
                    }
                });

        // Saves the current flags and resolution under the name returned in the "content" extra. A
        // JSONException from the save is only logged. The success toast appears only when
        // addImagePixelParam returns true.
        titleResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        String title = data.getStringExtra("content");
                        try {
                            if (AppPreferences.addImagePixelParam(context, title, isSquareEnable,
                                    isCircleEnable, isDiamondEnable, resolution)) {
                                Toast.makeText(context, "Param save successful", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        Button saveParam = findViewById(R.id.save_param);
        saveParam.setOnClickListener(v -> {
            // The "title" extra is the heading shown by the name dialog.
            Intent intent = new Intent(context, SingleLineInputDialog.class);
            intent.putExtra("title", "Add Param Name");
            titleResultLauncher.launch(intent);
        });

        Button selectParam = findViewById(R.id.param_list);
        selectParam.setOnClickListener(v -> {
            paramResultLauncher.launch(new Intent(context, ImagePixelParamActivity.class));
        });

        Button batchOpt = findViewById(R.id.batch_opt);
        batchOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The batch screen gets no extras. Its shapes and resolution come only from its
                // own parameter list.
                startActivity(new Intent(context, ImageBatchPixelActivity.class));
            }
        });

        //获取需要用到的权限，本页面只需要读取存储的权限即可
        PermissionUtils.accessPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                ImagePixelActivity.this);
        DrawerHelper.setupActivityDrawerMenu(ImagePixelActivity.this, toolbar);

        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * Builds the same layer combinations as the batch screen. When no shape is enabled it returns
     * Global.originImage, which generate already passes in as the input.
     */
    private Bitmap pixeling(Bitmap bitmap, int resolution) {
        if (isSquareEnable && !isCircleEnable && !isDiamondEnable) {
            Log.i(TAG, "SquareEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                    .Builder(PixelateLayer.Shape.Square)
                    .setResolution(resolution)
                    .build());
        } else if (isSquareEnable && isCircleEnable && !isDiamondEnable) {
            Log.i(TAG, "SquareEnable, CircleEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                            .Builder(PixelateLayer.Shape.Square).setResolution(resolution).build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Circle).setResolution(resolution).build());
        } else if (isSquareEnable && !isCircleEnable && isDiamondEnable) {
            Log.i(TAG, "SquareEnable, DiamondEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                            .Builder(PixelateLayer.Shape.Square).setResolution(resolution).build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Diamond).setResolution(resolution).build());
        } else if (isSquareEnable && isCircleEnable && isDiamondEnable) {
            Log.i(TAG, "SquareEnable, CircleEnable, DiamondEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                            .Builder(PixelateLayer.Shape.Square).setResolution(resolution).build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Circle).setResolution(resolution).build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Diamond).setResolution(resolution).build());
        } else if (!isSquareEnable && !isCircleEnable && !isDiamondEnable) {
            Log.i(TAG, "所有选项都没开");
            return Global.originImage;
        } else if (!isSquareEnable && isCircleEnable && isDiamondEnable) {
            Log.i(TAG, "CircleEnable, DiamondEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                            .Builder(PixelateLayer.Shape.Circle)
                            .setResolution(resolution)
                            .build(),
                    new PixelateLayer
                            .Builder(PixelateLayer.Shape.Diamond)
                            .setResolution(resolution)
                            .build());
        } else if (!isSquareEnable && !isCircleEnable && isDiamondEnable) {
            Log.i(TAG, "DiamondEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                    .Builder(PixelateLayer.Shape.Diamond).setResolution(resolution).build());
        } else if (!isSquareEnable && isCircleEnable && !isDiamondEnable) {
            Log.i(TAG, "CircleEnable");
            return Pixelate.fromBitmap(bitmap, new PixelateLayer
                    .Builder(PixelateLayer.Shape.Circle).setResolution(resolution).build());
        } else {
            return Global.originImage;
        }
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, which the result API allows. The callback relies on context and image,
     * which onCreate has set before any result can arrive.
     */
    ActivityResultLauncher<String> mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // GetContent delivers a null Uri when the user backs out of the picker, and
                    // the current image is then kept.
                    if (null != uri) {
                        // Glide only fills the preview. The full-size bitmap is decoded separately
                        // below.
                        Glide.with(context).load(uri).into(image);
                        info.setVisibility(View.INVISIBLE);
                        try {
                            // Decodes the whole image on the main thread. If this throws
                            // IOException, bitmap and Global.originImage keep their previous
                            // values.
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                            Global.originImage = bitmap;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
}
