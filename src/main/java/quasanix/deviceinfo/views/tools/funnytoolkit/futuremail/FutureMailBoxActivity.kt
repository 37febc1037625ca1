/*
 * Mailbox screen that fetches future mails ordered by time on a background thread through
 * ArticleUtils. It passes the stored lastVisible snapshot in and keeps the snapshot returned with
 * the list. On the UI thread it then attaches a FutureMailAdapter and a vertical
 * LinearLayoutManager.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.futuremail

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.QueryDocumentSnapshot
import quasanix.deviceinfo.R
import quasanix.deviceinfo.views.BaseActivity
import quasanix.deviceinfo.views.community.ArticleUtils

class FutureMailBoxActivity : BaseActivity(){
    private lateinit var recyclerView: RecyclerView
    /**
     * Query cursor for ArticleUtils; null on the first load and replaced by the snapshot returned
     * with each page.
     */
    private var lastVisible: QueryDocumentSnapshot? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_future_mail_mail_box)
        recyclerView = findViewById(R.id.recycle)

        // The Firestore query runs off the main thread, and only the view changes are posted back
        // with runOnUiThread.
        val thread = Thread {
            val pair = ArticleUtils.getAllFutureMailOrderByTime(this.lastVisible)
            val list = pair.first
            lastVisible = pair.second
            val futureMailAdapter = FutureMailAdapter(this, list)
            runOnUiThread {
                recyclerView.adapter = futureMailAdapter
                recyclerView.layoutManager = LinearLayoutManager(this)
            }
        }
        thread.start()
    }
}
