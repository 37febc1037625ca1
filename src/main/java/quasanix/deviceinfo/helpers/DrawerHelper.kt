/*
 * Builds the side navigation drawer for an activity. It first decides the profile shown in the
 * header from the stored login state and the user JSON, wraps that profile in an account header,
 * and then attaches the header to a drawer bound to the given toolbar. Menu entries are appended
 * in a fixed order, so the order of the addItem calls below is the order the user sees. Each entry
 * starts one activity, and most tool entries share ToolKitActivity with a different "type" extra.
 * The header and profile are kept in public fields of this singleton, so every call replaces what
 * the previous call stored.
 */
package quasanix.deviceinfo.helpers

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.appcompat.widget.Toolbar

import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem

import org.json.JSONObject

import quasanix.deviceinfo.Global
import quasanix.deviceinfo.R
import quasanix.deviceinfo.db.preferences.AppPreferences
import quasanix.deviceinfo.utils.StringUtils
import quasanix.deviceinfo.views.AboutActivity
import quasanix.deviceinfo.views.HomeActivity
import quasanix.deviceinfo.views.SettingActivity
import quasanix.deviceinfo.views.account.AccountUtils
import quasanix.deviceinfo.views.account.LoginActivity
import quasanix.deviceinfo.views.pro.ProActivity
import quasanix.deviceinfo.views.tools.ToolKitActivity
import quasanix.deviceinfo.views.tools.filetransfer.FileTransferActivity
import quasanix.deviceinfo.views.tools.qrscan.QRActivity

object DrawerHelper {

    private const val TAG = "DrawerHelper"

    /**
     * Set to the header built by the most recent setupActivityDrawerMenu call. It stays null until
     * the first call and then refers to whichever activity built its drawer last.
     */
    var headerResult: AccountHeader? = null
    /**
     * The profile entry placed in headerResult. It is replaced on every setup call, together with
     * the header.
     */
    var profileDrawerItem: ProfileDrawerItem? = null

