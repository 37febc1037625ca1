/*
 * Lets a user sign in by username: the two text fields copy their contents into the username and
 * password properties, and the login button looks the username up through FirebaseUtils, then
 * signs in with the e-mail stored on the matching record. On success, the record's profile fields,
 * the login time, a seven-day expiry and the entered password are written as one JSON string to
 * AppPreferences. The avatar is then downloaded to a per-user temp file, a background thread runs
 * the account login and fetches unread replies, and the activity finishes. The sign-up button
 * opens SignupActivity, and a privacy dialog is shown on create until the user agrees.
 */
package quasanix.deviceinfo.views.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage

import java.io.File

import org.json.JSONObject

import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.utils.DialogUtils
import quasanix.deviceinfo.utils.FirebaseUtils
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.community.MBlogUtils

class LoginActivity : BaseActivity() {
    var TAG = "LoginActivity"
    /**
     * The click handler reads username and password rather than the views, and only the watchers'
     * afterTextChanged updates them, so they hold whatever the fields showed last.
     */
    var username = ""
    var password = ""
    lateinit var usernameEditText: EditText
    lateinit var passwordEditText: EditText
    lateinit var loginButton: Button
    lateinit var signupButton: Button
    lateinit var context: Context
    var tag = "LoginActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        context = this
        usernameEditText = findViewById(R.id.username)
        passwordEditText = findViewById(R.id.password)
        loginButton = findViewById(R.id.login)
        signupButton = findViewById(R.id.signup)
        usernameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                username = s.toString();
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                password = s.toString();
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // The empty check runs before any network call. Otherwise the lookup runs with a success
        // callback that gets the query result and a failure callback that shows a network error.
        loginButton.setOnClickListener {
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                Toast.makeText(context, "username or password is empty", Toast.LENGTH_SHORT).show()
            } else {
                Log.i(TAG, "开始登陆，${username}")
                FirebaseUtils.getInstance()
                    .getUserByUsername(username,
                        {
                            // An empty query result means no record has that username. Each
                            // returned document starts its own sign-in attempt, using that
                            // document's "mail" field as the e-mail and the typed password.
                            if (it.isEmpty) {
                                Toast.makeText(context, "user does not exist", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                for (document in it) {
                                    Log.i(TAG, "${document.id} => ${document.get("username")}")
                                    Firebase.auth.signInWithEmailAndPassword(document.get("mail").toString(), password)
                                        .addOnCompleteListener { signIn -> if (signIn.isSuccessful) {
                                        Toast.makeText(
                                            context,
                                            "login success",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        var json =  JSONObject()
                                        json.put("image",document.get("image"))

                                        json.put("mail",document.get("mail"))
                                        json.put("sex",document.get("sex"))
                                        json.put("status",document.get("status"))
                                        json.put("username",document.get("username"))
                                        // The expiry is stored as a duration in milliseconds, not
                                        // as an absolute time: 7*24*60*60*1000 = 604,800,000. The
                                        // wall-clock loginTime is recorded beside it.
                                        json.put("expirationTime",7 * 24 * 60 * 60 * 1000)
                                        json.put("loginTime",System.currentTimeMillis())
                                        json.put("userId",document.id)
                                        json.put("password",password)
                                        var storageRef = Firebase.storage.reference
                                        var image = document.get("image")
                                        // The suffix is the text after the last dot in the image
                                        // path, so "a/b.png" gives "png", and a path with no dot
                                        // yields the whole string.
                                        var name = image.toString().split(".").last()
                                        json.put("imageSuffix",name)
                                        // The local file is named from the typed username plus
                                        // that suffix, inside FileUtils.getUserTempPath. getFile
                                        // writes the downloaded object there asynchronously, and
                                        // its result only triggers a log line.
                                        var localImage = File(FileUtils.getUserTempPath(context),"${username}.${name}")
                                        //下载图像
                                        var task = storageRef.child(image.toString()).getFile( localImage)
                                        task.addOnSuccessListener {
                                            Log.i(TAG, "头像已经保存到本地文件夹：${localImage.path}")
                                        }.addOnFailureListener {
                                        }
                                        // The JSON is saved as soon as the download has started,
                                        // without waiting for it to complete.
                                        AppPreferences.setUserDataJson(context,json.toString())
                                        // The thread runs AccountUtils.firebaseUserLogin and then
                                        // MBlogUtils.getAllUserUnreadReplys in that order, off the
                                        // main thread, and it can still be running after finish()
                                        // closes the activity.
                                        Thread{
                                            AccountUtils.firebaseUserLogin(document.get("mail").toString(),password)
                                            //拉取未读通知
                                            MBlogUtils.getAllUserUnreadReplys(context)
                                        }.start()
                                        finish()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            "incorrect password",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } }
                                }
                            }
                        },
                        {
                            Log.w(TAG, "Error getting documents: ", it)
                            Toast.makeText(context, "network error", Toast.LENGTH_SHORT).show()
                        })
            }
        }
        signupButton.setOnClickListener {
            startActivity(Intent(context, SignupActivity::class.java))
        }
        // The dialog appears on each create until agreement is stored. Agreeing saves true and
        // dismisses it, while refusing dismisses it and closes the login screen.
        if (AppPreferences.getAccountPrivacyIsAgree(context) == false) {
            DialogUtils.showPrivacyAgreement(
                context,
                "Account privacy rights",
                {
                    Log.i(tag, "用户同意隐私权")
                    AppPreferences.setAccountPrivacyIsAgree(this, true)
                    it.dismiss()
                },
                {
                    Log.i(tag, "用户不同意隐私权")
                    it.dismiss()
                    finish()
                }
            )
        }
    }
}
