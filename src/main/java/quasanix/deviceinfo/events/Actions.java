/*
 * Integer codes naming events the app signals between components, grouped as general (0–20), blog
 * square, community and network. Each constant is a distinct int from 0 to 26 with no gaps, so
 * code that switches on an event's action field can tell them apart only while new entries keep
 * unique values.
 */
package quasanix.deviceinfo.events;

/**
 * 事件行为常量类
 */
public class Actions {

    // 全局使用（0 - 20）
    public static final int SHOW_PLUG_IN_ADS                  = 0 ;        // 显示插屏广告
    /**
     * Values are compared as plain ints, so reusing a number here would make two different events
     * indistinguishable to any receiver.
     */
    public static final int APP_LOAD_FINISH                   = 1 ;        // 应用程序加载完成通知
    public static final int FILE_UP_LOAD_SUCCESS              = 2 ;        // 文件上传成功通知
    public static final int SHOW_PING_PROCESS_DIALOG          = 3 ;        // 显示Ping进度框
    public static final int HIDE_PING_PROCESS_DIALOG          = 4 ;        // 隐藏Ping进度框
    public static final int PING_FINISH                       = 5 ;        // Ping结束
    public static final int QUERY_QR_SCAN_HISTORY_FINISH      = 6 ;        // 查询扫码历史记录完成
    public static final int FINISH_START_ACTIVITY             = 7 ;        // 完成操作，返回调用者页面
    public static final int SHOW_HOME_ACTIVITY_AD             = 8 ;        // 显示HomeActivity广告
    public static final int START_FOOD_RANDOM_SELECTION       = 9 ;        // 开始随机选择列表
    public static final int STOP_FOOD_RANDOM_SELECTION        = 10 ;       // 停止随机选择列表
    public static final int UPDATE_FOOD_SUCCESS               = 11 ;       // 新增、删除、更新列表后更新成功通知
    public static final int LOWPOLY_FINISH                    = 12 ;       // Lowpoly处理完成
    public static final int OCR_FINISH                        = 13 ;       // OCR处理完成
    public static final int OCR_ERROR                         = 14 ;       // OCR处理错误
    public static final int OCR_AD_REWARDED                   = 15 ;       // OCR广告观看完成
    public static final int SHOW_ANIMAL_DIALOG                = 16 ;       // 显示动物识别进度框
    public static final int ANIMAL_RECO_FINISH                = 17 ;       // 动物识别完成
    public static final int ANIMAL_DESC_EMPTY                 = 18 ;       // 动物描述为空

    /**
     * 19 and 20 fill the last slots of the 0–20 general block, so a further general event has no
     * free number left in that range.
     */
    public static final int ANIMAL_AD_REWARDED                = 19 ;       // 猫狗识别广告观看完成
    public static final int ANIMAL_ERROR                      = 20 ;       // 猫狗识别错误

    // 博客广场
    public static final int UPDATED_BLOG_REPLY                = 21;       // 更新博客回复内容
    public static final int REFRESH_BLOG                      = 22;       // 更新博客列表内容
    public static final int REFRESH_UNREAD_REPLY              = 23;       // 更新未读消息

    // 社区
    public static final int REFRESH_COMMUNITY_ACTIVITY_BADGE  = 24;       // 更新社区徽章

    // 网络
    public static final int NETWORK_ERROR             = 25;       // 网络延迟或不可用
    /**
     * The highest code in use is 26, so the next new event should take 27.
     */
    public static final int DOWNLOAD_PROGRESS         = 26;       // 下载进度
}
