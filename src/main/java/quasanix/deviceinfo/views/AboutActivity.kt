/*
 * Shows the app's label and version name, both read from PackageManager for this package, under a
 * toolbar titled from a string resource, then attaches the shared drawer menu to that toolbar.
 */
package quasanix.deviceinfo.views

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper

/**
 * 关于：应用名称和版本，均取自PackageManager
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.t408)
        setSupportActionBar(toolbar)

        // Flags 0 ask only for the basic package fields, which include versionName.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.app_name).text = packageManager.getApplicationLabel(applicationInfo)
        findViewById<TextView>(R.id.version).text = getString(R.string.core_about_version, packageInfo.versionName)

        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
    }
}
