// Stand-in for cn.bingoogolapple:bga-refreshlayout's BGARefreshLayout (library not served by the
// registry): wraps one scrolling child. Pulling down at its top past a threshold and releasing calls the
// delegate's onBGARefreshLayoutBeginRefreshing; reaching its bottom (scroll or upward drag) calls
// onBGARefreshLayoutBeginLoadingMore. endRefreshing / endLoadingMore hide the header / footer.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class BGARefreshLayout extends LinearLayout {

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }

    private final int touchSlop;
    private final int threshold;
    private BGARefreshLayoutDelegate delegate;
    private BGARefreshViewHolder holder;
    private View content;
    private float downY;
    private boolean pulling, refreshing, loadingMore;

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (56 * getResources().getDisplayMetrics().density);
    }

    /** The first child other than the header and footer is the scrolling content; it takes the free height. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (content != null || (holder != null && (child == holder.header || child == holder.footer))) return;
        content = child;
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        lp.height = 0;
        lp.weight = 1;
        child.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (v.canScrollVertically(-1) && !v.canScrollVertically(1)) beginLoadingMore();
        });
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(BGARefreshViewHolder refreshViewHolder) {
        if (holder != null) {
            removeView(holder.header);
            removeView(holder.footer);
        }
        holder = refreshViewHolder;
        addView(holder.header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(holder.footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        holder.footer.setVisibility(GONE);
    }

    public void endRefreshing() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void endLoadingMore() {
        loadingMore = false;
        if (holder != null) holder.footer.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return checkDrag(ev.getY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulling || checkDrag(dy)) {
                    int h = (int) Math.max(0, Math.min(dy / 2, threshold * 2));
                    setHeaderHeight(h);
                    holder.header.setText(h >= threshold ? holder.releaseRefreshText : holder.pullDownText);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (holder.header.getLayoutParams().height >= threshold) beginRefreshing();
                    else setHeaderHeight(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /** Starts a pull when dragging down at the top; asks for more when dragging up at the bottom. */
    private boolean checkDrag(float dy) {
        if (holder == null || content == null || refreshing) return false;
        if (dy > touchSlop && !content.canScrollVertically(-1)) {
            pulling = true;
            return true;
        }
        if (dy < -touchSlop && !content.canScrollVertically(1)) beginLoadingMore();
        return false;
    }

    /**
     * Private here, so code outside the layout cannot start a refresh. The real layout exposes
     * beginRefreshing publicly.
     */
    private void beginRefreshing() {
        refreshing = true;
        setHeaderHeight(threshold);
        holder.header.setText(holder.refreshingText);
        if (delegate != null) delegate.onBGARefreshLayoutBeginRefreshing(this);
    }

    /**
     * Private here, so code outside the layout cannot start loading more. The real layout exposes
     * beginLoadingMore publicly.
     */
    private void beginLoadingMore() {
        if (holder == null || !holder.loadingMoreEnabled || delegate == null || loadingMore || refreshing) return;
        if (delegate.onBGARefreshLayoutBeginLoadingMore(this)) {
            loadingMore = true;
            holder.footer.setText(holder.loadingMoreText);
            holder.footer.setVisibility(VISIBLE);
        }
    }

    private void setHeaderHeight(int height) {
        if (holder == null) return;
        LayoutParams lp = (LayoutParams) holder.header.getLayoutParams();
        lp.height = height;
        holder.header.setLayoutParams(lp);
    }
}
