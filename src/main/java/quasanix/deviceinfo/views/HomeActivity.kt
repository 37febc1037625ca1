/*
 * Builds the home screen: onCreate binds the views, fills a search suggestion list from every
 * function detail plus device info key/value pairs, and then fills optional sections for new,
 * favorite and recommended functions and recent community posts, each switched on by an
 * AppPreferences flag. Firestore query callbacks and background threads produce the section data,
 * and runOnUiThread hands it to the RecyclerViews. As the search bar text changes, SearchAdapter
 * filters the shared models list and routes a tap to a function activity or a web search.
 * FunAdapter checks usage limits before it opens a function, and generateData must fill models
 * before the search adapter receives it.
 */
package quasanix.deviceinfo.views

import android.Manifest
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.ump.ConsentForm
import com.google.firebase.ktx.Firebase
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.storage.ktx.storage
import com.luck.picture.lib.thread.PictureThreadUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.mancj.materialsearchbar.MaterialSearchBar
import com.mancj.materialsearchbar.adapter.SuggestionsAdapter

import java.io.Serializable
import java.util.Locale
import java.util.Random

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import quasanix.deviceinfo.Functions
import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.models.FunctionDetails
import quasanix.deviceinfo.db.models.FunctionUsage
import quasanix.deviceinfo.db.models.NewFunction
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.events.Actions
import quasanix.deviceinfo.events.HomeActivityEvent
import quasanix.deviceinfo.helpers.DBHelper
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.utils.DialogUtils
import quasanix.deviceinfo.utils.FunctionUsageChecker
import quasanix.deviceinfo.utils.PermissionUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.utils.UserMessageUtils
import quasanix.deviceinfo.utils.Utils
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.account.GlideApp
import quasanix.deviceinfo.views.account.ProfileActivity
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.activities.CommunityActivity
import quasanix.deviceinfo.views.community.adapters.MBlogAdapter
import quasanix.deviceinfo.views.community.models.MBlog

/**
 * Registers itself with the default EventBus in onCreate, so onMessageEvent receives
 * HomeActivityEvent posts.
 */
class HomeActivity : BaseActivity() {
    /**
     * Set by generateData from allFunctionDetails and read by getFuncActivityByFuncName. It is
     * null until generateData runs, so the !! in both places would throw if either ran earlier.
     */
    private var functionDetails: List<FunctionDetails>? = null
    private lateinit var toolbar: Toolbar
    /**
     * Assigned to this activity in onCreate. SearchAdapter, FunAdapter's callers and the toasts
     * all use it.
     */
    private lateinit var context: Context
    private var welcomeRoot: ConstraintLayout? = null
    private lateinit var vipImageView: ImageView
    private lateinit var refreshImageView: ImageView
    private lateinit var animationView:LottieAnimationView
    private lateinit var searchBar: MaterialSearchBar
    private lateinit var myAdapter: SearchAdapter
    private var consentForm: ConsentForm? =null
    /**
     * One Firestore instance serves both the newFunctions and microBlog queries in onCreate.
     */
    private val db = Firebase.firestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        context=this
        toolbar=findViewById(R.id.toolbar)
        welcomeRoot=findViewById(R.id.welcome_root)
        vipImageView=findViewById(R.id.vip)
        refreshImageView=findViewById(R.id.refresh)
        searchBar=findViewById(R.id.searchBar)
        animationView=findViewById(R.id.animation_view)

        toolbar.setTitleTextColor(Color.BLACK)  // 设置标题文字颜色
        setSupportActionBar(toolbar)

        // Order matters here: generateData fills models and functionDetails, and the next two
        // lines pass models to the new adapter as its starting suggestions.
        generateData()
        myAdapter= SearchAdapter(layoutInflater)
        myAdapter.setSuggestions(models)
        animationView.setAnimation(randomSetAnimation())

