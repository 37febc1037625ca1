// Stand-in for cn.bingoogolapple:bga-refreshlayout's BGANormalRefreshViewHolder (library not served by
// the registry): the plain text header and footer.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;

public class BGANormalRefreshViewHolder extends BGARefreshViewHolder {
    public BGANormalRefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        super(context, isLoadingMoreEnabled);
    }
}
