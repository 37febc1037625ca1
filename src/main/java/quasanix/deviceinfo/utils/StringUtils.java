/*
 * Small string helpers: an emptiness test and copying plain text to the system clipboard.
 */
package quasanix.deviceinfo.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class StringUtils {


    public static boolean isEmpty(String str){
        // Null or zero-length input gives true; any other string, including whitespace, reaches
        // the equals check, which is then false.
        if(str != null && !str.isEmpty())
            return "".equals(str);
        return true;
    }

    public static void copyString2Clipboard(Context context,String str){
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("xTool", str);
        cm.setPrimaryClip(mClipData);
    }
}
