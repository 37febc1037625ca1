/*
 * Shows another user's profile, found by the "username" intent extra. onCreate binds the views and
 * then starts a worker thread. That thread fetches the user record, the follow and follower counts
 * and the published-blog count. One runOnUiThread block writes these into the views and loads the
 * avatar from Firebase Storage through Glide. The user field is written by that worker and read by
 * the published-count click handler, which opens that user's blog list.
 */
package quasanix.deviceinfo.views.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.activities.blog.UserPublishedBlogActivity
import quasanix.deviceinfo.views.community.models.User

class UserDetailActivity : BaseActivity() {
    var tag = "ProfileActivity"

    lateinit var emailTextView: TextView
    lateinit var usernameTextView: TextView
    lateinit var sexTextView: TextView
    lateinit var statusTextView: TextView
    lateinit var followTextView: TextView
    lateinit var followerTextView: TextView

    lateinit var imageView: ImageView
    lateinit var publishedButton: TextView
    lateinit var context: Context

    var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        // Keeps a reference to the activity itself so the Glide call and the Intent inside lambdas
        // have a Context to use.
        context = this

        emailTextView = findViewById(R.id.email)
        sexTextView = findViewById(R.id.sex)
        statusTextView = findViewById(R.id.status)
        usernameTextView = findViewById(R.id.username)
        imageView = findViewById(R.id.image)
        publishedButton = findViewById(R.id.publish)
        followTextView = findViewById(R.id.follow)
        followerTextView = findViewById(R.id.follower)

        // A missing extra still yields a string, because calling toString on null gives "null",
        // and that text is then looked up as a username.
        val username = intent.getStringExtra("username").toString()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "User detail"
        setSupportActionBar(toolbar)
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        try {
            // The four lookups run one after another on this worker, off the main thread, and
            // views are changed only inside runOnUiThread.
            Thread {
                user = AccountUtils.getUserByUsername(username)
                val followCount = MBlogUtils.getFollowCount(username)
                val followerCount = MBlogUtils.getFollowerCount(username)

                val allBlogsCountByUsername = MBlogUtils.getAllBlogsCountByUsername(username)

                runOnUiThread {
                    // The screen may have been closed while the lookup ran; Glide refuses a destroyed activity.
                    if (isDestroyed) return@runOnUiThread

                    usernameTextView.text = user!!.username

                    // The email view only ever gets this masked text, whatever address the fetched
                    // user holds.
                    emailTextView.text = "******"

                    sexTextView.text = user!!.sex

                    // A status of "0" shows "normal"; any other value, including an empty one,
                    // shows the other label.
                    if (user!!.status == "0") {
                        statusTextView.text = "normal"
                    } else {
                        statusTextView.text = "unmoral"
                    }

                    // Load the user's avatar from Firebase Storage
                    var storage = Firebase.storage
                    var storageRef = storage.reference
                    // user.image is used as a path relative to the Storage root; an unknown user has none.
                    if (user!!.image.isNotEmpty()) {
                        var imageRef = storageRef.child(user!!.image)

                        GlideApp.with(context).load(imageRef).into(imageView)
                    }

                    publishedButton.text = allBlogsCountByUsername.toString()
                    followTextView.text = followCount.toString()
                    followerTextView.text = followerCount.toString()
                }
            }.start()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // A tap before the worker has assigned user does nothing, which is why the listener can be
        // attached before the lookup finishes.
        publishedButton.setOnClickListener {
            if (user != null) {
                val intent = Intent(context, UserPublishedBlogActivity::class.java)
                intent.putExtra("username", user!!.username)
                startActivity(intent)
            }
        }
    }
}
