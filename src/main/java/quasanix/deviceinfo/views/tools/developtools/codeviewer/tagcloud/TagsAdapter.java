package quasanix.deviceinfo.views.tools.developtools.codeviewer.tagcloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the tags of a TagCloudView: one view per tag, its item and its popularity. The cloud
 * calls onThemeColorChanged whenever a tag moves, with a colour blended by its depth and the alpha
 * it is drawn with.
 */
public abstract class TagsAdapter {

    public abstract int getCount();

    public abstract View getView(Context context, int position, ViewGroup parent);

    public abstract Object getItem(int position);

    public abstract int getPopularity(int position);

    public abstract void onThemeColorChanged(View view, int themeColor, float alpha);
}
