/*
 * Lets the user turn the home-page sections on and off. onCreate reads each stored flag from
 * AppPreferences and passes it, with the matching setter, to bindSwitch, which shows the value and
 * saves every later toggle straight away, so there is no separate save step.
 */
package quasanix.deviceinfo.views

import android.os.Bundle

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.helpers.DrawerHelper

/**
 * 设置：首页各个板块的显示开关，每个开关显示当前保存的值，切换后立即保存
 */
class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.t407)
        setSupportActionBar(toolbar)

        // Each call pairs a switch id with its getter and setter; another section needs just one
        // more call of this shape.
        bindSwitch(R.id.switch_new_functions, AppPreferences.getShowHomeNewFunctions(this)) {
            AppPreferences.setShowHomeNewFunctions(this, it)
        }
        bindSwitch(R.id.switch_favorite_functions, AppPreferences.getShowFavoriteFunctions(this)) {
            AppPreferences.setShowFavoriteFunctions(this, it)
        }
        bindSwitch(R.id.switch_recently_blogs, AppPreferences.getShowRecentlyBlogs(this)) {
            AppPreferences.setShowRecentlyBlogs(this, it)
        }
        bindSwitch(R.id.switch_recommend_functions, AppPreferences.getShowRecommendFunctions(this)) {
            AppPreferences.setShowRecommendFunctions(this, it)
        }

        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
    }

    /** Shows the stored value on the switch and stores each change. */
    private fun bindSwitch(id: Int, value: Boolean, save: (Boolean) -> Unit) {
        val switch = findViewById<SwitchCompat>(id)
        // isChecked is set before the listener is attached, so showing the stored value does not
        // trigger a save.
        switch.isChecked = value
        switch.setOnCheckedChangeListener { _, isChecked -> save(isChecked) }
    }
}
