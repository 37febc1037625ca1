// Stand-in for EasyImageCompressor (com.github.ZS-ZhangsShun:EasyImageCompressor, not served here): the callback of
// a single-picture compression, with the members the app calls.
package com.zs.easy.imgcompress.listener;

import java.io.File;

public interface OnCompressSinglePicListener {
    void onStart();

    void onSuccess(File file);

    void onError(String error);
}
