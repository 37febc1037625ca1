/*
 * Sends app-wide notifications through the default EventBus instance. Each method builds an event
 * object of one class, sets an action code on it, sometimes adds a content string, and posts it.
 * Only subscribers registered for that event class receive it, so the class chooses the screen and
 * the action code chooses what that screen does. refreshBlog and refreshUnreadReply post two
 * events each, one after the other. No state is kept between calls.
 */
package quasanix.deviceinfo.helpers

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus

import quasanix.deviceinfo.events.Actions
import quasanix.deviceinfo.events.BlogDetailActivityEvent
import quasanix.deviceinfo.events.CommunityActivityEvent
import quasanix.deviceinfo.events.FoodDetailActivityEvent
import quasanix.deviceinfo.events.FoodSelectionActivityEvent
import quasanix.deviceinfo.events.HomeActivityEvent
import quasanix.deviceinfo.events.HotFragmentEvent
import quasanix.deviceinfo.events.ProgressDialog2Event
import quasanix.deviceinfo.events.ProgressDialogEvent
import quasanix.deviceinfo.events.ReplyFragmentEvent
import quasanix.deviceinfo.events.SquareFragmentEvent
import quasanix.deviceinfo.events.StartEvent

object EventHelper {

    fun finishStartActivity() {
        val event = StartEvent()
        event.setAction(Actions.FINISH_START_ACTIVITY)
        EventBus.getDefault().post(event)
    }

    /**
     * 发送HomeActivity事件
     */
    fun sendHomeActivityEvent(action: Int) {
        // The action code is passed straight from the caller, so this one method can carry any
        // HomeActivity action.
        val event = HomeActivityEvent()
        event.setAction(action)
        EventBus.getDefault().post(event)
    }


    /**
     * 发送事件
     * @param action
     */
    fun sendFoodDetailActivityEvent(action: Int) {
        val event = FoodDetailActivityEvent()
        event.setAction(action)
        EventBus.getDefault().post(event)
    }

    /**
     * 发送FoodSelectionActivity事件
     */
    @JvmStatic
    fun sendFoodSelectionActivityEvent(action: Int) {
        val event = FoodSelectionActivityEvent()
        event.setAction(action)
        EventBus.getDefault().post(event)
    }

    @JvmStatic
    fun hideProgressDialog() {
        // Uses the same action constant as hideProgressDialog2, but on ProgressDialogEvent, so
        // only subscribers for this class react.
        val event = ProgressDialogEvent()
        event.setAction(Actions.HIDE_PING_PROCESS_DIALOG)
        EventBus.getDefault().post(event)
    }

    /**
     * 更新博文回复
     */
    @JvmStatic
    fun updateBlogReply() {
        // Signals BlogDetailActivity subscribers that the blog's replies have been updated.
        val event = BlogDetailActivityEvent()
        event.setAction(Actions.UPDATED_BLOG_REPLY)
        EventBus.getDefault().post(event)
    }

    /**
     * 刷新博文
     */
    fun refreshBlog() {
        val event = SquareFragmentEvent()
        event.setAction(Actions.REFRESH_BLOG)
        EventBus.getDefault().post(event)

        // The same REFRESH_BLOG action is posted a second time on HotFragmentEvent, so both the
        // square list and the hot list refresh.
        val event2 = HotFragmentEvent()
        event2.setAction(Actions.REFRESH_BLOG)
        EventBus.getDefault().post(event2)
    }

    /**
     * 刷新未读回复
     */
    fun refreshUnreadReply() {
        val event = ReplyFragmentEvent()
        event.setAction(Actions.REFRESH_UNREAD_REPLY)
        EventBus.getDefault().post(event)

        // A second event carries a different action, REFRESH_COMMUNITY_ACTIVITY_BADGE, on
        // CommunityActivityEvent, so the badge is refreshed along with the reply list.
        val event2 = CommunityActivityEvent()
        event2.setAction(Actions.REFRESH_COMMUNITY_ACTIVITY_BADGE)
        EventBus.getDefault().post(event2)
    }

    /**
     * 发送网络连接错误事件
     */
    fun sendNetworkErrorEvent() {
        // Reuses HomeActivityEvent with the fixed NETWORK_ERROR action, which is equivalent to
        // calling sendHomeActivityEvent(Actions.NETWORK_ERROR).
        val event = HomeActivityEvent()
        event.setAction(Actions.NETWORK_ERROR)
        EventBus.getDefault().post(event)
    }

    /**
     * 发送进度回调
     */
    fun sendProgressDialog2Progress(progress: Int) {
        val event = ProgressDialog2Event()
        event.setAction(Actions.DOWNLOAD_PROGRESS)
        // The progress is carried as decimal text, so 42 arrives as "42", and a receiver must
        // parse it back into a number.
        event.setContent(progress.toString())
        EventBus.getDefault().post(event)
    }

    /**
     * 隐藏
     */
    fun hideProgressDialog2() {
        // Posts the same hide action as hideProgressDialog, but on ProgressDialog2Event.
        val event = ProgressDialog2Event()
        event.setAction(Actions.HIDE_PING_PROCESS_DIALOG)
        EventBus.getDefault().post(event)
    }
}
