/*
 * Sets up a screen with a toolbar, the shared drawer menu and a two-tab pager. The "Basic" tab
 * holds ColorPickerFragment and the "Picture" tab holds PicturePickerFragment. Popup ads are
 * requested once everything is wired.
 */
package quasanix.deviceinfo.views.tools.imagetoolkit.colorpick

import android.content.Context
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems

import quasanix.deviceinfo.R
import quasanix.deviceinfo.helpers.DrawerHelper
import quasanix.deviceinfo.utils.AdUtils
import quasanix.deviceinfo.views.BaseActivity

class ColorPickActivity : BaseActivity() {

    private var context: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_pick)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(getString(R.string.t450))
        setSupportActionBar(toolbar)

        context = this
        DrawerHelper.setupActivityDrawerMenu(this, toolbar)

        // Tabs keep the order they are added in: page 0 is the color wheel and page 1 is the
        // picture picker.
        val pages = FragmentPagerItems.with(this)
                .add("Basic", ColorPickerFragment::class.java)
                .add("Picture", PicturePickerFragment::class.java)
                .create()

        val adapter = FragmentPagerItemAdapter(
                supportFragmentManager,
                pages)

        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        // The adapter is set before the tab layout is linked, because SmartTabLayout builds its
        // tabs from the pager's adapter when setViewPager is called.
        viewPager.adapter = adapter

        val viewPagerTab = findViewById<SmartTabLayout>(R.id.viewpagertab)
        viewPagerTab.setViewPager(viewPager)

        AdUtils.getInstance().showPopupAds(this)
    }
}
