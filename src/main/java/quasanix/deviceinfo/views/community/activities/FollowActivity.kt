/*
 * Lists the people the current user follows. onCreate sets up the toolbar and drawer, then a
 * background thread calls loadFollows and hands the result to FollowAdapter on the UI thread.
 * listTitle and loadFollows are open so FollowerActivity can reuse the screen for the opposite
 * direction.
 */
package quasanix.deviceinfo.views.community.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.adapters.FollowAdapter
import quasanix.deviceinfo.views.community.models.Follower

/**
 * 当前用户关注的人
 */
open class FollowActivity : BaseActivity() {

    open val listTitle = "Follow"

    open fun loadFollows(username: String): ArrayList<Follower> {
        // Also stores the fetched list in GlobalVar.followList, which MBlogUtils.addFollower
        // appends to, and gives that same list to the adapter.
        GlobalVar.followList = MBlogUtils.getFollowList(username)
        return GlobalVar.followList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = listTitle
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
        val recyclerView = findViewById<RecyclerView>(R.id.recycle)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The username is read on the main thread and captured by the worker.
        val username = AccountUtils.getUsername(this)
        Thread {
            val follows = loadFollows(username)
            runOnUiThread { recyclerView.adapter = FollowAdapter(this, follows) }
        }.start()
    }
}
