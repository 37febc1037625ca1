// Stand-in for me.kareluo.ui:popmenu's PopupMenuView (library not served by the registry): a popup
// window listing OptionMenu titles below its anchor; a tap reports (position, menu) to the listener,
// and the popup closes when the listener returns true.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class PopupMenuView extends PopupWindow {

    public interface OnOptionMenuClickListener {
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    private final Context context;
    private final LinearLayout menuLayout;
    private OnOptionMenuClickListener listener;

    public PopupMenuView(Context context) {
        super(context);
        this.context = context;
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setStroke(1, 0xFFCCCCCC);
        bg.setCornerRadius(6 * context.getResources().getDisplayMetrics().density);
        menuLayout.setBackground(bg);
        setContentView(menuLayout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setMenuItems(List<OptionMenu> menus) {
        menuLayout.removeAllViews();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < menus.size(); i++) {
            final int position = i;
            final OptionMenu menu = menus.get(i);
            TextView item = new TextView(context);
            item.setText(menu.getTitle());
            item.setTextColor(Color.BLACK);
            item.setPadding(pad, pad / 2, pad, pad / 2);
            item.setOnClickListener(v -> {
                if (listener == null || listener.onOptionMenuClick(position, menu)) {
                    dismiss();
                }
            });
            menuLayout.addView(item);
        }
    }

    /** Where the popup opens around its anchor; this stand-in always opens below it (site 3, bottom). */
    public void setSites(int... sites) {
    }

    /** 0 lays the items out in a row, 1 in a column. */
    public void setOrientation(int orientation) {
        menuLayout.setOrientation(orientation);
    }

    public void setOnMenuClickListener(OnOptionMenuClickListener listener) {
        this.listener = listener;
    }

    public void show(android.view.View anchor) {
        showAsDropDown(anchor);
    }
}
