/*
 * Shows two modal dialogs built with the material-dialogs library: a notice that a feature's daily
 * usage is used up, with a button that opens ProActivity, and a privacy policy prompt whose agree
 * and close buttons run callbacks supplied by the caller. Both methods create a fresh
 * MaterialDialog with the default behavior, set its title, message and buttons, and then call
 * show. They must therefore run on the UI thread with a Context able to host a dialog. Neither
 * keeps a reference to the dialog, so what happens afterwards is left to the library and the
 * button handlers.
 */
package quasanix.deviceinfo.utils;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import quasanix.deviceinfo.views.pro.ProActivity;

/**
 * Static helpers only; the two dialogs share no state.
 */
public class DialogUtils {


    /**
     * 提示框
     */
    public static void showFunUsageDialog(Context context, String funName, int leaveCount) {
        // Built fresh on each call, so repeated calls put up separate dialogs.
        MaterialDialog dialog = new MaterialDialog(
                context,
                MaterialDialog.getDEFAULT_BEHAVIOR()
        );
        // The library's Kotlin API takes a nullable resource id before each text argument; passing
        // null for the id makes the literal string the one shown.
        dialog.title(      null, "Tips");
        // leaveCount is shown as given, with no check. For example, funName "OCR" with leaveCount
        // 0 yields "OCR usage on that day has been exhausted.", then a line "Leave count : 0. ",
        // then a line about activating VIP or waiting 24 hours. The trailing null skips the
        // message settings callback.
        dialog.message(    null, funName +
                " usage on that day has been exhausted.\nLeave count : " + leaveCount +
                ". \nYou can activate the VIP function or use this function after 24 hours", null);
        // The handler implements a Kotlin Function1, so it must return a value; after starting the
        // activity, it returns null in place of Unit.
        dialog.positiveButton(null, "PRO Detail", materialDialog -> {
            // The context should be an Activity, since no FLAG_ACTIVITY_NEW_TASK is set on this
            // Intent.
            context.startActivity(new Intent(context, ProActivity.class));
            return null;
        });
        // Close has no callback of its own, so it only does what the library's buttons do by
        // default.
        dialog.negativeButton(null, "Close"      , null);
        dialog.show();
    }

