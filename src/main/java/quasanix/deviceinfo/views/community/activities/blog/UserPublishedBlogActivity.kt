/*
 * Shows another user's micro-blogs; a missing username extra falls back to an empty name.
 */
package quasanix.deviceinfo.views.community.activities.blog

/**
 * 其他用户发布的微博，用户名由 extra "username" 给出
 */
class UserPublishedBlogActivity : PublishedBlogActivity() {
    override fun username(): String = intent.getStringExtra("username") ?: ""
}