        // With both save flags off, Android neither saves nor restores this view's state, so the
        // bar starts empty after the activity is recreated.
        searchBar.setSaveEnabled(false)
        searchBar.setSaveFromParentEnabled(false)
        searchBar.setCustomSuggestionAdapter(myAdapter)
        searchBar.addTextChangeListener(object :TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                Log.i(TAG, "搜索："+searchBar.text)
                // Each keystroke runs SearchAdapter's Filter. performFiltering builds the matches
                // on a worker thread, and publishResults swaps them in on the UI thread.
                myAdapter.filter.filter(searchBar.text)
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        val activity=this@HomeActivity
        // The drawer is set up here, again after the unread-reply load below finishes, and again
        // in every onResume, so later passes can show newer counts.
        DrawerHelper.setupActivityDrawerMenu(activity, toolbar)
        // The guard prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        AdUtils.getInstance().showBannerAd(
            activity,
            findViewById(R.id.ad_holder)
        )

        // The unread-reply lookup runs off the main thread. The drawer is rebuilt on the UI thread
        // only after that lookup returns.
        Thread {
            //在后台加载消息数量
            MBlogUtils.getAllUserUnreadReplys(this)
            runOnUiThread {
                DrawerHelper.setupActivityDrawerMenu(this, toolbar)
            }
        }.start()

        // The welcome header is shown only when both login checks return true; otherwise it is
        // hidden.
        if (AccountUtils.isUserLogin(context) && AccountUtils.isFirebaseUserLogin()){
            welcomeRoot!!.setVisibility(View.VISIBLE)
            val image=findViewById<RoundedImageView>(R.id.image)
            // The user data is a JSON string in preferences. JSONObject.getString throws
            // JSONException if "image", "username" or "imageSuffix" is absent.
            val json=JSONObject(AppPreferences.getUserDataJson(context))
            val uriString=json.getString("image")
            if (StringUtils.isEmpty(uriString)==false){
                val username=json.getString("username")
                val imageSuffix=json.getString("imageSuffix")
                // A non-null bitmap from getAccountTempImage is shown directly. Otherwise Glide
                // loads the object at path uriString from Firebase Storage.
                val tempImage=AccountUtils.getAccountTempImage(context,username,imageSuffix)
                if (tempImage!=null){
                    image.setImageBitmap(tempImage)
                }else{
                    val storageRef = Firebase.storage.reference
                    GlideApp.with(this@HomeActivity).load(storageRef.child(uriString)).into(image)
                }
            }
            image.setOnClickListener {
                startActivity(Intent(this,ProfileActivity::class.java))
            }
            findViewById<TextView>(R.id.username).setText(json.getString("username"))
        }else{
            welcomeRoot?.setVisibility(View.GONE)
        }

        //获取所有new标签的函数并展示
        if (AppPreferences.getShowHomeNewFunctions(context)) {
            // temp is filled only inside the success callback, after the query returns. Only names
            // that getFunctionDetailsByFuncKey resolves are kept, so unknown names are dropped
            // silently.
            val temp = ArrayList<FunctionDetails>()
            db.collection("newFunctions").get().addOnSuccessListener {
                for (document in it) {
                    val data = document.toObject<NewFunction>()
                    val f = Functions.getInstance(context).getFunctionDetailsByFuncKey(data.getFunctionName())
                    if (f != null) {
                        temp.add(f)
                    }
                }
                // On success the title is shown even if no name resolved and temp is empty; on
                // failure it is hidden.
                findViewById<TextView>(R.id.new_functions_title).setVisibility(View.VISIBLE)
                findViewById<RecyclerView>(R.id.new_recycle).apply {
                    layoutManager = GridLayoutManager(this@HomeActivity, 3)
                    adapter = FunAdapter(this@HomeActivity, temp)
                }
            }.addOnFailureListener {
                findViewById<TextView>(R.id.new_functions_title).setVisibility(View.GONE)
            }
        } else {
            findViewById<TextView>(R.id.new_functions_title).setVisibility(View.GONE)
        }

