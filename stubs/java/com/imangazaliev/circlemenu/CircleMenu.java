// Stand-in for com.github.imangazalievm:circlemenu (library not served by the registry): a round centre
// button that opens and closes a ring of menu items. The items are the child views declared inside it in
// the layout (index 0 = first child); tapping one reports its index and closes the ring.
package com.imangazaliev.circlemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CircleMenu extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private final List<View> items = new ArrayList<>();
    private OnItemClickListener listener;
    private final TextView centre;
    private boolean open;

    public CircleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        centre = new TextView(context);
        centre.setText("+");
        centre.setTextSize(24);
        centre.setTextColor(Color.WHITE);
        centre.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFFFF4081);
        centre.setBackground(bg);
        centre.setOnClickListener(v -> setOpen(!open));
        addView(centre, new LayoutParams(size, size, Gravity.CENTER));
        // Room for the open ring (radius 72dp) and its items around the centre.
        int ring = (int) (224 * getResources().getDisplayMetrics().density);
        setMinimumWidth(ring);
        setMinimumHeight(ring);
    }

    /** Every child added after the centre button (those declared in the layout) is a menu item. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child == centre) return;
        final int index = items.size();
        items.add(child);
        ((LayoutParams) child.getLayoutParams()).gravity = Gravity.CENTER;
        child.setVisibility(GONE);
        child.setOnClickListener(v -> {
            setOpen(false);
            if (listener != null) listener.onItemClick(index);
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void setOpen(boolean open) {
        this.open = open;
        float radius = 72 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            double angle = -Math.PI / 2 + 2 * Math.PI * i / items.size();
            View item = items.get(i);
            item.setTranslationX((float) (radius * Math.cos(angle)));
            item.setTranslationY((float) (radius * Math.sin(angle)));
            item.setVisibility(open ? VISIBLE : GONE);
        }
    }
}
