/*
 * Reads the Firestore "users" and "settings" collections through one Firestore handle, held by a
 * single lazily created instance. Each query runs asynchronously: getAllUsers only logs every user
 * document's id and data, while the other two pass the result snapshot or the exception to the
 * caller's callbacks once the task completes, so callers must handle results there rather than
 * right after the call returns.
 */
package quasanix.deviceinfo.utils

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class FirebaseUtils {
    val tag: String = "FirebaseUtils"
    val db: FirebaseFirestore = Firebase.firestore

    fun getAllUsers() {
        Log.d(tag, "开始获取所有用户信息")
        db.collection("users")
            .get()
            .addOnSuccessListener { result ->
                for (document in result) {
                    Log.d(tag, "${document.id} => ${document.data}")
                }
            }
            .addOnFailureListener { exception ->
                Log.w(tag, "Error getting documents.", exception)
            }
    }

    /**
     * Matches the "username" field exactly; when no user matches, onSuccess still runs, with an
     * empty snapshot.
     */
    fun getUserByUsername(username: String, onSuccess: (QuerySnapshot) -> Unit, onFailure: (Exception) -> Unit){
        db.collection("users")
            .whereEqualTo("username", username)
            .get()
            .addOnSuccessListener { documents ->
                onSuccess(documents)
            }
            .addOnFailureListener { e ->
                onFailure(e)
            }
    }

    fun getSettings(onSuccess: (QuerySnapshot) -> Unit, onFailure: (Exception) -> Unit){
        Log.i("FirebaseUtils", "开始获取后台配置")
        db.collection("settings")
            .get()
            .addOnSuccessListener { documents ->
                onSuccess(documents)
            }
            .addOnFailureListener { e ->
                onFailure(e)
            }
    }

    companion object {
        val instance: FirebaseUtils by lazy(mode = LazyThreadSafetyMode.NONE) {
            FirebaseUtils()
        }
        @JvmName("instanceForCallers") fun getInstance(): FirebaseUtils = instance
    }
}
