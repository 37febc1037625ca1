/*
 * Shows one category of tool functions, chosen by the int extra "type" (image tools when it is
 * absent), as either a swipeable card carousel or a two-column grid. onCreate loads the category's
 * FunctionDetails from Functions and hands the same list to both CycleViewAdapter and
 * GridViewAdapter. It then sets the toolbar title and shows one of the two views according to that
 * category's stored view type. The toggle button switches between the views and stores "card" or
 * "grid" for the current category. Cards and grid cells use the same launch rule: a background
 * count check, then the function's activity and a FunctionUsage row for VIP users or a positive
 * count, otherwise a usage dialog.
 */
package quasanix.deviceinfo.views.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.nightonke.jellytogglebutton.JellyToggleButton;
import com.nightonke.jellytogglebutton.State;

import java.util.List;

import quasanix.deviceinfo.Functions;
import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.models.FunctionDetails;
import quasanix.deviceinfo.db.models.FunctionUsage;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.helpers.DBHelper;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.utils.DialogUtils;
import quasanix.deviceinfo.utils.FunctionUsageChecker;
import quasanix.deviceinfo.views.BaseActivity;

public class ToolKitActivity extends BaseActivity {
    private static final String TAG = "ImageToolKitActivity";
    private Context context;
    /**
     * Kept as a field because the toggle listener later uses it to choose which category's
     * preference to write.
     */
    private int type;
    private HorizontalInfiniteCycleViewPager infiniteCycleViewPager;
    private JellyToggleButton jellyToggleButton;
    private CycleViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * One list shared by both views: the inner CycleViewAdapter reads this field directly, and
     * GridViewAdapter receives the same reference.
     */
    private List<FunctionDetails> functionDetails;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_kit_cycle_view);
        context = this;

        toolbar = findViewById(R.id.toolbar);
        infiniteCycleViewPager = findViewById(R.id.image_tool_kit_cycle_view);
        // Only the eight constants below select a list; any other value leaves functionDetails
        // unassigned and sets no title.
        type = getIntent().getIntExtra("type", Global.TOOL_KIT_TYPE_IMAGE);

        // Each category's list comes from the Functions instance for this activity; only the
        // favorite list is fetched with a context argument.
        if (type == Global.TOOL_KIT_TYPE_IMAGE) {
            functionDetails = Functions.getInstance(this).getImageFunctionDetails();
        } else if (type == Global.TOOL_KIT_TYPE_SENSOR_TEST) {
            functionDetails = Functions.getInstance(this).getSensorTestFunctionDetails();
        } else if (type == Global.TOOL_KIT_TYPE_GENERAL) {
            functionDetails = Functions.getInstance(this).getGeneralFunctionDetails();
        } else if (type == Global.TOOL_KIT_TYPE_FUNNY) {
            functionDetails = Functions.getInstance(this).getFunnyFunctionDetails();
        } else if (type == Global.TOOL_KIT_FAVORITE) {
            functionDetails = Functions.getInstance(this).getFavoriteFunctionDetails(context);
        } else if (type == Global.TOOL_KIT_DEVELOPER) {
            functionDetails = Functions.getInstance(this).getDeveloperFunctionDetails();
        } else if (type == Global.TOOL_KIT_AI) {
            functionDetails = Functions.getInstance(this).getAiFunctionDetails();
        } else if (type == Global.TOOL_FINANCE) {
            functionDetails = Functions.getInstance(this).getFinanceFunctionDetails();
        }


        // Both views get adapters regardless of which one is shown, so the toggle can switch
        // between them without rebuilding either.
        adapter = new CycleViewAdapter(context);
        infiniteCycleViewPager.setAdapter(adapter);

        recyclerView = findViewById(R.id.recycle);
        // A span count of 2 lays the grid out in two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(new GridViewAdapter(context, functionDetails));

        jellyToggleButton = findViewById(R.id.toggle);

        // Each category follows the same steps: set the title, install the toolbar as the action
        // bar, then read that category's stored view type.
        if (type == Global.TOOL_KIT_TYPE_IMAGE) {
            toolbar.setTitle("Image Tools");
            setSupportActionBar(toolbar);
            // Only the exact value "card" shows the carousel with the toggle unchecked; any other
            // stored value, "grid" included, shows the grid with the toggle checked.
            if (AppPreferences.getImageToolKitViewType(context).equals("card")) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                jellyToggleButton.setChecked(false);
            } else {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                jellyToggleButton.setChecked(true);
            }
        } else if (type == Global.TOOL_KIT_TYPE_SENSOR_TEST) {
            toolbar.setTitle("Sensor Test Tools");
            setSupportActionBar(toolbar);
            if (AppPreferences.getSensorToolKitViewType(context).equals("card")) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                jellyToggleButton.setChecked(false);
            } else {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                jellyToggleButton.setChecked(true);
            }
        } else if (type == Global.TOOL_KIT_TYPE_GENERAL) {
            toolbar.setTitle("General Tools");
            setSupportActionBar(toolbar);
            if (AppPreferences.getGeneralToolKitViewType(context).equals("card")) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                jellyToggleButton.setChecked(false);
            } else {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                jellyToggleButton.setChecked(true);
            }
        } else if (type == Global.TOOL_KIT_TYPE_FUNNY) {
            toolbar.setTitle("Funny Tools");
            setSupportActionBar(toolbar);
            if (AppPreferences.getFunnyToolKitViewType(context).equals("card")) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                jellyToggleButton.setChecked(false);
            } else {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                jellyToggleButton.setChecked(true);
            }
        } else if (type == Global.TOOL_KIT_FAVORITE) {
            toolbar.setTitle("Favorite Tools");
            setSupportActionBar(toolbar);
            if (AppPreferences.getFavoriteToolKitViewType(context).equals("card")) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                jellyToggleButton.setChecked(false);
            } else {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                jellyToggleButton.setChecked(true);
            }
        } else if (type == Global.TOOL_KIT_DEVELOPER) {
            toolbar.setTitle("Developer Tools");
            setSupportActionBar(toolbar);
            if (AppPreferences.getDeveloperToolKitViewType(context).equals("card")) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                jellyToggleButton.setChecked(false);
            } else {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                jellyToggleButton.setChecked(true);
            }
        } else if (type == Global.TOOL_KIT_AI) {
            toolbar.setTitle("AI Tools");
            setSupportActionBar(toolbar);
            if (AppPreferences.getAIToolKitViewType(context).equals("card")) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                jellyToggleButton.setChecked(false);
            } else {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                jellyToggleButton.setChecked(true);
            }
        } else if (type == Global.TOOL_FINANCE) {
            toolbar.setTitle("Finance Tools");
            setSupportActionBar(toolbar);
            if (AppPreferences.getFinanceToolKitViewType(context).equals("card")) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                jellyToggleButton.setChecked(false);
            } else {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                jellyToggleButton.setChecked(true);
            }
        }

        // The listener is attached after the initial setChecked calls above, so restoring the
        // saved view does not write the preference back.
        jellyToggleButton.setOnStateChangeListener((jtb, state, fromUser) -> {
            // LEFT shows the carousel and stores "card" for the current category; for example, on
            // the sensor test screen it writes the sensor view type.
            if (state.equals(State.LEFT)) {
                infiniteCycleViewPager.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                if (type == Global.TOOL_KIT_TYPE_IMAGE) {
                    AppPreferences.setImageToolKitViewType(context, "card");
                } else if (type == Global.TOOL_KIT_TYPE_SENSOR_TEST) {
                    AppPreferences.setSensorToolKitViewType(context, "card");
                } else if (type == Global.TOOL_KIT_TYPE_GENERAL) {
                    AppPreferences.setGeneralToolKitViewType(context, "card");
                } else if (type == Global.TOOL_KIT_TYPE_FUNNY) {
                    AppPreferences.setFunnyToolKitViewType(context, "card");
                } else if (type == Global.TOOL_KIT_FAVORITE) {
                    AppPreferences.setFavoriteToolKitViewType(context, "card");
                } else if (type == Global.TOOL_KIT_DEVELOPER) {
                    AppPreferences.setDeveloperToolKitViewType(context, "card");
                } else if (type == Global.TOOL_KIT_AI) {
                    AppPreferences.setAIToolKitViewType(context, "card");
                } else if (type == Global.TOOL_FINANCE) {
                    AppPreferences.setFinanceToolKitViewType(context, "card");
                }
            }
            // RIGHT shows the grid and stores "grid"; any state other than LEFT or RIGHT changes
            // neither the views nor the preferences.
            if (state.equals(State.RIGHT)) {
                infiniteCycleViewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                if (type == Global.TOOL_KIT_TYPE_IMAGE) {
                    AppPreferences.setImageToolKitViewType(context, "grid");
                } else if (type == Global.TOOL_KIT_TYPE_SENSOR_TEST) {
                    AppPreferences.setSensorToolKitViewType(context, "grid");
                } else if (type == Global.TOOL_KIT_TYPE_GENERAL) {
                    AppPreferences.setGeneralToolKitViewType(context, "grid");
                } else if (type == Global.TOOL_KIT_TYPE_FUNNY) {
                    AppPreferences.setFunnyToolKitViewType(context, "grid");
                } else if (type == Global.TOOL_KIT_FAVORITE) {
                    AppPreferences.setFavoriteToolKitViewType(context, "grid");
                } else if (type == Global.TOOL_KIT_DEVELOPER) {
                    AppPreferences.setDeveloperToolKitViewType(context, "grid");
                } else if (type == Global.TOOL_KIT_AI) {
                    AppPreferences.setAIToolKitViewType(context, "grid");
                } else if (type == Global.TOOL_FINANCE) {
                    AppPreferences.setFinanceToolKitViewType(context, "grid");
                }
            }
        });


        //通用左侧菜单栏设置
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);

    }

    /**
     * Builds the carousel pages. It is an inner class, so it reads the activity's functionDetails
     * and uses the activity's getLayoutInflater, runOnUiThread and startActivity.
     */
    public class CycleViewAdapter extends PagerAdapter {
        /**
         * Set to the same activity that created the adapter, so lookups through it and through the
         * outer activity hit the same preferences.
         */
        Context context;

        public CycleViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // One page per function, read from the shared list on each call.
            return functionDetails.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The key object returned by instantiateItem is the page view itself, so matching is
            // plain equality.
            return view.equals(object);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added, which is also the key object passed
            // back here.
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without attaching; it is added to the container by hand at the end of this
            // method.
            View itemView = getLayoutInflater().inflate(R.layout.tool_kit_card_item, container, false);
            LottieAnimationView lottieAnimationView = itemView.findViewById(R.id.animation_view);
            // Each card plays the Lottie animation resource stored for its function.
            lottieAnimationView.setAnimation(functionDetails.get(position).getFunctionAnimationRes());
            Button enter = itemView.findViewById(R.id.enter);
            // Same launch rule as the grid cells, with posting done through Activity.runOnUiThread
            // and the launch through the activity's own startActivity.
            enter.setOnClickListener(v -> {
                Thread thread = new Thread(() -> {
                    int count = FunctionUsageChecker.INSTANCE.getAvailableCount(context, functionDetails.get(position).getFunctionName());
                    Log.i(TAG, functionDetails.get(position).getFunctionName() + ",24小时内使用记录统计: " + count);
                    if (AppPreferences.getIsVipUser(context)) {
                        runOnUiThread(() -> {
                            startActivity(new Intent(context, functionDetails.get(position).getFunctionActivity()));
                        });
                        Thread thread2 = new Thread(() -> {
                            FunctionUsage functionUsage = new FunctionUsage();
                            functionUsage.functionName = functionDetails.get(position).getFunctionName();
                            functionUsage.time = System.currentTimeMillis() + "";
                            DBHelper.getRoomDatabase(context).functionUsageDao().insert(functionUsage);
                            Log.i(TAG, "添加使用记录 : " + functionUsage.functionName);
                        });
                        thread2.start();
                    } else {
                        // Example: a non-VIP count of 2 opens the function, records a use and
                        // toasts "Available times 2 left"; a count of 0 opens the usage dialog
                        // instead.
                        if (count > 0) {
                            runOnUiThread(() -> {
                                startActivity(new Intent(context, functionDetails.get(position).getFunctionActivity()));
                            });
                            Thread thread2 = new Thread(() -> {
                                FunctionUsage functionUsage = new FunctionUsage();
                                functionUsage.functionName = functionDetails.get(position).getFunctionName();
                                functionUsage.time = System.currentTimeMillis() + "";
                                DBHelper.getRoomDatabase(context).functionUsageDao().insert(functionUsage);
                                Log.i(TAG, "添加使用记录 : " + functionUsage.functionName);
                            });
                            thread2.start();
                            if (!AppPreferences.getIsVipUser(context)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Available times " + count + " left", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(() -> {
                                DialogUtils.showFunUsageDialog(context, functionDetails.get(position).getFunctionName(), count);
                            });
                        }
                    }
                });
                thread.start();
            });
            // Fills the card's "Available times: N" label off the main thread. The value is fixed
            // when the page is built and is refreshed only when the page is instantiated again.
            Thread thread = new Thread(() -> {
                int availableCount = FunctionUsageChecker.INSTANCE.getAvailableCount(context, functionDetails.get(position).getFunctionName());
                Log.i(TAG, functionDetails.get(position).getFunctionName() + ",24小时内使用记录统计: " + FunctionUsageChecker.INSTANCE.getAvailableCount(context, functionDetails.get(position).getFunctionName()));
                runOnUiThread(() -> {
                    TextView availableTv = itemView.findViewById(R.id.available);
                    availableTv.setText("Available times: " + availableCount);
                    // VIP users get the label made INVISIBLE rather than GONE, so the card layout
                    // keeps its space.
                    if(AppPreferences.getIsVipUser(context)){
                        availableTv.setVisibility(View.INVISIBLE);
                    }
                });
            });
            thread.start();
            // Captured once for the title and for the favorite listener below.
            String functionName = functionDetails.get(position).getFunctionName();
            TextView title = itemView.findViewById(R.id.title);
            title.setText(functionName);

            TextView description = itemView.findViewById(R.id.description);
            description.setText(functionDetails.get(position).getFunctionDescribe());

            ImageView imageView = itemView.findViewById(R.id.favorite);

            // The star starts from the stored favorite state when the page is built.
            boolean isFavoriteSet = AppPreferences.isFavoriteFunction(context, functionName);
            if (isFavoriteSet) {
                imageView.setImageResource(R.drawable.favorite);
            } else {
                imageView.setImageResource(R.drawable.favorite_cancel);
            }

            imageView.setOnClickListener(view -> {
                // Reads the stored flag at click time, so each tap flips whatever is stored now
                // and updates the star and toast to match.
                if (!AppPreferences.isFavoriteFunction(context, functionName)) {
                    AppPreferences.addFavoriteFunction(context, functionName);
                    imageView.setImageResource(R.drawable.favorite);
                    Toast.makeText(context, "Added function to favorite", Toast.LENGTH_SHORT).show();
                } else {
                    AppPreferences.delFavoriteFunction(context, functionName);
                    imageView.setImageResource(R.drawable.favorite_cancel);
                    Toast.makeText(context, "Removed function from favorite", Toast.LENGTH_SHORT).show();
                }

            });


            // The page must be added to the container and then returned, because isViewFromObject
            // matches the returned object against the container's child views.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            Log.i(TAG, "获取page位置");
            // POSITION_NONE treats every page as removed on notifyDataSetChanged, so all pages are
            // destroyed and built again, rereading favorites and available counts.
            return POSITION_NONE;
        }
    }

}
