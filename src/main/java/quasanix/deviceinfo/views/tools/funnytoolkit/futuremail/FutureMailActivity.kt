/*
 * Entry screen for the future-mail tool, with two buttons. One opens WriteFutureMailActivity and
 * the other opens FutureMailBoxActivity, each as a new activity on top of this one. It also titles
 * the toolbar, installs it as the action bar and attaches the drawer menu. A popup ad is requested
 * every time the activity is created.
 */
package quasanix.deviceinfo.views.tools.funnytoolkit.futuremail

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.views.BaseActivity

class FutureMailActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var writeFutureMailButton: Button
    private lateinit var mailBoxButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_future_mail)

        writeFutureMailButton = findViewById(R.id.write_future_mail)
        writeFutureMailButton.setOnClickListener {
            val intent = Intent(this, WriteFutureMailActivity::class.java)
            startActivity(intent)
        }

        mailBoxButton = findViewById(R.id.mail_box)
        mailBoxButton.setOnClickListener {
            val intent = Intent(this, FutureMailBoxActivity::class.java)
            startActivity(intent)
        }

        toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Future Mail"
        setSupportActionBar(toolbar)

        // Add the drawer to toolbar
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        // Called last, after the layout, listeners and drawer are set up.
        AdUtils.getInstance().showPopupAds(this)
    }
}
