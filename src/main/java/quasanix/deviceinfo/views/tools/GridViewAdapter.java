/*
 * Shows a list of FunctionDetails as grid cells inflated from tool_kit_grid_item, each with a
 * title, an icon, an enter button and a favorite toggle. onCreateViewHolder inflates a cell and
 * the ViewHolder caches its four child views. onBindViewHolder fills them for one position and
 * wires two click listeners. Enter runs a background check of the function's available count: VIP
 * users, or others with a positive count, get the function's activity plus a stored FunctionUsage
 * row, and everyone else gets a dialog. Favorite flips the function's stored favorite flag and
 * swaps the icon to match.
 */
package quasanix.deviceinfo.views.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.thread.PictureThreadUtils;

import java.util.List;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.models.FunctionDetails;
import quasanix.deviceinfo.db.models.FunctionUsage;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.helpers.DBHelper;
import quasanix.deviceinfo.utils.DialogUtils;
import quasanix.deviceinfo.utils.FunctionUsageChecker;

public class GridViewAdapter extends RecyclerView.Adapter<GridViewAdapter.ViewHolder> {
    /**
     * Used for inflation, preference reads, database access and starting activities, including
     * from the background threads started in the click handlers.
     */
    Context context;
    private String TAG = "GridViewAdapter";
    private List<FunctionDetails> functionDetails;


    public GridViewAdapter(Context context, List<FunctionDetails> functionDetails) {
        this.context = context;
        this.functionDetails = functionDetails;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, because RecyclerView
        // attaches the cell itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tool_kit_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(functionDetails.get(position).getFunctionName());

        // A new listener is set on every bind, replacing the one from the holder's previous
        // position when the holder is reused.
        holder.enter.setOnClickListener(v -> {
            // The count lookup runs off the main thread; startActivity, Toast and the dialog are
            // posted back through PictureThreadUtils.runOnUiThread.
            Thread thread = new Thread(() -> {
                int count = FunctionUsageChecker.INSTANCE.getAvailableCount(context, functionDetails.get(position).getFunctionName());
                Log.i(TAG, functionDetails.get(position).getFunctionName() + ",24小时内使用记录统计: " + count);
                // VIP users open the function whatever the count is, and their use is still
                // recorded.
                if (AppPreferences.getIsVipUser(context)) {
                    PictureThreadUtils.runOnUiThread(() -> {
                        context.startActivity(new Intent(context, functionDetails.get(position).getFunctionActivity()));
                    });
                    // The usage row goes in on its own thread, stamped with epoch milliseconds as
                    // a decimal string; it is not ordered against the posted activity start.
                    Thread thread2 = new Thread(() -> {
                        FunctionUsage functionUsage = new FunctionUsage();
                        functionUsage.functionName = functionDetails.get(position).getFunctionName();
                        functionUsage.time = System.currentTimeMillis() + "";
                        DBHelper.getRoomDatabase(context).functionUsageDao().insert(functionUsage);
                        Log.i(TAG, "添加使用记录 : " + functionUsage.functionName);
                    });
                    thread2.start();
                } else {
                    // Example: a count of 3 opens the activity, records a row and toasts
                    // "Available times 3 left"; a count of 0 or below shows the usage dialog with
                    // that count instead.
                    if (count > 0) {
                        PictureThreadUtils.runOnUiThread(() -> {
                            context.startActivity(new Intent(context, functionDetails.get(position).getFunctionActivity()));
                        });
                        Thread thread2 = new Thread(() -> {
                            FunctionUsage functionUsage = new FunctionUsage();
                            functionUsage.functionName = functionDetails.get(position).getFunctionName();
                            functionUsage.time = System.currentTimeMillis() + "";
                            DBHelper.getRoomDatabase(context).functionUsageDao().insert(functionUsage);
                            Log.i(TAG, "添加使用记录 : " + functionUsage.functionName);
                        });
                        thread2.start();
                        // The VIP flag is read again here; it was false a moment earlier, so the
                        // toast is skipped only if it changed in between.
                        if (!AppPreferences.getIsVipUser(context)) {
                            PictureThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Available times " + count + " left", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        PictureThreadUtils.runOnUiThread(() -> {
                            DialogUtils.showFunUsageDialog(context, functionDetails.get(position).getFunctionName(), count);
                        });
                    }
                }
            });
            thread.start();
        });


        // A zero resource leaves the icon as it was, which on a reused holder is the previous
        // item's image.
        if (functionDetails.get(position).getFunctionIconRes() != 0) {
            holder.icon.setImageResource(functionDetails.get(position).getFunctionIconRes());
        }

        // The star is set from the stored state on every bind, so recycled cells never keep
        // another item's star.
        String functionName = functionDetails.get(position).getFunctionName();
        boolean isFavoriteSet = AppPreferences.isFavoriteFunction(context, functionName);
        if (isFavoriteSet) {
            holder.favorite.setImageResource(R.drawable.favorite);
        } else {
            holder.favorite.setImageResource(R.drawable.favorite_cancel);
        }
        holder.favorite.setOnClickListener(view -> {
            // The stored flag is reread at click time rather than using isFavoriteSet from bind
            // time, so repeated taps keep alternating.
            if (!AppPreferences.isFavoriteFunction(context, functionName)) {
                AppPreferences.addFavoriteFunction(context, functionName);
                holder.favorite.setImageResource(R.drawable.favorite);
                Toast.makeText(context, "Added function to favorite", Toast.LENGTH_SHORT).show();
            } else {
                AppPreferences.delFavoriteFunction(context, functionName);
                holder.favorite.setImageResource(R.drawable.favorite_cancel);
                Toast.makeText(context, "Removed function from favorite", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return functionDetails.size();
    }

    /**
     * Looks up the cell's child views once so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView enter;
        private final ImageView icon;
        private final ImageView favorite;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            enter = itemView.findViewById(R.id.enter);
            icon = itemView.findViewById(R.id.icon);
            favorite = itemView.findViewById(R.id.favorite);
        }
    }
}
