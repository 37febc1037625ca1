/*
 * Holds static state shared across the whole process: the type codes that screens pass to
 * ToolKitActivity, the bitmaps that image tools pass between steps, the installed-app list, the
 * file-transfer flag and the Play subscription data. Every field lives only as long as the process
 * does.
 */
package quasanix.deviceinfo;

import android.graphics.Bitmap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import quasanix.deviceinfo.db.models.AppInfo;

/**
 * 全局变量
 */
public class Global {

    // 工具包类型，ToolKitActivity的"type"参数
    public static final int TOOL_KIT_TYPE_IMAGE       = 1;
    public static final int TOOL_KIT_TYPE_SENSOR_TEST = 2;
    public static final int TOOL_KIT_TYPE_GENERAL     = 3;
    public static final int TOOL_KIT_TYPE_FUNNY       = 4;
    public static final int TOOL_KIT_FAVORITE         = 5;
    public static final int TOOL_KIT_DEVELOPER        = 6;
    public static final int TOOL_KIT_AI               = 7;
    /**
     * The codes 1 to 8 are all distinct, and ToolKitActivity tells the kits apart by this number,
     * so a new kit needs a new unused value.
     */
    public static final int TOOL_FINANCE              = 8;

    // 图片工具的原图和处理后的图
    public static Bitmap originImage;
    /**
     * Both bitmaps stay null until an image tool assigns them.
     */
    public static Bitmap processedImage;

    // 已安装应用列表
    public static List<AppInfo> appInfos;

    // 文件传输服务是否运行
    public static boolean isFileTransferServiceRunning = false;

    // Google Play 订阅：连接、商品信息（加载前为空列表）和价格文字
    public static BillingClient billingClient;
    /**
     * Starting with an empty list lets readers iterate before the billing query has filled it,
     * without checking for null.
     */
    public static List<ProductDetails> productDetails = new ArrayList<>();
    /**
     * This field has no initializer, so it stays null until it is assigned and readers must handle
     * null.
     */
    public static String productPrice;
}
