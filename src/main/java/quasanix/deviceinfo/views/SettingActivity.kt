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

        val newFunctions = findViewById<SwitchCompat>(R.id.switch_new_functions)
        newFunctions.isChecked = AppPreferences.getShowHomeNewFunctions(this)
        newFunctions.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.setShowHomeNewFunctions(this, isChecked)
        }

        val favoriteFunctions = findViewById<SwitchCompat>(R.id.switch_favorite_functions)
        favoriteFunctions.isChecked = AppPreferences.getShowFavoriteFunctions(this)
        favoriteFunctions.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.setShowFavoriteFunctions(this, isChecked)
        }

        val recentlyBlogs = findViewById<SwitchCompat>(R.id.switch_recently_blogs)
        recentlyBlogs.isChecked = AppPreferences.getShowRecentlyBlogs(this)
        recentlyBlogs.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.setShowRecentlyBlogs(this, isChecked)
        }

        val recommendFunctions = findViewById<SwitchCompat>(R.id.switch_recommend_functions)
        recommendFunctions.isChecked = AppPreferences.getShowRecommendFunctions(this)
        recommendFunctions.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.setShowRecommendFunctions(this, isChecked)
        }

        DrawerHelper.setupActivityDrawerMenu(this, toolbar)
    }
}
