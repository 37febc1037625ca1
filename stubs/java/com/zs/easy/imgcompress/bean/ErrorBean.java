// Stand-in for EasyImageCompressor (com.github.ZS-ZhangsShun:EasyImageCompressor, not served here): one failed
// picture of a multi-picture compression.
package com.zs.easy.imgcompress.bean;

public class ErrorBean {
    private final String errorImgPath;
    private final String errorMsg;

    public ErrorBean(String errorImgPath, String errorMsg) {
        this.errorImgPath = errorImgPath;
        this.errorMsg = errorMsg;
    }

    public String getErrorImgPath() {
        return errorImgPath;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
