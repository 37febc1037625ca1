/*
 * Lets the user pick an image, shows it as the palette of a ColorPickerView, and reports the
 * touched color as a "#rrggbb" string. The picker's color listener updates the swatch, the text
 * and the shared colorStr field, which the copy button later puts on the clipboard. The image
 * chooser launcher is registered while the view is created and is launched from the select button.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.colorpick;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorListener;

import java.io.IOException;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.utils.PermissionUtils;

public class PicturePickerFragment extends Fragment {

    private ColorPickerView colorPickerView;
    /**
     * Starts as white, so copying before any color is selected puts "#ffffff" on the clipboard.
     */
    private String colorStr = "#ffffff";
    private int colorInt = Color.parseColor("#ffffff");
    private ActivityResultLauncher<String> mGetContent;

    public PicturePickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_colorpicker, container, false);

        TextView color_text = view.findViewById(R.id.color_text);
        colorPickerView = view.findViewById(R.id.colorPickerView);
        colorPickerView.setColorListener(new ColorListener() {
            @Override
            public void onColorSelected(@ColorInt int color, boolean fromUser) {
                LinearLayout color_view = view.findViewById(R.id.color_view);
                color_view.setBackgroundColor(color);
                // The assignment inside setText keeps colorStr equal to the shown text, which is
                // what the copy button reads.
                color_text.setText(colorStr = toHexEncoding(color));
            }
        });

        Button copy = view.findViewById(R.id.copy);
        copy.setOnClickListener(v -> {
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("xTool", colorStr);
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(getContext(), "Color string has copied to clipboard", Toast.LENGTH_SHORT).show();
        });

        Button pick_image = view.findViewById(R.id.select_image);
        pick_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a content chooser limited to images; the choice arrives in the callback
                // registered below, which is already set by the time any click can happen.
                mGetContent.launch("image/*");
            }
        });
        // Registration has to happen before the fragment is started, and onCreateView runs before
        // that point.
        mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
                uri -> {
                    // GetContent delivers a null Uri when the user backs out, which leaves the
                    // palette unchanged.
                    if (uri != null) {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContext().getContentResolver(), uri);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                            if (bitmap != null) {
                                colorPickerView.setPaletteDrawable(bitmapDrawable);
                            } else {
                                Toast.makeText(getContext(), "Please select a image", Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
        PermissionUtils.accessPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, getActivity());
        return view;
    }

    /**
     * Builds "#rrggbb" from the red, green and blue channels, dropping alpha, and pads each
     * channel to two hex digits: red 10, green 255, blue 0 gives "0a", "ff", "00" and so
     * "#0aff00".
     */
    private String toHexEncoding(int color) {
        StringBuffer sb = new StringBuffer();
        String R, G, B;
        R = Integer.toHexString(Color.red(color));
        G = Integer.toHexString(Color.green(color));
        B = Integer.toHexString(Color.blue(color));
        R = R.length() == 1 ? "0" + R : R;
        G = G.length() == 1 ? "0" + G : G;
        B = B.length() == 1 ? "0" + B : B;
        sb.append("#");
        sb.append(R);
        sb.append(G);
        sb.append(B);
        return sb.toString();
    }


}
