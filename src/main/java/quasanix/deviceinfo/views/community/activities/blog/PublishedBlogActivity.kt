/*
 * Lists a user's micro-blogs, newest first, with the username as toolbar title. username() is
 * open, so UserPublishedBlogActivity can point the same screen at another user; it is read once
 * for the title and again for the query, which a background thread runs before MBlogAdapter is
 * attached on the UI thread.
 */
package quasanix.deviceinfo.views.community.activities.blog

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.adapters.MBlogAdapter

/**
 * 当前用户发布的微博
 */
open class PublishedBlogActivity : BaseActivity() {

    open fun username(): String = AccountUtils.getUsername(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = username()
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
        val recyclerView = findViewById<RecyclerView>(R.id.recycle)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val username = username()
        Thread {
            // A failed query yields an empty list, so the screen shows no rows instead of an
            // error.
            val blogs = MBlogUtils.getBlogsByUsername(username)
            runOnUiThread { recyclerView.adapter = MBlogAdapter(this, blogs) }
        }.start()
    }
}
