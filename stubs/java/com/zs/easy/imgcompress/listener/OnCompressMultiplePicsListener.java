// Stand-in for EasyImageCompressor (com.github.ZS-ZhangsShun:EasyImageCompressor, not served here): the callback of
// a multi-picture compression, with the members the app calls.
package com.zs.easy.imgcompress.listener;

import com.zs.easy.imgcompress.bean.ErrorBean;

import java.io.File;
import java.util.List;

public interface OnCompressMultiplePicsListener {
    void onStart();

    /** Every picture was compressed; the files are in input order. */
    void onSuccess(List<File> successFiles);

    /** At least one picture failed; the ones that succeeded come first, one ErrorBean per failure. */
    void onHasError(List<File> successFiles, List<ErrorBean> errorImages);
}
