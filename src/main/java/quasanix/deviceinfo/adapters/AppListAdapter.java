/*
 * Binds a list of AppInfo owned by the caller to RecyclerView rows. onCreateViewHolder inflates
 * app_list_item once for each holder, onBindViewHolder fills the holder and sets its click handler
 * each time it is reused, and getItemCount gives the size. The list is kept by reference, so
 * changes to it appear only after the adapter is notified.
 */
package quasanix.deviceinfo.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.models.AppInfo;
import quasanix.deviceinfo.views.tools.apps.AppDetailsActivity;

/**
 * Rows of installed apps (icon, label, package); a tap opens AppDetailsActivity with the row's
 * AppInfo as the extra "appInfo".
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    private final Context context;
    /**
     * This may be null; getItemCount then returns 0, so nothing is bound.
     */
    private final List<AppInfo> appInfos;

    public AppListAdapter(Context context, List<AppInfo> appInfos) {
        this.context = context;
        this.appInfos = appInfos;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while passing parent
        // still lets the row's layout params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppInfo appInfo = appInfos.get(position);
        // A missing icon clears the image, so a reused row does not keep the icon of the previous
        // app.
        holder.icon.setImageDrawable(appInfo.getIcon() == null ? null : appInfo.getIcon().getDrawable());
        holder.label.setText(appInfo.getLabel());
        holder.packageName.setText(appInfo.getPackageName());
        // The listener is replaced on every bind and captures this position's AppInfo, so a reused
        // row never opens the wrong app.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, AppDetailsActivity.class);
            // AppInfo is Serializable, so the whole object, including its icon, travels in the
            // intent.
            intent.putExtra("appInfo", appInfo);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return appInfos == null ? 0 : appInfos.size();
    }

    /**
     * Looks up the three views once per holder, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final TextView packageName;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_list_item_icon);
            label = itemView.findViewById(R.id.app_list_item_label);
            packageName = itemView.findViewById(R.id.app_list_item_package);
        }
    }
}
