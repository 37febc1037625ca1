/*
 * Converts a mass typed into an EditText from a chosen unit into every other unit in a fixed table
 * and lists the results in a RecyclerView. Each unit records its size in grams, so calculateWeight
 * scales the input to grams with the current unit's factor and divides by each other unit's
 * factor. Picking a unit from the popup menu or editing the number updates currentUnit or
 * currentValue and recomputes the shared result list. A new WeightAdapter is then attached to read
 * it.
 */
package quasanix.deviceinfo.views.tools.generaltoolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.PopupMenuView;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class ActivityWeightUnitConversion extends BaseActivity {
    private String TAG = "ActivityWeightUnitConversion";

    private Context context;
    private RecyclerView recyclerView;
    /**
     * Unit table in menu and output order. Names should be unique, because the lookup in
     * calculateWeight stops at the first match.
     */
    private List<WeightUnit> weightUnits;
    private TextView unit;
    private EditText value;

    /**
     * Starts as kilograms. It must equal a name in weightUnits for calculateWeight to find a
     * factor.
     */
    private String currentUnit = "kg";
    private double currentValue = 0;

    /**
     * Rows with keys "name" and "value", read directly by WeightAdapter.
     */
    private List<HashMap<String, String>> result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_unit_conversion);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t447);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recycle);
        value = findViewById(R.id.value);

        weightUnits = generateWeightUnits();

        PopupMenuView choseUnit = new PopupMenuView(this);
        choseUnit.setMenuItems(generateMenu());
        choseUnit.setSites(3);
        choseUnit.setOrientation(LinearLayout.VERTICAL);
        choseUnit.setOnMenuClickListener((position, item) -> {
            // Only the label is upper-cased, so "kg" shows as "KG". currentUnit keeps the exact
            // title because calculateWeight compares names case-sensitively.
            unit.setText(item.getTitle().toString().toUpperCase());
            currentUnit = item.getTitle().toString();
            // Recomputes with the last parsed value. That value is 0 until a number has been
            // typed, which gives a table of zeros.
            result = calculateWeight(currentValue);
            WeightAdapter weightAdapter = new WeightAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(weightAdapter);
            return true;
        });

        unit = findViewById(R.id.unit);
        unit.setOnClickListener(view -> {
            choseUnit.show(unit);
        });

        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG, "重量为：" + s.toString());
                // Empty text skips recalculation, leaving the previous rows and currentValue
                // unchanged.
                if (s.toString() != null && !s.toString().isEmpty()) {
                    // 输入不完整（如 "." 或 "-"）时不计算
                    try {
                        currentValue = Double.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Parsing the same string again cannot throw here, since the same call just
                    // succeeded; the result equals currentValue.
                    result = calculateWeight(Double.valueOf(s.toString()));
                    WeightAdapter weightAdapter = new WeightAdapter();
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.setAdapter(weightAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
        AdUtils.getInstance().showPopupAds(ActivityWeightUnitConversion.this);
    }

    /**
     * Each factor is the unit's mass in grams, for example lb 453.59237 and oz 28.3495231, with g
     * as the base at factor 1. List order sets both the menu order and the row order.
     */
    private List<WeightUnit> generateWeightUnits() {
        List<WeightUnit> weightUnits1 = new ArrayList<>();

        WeightUnit weightUnit = new WeightUnit();
        weightUnit.setName("g");
        weightUnit.setValueG(1);
        weightUnits1.add(weightUnit);

        weightUnit = new WeightUnit();
        weightUnit.setName("kg");
        weightUnit.setValueG(1000);
        weightUnits1.add(weightUnit);

        weightUnit = new WeightUnit();
        weightUnit.setName("mg");
        weightUnit.setValueG(0.001);
        weightUnits1.add(weightUnit);

        weightUnit = new WeightUnit();
        weightUnit.setName("ug");
        weightUnit.setValueG(0.000001);
        weightUnits1.add(weightUnit);

        weightUnit = new WeightUnit();
        weightUnit.setName("t");
        weightUnit.setValueG(1000000.0);
        weightUnits1.add(weightUnit);

        weightUnit = new WeightUnit();
        weightUnit.setName("q");
        weightUnit.setValueG(100000.0);
        weightUnits1.add(weightUnit);

        weightUnit = new WeightUnit();
        weightUnit.setName("lb");
        weightUnit.setValueG(453.59237);
        weightUnits1.add(weightUnit);

        weightUnit = new WeightUnit();
        weightUnit.setName("ct");
        weightUnit.setValueG(0.2);
        weightUnits1.add(weightUnit);

        weightUnit = new WeightUnit();
        weightUnit.setName("oz");
        weightUnit.setValueG(28.3495231);
        weightUnits1.add(weightUnit);

        return weightUnits1;
    }

    private List<OptionMenu> generateMenu() {
        List<OptionMenu> optionMenus = new ArrayList<>();
        for (WeightUnit weightUnit : weightUnits) {
            optionMenus.add(new OptionMenu(weightUnit.getName()));
        }
        return optionMenus;
    }

    /**
     * Converts value in currentUnit to every other unit by way of grams: r = currentFactor × value
     * / targetFactor. Example: 2 kg gives 1000 × 2 = 2000 g, then 2000 / 453.59237 ≈ 4.41 lb and
     * 2000 / 28.3495231 ≈ 70.55 oz. The source unit is skipped, so the list has one row fewer than
     * weightUnits.
     */
    private List<HashMap<String, String>> calculateWeight(double value) {
        // 使用HashMap方便显示
        List<HashMap<String, String>> result = new ArrayList<>();
        // 首先找到目前重量单位，转化为g
        WeightUnit weightUnitCurrent = null;
        for (WeightUnit weightUnit : weightUnits) {
            if (weightUnit.getName().equals(currentUnit)) {
                weightUnitCurrent = weightUnit;
                break;
            }
        }
        // 计算其他所有单位
        for (WeightUnit weightUnit : weightUnits) {
            if (weightUnit.getName().equals(currentUnit))
                continue;
            double r = (weightUnitCurrent.getValueG() * value) / weightUnit.getValueG();
            HashMap<String, String> stringStringHashMap = new HashMap<>();
            stringStringHashMap.put("name", weightUnit.getName());
            // %.2f rounds half-up and uses the default locale, so the separator may be a comma.
            // Tiny results, such as 1 ug expressed in t, show as "0.00".
            stringStringHashMap.put("value", String.format("%.2f", r));
            result.add(stringStringHashMap);
        }

        return result;
    }

    /**
     * Displays the activity's result field without holding its own copy; a new instance is
     * attached after each recalculation.
     */
    private class WeightAdapter extends RecyclerView.Adapter<WeightAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = getLayoutInflater().inflate(R.layout.activity_weight_unit_conversion_item, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Names are upper-cased for display, so "ug" appears as "UG".
            holder.name.setText(result.get(position).get("name").toUpperCase());
            holder.value.setText(result.get(position).get("value"));
        }

        @Override
        public int getItemCount() {
            return result.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView name;
            private TextView value;

            public ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                value = itemView.findViewById(R.id.value);
            }
        }
    }

    /**
     * Pairs a unit name with valueG, its size in grams, which is the factor calculateWeight
     * multiplies and divides by.
     */
    private static class WeightUnit {
        private String name;
        private double valueG;

        public WeightUnit() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getValueG() {
            return valueG;
        }

        public void setValueG(double valueG) {
            this.valueG = valueG;
        }
    }
}
