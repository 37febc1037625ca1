// Stand-in for q.rorbin:badgeview's QBadgeView (library not served by the registry): a small red
// rounded label drawn over a target view (in its parent's overlay) at the chosen gravity and offset.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class QBadgeView extends TextView {
    private View target;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float offsetX, offsetY;

    public QBadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE53935);
        bg.setCornerRadius(100 * dp());
        setBackground(bg);
        setBadgePadding(4, true);
    }

    private float dp() {
        return getResources().getDisplayMetrics().density;
    }

    public QBadgeView bindTarget(View targetView) {
        target = targetView;
        // A target without a parent fails here on null, where the library throws
        // IllegalStateException; the badge goes into the parent's overlay, not a container wrapped
        // around the target.
        ViewGroup parent = (ViewGroup) targetView.getParent();
        parent.getOverlay().add(this);
        targetView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        place();
        return this;
    }

    public QBadgeView setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        place();
        return this;
    }

    public QBadgeView setGravityOffset(float x, float y, boolean isDpValue) {
        offsetX = isDpValue ? x * dp() : x;
        offsetY = isDpValue ? y * dp() : y;
        place();
        return this;
    }

    public QBadgeView setBadgePadding(float padding, boolean isDpValue) {
        int p = (int) (isDpValue ? padding * dp() : padding);
        setPadding(p, p / 2, p, p / 2);
        place();
        return this;
    }

    public QBadgeView setBadgeText(String text) {
        setText(text);
        place();
        return this;
    }

    /** Lays the badge out over the target, in the parent's coordinates. */
    private void place() {
        if (target == null) return;
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        int hg = Gravity.getAbsoluteGravity(badgeGravity, target.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vg = badgeGravity & Gravity.VERTICAL_GRAVITY_MASK;
        float left = hg == Gravity.LEFT ? target.getLeft() + offsetX
                : hg == Gravity.RIGHT ? target.getRight() - w - offsetX
                : (target.getLeft() + target.getRight() - w) / 2f;
        float top = vg == Gravity.TOP ? target.getTop() + offsetY
                : vg == Gravity.BOTTOM ? target.getBottom() - h - offsetY
                : (target.getTop() + target.getBottom() - h) / 2f;
        layout((int) left, (int) top, (int) left + w, (int) top + h);
    }
}
