/*
 * Holds process-wide mutable state shared by the community screens: the article and blog currently
 * viewed, the unread message count, liked blog and reply ids, a picture path, and the Follower and
 * BlackUser lists.
 */
package quasanix.deviceinfo.views.community

import java.util.ArrayList

import quasanix.deviceinfo.views.community.models.Article
import quasanix.deviceinfo.views.community.models.BlackUser
import quasanix.deviceinfo.views.community.models.Follower
import quasanix.deviceinfo.views.community.models.MBlog

object GlobalVar {

    //当前查看的文章
    var article: Article? = null

    //当前查看的动态
    var mBlog: MBlog? = null

    var unReadMessageCount =0

    var likedBlogs = ArrayList<String>()

    var likedReplys = ArrayList<String>()

    var showBlogPicturePath = ""

    var followList = ArrayList<Follower>()
    var followerList = ArrayList<Follower>()
    var blackUsers = ArrayList<BlackUser>()

}
