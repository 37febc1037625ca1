/*
 * Shows who follows the current user by reusing FollowActivity's screen with another title and
 * loader.
 */
package quasanix.deviceinfo.views.community.activities

import quasanix.deviceinfo.views.community.GlobalVar
import quasanix.deviceinfo.views.community.MBlogUtils
import quasanix.deviceinfo.views.community.models.Follower

/**
 * 关注当前用户的人；FollowAdapter 显示 followName，所以每行换成关注者的名字和头像
 */
class FollowerActivity : FollowActivity() {

    override val listTitle = "Follower"

    override fun loadFollows(username: String): ArrayList<Follower> {
        GlobalVar.followerList = MBlogUtils.getFollowerList(username)
        // Each record becomes a new Follower with only followName, followAvatar and time filled;
        // the unmodified records stay in GlobalVar.followerList.
        return ArrayList(GlobalVar.followerList.map { follower ->
            Follower().also {
                it.followName = follower.followerName
                it.followAvatar = follower.followerAvatar
                it.time = follower.time
            }
        })
    }
}
