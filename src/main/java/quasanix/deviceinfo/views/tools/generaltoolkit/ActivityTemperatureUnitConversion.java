/*
 * Converts a temperature typed into an EditText from one chosen scale into the other four (℃, ℉,
 * K, °R, °Re) and lists the results in a RecyclerView. onCreate builds the unit list, turns its
 * names into a popup menu, and wires two triggers: picking a unit and editing the number. Each
 * trigger stores its input in currentUnit or currentValue, calls calculateTemperature with that
 * pair, and keeps the returned rows in the shared result field. It then attaches a fresh
 * WeightAdapter that reads result row by row. Until either trigger fires, no adapter is set and
 * the list stays empty.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.PopupMenuView;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class ActivityTemperatureUnitConversion extends BaseActivity {
    private String TAG = "ActivityTemperatureUnitConversion";
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Scales in menu order; each name is also the key that calculateTemperature switches on.
     */
    private List<Unit> weightUnits;
    private TextView unit;
    private EditText value;

    /**
     * Scale of the typed number. It starts as Celsius to match the label set in onCreate, and it
     * must equal one of the case labels in calculateTemperature or no rows are produced.
     */
    private String currentUnit = "℃";
    /**
     * Last number that parsed successfully. It is kept when the field is cleared or holds a
     * partial entry, so a later unit change converts this older value.
     */
    private double currentValue = 0;

    /**
     * Table rows, each a map with keys "name" and "value". The list is replaced whole on every
     * recalculation and read directly by WeightAdapter.
     */
    private List<HashMap<String, String>> result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the weight converter's layout, which supplies the toolbar, recycle, value and
        // unit views looked up below.
        setContentView(R.layout.activity_weight_unit_conversion);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t446);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recycle);
        value = findViewById(R.id.value);

        // Must run before generateMenu, which iterates weightUnits.
        weightUnits = generateWeightUnits();

        PopupMenuView choseUnit = new PopupMenuView(this);
        choseUnit.setMenuItems(generateMenu());
        choseUnit.setSites(3);
        choseUnit.setOrientation(LinearLayout.VERTICAL);
        // The listener reads the unit field, which is assigned further down. This works because
        // the popup can only be opened from that view's click handler, after onCreate has
        // finished.
        choseUnit.setOnMenuClickListener((position, item) -> {
            // The label shows the upper-cased title, but currentUnit keeps the exact title because
            // the switch compares it case-sensitively; "°Re" upper-cased would be "°RE" and match
            // no case.
            unit.setText(item.getTitle().toString().toUpperCase());
            currentUnit = item.getTitle().toString();
            result = calculateTemperature(currentUnit, currentValue);
            // A new adapter and layout manager are attached on every change instead of notifying
            // the old adapter. Both read result, so this just redraws the rows.
            WeightAdapter weightAdapter = new WeightAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(weightAdapter);
            return true;
        });

        unit = findViewById(R.id.unit);
        unit.setText("℃");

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
                // Empty text skips recalculation, so clearing the field leaves the previous rows
                // and currentValue in place.
                if (s.toString() != null && !s.toString().isEmpty()) {
                    // 输入不完整（如 "." 或 "-"）时不计算
                    try {
                        // Double.valueOf also accepts forms such as "1e3", which are converted
                        // like any other number.
                        currentValue = Double.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    result = calculateTemperature(currentUnit, currentValue);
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
        AdUtils.getInstance().showPopupAds(ActivityTemperatureUnitConversion.this);
    }

    /**
     * Builds the five scales in the order the menu shows them. Names must match the case labels in
     * calculateTemperature exactly, symbols included, since the chosen menu title goes straight
     * into that switch.
     */
    private List<Unit> generateWeightUnits() {
        List<Unit> list = new ArrayList<>();

        Unit unit = new Unit();
        unit.setName("℃");
        unit.setValueG(1);
        list.add(unit);

        unit = new Unit();
        unit.setName("℉");
        unit.setValueG(-17.2222222);
        list.add(unit);

        unit = new Unit();
        unit.setName("K");
        unit.setValueG(-272.15);
        list.add(unit);

        unit = new Unit();
        unit.setName("°R");
        unit.setValueG(-272.5944444);
        list.add(unit);

        unit = new Unit();
        unit.setName("°Re");
        unit.setValueG(1.25);
        list.add(unit);

        return list;
    }

    /**
     * One menu entry per unit, titled with its name; the click listener later stores that title as
     * currentUnit.
     */
    private List<OptionMenu> generateMenu() {
        List<OptionMenu> optionMenus = new ArrayList<>();
        for (Unit weightUnit : weightUnits) {
            optionMenus.add(new OptionMenu(weightUnit.getName()));
        }
        return optionMenus;
    }

    /**
     * Converts amountAndUnit from the scale named temperatureName into the other four scales by
     * way of Celsius. It returns one row per target scale, formatted to two decimals. Row order
     * differs by source scale and becomes the display order. An unrecognised name matches no case
     * and yields an empty list.
     */
    private List<HashMap<String, String>> calculateTemperature(String temperatureName, double amountAndUnit) {
        // 使用HashMap方便显示
        List<HashMap<String, String>> resultMaps = new ArrayList<>();
        HashMap<String, String> resultMap = new HashMap<>();
        switch (temperatureName) {
            case "℉":
            double amountF = amountAndUnit;
            // Example: 212 ℉ gives (212 − 32) × 5 / 9 = 100 ℃, then 373.15 K, 671.67 °R and 80.00
            // °Re.
            double resultC = ((amountF - 32) * 5) / 9;
            double resultK = resultC + 273.15;
            // Rankine is reached by converting back to Fahrenheit and adding 459.67.
            double resultRK = resultC * 9 / 5 + 32 + 459.67;
            double resultRe = resultC * 4 / 5;

            resultMap = new HashMap<>();
            resultMap.put("name", "℃");
            // DecimalFormat("0.00") rounds half-even and uses the default locale's decimal
            // separator; for example, 36.6 becomes "36.60".
            resultMap.put("value", new DecimalFormat("0.00").format(resultC));
            resultMaps.add(resultMap);

            resultMap = new HashMap<>();
            resultMap.put("name", "K");
            resultMap.put("value", new DecimalFormat("0.00").format(resultK));
            resultMaps.add(resultMap);

            resultMap = new HashMap<>();
            resultMap.put("name", "°R");
            resultMap.put("value", new DecimalFormat("0.00").format(resultRK));
            resultMaps.add(resultMap);

            resultMap = new HashMap<>();
            resultMap.put("name", "°Re");
            resultMap.put("value", new DecimalFormat("0.00").format(resultRe));
            resultMaps.add(resultMap);
            break;

            case "℃":
                double amountC = amountAndUnit;
                // Example: 100 ℃ gives 100 × 9 / 5 + 32 = 212 ℉, 373.15 K, 212 + 459.67 = 671.67
                // °R and 80 °Re.
                double resultF = amountC * 9 / 5 + 32;
                // resultK, resultRK and resultRe reuse the declarations from the ℉ case. Switch
                // cases share one scope in Java, so only assignment is allowed here.
                resultK = amountC + 273.15;
                resultRK = resultF + 459.67;
                resultRe = amountC * 4 / 5;

                resultMap = new HashMap<>();
                resultMap.put("name", "℉");
                resultMap.put("value", new DecimalFormat("0.00").format(resultF));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "K");
                resultMap.put("value", new DecimalFormat("0.00").format(resultK));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "°R");
                resultMap.put("value", new DecimalFormat("0.00").format(resultRK));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "°Re");
                resultMap.put("value", new DecimalFormat("0.00").format(resultRe));
                resultMaps.add(resultMap);
                break;

            case "K":
                double amountK = amountAndUnit;
                // Example: 0 K gives −273.15 ℃, −459.67 ℉, 0.00 °R and −218.52 °Re.
                resultC = amountK - 273.15;
                resultF = resultC * 9 / 5 + 32;
                resultRK = resultF + 459.67;
                resultRe = resultC * 4 / 5;

                resultMap = new HashMap<>();
                resultMap.put("name", "℉");
                resultMap.put("value", new DecimalFormat("0.00").format(resultF));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "℃");
                resultMap.put("value", new DecimalFormat("0.00").format(resultC));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "°R");
                resultMap.put("value", new DecimalFormat("0.00").format(resultRK));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "°Re");
                resultMap.put("value", new DecimalFormat("0.00").format(resultRe));
                resultMaps.add(resultMap);
                break;

            case "°R":
                double amountRK = amountAndUnit;
                // °R is ℉ shifted by 459.67, so 671.67 °R gives 212 ℉ and then 100 ℃.
                resultF = amountRK - 459.67;
                resultC = (resultF - 32) * 5 / 9;
                resultK = resultC + 273.15;
                resultRe = resultC * 4 / 5;

                resultMap = new HashMap<>();
                resultMap.put("name", "℉");
                // The ℉ row is rebuilt from resultC rather than taken from resultF; the round trip
                // gives the same value up to floating-point rounding.
                resultMap.put("value", new DecimalFormat("0.00").format(resultC * 9 / 5 + 32));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "K");
                resultMap.put("value", new DecimalFormat("0.00").format(resultK));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "℃");
                resultMap.put("value", new DecimalFormat("0.00").format(resultC));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "°Re");
                resultMap.put("value", new DecimalFormat("0.00").format(resultRe));
                resultMaps.add(resultMap);
                break;

            case "°Re":
                double amountRe = amountAndUnit;
                // Réaumur is 4/5 of Celsius, so 80 °Re gives 100 ℃, then 212 ℉, 373.15 K and
                // 671.67 °R.
                resultC = (5 * amountRe) / 4;
                resultF = (9 * resultC) / 5 + 32;
                resultK = resultC + 273.15;
                resultRK = resultF + 459.67;
                resultMap = new HashMap<>();
                resultMap.put("name", "℉");
                resultMap.put("value", new DecimalFormat("0.00").format(resultF));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "K");
                resultMap.put("value", new DecimalFormat("0.00").format(resultK));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "°R");
                resultMap.put("value", new DecimalFormat("0.00").format(resultRK));
                resultMaps.add(resultMap);

                resultMap = new HashMap<>();
                resultMap.put("name", "℃");
                resultMap.put("value", new DecimalFormat("0.00").format(resultC));
                resultMaps.add(resultMap);
                break;
        }


        return resultMaps;
    }

    /**
     * Shows the rows of the activity's result field and holds no data of its own. result must
     * therefore be set before an instance is attached, and the view only refreshes when a new
     * adapter is attached.
     */
    private class WeightAdapter extends RecyclerView.Adapter<WeightAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = getLayoutInflater().inflate(R.layout.activity_weight_unit_conversion_item, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The scale name is upper-cased for display, matching the selected-unit label.
            holder.name.setText(result.get(position).get("name").toUpperCase());
            holder.value.setText(result.get(position).get("value"));
        }

        @Override
        public int getItemCount() {
            // Row count is read from the current result list each time RecyclerView asks.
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
     * Holds a scale's display name and a number; the name is what the menu and the conversion
     * switch use.
     */
    private static class Unit {
        private String name;
        private double valueG;

        public Unit() {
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
