/*
 * Lists the stored foods grouped under breakfast, lunch and dinner headers, and lets the user
 * delete entries or add new ones. initData flattens the preference set into one list of header and
 * food rows, and the adapter shares that list by reference. The add-food menu action launches
 * DialogAddFood and rebuilds the list when it returns RESULT_OK. A delete button removes the row
 * and the stored entry together, then signals UPDATE_FOOD_SUCCESS through EventHelper.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.foodselection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.entity.JSectionEntity;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.helpers.EventHelper;
import quasanix.deviceinfo.views.BaseActivity;

public class ActivityFoodDetails extends BaseActivity {
    private static final String TAG = "ActivityFoodDetails";
    /**
     * Flat row list shown by the recycler, with header rows placed among food rows in display
     * order. The same instance is handed to MyAdapter, so it is cleared and refilled in place and
     * never replaced.
     */
    private List<MySection> sections;
    private MyAdapter myAdapter;
    private RecyclerView recyclerView;
    private Activity context;
    private ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_detail);
        context = this;

        sections = new ArrayList<>();
        // Data is filled before the adapter is built, so the first layout already shows all three
        // sections.
        initData();

        recyclerView = findViewById(R.id.recycle);
        myAdapter = new MyAdapter(R.layout.activity_food_detail_head, R.layout.activity_food_detail_item, sections);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(myAdapter);

        // Registered in onCreate, before the activity is started, as the activity result API
        // requires. On RESULT_OK from DialogAddFood the whole list is rebuilt from preferences;
        // the callback does not read the returned extras.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        initData();
                        myAdapter.notifyDataSetChanged();
                    }
                });

        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.food_detail_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add_food) {
            Intent intent = new Intent(context, DialogAddFood.class);
            activityResultLauncher.launch(intent);
        }
        // Returns the superclass result even after handling the add action, so the base activity
        // still gets its default processing for every item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds sections as three blocks, each a header followed by every matching food, for
     * breakfast, lunch and dinner in that order. Each stored entry is a string of the form
     * name:type, so for "egg:breakfast" split gives ["egg", "breakfast"] and the entry lands in
     * the first block. Entries whose type matches none of the three constants are never listed,
     * and an entry with no colon makes split[1] throw.
     */
    private void initData() {
        Set<String> foodSet = AppPreferences.getFoodSet(context);
        // Clearing first keeps a reload after adding a food from duplicating every row.
        sections.clear();

        MySection section = new MySection(true, new Head(getString(R.string.t417)));
        sections.add(section);
        for (String food : foodSet) {
            String[] split = food.split(":");
            // Food order inside a block follows the set's iteration order, so it is not sorted.
            if (split[1].equals(Constraints.TYPE_BREAKFAST)) {
                Food foodX = new Food();
                foodX.title = split[0];
                foodX.type = split[1];
                section = new MySection(false, foodX);
                sections.add(section);
            }
        }

        section = new MySection(true, new Head(getString(R.string.t418)));
        sections.add(section);
        for (String food : foodSet) {
            String[] split = food.split(":");
            if (split[1].equals(Constraints.TYPE_LUNCH)) {
                Food foodX = new Food();
                foodX.title = split[0];
                foodX.type = split[1];
                section = new MySection(false, foodX);
                sections.add(section);
            }
        }

        section = new MySection(true, new Head(getString(R.string.t419)));
        sections.add(section);
        for (String food : foodSet) {
            String[] split = food.split(":");
            if (split[1].equals(Constraints.TYPE_DINNER)) {
                Food foodX = new Food();
                foodX.title = split[0];
                foodX.type = split[1];
                section = new MySection(false, foodX);
                sections.add(section);
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.t420);
        setSupportActionBar(toolbar);
        DrawerHelper.setupActivityDrawerMenu(context, toolbar);
    }

    /**
     * Row wrapper for the section adapter. isHeader decides whether the adapter binds the row with
     * the head layout and convertHeader or with the item layout and convert. object is a Head for
     * headers and a Food otherwise.
     */
    private static class MySection extends JSectionEntity {
        private boolean isHeader;
        private Object object;

        public MySection(boolean isHeader, Object object) {
            this.isHeader = isHeader;
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

        @Override
        public boolean isHeader() {
            return isHeader;
        }
    }

    private static class Head {
        private String title;

        private Head(String title) {
            this.title = title;
        }
    }

    private static class Food {
        private String title;
        private String type;
    }

    private static class MyAdapter extends BaseSectionQuickAdapter<MySection, BaseViewHolder> {
        /**
         * Same list as the activity's sections, so a removal here also changes what initData later
         * clears and refills.
         */
        private List<MySection> data;

        public MyAdapter(int sectionHeadResId, int layoutResId, List<MySection> data) {
            super(sectionHeadResId, layoutResId, data);
            this.data = data;
        }

        @Override
        protected void convertHeader(BaseViewHolder helper, MySection item) {
            if (item.getObject() instanceof Head) {
                helper.setText(R.id.head_title, ((Head) item.getObject()).title);
            }
        }

        @Override
        protected void convert(BaseViewHolder helper, MySection item) {
            if (item.getObject() instanceof Food) {
                Food food = (Food) item.getObject();
                helper.setText(R.id.food_title, food.title);
                View delete = helper.findView(R.id.delete);
                // The lambda captures this row's Food, so a click deletes by title and type rather
                // than by adapter position.
                delete.setOnClickListener(v -> {
                    Log.i(TAG, "删除 : " + food.title);
                    // Scans for the first row whose Food has the same title and type. Because the
                    // checks are joined with &&, AppPreferences.delFood runs only for a matching
                    // row, and the row is removed only when delFood returns true. The break stops
                    // after one removal.
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).getObject() instanceof Food &&
                                ((Food) data.get(i).getObject()).title.equals(food.title) &&
                                ((Food) data.get(i).getObject()).type.equals(food.type) &&
                                AppPreferences.delFood(getContext(), food.title, food.type)) {
                            data.remove(i);
                            notifyDataSetChanged();
                            // ActivityFoodSelection handles this action by reloading its food
                            // list, so the next random pick no longer includes the deleted entry.
                            EventHelper.sendFoodSelectionActivityEvent(Actions.UPDATE_FOOD_SUCCESS);
                            break;
                        }
                    }
                });
            }
        }
    }
}