    /**
     * The caller supplies the title and both button actions, so what agreeing or closing leads to
     * is decided outside this method.
     */
    public static void showPrivacyAgreement(
            Context context,
            String title,
            Function1<MaterialDialog, Unit> agreeAction,
            Function1<MaterialDialog, Unit> closeAction) {
        MaterialDialog dialog = new MaterialDialog(
                context,
                MaterialDialog.getDEFAULT_BEHAVIOR()
        );
        // The title text comes from the caller; the null resource id means the string is shown as
        // given.
        dialog.title(null, title);
        // Fixed English policy text joined with + and blank lines into one message. It has
        // sections on scope, use of information, disclosure, storage and transfer, cookies, and
        // information security. Editing the policy means editing this literal, because nothing is
        // loaded from resources.
        dialog.message(null, "XTool respects and protects the personal privacy rights of all service users. In order to provide you with more accurate and personalized services, xTool will use and disclose your personal information in accordance with the provisions of this privacy policy. But xTool will treat this information with a high degree of diligence and prudence. Unless otherwise specified in this privacy policy, xTool will not disclose or provide this information to third parties without your prior permission. XTool will update this privacy policy from time to time. When you agree to the xTool service usage agreement, it is deemed that you have agreed to all the contents of this privacy policy. This privacy policy is an integral part of the xTool service usage agreement.\n" +
                "\n" +
                "1. Scope of application\n" +
                "\n" +
                "a. When you register an xTool account, you provide personal registration information according to the requirements of xTool;\n" +
                "\n" +
                "b. When you use xTool network services or access xTool platform web pages, xTool automatically receives and records information from your browser and computer, including but not limited to your IP address, browser type, language used, access date and time, software and hardware feature information, and web page records you require;\n" +
                "\n" +
                "c. XTool obtains user personal data from business partners through legal means.\n" +
                "\n" +
                "You understand and agree that the following information is not subject to this privacy policy:\n" +
                "\n" +
                "a. The keyword information you enter when using the search service provided by the xTool platform;\n" +
                "\n" +
                "b. The information and data collected by xTool regarding your publication on xTool, including but not limited to participation in activities, transaction information, and evaluation details;\n" +
                "\n" +
                "c. Violation of legal regulations or xTool rules, and the measures taken by xTool against you.\n" +
                "\n" +
                "2. Information usage\n" +
                "\n" +
                "a. XTool will not provide, sell, rent, share or trade your personal information to any unrelated third party, unless you have obtained your prior permission, or unless such third party and xTool (including xTool affiliates) provide services to you individually or jointly, and after the end of such services, access to all such information, including those that it had previously been able to access, will be prohibited.\n" +
                "\n" +
                "b. XTool also does not allow any third party to collect, edit, sell or disseminate your personal information for free through any means. If any xTool platform user engages in the above activities, xTool has the right to immediately terminate the service agreement with that user upon discovery.\n" +
                "\n" +
                "c. For the purpose of serving users, xTool may provide you with information that interests you by using your personal information, including but not limited to sending you product and service information, or sharing information with xTool partners so that they can send you information about their products and services (the latter requires your prior consent).\n" +
                "\n" +
                "3. Information disclosure\n" +
                "\n" +
                "Under the following circumstances, xTool will disclose all or part of your personal information according to your personal wishes or legal provisions:\n" +
                "\n" +
                "a. Disclosure to third parties with your prior consent;\n" +
                "\n" +
                "b. To provide the products and services you require, it is necessary to share your personal information with third parties;\n" +
                "\n" +
                "c. Disclose to third parties or administrative or judicial institutions in accordance with relevant legal provisions or requirements of administrative or judicial institutions;\n" +
                "\n" +
                "d. If you violate relevant Chinese laws, regulations, xTool service agreements or rules, you need to disclose them to third parties;\n" +
                "\n" +
                "e. If you are a qualified intellectual property complainant and have filed a complaint, you should disclose it to the respondent at their request in order for both parties to resolve potential rights disputes;\n" +
                "\n" +
                "f. In a transaction created on the xTool platform, if either party fulfills or partially fulfills its transaction obligations and requests information disclosure, xTool has the right to decide to provide the user with necessary information such as the contact information of its counterparty to facilitate the completion of the transaction or the resolution of disputes.\n" +
                "\n" +
                "g. Other disclosure deemed appropriate by xTools in accordance with laws, regulations, or website policies.\n" +
                "\n" +
                "4. Information storage and communication\n" +
                "\n" +
                "The information and materials collected by xTool regarding you will be stored on the servers of xTool and/or its affiliated companies, and these information and materials may be transmitted to your country, region, or overseas where xTool collects information and materials, and accessed, stored, and displayed overseas.\n" +
                "\n" +
                "5. Use of Cookies\n" +
                "\n" +
                "a. Unless you refuse to accept cookies, xTool will set or access cookies on your computer so that you can log in or use xTool platform services or features that depend on cookies. XTool's use of cookies can provide you with more thoughtful personalized services, including promotional services.\n" +
                "\n" +
                "b. You have the right to choose to accept or reject cookies. You can refuse to accept cookies by modifying your browser settings. But if you choose to refuse to accept cookies, you may not be able to log in or use xTool network services or features that rely on cookies.\n" +
                "\n" +
                "c. The relevant information obtained through the cookies set up by xTool will be subject to this policy.\n" +
                "\n" +
                "6. Information security\n" +
                "\n" +
                "a. XTool accounts have security protection features, please keep your username and password information safe. XTool will ensure that your information is not lost, abused, or altered by encrypting user passwords and other security measures. Despite the aforementioned security measures, please also note that there are no comprehensive security measures on the information network.\n" +
                "\n" +
                "b. When using xTool network services for online transactions, it is inevitable that you need to disclose your personal information, such as contact information or postal address, to the counterparty or potential counterparty. Please protect your personal information properly and only provide it to others when necessary. If you find that your personal information has been leaked, especially your xTool username and password, please contact xTool customer service immediately so that xTool can take appropriate measures.", null);
        // agreeAction goes straight to the positive button and is called with the dialog when the
        // user taps agree; a null action leaves the button without a callback.
        dialog.positiveButton(null, "agree"      , agreeAction);
        // closeAction is wired the same way to the negative button.
        dialog.negativeButton(null, "close"      , closeAction);
        // Displays immediately and returns without waiting for a choice, so the caller learns the
        // outcome only through the two callbacks.
        dialog.show();
    }



}
