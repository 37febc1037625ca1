// Stand-in for Firebase (com.google.firebase:firebase-common): not part of Firebase's API. The
// local replacement of Firestore, Storage and Auth keeps its data under the app's own files
// directory; this class finds that directory and reads and writes the JSON files there.
package com.google.firebase;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class LocalBackend {
    private LocalBackend() {
    }

    /** The running application, found through ActivityThread as on a device and under Robolectric. */
    public static Context context() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return app;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        throw new IllegalStateException("Firebase stand-in: no running application");
    }

    /** A folder under the app's files directory, e.g. files/firestore; created if missing. */
    public static File dir(String name) {
        File dir = new File(context().getFilesDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        return dir;
    }

    public static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The JSON object stored in the file, or an empty object when the file does not exist yet. */
    public static JSONObject readJson(File file) throws IOException {
        if (!file.exists()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("corrupt " + file, e);
        }
    }

    /** Writes through a temporary file and a rename, so a crash never leaves half a file. */
    public static void writeJson(File file, JSONObject json) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }
}
