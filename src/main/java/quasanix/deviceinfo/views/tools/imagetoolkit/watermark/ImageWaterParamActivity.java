/*
 * Shows the watermark parameter sets saved in AppPreferences, where each set is one JSON string,
 * and lets the user return one to the caller or delete it. onCreate parses the strings into Param
 * objects wrapped in MySection rows, then builds the adapter over that same list. The load button
 * returns nine extras, which ImageBatchWatermarkActivity reads by the same keys, and then
 * finishes. The delete button removes the stored string first and the row only after that
 * succeeds. The row text shows both colors as #rrggbb through toHexEncoding.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.watermark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

public class ImageWaterParamActivity extends BaseActivity {
    private List<MySection> sections = new ArrayList<>();
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_param);
        context = this;
        RecyclerView recyclerView = findViewById(R.id.recycle);
        // This must run before the adapter is built, because it replaces the sections field with a
        // new list.
        getSections();
        MyAdapter adapter = new MyAdapter(R.layout.activity_food_detail_head, R.layout.activity_image_param_item, sections);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        setupToolbar();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t460);
        setSupportActionBar(toolbar);
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);
    }

    private void getSections() {
        sections = new ArrayList<>();
        // A string that is not valid JSON, or that lacks any of the eight required keys, throws
        // JSONException and is left out of the list. The two color keys are optional.
        List<String> result = new ArrayList<>(AppPreferences.getAllImageWatermarkParam(this));
        for (String json : result) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Param param = new Param();
                param.name = jsonObject.getString("paramName");
                param.watermark = jsonObject.getString("watermark");
                param.model = jsonObject.getInt("model");
                param.textSize = jsonObject.getInt("textSize");
                param.textAlpha = jsonObject.getInt("textAlpha");
                param.textRotation = jsonObject.getInt("textRotation");
                // The stored keys are textX and textY, but the fields and the result extras are
                // named x and y.
                param.x = jsonObject.getDouble("textX");
                param.y = jsonObject.getDouble("textY");
                // isNull is true both for a missing key and for a JSON null, so a set without a
                // color shows and returns white.
                if (!jsonObject.isNull("textColor")) {
                    param.textColor = jsonObject.getInt("textColor");
                }else{
                    param.textColor = Color.WHITE;
                }
                if (!jsonObject.isNull("shadowColor")) {
                    param.shadowColor = jsonObject.getInt("shadowColor");
                }else{
                    param.shadowColor = Color.WHITE;
                }
                // Every row is created with the header flag false, so each one is bound by
                // convert.
                MySection section = new MySection(false, param);
                sections.add(section);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class MyAdapter extends BaseSectionQuickAdapter<MySection, BaseViewHolder> {
        /**
         * This keeps the list passed in, the activity's sections, so delete can remove its row
         * from it before redrawing.
         */
        private List<MySection> data;

        public MyAdapter(int layoutResId, int sectionHeadResId, List<MySection> data) {
            super(layoutResId, sectionHeadResId, data);
            this.data = data;
        }

        /**
         * No header rows are created, so this never has anything to bind.
         */
        @Override
        protected void convertHeader(BaseViewHolder holder, MySection item) {
        }

        @Override
        protected void convert(BaseViewHolder holder, MySection section) {
            if (section.getObject() instanceof Param) {
                Param param = (Param) section.getObject();
                holder.setText(R.id.name, param.name);
                holder.setText(R.id.param, "watermark : " + param.watermark
                        + ",model : " + param.model
                        + ",textSize : " + param.textSize
                        + ",textAlpha : " + param.textAlpha
                        + ",textRotation : " + param.textRotation
                        + ",x : " + param.x
                        + ",y : " + param.y
                        + ",textColor : " + toHexEncoding(param.textColor)
                        + ",shadowColor : " + toHexEncoding(param.shadowColor)
                );
                // The extra keys must match the ones the caller reads. The calling batch screen
                // reads all of them except textColor and shadowColor.
                holder.findView(R.id.load).setOnClickListener(view -> {
                    Intent intent = new Intent();
                    intent.putExtra("watermark", param.watermark);
                    intent.putExtra("model", param.model);
                    intent.putExtra("textSize", param.textSize);
                    intent.putExtra("textAlpha", param.textAlpha);
                    intent.putExtra("textRotation", param.textRotation);
                    intent.putExtra("x", param.x);
                    intent.putExtra("y", param.y);
                    intent.putExtra("textColor", param.textColor);
                    intent.putExtra("shadowColor", param.shadowColor);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                });
                holder.findView(R.id.delete).setOnClickListener(view -> {
                    try {
                        // The stored entry is matched by all ten values. The row is removed only
                        // when the call returns true; on false or a JSONException nothing changes.
                        if (AppPreferences.delImageWatermarkParam(context, param.name,
                                param.watermark, param.model, param.textSize, param.textAlpha, param.textRotation, param.x, param.y, param.textColor, param.shadowColor)) {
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
     * Builds a lowercase #rrggbb string and drops alpha. Each channel is padded to two hex digits.
     * For 0xFF0A80FF: red 10 gives "a", padded to "0a"; green 128 gives "80"; blue 255 gives "ff";
     * the result is "#0a80ff".
     */
    private String toHexEncoding(int color) {
        StringBuffer sb=new StringBuffer();
        String R, G, B;
        R = Integer.toHexString( Color.red(color) );
        G = Integer.toHexString( Color.green(color) );
        B = Integer.toHexString( Color.blue(color) );
        R = R.length() == 1 ? "0" + R : R ;
        G = G.length() == 1 ? "0" + G : G ;
        B = B.length() == 1 ? "0" + B : B ;
        sb.append( "#" );
        sb.append( R );
        sb.append( G );
        sb.append( B );
        return sb.toString();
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
     * Holds one parsed set. name comes from paramName, x and y come from textX and textY, and both
     * colors default to white when their key is absent or null.
     */
    private static class Param {
        String name;
        String watermark;
        int model;
        int textSize;
        int textAlpha;
        int textRotation;
        double x;
        double y;
        int textColor;
        int shadowColor;
    }
}
