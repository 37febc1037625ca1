/*
 * Lets the user pick an image, or falls back to a bundled demo picture, and compresses it. It then
 * sends the image to a remote animal-recognition endpoint through AnimalPostUtils, translates each
 * returned name with TexttransPostUtils, and lists the results in a RecyclerView. Network work
 * runs on plain background threads, which report back only by posting AnimalActivityEvent objects
 * on the EventBus. onMessageEvent receives these on the main thread and updates the views. Use
 * counts live in AppPreferences: non-VIP users get ANIMAL_LIMIT recognitions, and a rewarded ad
 * refreshes the count. The dialog for a result's description reads enName, enDesc and baikeUrl,
 * which the adapter's background thread fills in.
 */
package quasanix.deviceinfo.views.tools.aitoolkit.animal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.zs.easy.imgcompress.EasyImgCompress;
import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener;
import com.zs.easy.imgcompress.util.GBMBKBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.R;
import quasanix.deviceinfo.db.preferences.AppPreferences;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.AnimalActivityEvent;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.helpers.EventHelper;
import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.utils.FileUtils;
import quasanix.deviceinfo.utils.StringUtils;
import quasanix.deviceinfo.views.BaseActivity;
import quasanix.deviceinfo.views.components.ProgressDialog;
import quasanix.deviceinfo.views.tools.aitoolkit.texttrans.TexttransPostUtils;
import quasanix.deviceinfo.views.tools.imagetoolkit.common.ImageDetailActivity;

public class AnimalActivity extends BaseActivity {

    private final String TAG = "OCRActivity";
    Context context;
    /**
     * Overwritten with "image" by getFile each time it writes the upload file.
     */
    public static String type ="image";
    private ImageView image;
    /**
     * Stays null until the user picks a picture; while it is null, getFile uploads the bundled
     * demo drawable instead.
     */
    private Bitmap bitmap;
    private TextView info;
    private TextView demoTextview;
    private RecyclerView recyclerView;
    private ActivityResultLauncher<String> mGetContent;
    /**
     * Replaced, never appended to, on the main thread once a recognition finishes; it is null
     * until then, which is why the adapter is only created after it is set.
     */
    ArrayList<Animal> animals;
    //次数用完后，经过这段时间重置识别次数
    public static final long TIME_LIMIT = 16 * 60 * 60 * 1000;
    /**
     * Shows ANIMAL_LIMIT minus the stored count, so with a stored count of 1 it reads "1".
     */
    private TextView countLimitTextview;
    public static final int ANIMAL_LIMIT = 2;
    /**
     * Compared with rewardedCount using >, so the ad dialog still opens while rewardedCount is 0,
     * 1 or 2, and the toast appears only from 3 on.
     */
    public static final int REWARDED_LIMIT = 2;

    private LinearLayout limitLayout;

    /**
     * Instance state only, so it starts again at 0 whenever the activity is recreated.
     */
    private int rewardedCount = 0 ;

