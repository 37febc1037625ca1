/*
 * Picks a random food for the chosen meal and flickers through names as it does so. The meal radio
 * group sets currentType, and getFoodSet loads foodList from preferences, seeding a default set on
 * first use. The random button starts a worker thread that posts a random name over EventBus every
 * 40 ms. onMessageEvent runs on the main thread and shows each name until the button is pressed
 * again, the screen is destroyed or 30 seconds pass. The startThread flag is the shared stop
 * signal between the thread, the button and the handler.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.foodselection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.FoodSelectionActivityEvent;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;

public class ActivityFoodSelection extends BaseActivity {
    private final static String TAG = "ActivityFoodSelection";
    private TextView today;
    private Button random;
    private Button editFood;
    /**
     * Meal type the random pick draws from. It starts as breakfast, equal to
     * Constraints.TYPE_BREAKFAST, and changes only through the radio group.
     */
    private String currentType = "breakfast";
    private Activity context;
    private TextView title;
    private List<Food> foodList;
    /**
     * True while a pick is running. The button sets and clears it; the handler, onDestroy and the
     * worker on empty or failing input also clear it. The worker loop exits at its next check once
     * it is false.
     */
    private boolean startThread = false;
    /**
     * Wall-clock start of the current pick, written by the worker and read by onMessageEvent for
     * the 30-second cut-off.
     */
    private long threadStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_today);
        context = this;

        today = findViewById(R.id.today);
        random = findViewById(R.id.random);
        editFood = findViewById(R.id.edit_foods);
        title = findViewById(R.id.title);
        // With the default currentType this always takes the breakfast branch and shows t472.
        if (currentType.equals(Constraints.TYPE_BREAKFAST))
            title.setText(getText(R.string.t472));
        else if (currentType.equals(Constraints.TYPE_LUNCH))
            title.setText(getText(R.string.t473));
        else
            title.setText(getText(R.string.t474));

        setupToolbar();
        setupStatusBar();
        setupRadioGroup();
        getFoodSet();

        random.setOnClickListener(v -> {
            // The same button toggles. The first press starts a pick, and the next sets
            // startThread to false, which stops the loop and makes the handler ignore later posts.
            if (!startThread) {
                startThread = true;
                new Thread(() -> {
                    threadStartTime = System.currentTimeMillis();
                    // Matching foods are copied once at start, so changing the meal or reloading
                    // foodList during a pick does not affect it.
                    List<Food> randomList = new ArrayList<>();
                    for (Food food : foodList) {
                        if (food.type.equals(currentType))
                            randomList.add(food);
                    }
                    // With no food of the current type the flag is reset so the next press can
                    // start again, and nothing is shown.
                    if (randomList.isEmpty()) {
                        startThread = false;
                        return;
                    }

                    while (startThread) {
                        // Index in 0..size-1; with the 9 default lunch foods, nextInt(9) gives 0
                        // to 8.
                        int face = (new Random()).nextInt(randomList.size());
                        try {
                            FoodSelectionActivityEvent event = new FoodSelectionActivityEvent();
                            event.setAction(Actions.START_FOOD_RANDOM_SELECTION);
                            event.setContent(randomList.get(face).name);
                            EventBus.getDefault().post(event);
                        }catch (Exception e){
                            // Any failure while posting stops the pick instead of retrying every
                            // 40 ms.
                            startThread=false;
                        }
                        try {
                            // 40 ms between posts gives about 25 names a second, so about 750 at
                            // most within the 30-second limit.
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else
                startThread = false;
        });

        editFood.setOnClickListener(v -> {
            Intent intent = new Intent(context, ActivityFoodDetails.class);
            startActivity(intent);
        });

        // Events posted before this registration are missed. Unregistered in onDestroy, which also
        // ends a running pick.
        EventBus.getDefault().register(this);
        AdUtils.getInstance().showPopupAds(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FoodSelectionActivityEvent event) {
        switch (event.getAction()) {
            case Actions.START_FOOD_RANDOM_SELECTION:
                // A name is shown only while a pick runs and less than 30 * 1000 = 30000 ms have
                // passed. The first post after that clears startThread, which also ends the worker
                // loop, so the last name shown stays as the result.
                if (startThread && (System.currentTimeMillis() - threadStartTime) < 30 * 1000)
                    today.setText(event.getContent());
                else
                    startThread = false;
                break;
            case Actions.UPDATE_FOOD_SUCCESS:
                Log.i(TAG, "收到食物更新事件，开始重新加载食物列表");
                // Sent after a food is added or deleted; rebuilding foodList here keeps the next
                // pick in line with storage. This case has no break, but it is the last one, so
                // nothing falls through.
                getFoodSet();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets the worker thread exit after its current sleep instead of running
        // on after the screen is gone.
        startThread = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * One parsed entry: name is the part before the colon, and type is the meal after it.
     */
    static class Food {
        private String name;
        private String type;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.t424);
        toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        DrawerHelper.setupActivityDrawerMenu(context, toolbar);
    }

    private void setupStatusBar(){
        getWindow().setStatusBarColor(getResources().getColor(R.color.foodSelectionActivityBackground));
    }

    private void setupRadioGroup(){
        RadioGroup radioGroup = findViewById(R.id.food_radio_group);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_breakfast:
                    currentType = Constraints.TYPE_BREAKFAST;
                    title.setText(getText(R.string.t472));
                    break;
                case R.id.radio_lunch:
                    currentType = Constraints.TYPE_LUNCH;
                    title.setText(getText(R.string.t473));
                    break;
                case R.id.radio_dinner:
                    currentType = Constraints.TYPE_DINNER;
                    title.setText(getText(R.string.t474));
                    break;
            }
        });
    }

    /**
     * Loads the name:type set from preferences into foodList. When the set is empty, a default set
     * of 27 entries is built (11 breakfast, 9 lunch, 7 dinner), used for the list and saved. The
     * defaults are therefore seeded on first use and again after every food has been deleted.
     */
    private void getFoodSet() {
        Set<String> set = AppPreferences.getFoodSet(context);
        if (set.size() == 0) {
            Log.i(TAG, "set 为空，开始创建初始数据");
            final String breakfast = ":" + Constraints.TYPE_BREAKFAST;
            final String lunch = ":" + Constraints.TYPE_LUNCH;
            final String dinner = ":" + Constraints.TYPE_DINNER;
            // Names that appear under several meals stay distinct because the type suffix is part
            // of each entry, so sandwich:breakfast and sandwich:lunch are both kept.
            set = new HashSet<>();

            set.add("coffee" + breakfast);
            set.add("cereal" + breakfast);
            set.add("oatmeal" + breakfast);
            set.add("pancake" + breakfast);
            set.add("waffle" + breakfast);
            set.add("egg" + breakfast);
            set.add("sandwich" + breakfast);
            set.add("bread" + breakfast);
            set.add("potato" + breakfast);
            set.add("milk" + breakfast);
            set.add("doughnut" + breakfast);

            set.add("KFC" + lunch);
            set.add("MacDonald" + lunch);
            set.add("Spaghetti" + lunch);
            set.add("Pizza Hut" + lunch);
            set.add("steak" + lunch);
            set.add("fried chicken" + lunch);
            set.add("sandwich" + lunch);
            set.add("salad" + lunch);
            set.add("doughnut" + lunch);

            set.add("KFC" + dinner);
            set.add("MacDonald" + dinner);
            set.add("Spaghetti" + dinner);
            set.add("Pizza Hut" + dinner);
            set.add("steak" + dinner);
            set.add("pork chop" + dinner);
            set.add("fish" + dinner);

            generateFoodList(set);
            AppPreferences.setFoodSet(context, set);
        } else {
            Log.i(TAG, "从配置中获取食物设置");
            generateFoodList(set);
        }
    }

    /**
     * Assigns a new list instead of clearing the old one, so a worker still copying from the old
     * list is not disturbed. Each entry is split at the colon, so "fish:dinner" becomes name fish
     * and type dinner.
     */
    private void generateFoodList(Set<String> set) {
        foodList = new ArrayList<>();
        for (String food : set) {
            String[] foods = food.split(":");
            Food foodX = new Food();
            foodX.name = foods[0];
            foodX.type = foods[1];
            foodList.add(foodX);
        }
    }
}
