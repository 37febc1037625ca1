/*
 * Hosts the community screen: a four-page view pager with a matching bottom tab bar, a circle menu
 * for writing microblogs or articles, and a one-time privacy prompt. onCreate builds everything in
 * order: toolbar and drawer, a background load of the block list, pager pages, tab models tied to
 * the pager, menu click handling, the privacy check, the storage permission request, EventBus
 * registration, and a popup ad. The reply tab badge starts from GlobalVar.unReadMessageCount and
 * is later retitled through CommunityActivityEvent messages, which arrive only while the activity
 * is registered between onCreate and onDestroy.
 */
package quasanix.deviceinfo.views.community.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.utils.MDUtil
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.imangazaliev.circlemenu.CircleMenu
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems

import devlight.io.library.ntb.NavigationTabBar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.events.Actions
import quasanix.deviceinfo.events.CommunityActivityEvent
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.utils.DialogUtils
import quasanix.deviceinfo.utils.PermissionUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.activities.article.WriteArticleActivity
import quasanix.deviceinfo.views.community.activities.blog.WriteMblogActivity
import quasanix.deviceinfo.views.community.fragments.ArticleFragment
import quasanix.deviceinfo.views.community.fragments.HotFragment2
import quasanix.deviceinfo.views.community.fragments.ReplyFragment
import quasanix.deviceinfo.views.community.fragments.SquareFragment

class CommunityActivity:BaseActivity(){
    /**
     * Log tag used by every Log call in this class.
     */
    val tag = "CommunityActivity"
    /**
     * Tab models are kept in fields so they can be changed after setup; only replyModel is read
     * again, in onMessageEvent.
     */
    var squareModel:NavigationTabBar.Model? = null
    var hotModel:NavigationTabBar.Model? = null
    var replyModel:NavigationTabBar.Model? = null
    /**
     * Set to this in onCreate and captured by the click and dialog lambdas, so it must not be read
     * before onCreate assigns it.
     */
    lateinit var context:Context
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Community"
        setSupportActionBar(toolbar)
        // Assigned before the pager setup below, which is the first place that reads context.
        context = this
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
        // Runs the block-list load on a plain thread so onCreate is not held up; the circle menu
        // later checks that list through checkBlackUserList.
        Thread { AccountUtils.getBlackUsers() }.start()
        
        //Init Fragment
        val pagerAdapter = FragmentPagerItemAdapter(supportFragmentManager,FragmentPagerItems.with(context)
                .add("Square", SquareFragment::class.java)
                .add("Hot", HotFragment2::class.java)
                .add("Article",ArticleFragment::class.java)
                .add("Reply", ReplyFragment::class.java)
                .create())
        // The pages are Square, Hot, Article, Reply in that order, and the tab models below are
        // added in the same order, so tab n selects page n.
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = pagerAdapter
        
        //Init tab navigation
        val navigationTabBar = findViewById<NavigationTabBar>(R.id.ntb)
        val models = ArrayList<NavigationTabBar.Model>()
        // Reads the vertical_ntb string array; each entry used here goes through Color.parseColor,
        // which throws IllegalArgumentException on text it cannot parse as a color.
        val colors = with(MDUtil) { context.getStringArray(R.array.vertical_ntb) }
        squareModel = NavigationTabBar.Model.Builder(
                resources.getDrawable(R.drawable.bottom_mennu_square, theme), Color.parseColor(colors[0]))
                .title("Square")
                .badgeTitle("1")
                .build()
        // The Square badge is built with the text "1" but hidden at once, so it is not visible
        // until something calls showBadge.
        squareModel!!.hideBadge()
        models.add(squareModel!!)
        hotModel = NavigationTabBar.Model.Builder(
                resources.getDrawable(R.drawable.bottom_mennu_fire, theme), Color.parseColor(colors[1]))
                .title("Hot")
                .badgeTitle("1")
                .build()
        models.add(hotModel!!)
        hotModel = NavigationTabBar.Model.Builder(
                resources.getDrawable(R.drawable.bottom_menu_article, theme), Color.parseColor(colors[1]))
                .title("Article")
                .badgeTitle("1")
                .build()
        models.add(hotModel!!)
        replyModel = NavigationTabBar.Model.Builder(
                resources.getDrawable(R.drawable.bottom_mennu_reply, theme), Color.parseColor(colors[2]))
                .title("Reply")
                .badgeTitle(GlobalVar.unReadMessageCount.toString())
                .build()
        // The reply badge shows only for a positive unread count; with 0 it holds the text "0" but
        // stays hidden.
        if (GlobalVar.unReadMessageCount>0){
            replyModel!!.showBadge()
        }else{
            replyModel!!.hideBadge()
        }
        models.add(replyModel!!)

        // Models must be set before the pager is attached so each tab has a model for its page
        // index.
        navigationTabBar.setModels(models)
        navigationTabBar.setViewPager(viewPager)

