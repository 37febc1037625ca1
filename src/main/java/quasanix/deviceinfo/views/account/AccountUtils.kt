/*
 * Account helpers that read the signed-in user's record, stored locally as a JSON string in
 * AppPreferences, and talk to Firebase Auth, Firestore and Storage for signup, login, duplicate
 * checks and blacklist lookups. The network methods block on Tasks.await, so they must be called
 * off the main thread. Signup runs in three steps: upload the avatar, add the Firestore user
 * document, then create the auth account, deleting the first two if the last step fails.
 * getBlackUsers fills GlobalVar.blackUsers, and checkBlackUserList reads only that cache, so the
 * list has to be loaded before checks mean anything.
 */
package quasanix.deviceinfo.views.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import org.json.JSONObject
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.helpers.EventHelper
import quasanix.deviceinfo.utils.EmailUtils
import quasanix.deviceinfo.utils.FileUtils
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.models.BlackUser
import quasanix.deviceinfo.views.community.models.User
import java.io.File
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.ExecutionException
import kotlin.random.asKotlinRandom

object AccountUtils {
    private const val TAG = "AccountUtils"
    /**
     * Holds the default FirebaseAuth instance, taken when the object is first accessed.
     */
    var auth: FirebaseAuth = Firebase.auth

    /**
     * 通过APP接口获取用户当前ID
     */
    fun getUserId(context: Context): String {
        // Throws JSONException when the stored string is empty, as it is after appUserLogout, or
        // lacks the key. Of the local readers, only getUsername catches this.
        val userDataJson = AppPreferences.getUserDataJson(context)
        val userData = JSONObject(userDataJson)
        return userData.getString("userId")
    }

