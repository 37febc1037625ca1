/*
 * Runs a NanoHTTPD server for the lifetime of a started service. onCreate starts it and sets
 * Global.isFileTransferServiceRunning, and onDestroy stops it and clears the flag. The server
 * answers GET / with an upload form and any POST by saving its multipart files, posting one event
 * per saved file from the request thread. If the server cannot start, the service stops itself and
 * the flag stays unset.
 */
package quasanix.deviceinfo.views.tools.filetransfer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import quasanix.deviceinfo.Global;
import quasanix.deviceinfo.events.Actions;
import quasanix.deviceinfo.events.FileTransferActivityEvent;
import quasanix.deviceinfo.utils.FileUtils;

/**
 * 文件传输服务：在 Constants.HTTP_PORT 上运行一个 HTTP 服务器。GET / 返回上传页面，POST 的
 * multipart 表单里的文件保存到 FileUtils.getFileTransferStoragePath，每个文件发一个
 * FileTransferActivityEvent（action 2，内容为文件名）。
 */
public class WebService extends Service {

    private static final String TAG = "WebService";

    private FileServer server;

    /**
     * Starting a service that is already running does not recreate it, so onCreate and the server
     * start run once per service lifetime.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, WebService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WebService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        server = new FileServer(FileUtils.getFileTransferStoragePath(this));
        try {
            // The timeout applies to socket reads on each connection, and true runs the server's
            // threads as daemons.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            Global.isFileTransferServiceRunning = true;
            Log.i(TAG, "文件传输服务已开启，端口 : " + Constants.HTTP_PORT);
        } catch (IOException e) {
            Log.e(TAG, "文件传输服务开启失败 : " + e.getMessage());
            // Cleared so that onDestroy, which follows stopSelf, does not try to stop a server
            // that never started.
            server = null;
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request has nothing to do because the server lives from onCreate; after the
        // process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
        }
        Global.isFileTransferServiceRunning = false;
        super.onDestroy();
    }

    private static class FileServer extends NanoHTTPD {
        private final File storage;

        FileServer(File storage) {
            super(Constants.HTTP_PORT);
            this.storage = storage;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Every POST is treated as an upload, whatever its path.
            if (Method.POST.equals(session.getMethod())) {
                List<String> saved;
                try {
                    saved = saveUploads(session);
                } catch (IOException | ResponseException e) {
                    Log.e(TAG, "接收文件失败 : " + e.getMessage());
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_HTML,
                            page("Upload failed: " + Html.escapeHtml(String.valueOf(e.getMessage()))));
                }
                StringBuilder names = new StringBuilder();
                for (String name : saved) {
                    names.append("<li>").append(Html.escapeHtml(name)).append("</li>");
                }
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML,
                        page("Uploaded " + saved.size() + " file(s):<ul>" + names + "</ul>"));
            }
            // Only the root path serves the form; other GET paths and other methods get 404.
            if (Method.GET.equals(session.getMethod()) && "/".equals(session.getUri())) {
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, page(""));
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }

        /**
         * 保存上传的文件。NanoHTTPD 把同一字段的第 n 个文件（n>=2）放在键 "字段名n" 下，原文件名按顺序放在参数列表里。
         */
        private List<String> saveUploads(IHTTPSession session) throws IOException, ResponseException {
            Map<String, String> files = new HashMap<>();
            // parseBody writes each uploaded part to a temporary file and maps its form field key
            // to that path. The parameter map then lists the original file names per field.
            session.parseBody(files);
            List<String> saved = new ArrayList<>();
            if (storage == null) {
                throw new IOException("storage unavailable");
            }
            storage.mkdirs();
            for (Map.Entry<String, List<String>> param : session.getParameters().entrySet()) {
                List<String> names = param.getValue();
                for (int i = 0; i < names.size(); i++) {
                    // For three files sent in field "file", names has three entries and the
                    // temporary paths sit under "file", "file2" and "file3". Plain text fields
                    // have no temporary file and are skipped by the null check.
                    String tmp = files.get(i == 0 ? param.getKey() : param.getKey() + (i + 1));
                    // getName keeps only the last path segment, so a name sent with directories is
                    // written directly into storage.
                    String name = new File(names.get(i)).getName();
                    if (tmp == null || name.isEmpty()) {
                        continue;
                    }
                    // A file of the same name already in storage is overwritten.
                    copy(new File(tmp), new File(storage, name));
                    saved.add(name);
                    FileTransferActivityEvent event = new FileTransferActivityEvent();
                    event.setAction(Actions.FILE_UP_LOAD_SUCCESS);
                    event.setContent(name);
                    // Posted on the server's request thread, so subscribers that touch views need
                    // a main-thread mode.
                    EventBus.getDefault().post(event);
                }
            }
            return saved;
        }

        private static void copy(File from, File to) throws IOException {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        }

        /**
         * The message is inserted unescaped, so callers escape any text that comes from a request.
         */
        private static String page(String message) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                    + "<title>File transfer</title></head><body>"
                    + "<h2>Send files to the phone</h2>"
                    + "<form method=\"post\" action=\"/\" enctype=\"multipart/form-data\">"
                    + "<input type=\"file\" name=\"file\" multiple> <input type=\"submit\" value=\"Upload\">"
                    + "</form><p>" + message + "</p></body></html>";
        }
    }
}