        val circleMenu = findViewById<CircleMenu>(R.id.circleMenu)
        // Index 0 opens the microblog editor and index 1 the article editor; any other index
        // matches no branch and only logs.
        circleMenu.setOnItemClickListener { index -> //注意index是从0开始的
            Log.d(tag, "clicked : $index")
            when(index){
                0->{
                    // Posting needs three checks in turn: a signed-in Firebase user, a verified
                    // email, and a user not on the block list; the first failing check decides
                    // which message appears.
                    if (Firebase.auth.currentUser!=null){
                        if (Firebase.auth.currentUser!!.isEmailVerified){//如果已经验证邮箱才能够进入发射界面
                            // Comparing with true means only an explicit true blocks the user;
                            // false or null both let the editor open.
                            if (AccountUtils.checkBlackUserList(AccountUtils.getUsername(context)) == true) {
                                val dialog = MaterialDialog(this@CommunityActivity, MaterialDialog.DEFAULT_BEHAVIOR)
                                dialog.title(text = "Warning")
                                dialog.message(text = "Your account has been stopped for publishing violence, pornography and other content in violation of community regulations. If you have any objection, please contact Email: support@contact.example.")
                                dialog.negativeButton(text = "OK")
                                dialog.show()
                            }else{
                                startActivity(Intent(context, WriteMblogActivity::class.java))//符合要求，跳转到发射微博界面
                            }
                        }else{//没有验证，弹出验证窗口

                            //发射时必须验证邮箱
                            val dialog = MaterialDialog(this@CommunityActivity, MaterialDialog.DEFAULT_BEHAVIOR)
                            dialog.title(text = "Tips")
                            dialog.message(text = "You need to verify your email before you can post microblog. After sending a verification message, if you don't receive it, please check for spam.Please log in again after verification.")
                            // The button asks Firebase to send a verification mail and reports the
                            // result in a toast; the user still has to sign in again afterwards
                            // for isEmailVerified to reflect the change, as the dialog text says.
                            dialog.positiveButton(text = "Verify email") {
                                Firebase.auth.currentUser!!
                                        .sendEmailVerification()
                                        .addOnSuccessListener {
                                            Toast.makeText(context,"Email sent",Toast.LENGTH_LONG).show()
                                        }
                                        .addOnFailureListener {
                                            Toast.makeText(context,"Email sent failure,please check your network",Toast.LENGTH_LONG).show()
                                        }
                            }
                            dialog.negativeButton(text = "Cancel")
                            dialog.show()
                        }
                    }else{
                        Toast.makeText(context,"User is not login, please try to login again",Toast.LENGTH_SHORT).show()
                    }
                }
                1-> {
                    // Same three checks as index 0, ending in WriteArticleActivity instead of
                    // WriteMblogActivity.
                    if (Firebase.auth.currentUser!=null){
                        if (Firebase.auth.currentUser!!.isEmailVerified){//如果已经验证邮箱才能够进入发射界面
                            if (AccountUtils.checkBlackUserList(AccountUtils.getUsername(context)) == true) {
                                val dialog = MaterialDialog(this@CommunityActivity, MaterialDialog.DEFAULT_BEHAVIOR)
                                dialog.title(text = "Warning")
                                dialog.message(text = "Your account has been stopped for publishing violence, pornography and other content in violation of community regulations. If you have any objection, please contact Email: support@contact.example.")
                                dialog.negativeButton(text = "OK")
                                dialog.show()
                            }else{
                                startActivity(Intent(context, WriteArticleActivity::class.java))//符合要求，跳转到发表文章界面
                            }
                        }else{//没有验证，弹出验证窗口

                            //发射时必须验证邮箱
                            val dialog = MaterialDialog(this@CommunityActivity, MaterialDialog.DEFAULT_BEHAVIOR)
                            dialog.title(text = "Tips")
                            dialog.message(text = "You need to verify your email before you can post microblog. After sending a verification message, if you don't receive it, please check for spam.Please log in again after verification.")
                            dialog.positiveButton(text = "Verify email") {
                                Firebase.auth.currentUser!!
                                        .sendEmailVerification()
                                        .addOnSuccessListener {
                                            Toast.makeText(context,"Email sent",Toast.LENGTH_LONG).show()
                                        }
                                        .addOnFailureListener {
                                            Toast.makeText(context,"Email sent failure,please check your network",Toast.LENGTH_LONG).show()
                                        }
                            }
                            dialog.negativeButton(text = "Cancel")
                            dialog.show()
                        }
                    }else{
                        Toast.makeText(context,"User is not login, please try to login again",Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        //隐私协议
        if (!AppPreferences.getCommunityPrivacyIsAgree(context)){//未同意隐私协议
            //弹出隐私协议提示
            DialogUtils.showPrivacyAgreement(
                    context,
                    "Community privacy rights" ,{//用户同意隐私协议
                // Accepting stores the flag, so later visits skip this dialog.
                Log.i(tag,"用户同意隐私权")
                AppPreferences.setCommunityPrivacyIsAgree(context = this,isAgree = true)
                it.dismiss()
            },{//不同意，直接关闭界面
                // Declining closes the dialog and finishes the activity, so the community screen
                // cannot be used without agreement, and the dialog appears again on the next
                // visit.
                Log.i(tag,"用户不同意隐私权")
                it.dismiss()
                this.finish()
            })

        }
        //申请运行权限
        PermissionUtils.accessPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, //申请SD卡读写权限
                Manifest.permission.WRITE_EXTERNAL_STORAGE),this)
        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when this instance is not registered yet.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        // The popup ad is requested last, after all views, dialogs and the permission request are
        // set up.
        AdUtils.getInstance().showPopupAds(this)
    }

    override fun onDestroy() {
        // Unregistering here stops events from reaching a destroyed activity and releases
        // EventBus's reference to it.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
    /**
     * MAIN thread mode delivers the event on the UI thread, so the tab model can be changed
     * directly wherever the event was posted from.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event:CommunityActivityEvent){//刷新badge事件
        // Events with any other action are ignored.
        if (event.action == Actions.REFRESH_COMMUNITY_ACTIVITY_BADGE){
            Log.i(tag,"Community Activity 收到badge刷新事件")
            // Only the badge text changes to the current unread count; whether the badge is shown
            // or hidden stays as onCreate left it.
            replyModel!!.badgeTitle = GlobalVar.unReadMessageCount.toString()

        }
    }


}
