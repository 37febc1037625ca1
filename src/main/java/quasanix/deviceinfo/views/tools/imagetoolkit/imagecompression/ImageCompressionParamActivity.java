/*
 * Lists saved image-compression parameter sets and lets the user load or delete one. Each set is
 * stored in AppPreferences as a JSON string with paramName, maxSize and maxPx. getSections parses
 * these into Param objects wrapped in MySection, and MyAdapter binds them to rows. Loading returns
 * maxSize and maxPx as RESULT_OK extras and finishes the screen. Deleting removes the set from
 * preferences first, then from the shown list.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.imagecompression;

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

public class ImageCompressionParamActivity extends BaseActivity {

    private Context context;
    private List<MySection> sections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_param);
        context = this;

        RecyclerView recyclerView = findViewById(R.id.recycle);

        // Must run before the adapter is built, because it replaces the sections list that the
        // adapter keeps a reference to.
        getSections();
        MyAdapter adapter = new MyAdapter(R.layout.activity_food_detail_head, R.layout.activity_image_param_item, sections);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Every MySection is created with isHeader false, so every row is bound through convert
        // and convertHeader gets no rows.
        recyclerView.setAdapter(adapter);

        setupToolbar();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t453);
        setSupportActionBar(toolbar);
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
    }

    private class MyAdapter extends BaseSectionQuickAdapter<MySection, BaseViewHolder> {

        /**
         * The same list object as sections, so removing an item here also removes it from the
         * activity's list.
         */
        private List<MySection> data;

        public MyAdapter(int layoutResId, int sectionHeadResId, List<MySection> data) {
            super(layoutResId, sectionHeadResId, data);
            this.data = data;
        }

        @Override
        protected void convert(BaseViewHolder helper, MySection item) {
            // Guards against sections whose payload is not a Param; those rows are left unbound.
            if (item.getObject() instanceof Param) {
                final Param param = (Param) item.getObject();
                helper.setText(R.id.name, param.name);
                helper.setText(R.id.param, "maxSize : " + param.maxSize + " KB , maxPx : " + param.maxPx + " PX");

                // 导入参数
                helper.findView(R.id.load).setOnClickListener(v -> {
                    // The extra keys match those read by the result callback in
                    // ImageCompressionActivity.
                    Intent intent = new Intent();
                    intent.putExtra("maxSize", param.maxSize);
                    intent.putExtra("maxPx", param.maxPx);
                    ImageCompressionParamActivity.this.setResult(Activity.RESULT_OK, intent);
                    ImageCompressionParamActivity.this.finish();
                });

                // 删除参数
                helper.findView(R.id.delete).setOnClickListener(v -> {
                    try {
                        // Matched by name and both values. The row is dropped only if preferences
                        // report a removal, and notifyDataSetChanged redraws the whole list.
                        if (AppPreferences.delImageCompressionParam(ImageCompressionParamActivity.this.context, param.name, param.maxSize, param.maxPx)) {
                            data.remove(item);
                            notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

            }
        }

        @Override
        protected void convertHeader(BaseViewHolder helper, MySection item) {

        }

    }

    private void getSections() {
        // Rebuilt from scratch, so repeated calls never duplicate rows.
        sections = new ArrayList<>();
        List<String> images = new ArrayList<>(AppPreferences.getAllImageCompressionParam(this));
        for (String str : images) {
            try {
                // An entry that fails to parse or lacks a key is logged and skipped, and the rest
                // still load.
                JSONObject object = new JSONObject(str);
                Param param = new Param();
                param.name = object.getString("paramName");
                param.maxSize = object.getInt("maxSize");
                param.maxPx = object.getInt("maxPx");
                MySection s = new MySection(false, param);
                sections.add(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * One saved set: its name, the size limit in KB and the width/height limit in pixels.
     */
    private static class Param {
        String name;
        int maxSize;
        int maxPx;
    }

    /**
     * Wraps a Param as a list entry; isHeader is overridden to return the stored flag.
     */
    private static class MySection extends JSectionEntity {

        private Object object;
        private boolean isHeader;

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
}
