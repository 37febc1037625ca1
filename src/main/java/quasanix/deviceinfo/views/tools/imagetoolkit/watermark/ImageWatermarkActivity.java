/*
 * Lets the user pick a picture, set a text watermark's content, position, size, opacity, rotation,
 * colors and single or tiled layout, and render it onto the picture with WatermarkBuilder. Each
 * control writes straight into a matching field as it changes. The generate button builds a
 * WatermarkText from those fields, so they are the one state shared by rendering, parameter saving
 * and parameter restoring. The source and result bitmaps are also put on Global, and tapping the
 * preview opens ImageDetailActivity with no extras. Parameter sets are saved under a name taken
 * from SingleLineInputDialog and restored from ImageWaterParamActivity, whose result is written
 * back into both the fields and the widgets.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.watermark;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.watermark.androidwm_light.WatermarkBuilder;
import com.watermark.androidwm_light.bean.WatermarkText;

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
import quasanix.deviceinfo.utils.StringUtils;
import quasanix.deviceinfo.views.BaseActivity;
import quasanix.deviceinfo.views.components.SingleLineInputDialog;
import quasanix.deviceinfo.views.tools.imagetoolkit.common.ImageDetailActivity;

public class ImageWatermarkActivity extends BaseActivity {
    private static final String TAG = "ImageWatermarkActivity";

    private Context context;

    /**
     * Values stored in selectColorType when one of the two color swatches opens the picker.
     */
    private static final int TEXT_COLOR = 0;
    private static final int SHADOW_COLOR = 1;

    private ImageView image;
    /**
     * Full-size picture decoded from the chosen URI; stays null until a picture loads, and
     * generate refuses to run while it is null.
     */
    private Bitmap bitmap;
    /**
     * Last rendered result; the download button only saves when this is non-null, so generate must
     * run first.
     */
    private Bitmap watermarkBitmap;
    private EditText watermark;
    private RadioGroup modelGroup;
    /**
     * MODEL_NORMAL renders one watermark and MODEL_TILE sets tile mode; generate and restore treat
     * any value other than MODEL_NORMAL as tiled.
     */
    private static final int MODEL_NORMAL = 0;
    private static final int MODEL_TILE = 1;

    private DiscreteSeekBar textSizeSeekBar;
    private DiscreteSeekBar textRotationSeekBar;
    private DiscreteSeekBar textAlphaSeekBar;

    private TextView info;

    private EditText posX;
    private EditText posY;

    LinearLayout textColorView;
    LinearLayout shadowColorView;


    private ActivityResultLauncher<String> pictureResultLauncher;
    private ActivityResultLauncher<Intent> paramResultLauncher;
    private ActivityResultLauncher<Intent> titleResultLauncher;

    /**
     * Null until the text box changes or a saved set is restored; generate rejects it through
     * StringUtils.isEmpty.
     */
    private String watermarkStr;
    /**
     * Starting values used by generate until a control changes them; nothing here pushes them into
     * the sliders or text boxes.
     */
    private int textSize = 10;
    private int textAlpha = 200;
    private int textRotation = 30;
    private int model = MODEL_NORMAL;
    /**
     * Watermark position passed to setPositionX and setPositionY; both start at 0.5, and the input
     * toasts ask for 0 ~ 1.
     */
    private double x = 0.5;
    private double y = 0.5;
    /**
     * Both colors start white and change only through the color pickers or a restored parameter
     * set.
     */
    int textColor = Color.WHITE;
    int shadowColor = Color.WHITE;

    private int selectColorType = TEXT_COLOR;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_watermark);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t459);
        setSupportActionBar(toolbar);

        image = findViewById(R.id.image);
        info = findViewById(R.id.info);

        textColorView = findViewById(R.id.text_color_view);
        shadowColorView = findViewById(R.id.shadow_color_view);

        Button select = findViewById(R.id.select);
        Button generate = findViewById(R.id.generate);
        // The lambda reads pictureResultLauncher only when clicked, so assigning it a few lines
        // below works; all launchers are registered inside onCreate, as the AndroidX result API
        // needs registration before the activity starts.
        select.setOnClickListener(v -> pictureResultLauncher.launch("image/*"));

        generate.setOnClickListener(v->{
            // The text is checked before the picture, so with neither set the user only sees the
            // empty-watermark toast.
            if (StringUtils.isEmpty(this.watermarkStr)) {
                Toast.makeText(context, "Watermark is empty", Toast.LENGTH_SHORT).show();
                return;
            }
            if (null == this.bitmap) {
                Toast.makeText(context, "Please select a picture", Toast.LENGTH_SHORT).show();
                return;
            }
            // Snapshot of the current fields; changing a control later has no effect until
            // generate is pressed again.
            WatermarkText text = new WatermarkText(this.watermarkStr)
                    .setPositionX(this.x)
                    .setPositionY(this.y)
                    .setTextColor(this.textColor)
                    .setTextShadow(0.1f, 5, 5, this.shadowColor)
                    .setTextAlpha(this.textAlpha)
                    .setRotation(this.textRotation)
                    .setTextSize(this.textSize);
            // Both branches are identical apart from the tile-mode flag.
            if (model == MODEL_NORMAL) {
                this.watermarkBitmap = WatermarkBuilder.create(context, this.bitmap)
                    .loadWatermarkText(text)
                    .setTileMode(false)
                    .getWatermark().
                    getOutputImage();
            }else{
                this.watermarkBitmap = WatermarkBuilder.create(context, this.bitmap)
                    .loadWatermarkText(text)
                    .setTileMode(true)
                    .getWatermark().
                    getOutputImage();
            }
            // The result is shown in the preview and published on Global, replacing the picked
            // picture in the view.
            image.setImageBitmap(this.watermarkBitmap);
            Global.processedImage = this.watermarkBitmap;
        });

        // GetContent hands back null when the user backs out, leaving the current picture and
        // bitmap unchanged.
        pictureResultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),  uri -> {
            if (uri == null) return;
            // Glide loads the preview on its own, while the full bitmap is decoded on this thread
            // just below.
            Glide.with(context).load(uri).into(image);
            info.setVisibility(View.INVISIBLE);
            try {
                this.bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                Global.originImage = this.bitmap;
            } catch (IOException e) {
                // On IOException only the stack trace is printed; bitmap and Global.originImage
                // keep whatever they held before.
                e.printStackTrace();
            }
        });


        // Restores a saved parameter set chosen in ImageWaterParamActivity; only a RESULT_OK
        // result is applied.
        this.paramResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();

                    watermarkStr = intent.getStringExtra("watermark");
                    // Missing extras fall back to 0, or white for the colors, so a result without
                    // textSize sets the size to 0.
                    model = intent.getIntExtra("model", 0);
                    textSize = intent.getIntExtra("textSize", 0);
                    textAlpha = intent.getIntExtra("textAlpha", 0);
                    textRotation = intent.getIntExtra("textRotation", 0);
                    x = intent.getDoubleExtra("x", 0);
                    y = intent.getDoubleExtra("y", 0);
                    textColor = intent.getIntExtra("textColor", Color.WHITE);
                    shadowColor = intent.getIntExtra("shadowColor", Color.WHITE);

                    // Setting the widgets fires their listeners again: this setText makes the
                    // watcher reassign watermarkStr to the same text, and checking a radio button
                    // makes the group listener set model again.
                    watermark.setText(watermarkStr);
                    if (model == MODEL_NORMAL) {
                        RadioButton radioButton = findViewById(R.id.radio_normal);
                        radioButton.setChecked(true);
                    }
                    else {
                        RadioButton radioButton = findViewById(R.id.radio_tile);
                        radioButton.setChecked(true);
                    }
                    textSizeSeekBar.setProgress(textSize);
                    textAlphaSeekBar.setProgress(textAlpha);
                    textRotationSeekBar.setProgress(textRotation);
                    // The posX and posY watchers re-parse this text, so x = 0.5 becomes "0.5" and
                    // parses back to 0.5 without loss.
                    posX.setText(String.valueOf(x));
                    posY.setText(String.valueOf(y));
                    textColorView.setBackgroundColor(textColor);
                    shadowColorView.setBackgroundColor(shadowColor);

                }
            });

        // Saves the current fields as a named parameter set, taking the name from the content
        // extra of SingleLineInputDialog.
        this.titleResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    String title = intent.getStringExtra("content");
                    try{
                        boolean ok = AppPreferences.addImageWatermarkParam(context, title,
                                this.watermarkStr, this.model,
                                this.textSize, this.textAlpha,
                                this.textRotation, this.x, this.y,
                                this.textColor, this.shadowColor);
                        // The toast appears only when the add call returns true; a false result is
                        // silent.
                        if (ok) Toast.makeText(context, "Param save successful", Toast.LENGTH_SHORT).show();
                    }catch (JSONException e){
                        // A JSONException from storing the set is printed and nothing is shown to
                        // the user.
                        e.printStackTrace();
                    }

                }
            });


        ImageView download = findViewById(R.id.download);
        download.setOnClickListener(v->{
            if (null != this.watermarkBitmap){
                // The output goes to the media path through FileUtils; nothing is saved until
                // generate has produced watermarkBitmap.
                FileUtils.saveImageToMediaPath(context, this.watermarkBitmap);
            }else{
                Toast.makeText(context, "Please compress the picture first", Toast.LENGTH_SHORT).show();
            }
        });


        this.watermark = findViewById(R.id.watermark);
        watermark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // watermarkStr follows each keystroke, so clearing the box makes it empty and
                // generate will refuse.
                watermarkStr = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        this.modelGroup = findViewById(R.id.model_group);
        // Any checked id other than the two radio buttons leaves model unchanged.
        modelGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId){
                case R.id.radio_normal:
                    model = MODEL_NORMAL;
                    break;
                case R.id.radio_tile:
                    model = MODEL_TILE;
                default:
                    break;
            }
        });


        // The Intent carries no extras.
        image.setOnClickListener(v-> startActivity(new Intent(context, ImageDetailActivity.class)));


        // The slider with id resolution_seekbar sets the watermark text size.
        this.textSizeSeekBar = findViewById(R.id.resolution_seekbar);
        this.textSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // The value is stored on every move, whether from the user or from setProgress.
                textSize = value;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });


        this.textAlphaSeekBar = findViewById(R.id.text_alpha_seekbar);
        this.textAlphaSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Passed to setTextAlpha when generate runs.
                textAlpha = value;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });


        this.textRotationSeekBar = findViewById(R.id.text_rotation_seekbar);
        this.textRotationSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Passed to setRotation when generate runs.
                textRotation = value;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });


        this.posX = findViewById(R.id.pos_x);
        this.posX.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Parsing runs after each edit: typing "0.75" gives 0 for "0", 0 for "0.", 0.7 for
                // "0.7" and 0.75 for "0.75".
                try {
                    x = Double.valueOf(s.toString());
                }catch (Exception ignore){
                    // Text that does not parse, such as "" or "-", shows this toast and leaves x
                    // at its last value.
                    Toast.makeText(context, "position x please input 0 ~ 1", Toast.LENGTH_SHORT).show();
                }
            }
        });


        this.posY = findViewById(R.id.pos_y);
        this.posY.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same per-edit parsing as posX; on failure y keeps its last value.
                    y = Double.valueOf(s.toString());
                }catch (Exception ignore){
                    Toast.makeText(context, "position y please input 0 ~ 1", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Both swatch dialogs use the same preference name, have no alpha slider and offer a
        // brightness slider.
        this.textColorView.setOnClickListener(v -> {
            selectColorType = TEXT_COLOR;
            new ColorPickerDialog.Builder(this)
                    .setTitle("ColorPicker")
                    .setPreferenceName("MyColorPickerDialog")
                    .setPositiveButton(getString(R.string.confirm), new ColorEnvelopeListener() {
                        @Override
                        public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                            // Only confirming changes the color; the swatch background is updated
                            // to match.
                            textColor = envelope.getColor();
                            textColorView.setBackgroundColor(textColor);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel dismisses without touching textColor.
                            dialogInterface.dismiss();
                        }
                    })
                    .attachAlphaSlideBar(false)
                    .attachBrightnessSlideBar(true)
                    .setBottomSpace(12)
                    .show();
        });

        this.shadowColorView.setOnClickListener(v -> {
            selectColorType = SHADOW_COLOR;
            new ColorPickerDialog.Builder(this)
                    .setTitle("ColorPicker")
                    .setPreferenceName("MyColorPickerDialog")
                    .setPositiveButton(getString(R.string.confirm), new ColorEnvelopeListener() {
                        @Override
                        public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                            // Only confirming changes the shadow color, which generate passes to
                            // setTextShadow.
                            shadowColor = envelope.getColor();
                            shadowColorView.setBackgroundColor(shadowColor);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .attachAlphaSlideBar(false)
                    .attachBrightnessSlideBar(true)
                    .setBottomSpace(12)
                    .show();
        });


        // Opens the name dialog; the name comes back through titleResultLauncher, which saves the
        // current fields under it.
        Button saveParam = findViewById(R.id.save_param);
        saveParam.setOnClickListener(v -> {
            Intent intent = new Intent(context, SingleLineInputDialog.class);
            intent.putExtra("title", "Add Param Name");
            titleResultLauncher.launch(intent);
        });


        Button params = findViewById(R.id.param_list);
        params.setOnClickListener(v -> {
            // The chosen set returns through paramResultLauncher and is applied to fields and
            // widgets.
            Intent intent = new Intent(context, ImageWaterParamActivity.class);
            paramResultLauncher.launch(intent);
        });

        Button batchOpt = findViewById(R.id.batch_opt);
        batchOpt.setOnClickListener(v -> {
            // Opens the batch screen without passing any of this screen's parameters.
            startActivity(new Intent(context, ImageBatchWatermarkActivity.class));
        });


        // Read-storage permission is requested after every listener is set up.
        PermissionUtils.accessPermission(new String[]{READ_EXTERNAL_STORAGE}, this);

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);

        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * Only calls super and writes a debug log; the bitmaps and the Global images are left as they
     * are.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "清除图片压缩缓存");
    }
}