    private String content;
    /**
     * These three fields carry data from the adapter's background thread to the SHOW_ANIMAL_DIALOG
     * handler; they are written before that event is posted.
     */
    private String enName = "";
    private String enDesc = "";
    private String baikeUrl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal);
        context = this;
        image = findViewById(R.id.image);
        info = findViewById(R.id.info);
        countLimitTextview = findViewById(R.id.ocr_limit_count);
        demoTextview = findViewById(R.id.demo);
        recyclerView = findViewById(R.id.recycle);
        limitLayout = findViewById(R.id.limit_layout);

        // VIP users keep the layout in the hierarchy, but its height is forced to 0 so the
        // remaining-count row takes no space.
        if(AppPreferences.getIsVipUser(context)){
            //如果是会员，高度就设置为0
            ViewGroup.LayoutParams layoutParams = limitLayout.getLayoutParams();
            layoutParams.height = 0;
            limitLayout.setLayoutParams(layoutParams);
        }

        Log.d(TAG,"animal count : "+ AppPreferences.getAnimalCount(context));

       // The reset happens only here, on activity creation: with TIME_LIMIT = 16*60*60*1000 =
       // 57,600,000 ms, a count of 2 used up at time T drops back to 0 when the screen is opened
       // after T + 57,600,000.
       if(AppPreferences.getAnimalCount(context) >= ANIMAL_LIMIT && System.currentTimeMillis()  > AppPreferences.getAnimalUseUpTime(context)+ TIME_LIMIT){
            AppPreferences.setAnimalCount(context,0);
        }
        // Runs after the possible reset so the shown number matches the stored count.
        countLimitTextview.setText(String.valueOf(ANIMAL_LIMIT-AppPreferences.getAnimalCount(context)));
        findViewById(R.id.start_ocr).setOnClickListener(v->{

            // VIP users skip this whole block and go straight to recognition, whatever the stored
            // count.
            if (AppPreferences.getAnimalCount(context) >= ANIMAL_LIMIT && !AppPreferences.getIsVipUser(context)) {
                //如果点击起始识别，而且还不是付费VIP用户，则给出提示
                if(rewardedCount > REWARDED_LIMIT){
                    Toast.makeText(context,"The reward has reached the upper limit. Please try again tomorrow",Toast.LENGTH_LONG).show();
                    return;
                }

                MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(null,"Tips");
                dialog.message(null,"Today's recognition times have been used up. You can watch the advertisement to increase the number of times.",null);
                dialog.positiveButton(null, "Watch AD", materialDialog -> {

                    // When no rewarded ad is ready, a fresh load is requested so a later tap on
                    // the button may find one.
                    if (AdUtils.getInstance().isRewardedAdLoaded()) {
                        // The reward callback posts ANIMAL_AD_REWARDED so that onMessageEvent
                        // redraws the remaining count from the preferences changed by
                        // delAnimalRCount.
                        AdUtils.getInstance().showRewardedAd((Activity) context, rewardItem -> {
                            Log.d(TAG, "获取奖励：" + rewardItem.getAmount());
                            //获取奖励，刷新限制次数
                            AppPreferences.delAnimalRCount(context);
                            AnimalActivityEvent event = new AnimalActivityEvent();
                            event.setAction(Actions.ANIMAL_AD_REWARDED);
                            EventBus.getDefault().post(event);
                            rewardedCount ++ ;
                        });
                    } else {
                        Toast.makeText(context, "There is a problem with the network. Ad not loaded.Please try again later", Toast.LENGTH_SHORT).show();
                        AdUtils.getInstance().loadRewardedAd(context);
                    }
                    return null;
                });
                dialog.negativeButton(null,"Cancel",null);
                dialog.show();

                return;
            }

            // The IOException caught below can only come from getFile writing the temp PNG; in
            // that case no compression or network call starts.
            try {
                //加载弹窗
                startActivity(new Intent(context,ProgressDialog.class));

                // The image is compressed before upload with maxSize 1500 and maxPx 1000.
                // Recognition runs only in onSuccess; a compression error reports action 20.
                EasyImgCompress.withSinglePic(context,getFile().getAbsolutePath())
                        .maxSize(1500).maxPx(1000).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
                            @Override
                            public void onStart() {
                                //开始压缩
                                Log.i("EasyImgCompress","onStart");
                            }

                            @Override
                            public void onSuccess(File file) {
                                Log.i("EasyImgCompress","onSuccess size = "+
                                        GBMBKBUtil.getSize(file.length()) +" getAbsolutePath= "+file.getAbsolutePath());

                                // Token fetch, recognition and translation are blocking HTTP
                                // calls, and Android forbids network access on the main thread, so
                                // the work runs on a new thread.
                                new Thread(()->{
                                    String accessToken = AnimalPostUtils.getToken(context);

                                    // On any network or HTTP failure this returns an empty string,
                                    // which makes decodeResult throw a JSONException that the
                                    // catch below reports as ANIMAL_ERROR.
                                    String result = AnimalPostUtils.getAnimalResult(file,accessToken);

                                    Log.d(TAG, result);

                                    try {
                                        ArrayList<Animal> found = decodeResult(result);

                                        // One translation token is fetched here and reused for
                                        // every name in the loop.
                                        String texttransToken = TexttransPostUtils.getToken(context);
                                        for (Animal animal: found) {
                                            String res = TexttransPostUtils.getTexttransResult(animal.name,texttransToken);
                                            Log.d(TAG,res);
                                            // Names are replaced in the local list, which the
                                            // screen cannot see yet, so the adapter never shows a
                                            // half-translated list.
                                            animal.name= TexttransPostUtils.decodeResult(res);
                                        }


                                        // The count goes up only after decoding and every
                                        // translation have succeeded, so a failed attempt uses up
                                        // nothing.
                                        AppPreferences.addAnimalCount(context);
                                        // The time is recorded when the limit is reached; onCreate
                                        // measures TIME_LIMIT from this moment.
                                        if(AppPreferences.getAnimalCount(context) >= ANIMAL_LIMIT){
                                            //如果识别了2次，则记录触发时间
                                            AppPreferences.setAnimalUseUpTime(context, System.currentTimeMillis());
                                        }

                                        //数据已经推导，发送消息，关闭弹窗
                                        AnimalActivityEvent event = new AnimalActivityEvent();
                                        event.setAction(Actions.ANIMAL_RECO_FINISH);
                                        // The shown list is swapped on the main thread, where
                                        // action 17 then builds the adapter over it.
                                        runOnUiThread(() -> {
                                            animals = found;
                                            EventBus.getDefault().post(event);
                                        });
                                        EventHelper.hideProgressDialog();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        // Any exception in the block above, including a missing
                                        // "result" key, ends in the same error toast.
                                        AnimalActivityEvent event = new AnimalActivityEvent();
                                        event.setAction(Actions.ANIMAL_ERROR);
                                        EventBus.getDefault().post(event);
                                        EventHelper.hideProgressDialog();
                                    }
                                }).start();

                            }

                            @Override
                            public void onError(String error) {
                                Log.e("EasyImgCompress","onError error = "+
                                        error);
                                // A compression failure ends the attempt before any network call,
                                // so the use count is unchanged.
                                AnimalActivityEvent event = new AnimalActivityEvent();
                                event.setAction(Actions.ANIMAL_ERROR);
                                EventBus.getDefault().post(event);
                                EventHelper.hideProgressDialog();
                            }
                        }).start();
            } catch (IOException e) {
                e.printStackTrace();
            }

        });


        // Global.originImage is seeded with the ocr_demo drawable, while getFile uploads
        // animal_demo when nothing has been picked.
        Global.originImage = BitmapFactory.decodeResource(getResources(), R.drawable.ocr_demo);
        //选择页面的实现
        mGetContent = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        try {
                            // A null MIME type returns early and keeps the previous picture and
                            // bitmap.
                            String mimeType = getContentResolver().getType(uri);
                            if(mimeType == null){
                                return;
                            }
                            Log.d(TAG,"mimeType : "+mimeType);
                            info.setVisibility(View.INVISIBLE);
                            //还原成图片呈现
                            bitmap = MediaStore.Images.Media.getBitmap(
                                    context.getContentResolver(), uri);
                            image.setImageBitmap(bitmap);
                            // The picked picture is kept in Global.originImage as well as in
                            // bitmap.
                            Global.originImage = bitmap;
                            demoTextview.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            // 处理异常
                            e.printStackTrace();
                        }
                    }
                }
        );
        findViewById(R.id.select).setOnClickListener((View v)-> {
            // The filter limits the system picker to image MIME types.
            mGetContent.launch("image/*");
        });

        image.setOnClickListener(v->{
            startActivity(new Intent(context,ImageDetailActivity.class));
        });

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t410);
        setSupportActionBar(toolbar);
        DrawerHelper.setupActivityDrawerMenu(this, toolbar);

        // Registration is needed for onMessageEvent to receive the posts from background threads;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);

        AdUtils.getInstance().showPopupAds(this);
    }

    /**
     * ThreadMode.MAIN delivers events posted from the worker threads on the main thread, so the
     * handlers may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AnimalActivityEvent event) {
        switch (event.getAction()) {
            case Actions.ANIMAL_RECO_FINISH://解析和翻译结束
                // A new adapter is built over the animals list, which is set on the main thread
                // just before action 17 is posted, because getItemCount reads it directly.
                AnimalAdapter animalAdapter = new AnimalAdapter();
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(animalAdapter);
                // Refreshed here because the worker thread incremented the count before posting
                // this event.
                countLimitTextview.setText(String.valueOf(ANIMAL_LIMIT-AppPreferences.getAnimalCount(context)));
                break;
            case Actions.ANIMAL_AD_REWARDED://刷新剩余次数
                countLimitTextview.setText(String.valueOf(ANIMAL_LIMIT-AppPreferences.getAnimalCount(context)));
                break;
            case Actions.ANIMAL_ERROR:
                Toast.makeText(context,"file format error or network error",Toast.LENGTH_SHORT).show();
                break;
            case Actions.ANIMAL_DESC_EMPTY:
                //错误提示
                Toast.makeText(getApplicationContext(),"Description is empty",Toast.LENGTH_SHORT).show();
                break;
            // The title, message and link come from the fields that the adapter's thread wrote
            // just before posting this event.
            case Actions.SHOW_ANIMAL_DIALOG://弹窗，解析和翻译描述。 解析描述中的url，弹出百科
                MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialog.title(null, enName);
                dialog.message(null, enDesc, null);
                dialog.positiveButton(null, "View More", materialDialog -> {
                    openBrowser(context,baikeUrl);
                    return null;
                });
                dialog.negativeButton(null,"Cancel",null);
                dialog.show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Both branches write to the same temp.png in FileUtils.getTempPath, overwriting the previous
     * upload; PNG is lossless, so the quality value of 100 has no effect.
     */
    private File getFile() throws IOException {
        File file = null;
        if(bitmap == null){
            //这里放一张默认图片
            Log.d(TAG,"返回DEMO图片");
            Bitmap demoBitmap = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.animal_demo);
            file = new File(FileUtils.getTempPath(context), "temp.png");
            FileOutputStream out = new FileOutputStream(file);
            demoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            type = "image";
        }else{
            Log.d(TAG,"返回选择的图片");
            file = new File(FileUtils.getTempPath(context), "temp.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            type = "image";
        }
        return file;
    }

    /**
     * Reads the service's JSON into Animal objects, one per element of "result". For example,
     * {"result":[{"name":"a","score":0.9,"baike_info":{}}]} gives one Animal whose baikeUrl,
     * imageUrl and description are all "N/A". A missing "result", name, score or baike_info throws
     * JSONException.
     */
    final ArrayList<Animal> decodeResult(String responseJsonString)
            throws JSONException {
        ArrayList<Animal> l = new ArrayList<Animal>();
        JSONObject responseObj = new JSONObject(responseJsonString);
        JSONArray items = responseObj.getJSONArray("result");

        for (int i = 0; i < items.length(); ++i) {
            JSONObject o = items.getJSONObject(i);
            Animal animal = new Animal();
            animal.name = o.getString("name");
            animal.score = o.getDouble("score");
            JSONObject baike_info =o.getJSONObject("baike_info");
            if (baike_info.has("baike_url")) {
                animal.baikeUrl = baike_info.getString("baike_url");
            } else {
                animal.baikeUrl = "N/A";
            }
            if (baike_info.has("image_url")) {
                animal.imageUrl = baike_info.getString("image_url");
            } else {
                animal.imageUrl = "N/A";
            }
            if (baike_info.has("description")) {
                animal.description = baike_info.getString("description");
            } else {
                animal.description = "N/A";
            }
            l.add(animal);
        }
        return l;
    }

    /**
     * The fields are private but are read and written directly by the enclosing activity and its
     * adapter, which Java permits for nested classes.
     */
    static class Animal {
        String name;  // 名称
        private double score; // 准确率，小数
        private String baikeUrl;
        private String imageUrl;
        private String description;

        private Animal() {}
    }

    /**
     * Opens the link through a chooser only when some app can handle ACTION_VIEW for it, and it
     * then finishes this activity; if no app matches, nothing happens and the activity stays open.
     */
    public void openBrowser(Context context,String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            finish();
        }
    }

    /**
     * Binds rows straight from the enclosing animals field; a new adapter is built for each
     * finished recognition instead of notifying an old one.
     */
    private class AnimalAdapter extends RecyclerView.Adapter<AnimalAdapter.ViewHolder>{

        @NonNull
        @Override
        public AnimalActivity.AnimalAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.activity_animal_item, parent, false);
            return new AnimalAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull AnimalActivity.AnimalAdapter.ViewHolder holder, int position) {
            // "N/A" is the placeholder decodeResult stores when no image URL came back, so Glide
            // is not asked to load it.
            if(animals.get(position).imageUrl != null && !animals.get(position).imageUrl.equals("N/A")){
                Glide.with(context)
                        .load(animals.get(position).imageUrl)
                        .into(holder.image);
            }

            holder.name.setText(animals.get(position).name);
            // The score is shown as the raw double from the response, for example 0.934.
            holder.score.setText(String.valueOf(animals.get(position).score));

            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Translating the description is a network call, so it runs on its own thread
                    // and reports back through the EventBus.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(StringUtils.isEmpty(animals.get(position).description)){
                                //空的描述提示
                                AnimalActivityEvent animalActivityEvent = new AnimalActivityEvent();
                                animalActivityEvent.setAction(Actions.ANIMAL_DESC_EMPTY);
                                EventBus.getDefault().post(animalActivityEvent);
                                return;
                            }


                            String texttransToken = TexttransPostUtils.getToken(context);
                            String res = TexttransPostUtils.getTexttransResult(animals
                                    .get(position)
                                    .description,
                                    texttransToken);
                            try {
                                // The three shared fields are set before SHOW_ANIMAL_DIALOG is
                                // posted; if decoding the translation throws, no event is posted
                                // and no dialog appears.
                                enDesc = TexttransPostUtils.decodeResult(res);
                                baikeUrl = animals.get(position).baikeUrl;
                                enName = animals.get(position).name;
                                AnimalActivityEvent event = new AnimalActivityEvent();
                                event.setAction(Actions.SHOW_ANIMAL_DIALOG);
                                EventBus.getDefault().post(event);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });
        }

        @Override
        public int getItemCount() {
            // animals is non-null here because the adapter is only created after a recognition has
            // assigned it.
            return animals.size();
        }
        class ViewHolder extends RecyclerView.ViewHolder{
            private ImageView image;
            private TextView name;
            private TextView score;
            private ImageView more;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                image = itemView.findViewById(R.id.image);
                score = itemView.findViewById(R.id.score);
                more = itemView.findViewById(R.id.more);
            }
        }
    }
}
