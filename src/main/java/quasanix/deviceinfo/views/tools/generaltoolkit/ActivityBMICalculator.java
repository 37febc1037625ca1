/*
 * Computes body mass index from two text fields. Each TextWatcher parses its field into a double
 * on every edit. The calculate button divides weight by height squared and shows the result to two
 * decimals, along with a band label from checkBmi. The fields hold the last successfully parsed
 * values, or 0.0 before any valid input, and the button uses whatever they hold at the moment of
 * the click.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class ActivityBMICalculator extends BaseActivity {

    /**
     * Both stay 0.0 until a parse succeeds; a failed parse shows a toast and leaves the previous
     * value in place.
     */
    private double heightValue = 0.0;
    private double weightValue = 0.0;
    private TextView bmiValue;
    private TextView bmiCheck;

    private Context context;

    private String TAG = "ActivityBMICalculator";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bmi_calculator);

        // 上下文
        context = this;

        bmiValue = findViewById(R.id.bmi_value);
        bmiCheck = findViewById(R.id.bmi_check);

        // 初始化身高输入框
        EditText heightEdit = findViewById(R.id.height);
        TextWatcher heightWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Clearing the field or typing a partial number such as "." throws here, so
                    // the toast also appears mid-edit and the old height is kept.
                    heightValue = Double.valueOf(s.toString());
                } catch (Exception e) {
                    Toast.makeText(context, "Height data input is illegal", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        heightEdit.addTextChangedListener(heightWatcher);

        // 初始化体重输入框
        EditText weightEdit = findViewById(R.id.weight);
        TextWatcher weightWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    weightValue = Double.valueOf(s.toString());
                } catch (Exception e) {
                    Toast.makeText(context, "Weight data input is illegal", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        weightEdit.addTextChangedListener(weightWatcher);

        // 计算按钮
        Button button = findViewById(R.id.calculate);
        button.setOnClickListener(view -> {
            // Example: weight 70 and height 1.75 give 70 / 3.0625 = 22.857..., shown as 22.86. A
            // zero height yields Infinity, or NaN when weight is also 0, rather than an exception,
            // because this is double arithmetic.
            double bmi = weightValue / (heightValue * heightValue);
            Log.d(TAG, "ret : " + bmi);
            // 保留两位小数点
            String ret = new DecimalFormat("0.00").format(bmi);
            bmiValue.setText(ret);
            bmiCheck.setText(checkBmi(bmi));
        });

        // 标题栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t430);
        setSupportActionBar(toolbar);

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);

        // 弹窗广告
        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * Maps a BMI to a band label by closed ranges checked in order: 10.0–18.4, 18.5–23.9,
     * 24.0–27.9, 28.0–32.0, then anything above 32.0. A value matching none of them, such as one
     * below 10 or NaN, returns N/A; Infinity lands in the last band, and 22.857 from the example
     * lands in the second.
     */
    private String checkBmi(double bmi) {
        if (10.0 <= bmi && bmi <= 18.4) {
            return getString(R.string.t431);
        } else if (18.5 <= bmi && bmi <= 23.9) {
            return getString(R.string.t432);
        } else if (24.0 <= bmi && bmi <= 27.9) {
            return getString(R.string.t433);
        } else if (28.0 <= bmi && bmi <= 32.0) {
            return getString(R.string.t434);
        } else if (32.0 < bmi) {
            return getString(R.string.t435);
        } else {
            return "N/A";
        }

    }
}