    /**
     * 通过APP接口获取用户当前用户名
     */
    fun getUsername(context: Context): String {
        // Any parse failure is printed and turns into an empty string instead of propagating.
        try {
            val userDataJson = AppPreferences.getUserDataJson(context)
            val userData = JSONObject(userDataJson)
            return userData.getString("username")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 通过APP接口获取用户当前邮箱
     */
    fun getEmail(context: Context): String {
        val userDataJson = AppPreferences.getUserDataJson(context)
        val userData = JSONObject(userDataJson)
        return userData.getString("mail")
    }

    /**
     * 通过APP接口获取用户当前密码
     */
    fun getPassword(context: Context): String {
        val userDataJson = AppPreferences.getUserDataJson(context)
        val userData = JSONObject(userDataJson)
        return userData.getString("password")
    }

    /**
     * 通过APP接口获取用户当前头像
     */
    fun getUserAvatarPath(context: Context): String {
        val userDataJson = AppPreferences.getUserDataJson(context)
        val userData = JSONObject(userDataJson)
        return userData.getString("image")
    }

    @JvmStatic
    fun getAccountTempImage(context: Context, username: String, suffix: String): Bitmap? {
        // Reads "<username>.<suffix>" from the user temp directory; decodeFile gives null when the
        // file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(File(FileUtils.getUserTempPath(context), "$username.$suffix").path)
    }

    /**
     * 生成验证码并发送到指定邮箱
     * @return 验证码
     */
    @JvmStatic
    fun sendEmailVerificationCode(toEmail: String): String {
        var verificationCode = ""
        // Builds the code digit by digit from a SecureRandom source. Because it is a string,
        // leading zeros stay, so a result such as "048193" keeps all six characters.
        val random = SecureRandom().asKotlinRandom()
        for (i in 1..6) {
            val x = (0..9).random(random)
            verificationCode += x.toString()
        }
        // The mail is sent before returning; the caller keeps the returned code to compare with
        // what the user types.
        EmailUtils.sendMail(toEmail, verificationCode)
        return verificationCode
    }

    /**
     * 判断用户是否已经登录Firebase
     */
    fun isFirebaseUserLogin(): Boolean {
        return Firebase.auth.currentUser != null
    }

    /**
     * 提交注册信息到云端
     * @param username 用户名称
     * @param password 用户密码
     * @param email 用户邮箱
     * @param sex 用户性别
     * @param imageFile 用户头像
     */
    fun submitSignup(
        username: String, password: String, email: String, sex: String, imageFile: File
    ): Boolean {
        Log.i(TAG, "开始注册流程")
        val storageRef = Firebase.storage.reference
        val mStore = Firebase.firestore

        Log.i(TAG, "开始上传头像")
        // The current time in milliseconds names the upload, so a value such as 1234567 gives
        // "/avatars/1234567.jpg".
        val imageName = System.currentTimeMillis().toString()
        val imageStorageRef = storageRef.child("/avatars/$imageName.jpg")
        Log.d(TAG, "头像上传文件名称: ${imageFile.name}")
        val uploadTaskSnapshot = Tasks.await(imageStorageRef.putFile(Uri.fromFile(imageFile)))
        // The storage path, not a download URL, is what goes into the "image" field below; it is
        // null if the metadata is missing.
        val imagePath = uploadTaskSnapshot.metadata?.path
        Log.i(TAG, "头像上传成功,$imagePath")
        Log.i(TAG, "开始上传用户注册数据")
        val signupTime = Timestamp(Date(System.currentTimeMillis()))
        val accountInfo = hashMapOf(
            "username" to username,
            "mail" to email,
            "sex" to sex,
            "status" to "0",
            "signupTime" to signupTime,
            "image" to imagePath
        )
        val mUsers = mStore.collection("users")
        // A failed add makes Tasks.await throw ExecutionException, which leaves this method
        // uncaught; nothing has been rolled back at that point.
        val addAccountTask = Tasks.await(mUsers.add(accountInfo))
        val documentatId = addAccountTask.id
        if (StringUtils.isEmpty(documentatId)) {
            Log.w(TAG, "用户数据添加失败")
            return false
        }
        Log.i(TAG, "用户注册数据上传成功")

        Log.i(TAG, "开始注册firebase账号")
        // Creation errors, such as an email already registered in Auth, are turned into null so
        // that the rollback below runs.
        val regSnapshot = try {
            Tasks.await(Firebase.auth.createUserWithEmailAndPassword(email, password))
        } catch (e: ExecutionException) {
            null
        }
        if (regSnapshot?.user == null) {
            Log.w(TAG, "firebase用户数据添加失败")
            // Removes the Firestore document first, then the uploaded avatar, before reporting
            // failure.
            Tasks.await(mUsers.document(documentatId).delete())
            Tasks.await(imageStorageRef.delete())
            return false
        }
        Log.i(TAG, "firebase用户数据添加成功")
        return true
    }

    /**
     * 检查用户名是否已经存在
     * @return true 存在
     * @return false 不存在
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun checkUsernameExists(username: String): Boolean {
        val mStore = Firebase.firestore

        val mUser = mStore.collection("users")
        // Matches the exact username string; the first returned document is enough to answer true.
        // Query errors propagate as the declared exceptions.
        val snapshot = Tasks.await(mUser.whereEqualTo("username", username).get())
        if (!snapshot.isEmpty) {
            for (doc in snapshot) {
                Log.i(TAG, "用户已存在 : ${doc.id}")
                return true
            }
        }
        return false
    }

    /**
     * 检查邮箱是否已经存在
     * @return true 存在
     * @return false 不存在
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun checkEmailExists(mail: String): Boolean {
        val mStore = Firebase.firestore

        val mUser = mStore.collection("users")
        // Same exact-match check as for usernames, on the "mail" field.
        val snapshot = Tasks.await(mUser.whereEqualTo("mail", mail).get())
        if (!snapshot.isEmpty) {
            for (doc in snapshot) {
                Log.i(TAG, "邮箱已存在 : ${doc.id}")
                return true
            }
        }
        return false
    }

    /**
     * 登录用户Firebase
     */
    fun firebaseUserLogin(email: String, password: String): Boolean {
        try {
            Log.i(TAG, "开始登陆firebase")
            // If any Firebase user is already signed in, no sign-in happens and true is returned,
            // whichever email that user has.
            if (!isFirebaseUserLogin()) {
                val authResult = Tasks.await(Firebase.auth.signInWithEmailAndPassword(email, password))
                if (authResult.user != null) {
                    Log.i(TAG, "firebase 用户登录成功")
                    return true
                }
                Log.w(TAG, "firebase 用户登陆失败")
                return false
            }
            Log.i(TAG, "firebase 用户已经登陆")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * 登出firebase用户
     */
    fun firebaseUserLogout() {
        Log.i(TAG, "firebase 用户退出")
        Firebase.auth.signOut()
    }

    /**
     * 登出APP用户
     */
    fun appUserLogout(context: Context) {
        Log.i(TAG, "APP 用户退出")
        // Only the local record is cleared; the Firebase session stays until firebaseUserLogout is
        // called.
        AppPreferences.setUserDataJson(context, "")
    }

    /**
     * 判断用户是否已经登录APP并且登录firebase
     */
    fun isUserLogin(context: Context): Boolean {
        // Both the local flag and a Firebase user are required; either one alone gives false.
        return AppPreferences.isUserLogined(context) && isFirebaseUserLogin()
    }

    /**
     * 获取黑名单
     */
    fun getBlackUsers():ArrayList<BlackUser>{
        Log.i(TAG, "系统级获取黑名单")
        val list = ArrayList<BlackUser>()
        try {
            val mStore = Firebase.firestore
            // Reads the whole collection and maps each document to a BlackUser.
            val blackUsers = Tasks.await(mStore.collection("blackUsers").get())
            for (doc in blackUsers) {
                val user = doc.toObject<BlackUser>()
                list.add(user)
                Log.i(TAG, "黑名单用户 : ${user.username}")
            }
            // The cache is replaced only on success. On failure it keeps its previous contents,
            // the method returns an empty list and a network error event is sent.
            GlobalVar.blackUsers = list
            return list
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return list
    }

    /**
     * 通过用户名获取用户信息
     * @param username 用户名
     */
    fun getUserByUsername(username: String):User{
        var user = User()
        try {
            // When several documents match, the loop keeps the last one. With no match or on
            // error, the default User() is returned.
            var usersDoc = Tasks.await(Firebase.firestore.collection("users").whereEqualTo("username", username).get())
            for (doc in usersDoc) {
                user = doc.toObject<User>()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            EventHelper.sendNetworkErrorEvent()
        }
        return user
    }

    /**
     * 检查用户是否在黑名单
     * @param username 用户名
     * @return true 在黑名单
     * @return false 不在黑名单
     */
    fun checkBlackUserList(username: String): Boolean{
        // No network access happens here; an empty cache always gives false.
        val list = GlobalVar.blackUsers
        // forEach is inline, so the return inside the lambda leaves checkBlackUserList itself at
        // the first match.
        list.forEach { user->
            if (user.username == username) return true
        }
        return false
    }
}
