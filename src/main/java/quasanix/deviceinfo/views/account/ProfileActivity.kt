/*
 * Shows the signed-in user's profile, read from a JSON string kept in AppPreferences, and gets the
 * avatar from a locally cached bitmap or else from Firebase Storage through Glide. onCreate binds
 * every view first, then fills them inside one try block. If a key is missing or the JSON is
 * malformed, the stored user JSON is cleared and the screen closes. Click handlers open the
 * published-blog, follow and follower screens, or log out. A background thread then fetches the
 * blog and follow counts and posts them back on the UI thread.
 */
package quasanix.deviceinfo.views.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage

import java.text.SimpleDateFormat

import org.json.JSONObject

import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.activities.FollowActivity
import quasanix.deviceinfo.views.community.activities.FollowerActivity
import quasanix.deviceinfo.views.community.activities.blog.PublishedBlogActivity

class ProfileActivity : BaseActivity() {
    var tag = "ProfileActivity"
    /**
     * Set to this activity in onCreate; used by the click listeners, the worker thread and the
     * AccountUtils calls.
     */
    lateinit var context: Context
    lateinit var emailTextView: TextView
    lateinit var sexTextView: TextView
    lateinit var statusTextView: TextView
    lateinit var lastLoginTextView: TextView
    lateinit var usernameTextView: TextView
    lateinit var logoutButton: Button
    lateinit var publishedButton: TextView
    lateinit var followTextView: TextView
    lateinit var followerTextView: TextView
    lateinit var imageView: ImageView
    lateinit var firebaseStatusImageView: ImageView
    lateinit var canPostImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        context = this

        emailTextView = findViewById(R.id.email)
        sexTextView = findViewById(R.id.sex)
        statusTextView = findViewById(R.id.status)
        lastLoginTextView = findViewById(R.id.loginTime)
        usernameTextView = findViewById(R.id.username)
        logoutButton = findViewById(R.id.logout)
        imageView = findViewById(R.id.image)
        publishedButton = findViewById(R.id.publish)
        followTextView = findViewById(R.id.follow)
        followerTextView = findViewById(R.id.follower)
        canPostImageView = findViewById(R.id.can_post)
        firebaseStatusImageView = findViewById(R.id.firebase_status)

        var userDataJson = AppPreferences.getUserDataJson(context)
        if (userDataJson != null) {
            // Logs a separate parsed copy with "password" removed, so userData below still holds
            // the full object.
            Log.d(tag, JSONObject(userDataJson).apply { remove("password") }.toString())
        }
        var userData = JSONObject(userDataJson)
        try {
            usernameTextView.text = userData.getString("username")
            emailTextView.text = userData.getString("mail")
            sexTextView.text = userData.getString("sex")
            // Only the exact string "0" is shown as normal; any other status value shows the other
            // label.
            if (userData.getString("status") == "0") {
                statusTextView.text = "normal"
            } else {
                statusTextView.text = "unmoral"
            }

            var image = userData.getString("image")
            // The avatar is loaded only when the stored image path is non-empty. A cached bitmap
            // keyed by username and imageSuffix is tried first, and the Storage path is fetched
            // only when that returns null.
            if (StringUtils.isEmpty(image) == false) {
                var tempImage = AccountUtils.getAccountTempImage(
                    context, userData.getString("username"),
                    userData.getString("imageSuffix")
                )

                if (tempImage != null) {
                    imageView.setImageBitmap(tempImage)
                } else {
                    var storage = Firebase.storage
                    var storageRef = storage.reference
                    var pathReference = storageRef.child(image)
                    GlideApp.with(context)
                        .load(pathReference)
                        .into(imageView)
                }
            }
            // loginTime is taken as epoch milliseconds; see longToDateStr.
            lastLoginTextView.text = longToDateStr(userData.getLong("loginTime"))

            // to judge the user is permit to post
            if (Firebase.auth.currentUser != null) {
                // The non-null check just above makes !! safe here; with no Firebase user, the
                // can-post icon keeps its layout default.
                if (Firebase.auth.currentUser!!.isEmailVerified) {
                    canPostImageView.setImageResource(R.drawable.enable)
                } else {
                    canPostImageView.setImageResource(R.drawable.disable)
                }
            }
            // There is no else branch, so the status icon is only ever switched to enabled.
            if (Firebase.auth.currentUser != null) {
                firebaseStatusImageView.setImageResource(R.drawable.enable)
            }
        } catch (e: Exception) {
            e.printStackTrace()

            // getString and getLong throw on missing keys, so any incomplete user record ends
            // here: the stored JSON is overwritten with an empty string and the activity finishes.
            AppPreferences.setUserDataJson(context, "")
            finish()
        }

        logoutButton.setOnClickListener {
            // Clears both the app login and the Firebase session before closing the profile.
            AccountUtils.appUserLogout(context)
            AccountUtils.firebaseUserLogout()
            Toast.makeText(context, "You have logged out", Toast.LENGTH_SHORT).show()
            finish()
        }

        publishedButton.setOnClickListener {
            var intent = Intent(context, PublishedBlogActivity::class.java)
            startActivity(intent)
        }

        followTextView.setOnClickListener {
            var intent = Intent(context, FollowActivity::class.java)
            startActivity(intent)
        }

        followerTextView.setOnClickListener {
            var intent = Intent(context, FollowerActivity::class.java)
            startActivity(intent)
        }

        // The count lookups run off the main thread; each call reads the username again from
        // AccountUtils.
        Thread(Runnable {
            var count = MBlogUtils.getAllBlogsCountByUsername(
                AccountUtils.getUsername(
                    context
                )
            )
            var followCount = MBlogUtils.getFollowerCount(
                AccountUtils.getUsername(
                    context
                )
            )
            var followingCount = MBlogUtils.getFollowCount(
                AccountUtils.getUsername(
                    context
                )
            )
            // Views must be touched on the main thread. getFollowerCount's result goes to the
            // follower view and getFollowCount's to the follow view.
            runOnUiThread {
                publishedButton.text = count.toString()
                followTextView.text = followingCount.toString()
                followerTextView.text = followCount.toString()
            }
        }).start()
    }

    /**
     * DateFormat.format accepts a Long as epoch milliseconds and uses the device's default time
     * zone. For example, 0 in a UTC zone gives "1970-01-01 00:00:00". A new formatter is built on
     * each call.
     */
    fun longToDateStr(time: Long): String {
        var format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(time)
    }
}
