/*
 * Converts a length entered in one unit into every other listed unit and shows the results in a
 * RecyclerView. A table of units, each with its size in centimetres, feeds both the popup menu of
 * unit choices and calculateWeight. Typing a value or picking a unit recomputes the result list
 * and attaches a fresh WeightAdapter that reads it. currentUnit and currentValue carry the
 * selection between these two triggers, so changing the unit reconverts the last valid number.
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

public class ActivityLengthUnitConversion extends BaseActivity {
    private String TAG = "ActivityWeightUnitConversion";

    private Context context;

    private TextView unit;
    private EditText value;
    private RecyclerView recyclerView;

    /**
     * Filled by generateWeightUnits; its order fixes both the menu order and the row order of
     * results.
     */
    private List<WeightUnit> weightUnits;
    /**
     * Rows of name/value string pairs built by calculateWeight and read by WeightAdapter; null
     * until the first input or unit choice.
     */
    private List<HashMap<String, String>> result;

    /**
     * Lower-case unit name matched against the table names; only the label shown to the user is
     * upper-cased.
     */
    private String currentUnit = "cm";
    /**
     * Last value that parsed successfully; it is 0.0 until then, so choosing a unit first lists
     * every conversion as 0.00.
     */
    private double currentValue = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weight_unit_conversion);

        // 上下文
        context = this;

        // 标题栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t445);
        setSupportActionBar(toolbar);

        // 本页面的参数
        recyclerView = findViewById(R.id.recycle);
        value = findViewById(R.id.value);
        // Built before generateMenu runs below, since the menu items are read from this list.
        weightUnits = generateWeightUnits();

        // 点击弹出菜单选择单位
        PopupMenuView popupMenuView = new PopupMenuView(this);
        popupMenuView.setMenuItems(generateMenu());
        popupMenuView.setSites(3);
        popupMenuView.setOrientation(LinearLayout.VERTICAL);
        // unit is only assigned further down, but this listener runs only after a click on unit
        // has shown the popup, so the field is set by then.
        popupMenuView.setOnMenuClickListener((itemId, menuItem) -> {
            unit.setText(menuItem.getTitle().toString().toUpperCase());
            // Keeps the raw lower-case title so calculateWeight can match it against the table
            // names.
            currentUnit = menuItem.getTitle().toString();
            result = calculateWeight(currentValue);
            WeightAdapter weightAdapter = new WeightAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(weightAdapter);
            return true;
        });

        unit = findViewById(R.id.unit);
        unit.setText("CM");
        unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenuView.show(unit);
            }
        });

        // 监听长度的输入并计算
        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG, "重量为：" + s.toString());

                // An empty field returns early without resetting currentValue, so the list keeps
                // showing the previous conversion.
                if (s.toString() == null || s.toString().isEmpty()) {
                    return;
                }

                // 输入不完整（如 "." 或 "-"）时不计算
                try {
                    currentValue = Double.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    return;
                }

                result = calculateWeight(Double.valueOf(s.toString()));
                WeightAdapter weightAdapter = new WeightAdapter();
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(weightAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);

        // 弹窗广告
        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * One unit entry: a name and valueG, the unit's size in centimetres (cm is 1, m is 100, in is
     * 2.54), the common base for every conversion.
     */
    private static class WeightUnit {
        private String name;
        private double valueG;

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

    /**
     * Returns fourteen units in a fixed order; cm at 1 is the base, and every other factor is how
     * many centimetres one of that unit spans.
     */
    private List<WeightUnit> generateWeightUnits() {
        List<WeightUnit> weightUnits = new ArrayList<>();
        WeightUnit weightUnit1 = new WeightUnit();
        weightUnit1.setName("cm");
        weightUnit1.setValueG(1d);
        weightUnits.add(weightUnit1);

        WeightUnit weightUnit2 = new WeightUnit();
        weightUnit2.setName("dm");
        weightUnit2.setValueG(10d);
        weightUnits.add(weightUnit2);

        WeightUnit weightUnit3 = new WeightUnit();
        weightUnit3.setName("m");
        weightUnit3.setValueG(100d);
        weightUnits.add(weightUnit3);

        WeightUnit weightUnit4 = new WeightUnit();
        weightUnit4.setName("km");
        weightUnit4.setValueG(100000d);
        weightUnits.add(weightUnit4);

        WeightUnit weightUnit5 = new WeightUnit();
        weightUnit5.setName("mm");
        weightUnit5.setValueG(0.1d);
        weightUnits.add(weightUnit5);

        WeightUnit weightUnit6 = new WeightUnit();
        weightUnit6.setName("um");
        weightUnit6.setValueG(0.0001d);
        weightUnits.add(weightUnit6);

        WeightUnit weightUnit7 = new WeightUnit();
        weightUnit7.setName("in");
        weightUnit7.setValueG(2.54d);
        weightUnits.add(weightUnit7);

        WeightUnit weightUnit8 = new WeightUnit();
        weightUnit8.setName("ft");
        weightUnit8.setValueG(30.48d);
        weightUnits.add(weightUnit8);

        WeightUnit weightUnit9 = new WeightUnit();
        weightUnit9.setName("mi");
        weightUnit9.setValueG(160934.4);
        weightUnits.add(weightUnit9);

        WeightUnit weightUnit10 = new WeightUnit();
        weightUnit10.setName("nmi");
        weightUnit10.setValueG(185200.0);
        weightUnits.add(weightUnit10);

        WeightUnit weightUnit11 = new WeightUnit();
        weightUnit11.setName("fm");
        weightUnit11.setValueG(182.88);
        weightUnits.add(weightUnit11);

        WeightUnit weightUnit12 = new WeightUnit();
        weightUnit12.setName("mil");
        weightUnit12.setValueG(0.00254);
        weightUnits.add(weightUnit12);

        WeightUnit weightUnit13 = new WeightUnit();
        weightUnit13.setName("ly");
        weightUnit13.setValueG(9.4607E17);
        weightUnits.add(weightUnit13);

        WeightUnit weightUnit14 = new WeightUnit();
        weightUnit14.setName("yd");
        weightUnit14.setValueG(91.44);
        weightUnits.add(weightUnit14);

        return weightUnits;
    }

    /**
     * One menu entry per unit, titled with the unit's name, in table order; the click handler
     * relies on these titles equalling the names.
     */
    private List<OptionMenu> generateMenu() {
        List<OptionMenu> optionMenus = new ArrayList<>();
        for (WeightUnit weightUnit : weightUnits) {
            optionMenus.add(new OptionMenu(weightUnit.getName()));
        }
        return optionMenus;
    }

    /**
     * Converts through centimetres: the value times the current unit's factor gives centimetres,
     * which is then divided by each other unit's factor. Example: 2 m is 2 × 100 = 200 cm, and 200
     * / 2.54 = 78.74 in. The current unit itself is skipped, so the list has thirteen rows.
     */
    private List<HashMap<String, String>> calculateWeight(double weight) {
        List<HashMap<String, String>> list = new ArrayList<>();

        // currentUnit only ever holds "cm" or a menu title taken from these names, so the loop
        // below finds a match.
        WeightUnit currentWeightUnit = null;
        // 先获取当前选中的unit的值
        for (WeightUnit weightUnit : weightUnits) {
            if (weightUnit.getName().equals(currentUnit)) {
                currentWeightUnit = weightUnit;
                break;
            }
        }

        for (WeightUnit weightUnit : weightUnits) {
            if (weightUnit.getName().equals(currentUnit)) {
                continue;
            }
            double val = currentWeightUnit.getValueG() * weight;
            double ret = val / weightUnit.getValueG();
            HashMap<String, String> map = new HashMap<>();
            map.put("name", weightUnit.getName());
            // Two fixed decimals: tiny results such as centimetres expressed in light years print
            // as 0.00, while large ones print in full digits.
            map.put("value", new DecimalFormat("0.00").format(ret));
            list.add(map);
        }
        return list;
    }

    /**
     * Shows result in list order, one row per entry, with the unit name upper-cased to match the
     * label; it reads the outer result field at bind time rather than keeping its own copy.
     */
    private class WeightAdapter extends RecyclerView.Adapter<WeightAdapter.ViewHolder> {

        @Override
        public WeightAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.activity_weight_unit_conversion_item, parent, false);
            return new WeightAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(WeightAdapter.ViewHolder holder, int position) {
            holder.name.setText(result.get(position).get("name").toUpperCase());
            holder.value.setText(result.get(position).get("value"));
        }

        @Override
        public int getItemCount() {
            // An adapter is attached only after result has been assigned, so this never sees a
            // null list.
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
}
