package quasanix.deviceinfo;

import android.app.Application;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

/**
 * 应用入口：初始化启动时就要用到的库
 */
public class DeviceInfoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 表情库必须在任何EmojiTextView/EmojiEditText创建前安装
        EmojiManager.install(new GoogleEmojiProvider());
    }
}
