/*
 * Application subclass whose onCreate runs once per process before any activity starts, so the
 * emoji setup and the subscription query are both started before any screen is shown.
 */
package quasanix.deviceinfo;

import android.app.Application;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import quasanix.deviceinfo.utils.BillingUtils;

/**
 * 应用入口：初始化启动时就要用到的库
 */
public class DeviceInfoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 表情库必须在任何EmojiTextView/EmojiEditText创建前安装
        EmojiManager.install(new GoogleEmojiProvider());
        // 启动时取得订阅商品和价格：Pro 页面显示 Global.productPrice，订阅按钮用 Global.productDetails
        BillingUtils.INSTANCE.queryProduct(this);
    }
}
