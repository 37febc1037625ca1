/*
 * Plain data holder; Lombok generates its getters and setters.
 */
package quasanix.deviceinfo.db.models;

import lombok.Getter;
import lombok.Setter;

/**
 * 通过 Wi-Fi 文件传输收到的一个文件：文件名和完整路径
 */
@Getter
@Setter
public class UploadedFile {
    private String filename;
    private String filepath;
}
