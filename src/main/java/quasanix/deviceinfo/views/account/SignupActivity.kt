/*
 * Sign-up screen: the user picks an avatar, requests an emailed verification code and submits
 * username, password, email, sex and avatar. The sent code is held in verificationCode and the
 * image in avatarFile; the submit button checks both locally, then a background thread asks
 * AccountUtils whether the username or email is taken before submitting, and the activity closes
 * only on success.
 */
package quasanix.deviceinfo.views.account

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import quasanix.deviceinfo.R
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.BaseActivity
import java.io.File

class SignupActivity : BaseActivity() {
    private val TAG = "SignupActivity"
    lateinit var context: Context
    /**
     * Empty until a code is sent; an empty value always fails the code check, so a code must be
     * requested before signing up.
     */
    private var verificationCode = ""
    private var avatarFile: File? = null

    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The picked content is copied into a fixed file in the user temp folder, so picking
            // again overwrites the earlier copy; use closes both streams after the copy.
            val file = File(FileUtils.getUserTempPath(this), "signup_avatar.jpg")
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            avatarFile = file
            findViewById<ImageView>(R.id.avatar).setImageBitmap(BitmapFactory.decodeFile(file.path))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        context = this
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Sign up"
        setSupportActionBar(toolbar)
        val usernameEdit = findViewById<EditText>(R.id.username)
        val passwordEdit = findViewById<EditText>(R.id.password)
        val emailEdit = findViewById<EditText>(R.id.email)
        val codeEdit = findViewById<EditText>(R.id.code)

        findViewById<ImageView>(R.id.avatar).setOnClickListener { pickAvatar.launch("image/*") }
        findViewById<Button>(R.id.send_code).setOnClickListener {
            val email = emailEdit.text.toString()
            if (StringUtils.isEmpty(email)) {
                Toast.makeText(context, "email is empty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The AccountUtils calls return their results directly, so they run on a worker thread
            // and the toast is posted back with runOnUiThread.
            Thread {
                // A code is sent only when the email is not yet registered; the returned code is
                // stored for the comparison at submit.
                val message = if (AccountUtils.checkEmailExists(email)) "email already exists" else {
                    verificationCode = AccountUtils.sendEmailVerificationCode(email)
                    "verification code sent"
                }
                runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
            }.start()
        }
        findViewById<Button>(R.id.signup).setOnClickListener {
            val username = usernameEdit.text.toString()
            val password = passwordEdit.text.toString()
            val email = emailEdit.text.toString()
            val sex = if (findViewById<RadioButton>(R.id.sex_female).isChecked) "female" else "male"
            val avatar = avatarFile
            // Checks run in order and only the first failure is shown, e.g. blank fields together
            // with a wrong code report just "please fill in all fields".
            val error = when {
                StringUtils.isEmpty(username) || StringUtils.isEmpty(password) || StringUtils.isEmpty(email) -> "please fill in all fields"
                StringUtils.isEmpty(verificationCode) || codeEdit.text.toString() != verificationCode -> "incorrect verification code"
                avatar == null -> "please choose an avatar"
                else -> null
            }
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Thread {
                val message = when {
                    AccountUtils.checkUsernameExists(username) -> "username already exists"
                    AccountUtils.checkEmailExists(email) -> "email already exists"
                    // Username and email are checked again right before submitting; the when stops
                    // at the first true branch, so submitSignup runs only when both are free.
                    // avatar!! cannot throw, since the null case returned earlier.
                    AccountUtils.submitSignup(username, password, email, sex, avatar!!) -> "signup success"
                    else -> "signup failure"
                }
                runOnUiThread {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    // The activity finishes only when the message equals the success text exactly,
                    // so that string ties the two blocks together.
                    if (message == "signup success") finish()
                }
            }.start()
        }
    }
}
