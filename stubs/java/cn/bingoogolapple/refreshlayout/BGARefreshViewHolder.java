// Stand-in for cn.bingoogolapple:bga-refreshlayout's BGARefreshViewHolder (library not served by the
// registry): the texts and views of the pull-down header and the load-more footer of a BGARefreshLayout.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public abstract class BGARefreshViewHolder {
    final boolean loadingMoreEnabled;
    final TextView header;
    final TextView footer;
    String pullDownText = "Pull down to refresh";
    String releaseRefreshText = "Release to refresh";
    String refreshingText = "Refreshing...";
    String loadingMoreText = "Loading...";

    public BGARefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        loadingMoreEnabled = isLoadingMoreEnabled;
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, pad, 0, pad);
    }

    public void setReleaseRefreshText(String text) {
        releaseRefreshText = text;
    }

    public void setRefreshingText(String text) {
        refreshingText = text;
    }

    public void setLoadingMoreText(String text) {
        loadingMoreText = text;
    }
}
