/*
 * Holds the port number shown in the file-transfer service URL.
 */
package quasanix.deviceinfo.views.tools.filetransfer;

public class Constants {

    // Http port
    public static final int HTTP_PORT = 12345;
}