        // The favorites section is shown only when the preference is on and the favorite list has
        // at least one entry.
        if (AppPreferences.getShowFavoriteFunctions(context) && Functions.getInstance(context).getFavoriteFunctionDetails(context).size > 0) {
            findViewById<TextView>(R.id.favorite_functions_title).setVisibility(View.VISIBLE)
            val data = Functions.getInstance(context).getFavoriteFunctionDetails(context)
            findViewById<RecyclerView>(R.id.favorite_recycle).apply {
                layoutManager = GridLayoutManager(this@HomeActivity, 3)
                adapter = FunAdapter(this@HomeActivity, data)
            }
        } else {
            findViewById<TextView>(R.id.favorite_functions_title).setVisibility(View.GONE)
        }


        // The recent-posts widgets start hidden. Only loadRecentBlogs shows them after a
        // successful query, so a disabled or failed query leaves them hidden.
        findViewById<TextView>(R.id.recently_blogs_title).setVisibility(View.GONE)
        findViewById<TextView>(R.id.view_more).setVisibility(View.GONE)
        findViewById<RecyclerView>(R.id.recently_blogs_recycle).setVisibility(View.GONE)
        // Asks for the five newest microBlog documents, ordered by the time field in descending
        // order.
        if (AppPreferences.getShowRecentlyBlogs(context)) db.collection("microBlog").orderBy("time", com.google.firebase.firestore.Query.Direction.DESCENDING).limit(5).get().addOnSuccessListener { loadRecentBlogs(this, ArrayList(), it) }

        // Six random function details are chosen on a background thread. The refresh button below
        // repeats the same steps to draw a new set.
        if (AppPreferences.getShowRecommendFunctions(context)) {
            Thread {
                val temp = Functions.getInstance(context).randomGetFunctionDetails(6)
                runOnUiThread {
                    findViewById<TextView>(R.id.recommend_functions_title).setVisibility(View.VISIBLE)
                    findViewById<RecyclerView>(R.id.recommend_recycle).apply {
                        layoutManager = GridLayoutManager(this@HomeActivity, 3)
                        adapter = FunAdapter(this@HomeActivity, temp)
                    }
                }
            }.start()
        } else {
            // When the preference is off, the whole title layout is hidden, not just the title
            // text.
            findViewById<ConstraintLayout>(R.id.recommend_functions_title_layout).setVisibility(
                View.GONE
            )
        }


        // Each tap picks a fresh random set of six and installs a new GridLayoutManager and
        // FunAdapter for it.
        refreshImageView.setOnClickListener{
            Thread {
                val temp = Functions.getInstance(context).randomGetFunctionDetails(6)
                runOnUiThread {
                    findViewById<TextView>(R.id.recommend_functions_title).setVisibility(View.VISIBLE)
                    findViewById<RecyclerView>(R.id.recommend_recycle).apply {
                        layoutManager = GridLayoutManager(this@HomeActivity, 3)
                        adapter = FunAdapter(this@HomeActivity, temp)
                    }
                }
            }.start()
        }

