// Stand-in for devlight.navigationtabbar:navigationtabbar (library not served by the registry): a row
// of tabs (icon, title, optional badge) built from Models; a tap switches the linked ViewPager, and the
// pager's page marks the selected tab in its model's colour.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds each tab from real child views, one FrameLayout cell per model, whereas the library's
 * NavigationTabBar is a single View that draws its tabs on a canvas; here getChildAt(i) is the
 * cell of models.get(i).
 */
public class NavigationTabBar extends LinearLayout {

    public static class Model {
        private final Drawable icon;
        private final int color;
        private String title;
        private String badgeTitle;
        private boolean badgeShown;
        private TextView badgeView;

        Model(Builder builder) {
            icon = builder.icon;
            color = builder.color;
            title = builder.title;
            badgeTitle = builder.badgeTitle;
        }

        public String getBadgeTitle() {
            return badgeTitle;
        }

        public void setBadgeTitle(String badgeTitle) {
            this.badgeTitle = badgeTitle;
            updateBadge();
        }

        public void showBadge() {
            badgeShown = true;
            updateBadge();
        }

        public void hideBadge() {
            badgeShown = false;
            updateBadge();
        }

        private void updateBadge() {
            if (badgeView == null) return;
            badgeView.setText(badgeTitle);
            badgeView.setVisibility(badgeShown && badgeTitle != null ? View.VISIBLE : View.GONE);
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private String title;
            private String badgeTitle;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder badgeTitle(String badgeTitle) {
                this.badgeTitle = badgeTitle;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    private final List<Model> models = new ArrayList<>();
    private ViewPager viewPager;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setModels(List<Model> newModels) {
        models.clear();
        models.addAll(newModels);
        removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < models.size(); i++) {
            final int index = i;
            Model m = models.get(i);
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(m.icon);
            tab.addView(icon, new LayoutParams((int) (24 * dp), (int) (24 * dp)));
            TextView title = new TextView(getContext());
            title.setText(m.title);
            title.setTextSize(11);
            tab.addView(title);
            TextView badge = new TextView(getContext());
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(9);
            badge.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFE53935);
            bg.setCornerRadius(8 * dp);
            badge.setBackground(bg);
            FrameLayout cell = new FrameLayout(getContext());
            cell.addView(tab, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            cell.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
            cell.setOnClickListener(v -> {
                if (viewPager != null) viewPager.setCurrentItem(index);
                else select(index);
            });
            addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            m.badgeView = badge;
            m.updateBadge();
        }
        select(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(pager.getCurrentItem());
    }

    private void select(int index) {
        for (int i = 0; i < getChildCount() && i < models.size(); i++) {
            // Marks the chosen cell with its model colour at a fixed alpha of 0x55 and no
            // animation (0xFF2196F3 becomes 0x552196F3), where the library draws an animated
            // pointer under the active tab.
            getChildAt(i).setBackgroundColor(i == index ? (models.get(i).color & 0x00FFFFFF) | 0x55000000 : Color.TRANSPARENT);
            getChildAt(i).setSelected(i == index);
        }
    }
}
