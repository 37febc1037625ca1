/*
 * Asks the User Messaging Platform for fresh consent information, lets it show the consent form
 * only when one is required, and stores in AppPreferences whether ads may be requested. The
 * success callback chains into loading the form, while a failed update only logs, so the stored
 * flag keeps its earlier value.
 */
package quasanix.deviceinfo.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import quasanix.deviceinfo.db.preferences.AppPreferences;

/**
 * 用户留言（GDPR 同意）表单：通过 UMP 询问是否需要同意表单，需要时显示，并保存用户的同意结果。
 */
public class UserMessageUtils {

    private static final String TAG = "UserMessageUtils";

    public static void showUserMessageForm(Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                    if (formError != null) {
                        Log.w(TAG, "同意表单出错 : " + formError.getErrorCode() + " " + formError.getMessage());
                    }
                    // 不需要表单或用户已同意时可以请求广告
                    AppPreferences.setIsConsentGDPR(activity, consentInformation.canRequestAds());
                }),
                formError -> Log.w(TAG, "同意信息更新失败 : " + formError.getErrorCode() + " " + formError.getMessage()));
    }
}