        // Asks for external storage read and write access through PermissionUtils, after the
        // sections above have been started.
        PermissionUtils.accessPermission(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), activity
        )

        UserMessageUtils.showUserMessageForm(activity)       //显示用户留言表单

    }






    /**
     * Picks one of nine Lottie raw resources at random. nextInt(9) returns 0 to 8, which maps to
     * exactly one array entry; for example, 4 selects chiken_animation.
     */
    private fun randomSetAnimation(): Int {

        val arr:Array<Int> = arrayOf(R.raw.fox_animation,R.raw.searching_function_animation,R.raw.android_apple_animation
                                    ,R.raw.pucy_cat_animation,R.raw.chiken_animation,R.raw.ai_animation
                                    ,R.raw.ai_animation2,R.raw.robot_animation,R.raw.rainboll_cat)
        val random=Random().nextInt(9)
        return arr[if (random<=9) random else 9]
    }

    /**
     * EventBus delivers this event on the main thread, so the Toast can be shown directly. Every
     * action other than NETWORK_ERROR is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: HomeActivityEvent) {
        if (event.action == Actions.NETWORK_ERROR) {
            Toast.makeText(context, "Please check your network", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The drawer menu is rebuilt each time the activity comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
    }

    private val TAG="HomeActivity"

    /**
     * The full suggestion list, built once by generateData, with function entries first and device
     * info entries after them. The filter scans it for every non-empty query.
     */
    val models=ArrayList<SuggestionsModel>()

    /**
     * One search suggestion row. type holds one of the TYPE_ constants and decides what a tap on
     * the row does.
     */
    inner class SuggestionsModel : Serializable {
        var title:String?=null
        var desc:String?=null
        var type:Int=0
        var iconRes:Int=0
    }

    /**
     * Each function becomes a TYPE_FUNC entry. Each key of each map from Utils.createData becomes
     * a TYPE_DEVICE_INFO entry whose desc is the value, or "N/A" when the value is empty. models
     * is only ever appended to, so a second call would duplicate every entry.
     */
    private fun generateData() {

        functionDetails=Functions.getInstance(context).allFunctionDetails
        for (each in functionDetails!!) {
            val m=SuggestionsModel()
            m.title=each.functionName
            m.desc=each.functionDescribe
            m.type= TYPE_FUNC
            m.iconRes=R.drawable.function
            models.add(m)
        }

        val list = Utils.createData(this)
        for (map in list) {
            for (key in map.keys) {
                val m=SuggestionsModel()
                m.title=key
                if (StringUtils.isEmpty(map[key])) {
                    m.desc="N/A"
                }else {
                    m.desc=map[key]
                }
                m.type= TYPE_DEVICE_INFO
                m.iconRes=R.drawable.info_2
                models.add(m)
            }
        }
    }

    /**
     * Compares names ignoring case under the default locale and returns the activity class of the
     * first match, or null when nothing matches. A null funcName throws at the !!.
     */
    private fun getFuncActivityByFuncName(funcName: String?): Class<out AppCompatActivity>? {
        for (funcDetails in functionDetails!!) {
            if (funcDetails.functionName.lowercase(Locale.getDefault())==funcName!!.lowercase(
                    Locale.getDefault()
                )) {
                return funcDetails.functionActivity
            }
        }
        return null
    }


    /**
     * The search bar's suggestion adapter. Its suggestions field is replaced by each filter
     * result, while suggestions_clone keeps the full list.
     */
    inner class SearchAdapter:SuggestionsAdapter<SuggestionsModel, SearchAdapter.ViewHolder>{

        /**
         * Held so onCreateViewHolder can inflate rows without a parent context.
         */
        private var inflater_:LayoutInflater?=null

        constructor(inflater:LayoutInflater):super(inflater){
            this.inflater_=inflater
        }

        inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
            val root=itemView.findViewById<ConstraintLayout>(R.id.root)
            val icon=itemView.findViewById<ImageView>(R.id.icon)
            val title=itemView.findViewById<TextView>(R.id.title)
            val desc=itemView.findViewById<TextView>(R.id.desc)
        }

        /**
         * A fixed per-row height value, reported to the search bar library.
         */
        override fun getSingleViewHeight(): Int {
            return 30
        }

        override fun onBindSuggestionHolder(suggestion:SuggestionsModel, holder: ViewHolder, position: Int) {
            holder.title.text=suggestion.title
            holder.desc.text=suggestion.desc
            holder.icon.setImageResource(suggestion.iconRes)
            // Tapping a TYPE_DEVICE_INFO row only logs. A function row opens its activity, and a
            // browser row starts a web search with the typed text.
            holder.root.setOnClickListener{
                Log.i(TAG,"title : "+ suggestion.title)

                if (suggestion.type== TYPE_FUNC){
                    startActivity(Intent(context,getFuncActivityByFuncName(suggestion.title)))
                }
                if (suggestion.type== TYPE_BROWSER_SEARCH){
                    jumpBrowser(suggestion.title)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because the RecyclerView attaches each row itself.
            return ViewHolder(inflater_!!.inflate(R.layout.activity_home_search_item,parent,false))
        }

        override fun getFilter(): Filter {
            return object :Filter(){
                override fun performFiltering(charSequence: CharSequence): FilterResults {
                    val filterResults=FilterResults()
                    val str=charSequence.toString()
                    Log.i(TAG,"filter: "+ str)
                    // An empty query starts from a copy of suggestions_clone, the full list kept by
                    // the suggestions adapter, rather than matching every model. The list is built
                    // here and handed to publishResults, so the shown list is not touched off the
                    // UI thread.
                    val suggestions: MutableList<SuggestionsModel>
                    if (str.length==0){
                        suggestions=ArrayList(suggestions_clone)
                    }else{
                        suggestions=ArrayList()
                        for (ele in models) {
                            // Matching is a case-insensitive substring test on the title first,
                            // then on desc. The else-if keeps an entry that matches both from
                            // being added twice; for example, the query "bat" adds a row titled
                            // "Battery" once.
                            if (ele.title!!.lowercase(Locale.getDefault()).contains(str.lowercase(Locale.getDefault()))) {
                                suggestions.add(ele)
                            } else if (ele.desc!!.lowercase(Locale.getDefault()).contains(str.lowercase(Locale.getDefault()))) {
                                suggestions.add(ele)
                            }
                        }
                    }

                    // Always offer a browser search for the typed text as the last suggestion
                    val m=SuggestionsModel()
                    m.title=str
                    m.iconRes=R.drawable.browser
                    m.desc="Search in browser..."
                    m.type= TYPE_BROWSER_SEARCH
                    suggestions.add(m)
                    // For the query "bat" with one match, values holds two entries: that match,
                    // then the browser entry titled "bat".
                    filterResults.values=suggestions
                    return filterResults
                }

                override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                    // Runs on the UI thread. The list built by performFiltering replaces the shown
                    // suggestions before the redraw.
                    suggestions=filterResults.values as java.util.ArrayList<SuggestionsModel>
                    notifyDataSetChanged()
                }

            }
        }

    }

    /**
     * Sends an ACTION_WEB_SEARCH intent with the text as SearchManager.QUERY.
     * FLAG_ACTIVITY_NEW_TASK starts the result in its own task, and an "app_data" bundle from the
     * Intent that launched this activity is passed along when present.
     */
    fun jumpBrowser(value:String?) {
        val intent = Intent(Intent.ACTION_WEB_SEARCH)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(SearchManager.QUERY, value)
        val bundles=getIntent().getBundleExtra("app_data")
        if (bundles!=null) {
            intent.putExtra("app_data", bundles)
        }
        startActivity(intent)
    }

    /**
     * Runs in the Firestore success callback. Each document becomes an MBlog in query order,
     * newest first, and then the list, the title and the view-more link are made visible together.
     */
    private fun loadRecentBlogs(activity: HomeActivity, temp:ArrayList<MBlog>, querySnapshot:QuerySnapshot) {
        for (document in querySnapshot) {
            temp.add(document.toObject(MBlog::class.java))
        }
        activity.findViewById<RecyclerView>(R.id.recently_blogs_recycle).apply {
            adapter = MBlogAdapter(activity, temp)
            layoutManager = LinearLayoutManager(activity)
            visibility = View.VISIBLE
        }
        activity.findViewById<TextView>(R.id.recently_blogs_title).setVisibility(View.VISIBLE)
        val mTextView=activity.findViewById<TextView>(R.id.view_more)
        mTextView.setVisibility(View.VISIBLE)
        mTextView.setOnClickListener{
            openCommunity(activity, it)
        }
    }



    /**
     * Starts CommunityActivity from the given activity.
     */
    private fun openCommunity(activity: HomeActivity, it: View?) {
        activity.startActivity(Intent(activity, CommunityActivity::class.java))
    }

    /**
     * These are the values of SuggestionsModel.type. On tap, only TYPE_FUNC and
     * TYPE_BROWSER_SEARCH lead to an action.
     */
    companion object{
        private val TYPE_FUNC:Int=1
        private val TYPE_BROWSER_SEARCH:Int = 2
        private val TYPE_DEVICE_INFO:Int = 3
    }


    /**
     * A grid adapter shared by the new, favorite and recommended sections. A tile tap opens its
     * function, subject to a usage limit for non-VIP users.
     */
    inner class FunAdapter:RecyclerView.Adapter<FunAdapter.ViewHolder>{
        inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
            val root=itemView.findViewById<FrameLayout>(R.id.root)
            val title=itemView.findViewById<TextView>(R.id.title)
            val icon=itemView.findViewById<ImageView>(R.id.icon)
        }
        var data:List<FunctionDetails> = ArrayList()
        private var context:Context?=null
        constructor(context: Context, functionDetails: List<FunctionDetails>):super(){
            this.context=context
            this.data=functionDetails
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflates each tile with the layout inflater from the stored context; attachToRoot is
            // false.
            return ViewHolder((context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.activity_home_new_item,parent,false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.title.setText(data.get(position).functionName)
            holder.root.setOnClickListener{

                // The count check and the database insert run on a background thread. Activity
                // starts, dialogs and toasts are posted back to the UI thread.
                Thread{

                    val availableCount= FunctionUsageChecker.getAvailableCount(context!!, data.get(position).functionName)
                    Log.i(TAG,"${data.get(position).functionName},24小时内使用记录统计: ${FunctionUsageChecker.getAvailableCount(context!!, data.get(position).functionName)}")
                    // A VIP user opens the function without any count check, and a usage record is
                    // still written.
                    if (AppPreferences.getIsVipUser(context!!)) {
                        PictureThreadUtils.runOnUiThread{context!!.startActivity(Intent(context,data.get(position).functionActivity))}

                        // Inserts a FunctionUsage row holding the function name and
                        // System.currentTimeMillis() as text, using a separate thread through the
                        // Room DAO.
                        Thread {
                            val usage = FunctionUsage()
                            usage.functionName = data.get(position).functionName
                            usage.time = "" + System.currentTimeMillis()
                            DBHelper.getRoomDatabase(context!!)!!.functionUsageDao()
                                .insert(usage)
                            Log.i(TAG,"添加使用记录 : ${usage.functionName}")
                        }.start()
                    } else {
                        // A non-VIP user opens the function only while availableCount is above
                        // zero; at zero or below, showFunUsageDialog appears instead. For example,
                        // a count of 2 opens the screen and shows "Available times 2 left", a
                        // value read before this use is recorded.
                        if (availableCount > 0) {
                            PictureThreadUtils.runOnUiThread{context!!.startActivity(Intent(context,data.get(position).functionActivity))}

                            Thread {
                                val usage = FunctionUsage()
                                usage.functionName = data.get(position).functionName
                                usage.time = "" + System.currentTimeMillis()
                                DBHelper.getRoomDatabase(context!!)!!.functionUsageDao()
                                    .insert(usage)
                                Log.i(TAG,"添加使用记录 : ${usage.functionName}")
                            }.start()

                            if (AppPreferences.getIsVipUser(context!!) == false) {
                                runOnUiThread{
                                    Toast.makeText(context, "Available times $availableCount left", Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            PictureThreadUtils.runOnUiThread{DialogUtils.showFunUsageDialog(context!!, data.get(position).functionName, availableCount)}
                        }
                    }
                }.start()

            }

            // A functionIconRes of 0 skips setImageResource, leaving the icon the holder already
            // shows.
            if (data.get(position).functionIconRes!=0) {
                holder.icon.setImageResource(data.get(position).functionIconRes)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

    }

}
