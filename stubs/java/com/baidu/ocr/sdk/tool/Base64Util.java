// Stand-in for Baidu's OCR Android SDK (com.baidu.ocr.sdk.tool.Base64Util, ocr-sdk.aar): not served by the registry.
package com.baidu.ocr.sdk.tool;

import java.util.Base64;

public class Base64Util {
    /** Base64 of the bytes on one line, no line breaks (what the SDK's helper returns). */
    public static String byte2String(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