    @JvmStatic
    fun setupActivityDrawerMenu(context: Activity, toolbar: Toolbar?) {
        Log.i(TAG, "生成菜单")

        // These vals have no initializer. Each branch of the if below assigns every one of them
        // exactly once, which Kotlin requires before they can be read.
        val username: String
        val mail: String
        val image: String
        val imageSuffix: String

        // JSONObject throws JSONException on text that is not valid JSON, and getString throws
        // when a key is absent. A logged-in user's stored data therefore needs all four keys:
        // username, mail, image and imageSuffix.
        if (AppPreferences.isUserLogined(context)) {
            val userDataJson = AppPreferences.getUserDataJson(context)
            val jsonObject = JSONObject(userDataJson)
            username = jsonObject.getString("username")
            mail = jsonObject.getString("mail")
            image = jsonObject.getString("image")
            imageSuffix = jsonObject.getString("imageSuffix")
        } else {
            // The logged-out branch sets image to empty, so the check further down falls back to
            // the bundled app icon.
            username = "Anonymous"
            mail = "N/A"
            image = ""
            imageSuffix = ""
        }

        profileDrawerItem = ProfileDrawerItem()
            .withName(username)
            .withTextColorRes(R.color.md_white_1000)
            .withEmail(mail)
            .withTextColorRes(R.color.md_white_1000)
        // Only whether image is empty is checked here. When it is not empty, the icon is whatever
        // AccountUtils returns for the username and imageSuffix; the value of image itself is not
        // passed on.
        if (StringUtils.isEmpty(image)) {
            profileDrawerItem?.withIcon(context.resources.getDrawable(R.drawable.icon))
        } else {
            profileDrawerItem?.withIcon(AccountUtils.getAccountTempImage(context, username, imageSuffix))
        }

        // 头部
        headerResult = AccountHeaderBuilder()
            .withActivity(context)
            .withTranslucentStatusBar(true)
            .withHeaderBackground(R.drawable.drawer_head_bg)
            .addProfiles(profileDrawerItem!!)
            .withOnAccountHeaderSelectionViewClickListener { _, _ -> if (!AppPreferences.isUserLogined(context)) context.startActivity(Intent(context, LoginActivity::class.java)); false }
            .withOnAccountHeaderListener { _, _, _ ->
                false
            }
            .build()

        // 菜单
        val drawer = DrawerBuilder().withAccountHeader(headerResult!!)
            .withActivity(context)
            .withTranslucentStatusBar(false)
            .withToolbar(toolbar!!)
            .withSelectedItem(-1)
            .build()

        // 首页
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t396))
                .withIcon(R.drawable.menu_home).withOnDrawerItemClickListener { _, _, _ ->
                    context.startActivity(Intent(context, HomeActivity::class.java))
                    // Returning true reports the click as handled to the drawer library. The same
                    // value is returned by every entry below.
                    true
                }
        )
        // 文件传输
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t398))
                .withIcon(R.drawable.menu_file_transfer).withOnDrawerItemClickListener { _, _, _ ->
                    context.startActivity(Intent(context, FileTransferActivity::class.java))
                    // The file transfer entry is the last entry before the first divider.
                    true
                }
        )
        // 分割线
        drawer.addItem(DividerDrawerItem())
        // 传感器测试
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t399))
                .withIcon(R.drawable.menu_sensor).withOnDrawerItemClickListener { _, _, _ ->
                    val intent = Intent(context, ToolKitActivity::class.java)
                    // The constant stored under the "type" key is the only thing that differs
                    // between the eight entries that open ToolKitActivity: sensor, image, general,
                    // finance, funny, developer, AI and favorite.
                    intent.putExtra("type", Global.TOOL_KIT_TYPE_SENSOR_TEST)
                    // The intent is started from the Activity itself, so no FLAG_ACTIVITY_NEW_TASK
                    // is needed.
                    context.startActivity(intent)
                    true
                }
        )
        // 图片类
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t400))
                .withIcon(R.drawable.menu_picture).withOnDrawerItemClickListener { _, _, _ ->
                    val intent = Intent(context, ToolKitActivity::class.java)
                    // Uses the same "type" key as the sensor entry, with the image constant.
                    intent.putExtra("type", Global.TOOL_KIT_TYPE_IMAGE)
                    context.startActivity(intent)
                    true
                }
        )
        // 通用工具
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t401))
                .withIcon(R.drawable.menu_tools).withOnDrawerItemClickListener { _, _, _ ->
                    val intent = Intent(context, ToolKitActivity::class.java)
                    // The general tools entry and the finance entry that follows both use the
                    // menu_tools icon.
                    intent.putExtra("type", Global.TOOL_KIT_TYPE_GENERAL)
                    context.startActivity(intent)
                    true
                }
        )

        // 理财工具
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t505))
                .withIcon(R.drawable.menu_tools).withOnDrawerItemClickListener { _, _, _ ->
                    val intent = Intent(context, ToolKitActivity::class.java)
                    // Unlike its neighbours, this constant has the TOOL_ prefix rather than
                    // TOOL_KIT_, but it goes under the same "type" key.
                    intent.putExtra("type", Global.TOOL_FINANCE)
                    context.startActivity(intent)
                    true
                }
        )
        // 趣味测试
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t402))
                .withIcon(R.drawable.menu_interesting).withOnDrawerItemClickListener { _, _, _ ->
                    val intent = Intent(context, ToolKitActivity::class.java)
                    // Opens ToolKitActivity with the funny-tools type.
                    intent.putExtra("type", Global.TOOL_KIT_TYPE_FUNNY)
                    context.startActivity(intent)
                    true
                }
        )
        // 开发者工具
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t403))
                .withIcon(R.drawable.code_menu).withOnDrawerItemClickListener { _, _, _ ->
                    val intent = Intent(context, ToolKitActivity::class.java)
                    // Opens ToolKitActivity with the developer type and the code_menu icon.
                    intent.putExtra("type", Global.TOOL_KIT_DEVELOPER)
                    context.startActivity(intent)
                    true
                }
        )
        // AI
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t404))
                .withIcon(R.drawable.menu_ai).withOnDrawerItemClickListener { _, _, _ ->
                    val intent = Intent(context, ToolKitActivity::class.java)
                    // Opens ToolKitActivity with the AI type.
                    intent.putExtra("type", Global.TOOL_KIT_AI)
                    context.startActivity(intent)
                    true
                }
        )
        // 我的收藏
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t405))
                .withIcon(R.drawable.menu_favorite).withOnDrawerItemClickListener { _, _, _ ->
                    val intent = Intent(context, ToolKitActivity::class.java)
                    // Favorites are also served by ToolKitActivity, chosen by their own type
                    // constant rather than by a separate activity.
                    intent.putExtra("type", Global.TOOL_KIT_FAVORITE)
                    context.startActivity(intent)
                    true
                }
        )
        // 二维码
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t406))
                .withIcon(R.drawable.menu_qr).withOnDrawerItemClickListener { _, _, _ ->
                    context.startActivity(Intent(context, QRActivity::class.java))
                    // The QR entry opens QRActivity directly and is the last entry before the
                    // second divider.
                    true
                }
        )
        // The second divider separates the tool entries from the settings, about and pro entries.
        drawer.addItem(DividerDrawerItem())
        // 设置
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t407))
                .withIcon(R.drawable.setting).withOnDrawerItemClickListener { _, _, _ ->
                    context.startActivity(Intent(context, SettingActivity::class.java))
                    // Settings opens SettingActivity with no extras.
                    true
                }
        )
        // 关于
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t408))
                .withIcon(R.drawable.menu_about).withOnDrawerItemClickListener { _, _, _ ->
                    context.startActivity(Intent(context, AboutActivity::class.java))
                    // About opens AboutActivity with no extras.
                    true
                }
        )
        // 专业版
        drawer.addItem(
            SecondaryDrawerItem().withName(context.getString(R.string.t500))
                .withIcon(R.drawable.menu_about).withOnDrawerItemClickListener { _, _, _ ->
                    context.startActivity(Intent(context, ProActivity::class.java))
                    // The pro entry is the last item in the drawer and reuses the menu_about icon.
                    true
                }
        )
    }
}
