/*
 * Shows the pixel-effect parameter sets saved in AppPreferences, where each set is one JSON
 * string, and lets the user send one back to the calling screen or delete it. onCreate parses the
 * strings into Param objects and wraps each in a MySection row. It then builds the adapter over
 * that same list. The adapter's load button returns the four values as result extras and finishes.
 * Its delete button removes the stored string first, and only then the row.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.pixel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.entity.JSectionEntity;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.views.BaseActivity;

public class ImagePixelParamActivity extends BaseActivity {
    private List<MySection> sections = new ArrayList<>();
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_param);
        context = this;
        RecyclerView recyclerView = findViewById(R.id.recycle);
        // This must run before the adapter is built. getSections replaces the sections field with
        // a new list, so an adapter made earlier would hold the old, empty list.
        getSections();
        MyAdapter adapter = new MyAdapter(R.layout.activity_food_detail_head, R.layout.activity_image_param_item, sections);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        setupToolbar();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t457);
        setSupportActionBar(toolbar);
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
    }

    /**
     * Each stored string is one saved set. A string that is not valid JSON, or that lacks one of
     * the five keys, throws JSONException and is skipped. The list therefore shows only the sets
     * that parse.
     */
    private void getSections() {
        sections = new ArrayList<>();
        List<String> result = new ArrayList<>(AppPreferences.getAllImagePixelParam(this));
        for (String json : result) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Param param = new Param();
                param.name = jsonObject.getString("paramName");
                param.isSquareEnable = jsonObject.getBoolean("isSquareEnable");
                param.isCircleEnable = jsonObject.getBoolean("isCircleEnable");
                param.isDiamondEnable = jsonObject.getBoolean("isDiamondEnable");
                param.resolution = jsonObject.getInt("resolution");
                // Every row is created with the header flag false, so convert, not convertHeader,
                // binds each one.
                MySection section = new MySection(false, param);
                sections.add(section);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class MyAdapter extends BaseSectionQuickAdapter<MySection, BaseViewHolder> {
        /**
         * This keeps the list passed in, which is the activity's sections, so the delete handler
         * can remove its row from it before redrawing.
         */
        private List<MySection> data;

        public MyAdapter(int layoutResId, int sectionHeadResId, List<MySection> data) {
            super(layoutResId, sectionHeadResId, data);
            this.data = data;
        }

        /**
         * No header rows are ever created, so there is nothing to bind here.
         */
        @Override
        protected void convertHeader(BaseViewHolder holder, MySection item) {
        }

        @Override
        protected void convert(BaseViewHolder holder, MySection section) {
            if (section.getObject() instanceof Param) {
                Param param = (Param) section.getObject();
                holder.setText(R.id.name, param.name);
                holder.setText(R.id.param, "isSquareEnable : " + param.isSquareEnable
                        + ",isCircleEnable : " + param.isCircleEnable
                        + ",isDiamondEnable : " + param.isDiamondEnable
                        + ",resolution : " + param.resolution + ",");
                // These extras are the only output of this screen. RESULT_OK followed by finish
                // hands them back to the caller that launched it.
                holder.findView(R.id.load).setOnClickListener(view -> {
                    Intent intent=new Intent();
                    intent.putExtra("isSquareEnable", param.isSquareEnable);
                    intent.putExtra("isCircleEnable", param.isCircleEnable);
                    intent.putExtra("isDiamondEnable", param.isDiamondEnable);
                    intent.putExtra("resolution", param.resolution);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                });
                holder.findView(R.id.delete).setOnClickListener(view -> {
                    try {
                        // The stored entry is matched by all five values. The row leaves the list
                        // only when the call returns true; on false or a JSONException the list
                        // and the view stay as they were.
                        if(AppPreferences.delImagePixelParam(context,param.name,param.isSquareEnable, param.isCircleEnable, param.isDiamondEnable, param.resolution) ){
                            data.remove(section);
                            notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * A row holding a header flag and an arbitrary object. convert checks that the object is a
     * Param before using it.
     */
    private static class MySection extends JSectionEntity {
        private boolean isHeader;
        private Object object;

        public MySection(boolean isHeader, Object object) {
            this.isHeader = isHeader;
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

        @Override
        public boolean isHeader() {
            return isHeader;
        }
    }

    /**
     * Holds one parsed set: name comes from the paramName key, and the other fields come from keys
     * of the same name.
     */
    private static class Param {
        String name;
        boolean isSquareEnable;
        boolean isCircleEnable;
        boolean isDiamondEnable;
        int resolution;
    }
}
