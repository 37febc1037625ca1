// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage): a path in the local
// storage folder (<app files>/storage/<path>). Uploads and downloads copy files on the calling
// thread; their tasks' listeners run on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.LocalBackend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each reference is an immutable slash-joined path within one FirebaseStorage. The transfer and
 * lookup methods settle their task before returning, unlike Firebase, where transfers run in the
 * background, so listeners added afterwards see a finished task. Uploads are written to a .part
 * file and then renamed, so a failed copy leaves no partial object.
 */
public class StorageReference {
    private static final long PROGRESS_STEP = 256 * 1024;

    private final FirebaseStorage storage;
    private final String path;  // without leading or trailing slash; "" for the root

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("invalid path segment: " + part);
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return new StorageReference(storage, sb.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A file:// URI of the stored file; fails when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = storage.file(path);
        if (path.isEmpty() || !file.isFile()) {
            source.setException(notFound());
        } else {
            source.setResult(Uri.fromFile(file));
        }
        return source.getTask();
    }

    /** Removes the stored file; fails when nothing is stored at this path. */
    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (path.isEmpty() || !storage.file(path).delete()) {
            source.setException(notFound());
        } else {
            source.setResult(null);
        }
        return source.getTask();
    }

    /** Copies the content behind the URI (file:// or content://) to this path. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        if (path.isEmpty()) {
            task.source.setException(new IllegalArgumentException("cannot upload to the root reference"));
            return task;
        }
        File target = storage.file(path);
        File tmp = new File(target.getPath() + ".part");
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            try (InputStream in = LocalBackend.context().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(tmp)) {
                if (in == null) {
                    throw new FileNotFoundException(String.valueOf(uri));
                }
                // The null task means uploads report no progress, unlike Firebase's UploadTask.
                copy(in, out, -1, null);
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot store " + target);
            }
            task.source.setResult(task.new TaskSnapshot(this, new StorageMetadata(path)));
        } catch (Exception e) {
            tmp.delete();
            task.source.setException(e);
        }
        return task;
    }

    /** Copies the stored file into the local file, reporting progress. */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        File file = storage.file(path);
        if (path.isEmpty() || !file.isFile()) {
            task.source.setException(notFound());
            return task;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(destinationFile)) {
            long copied = copy(in, out, file.length(), task);
            task.source.setResult(task.new TaskSnapshot(copied, file.length()));
        } catch (Exception e) {
            task.source.setException(e);
        }
        return task;
    }

    private static long copy(InputStream in, OutputStream out, long total, FileDownloadTask task) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        long reported = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            copied += n;
            if (task != null && (copied - reported >= PROGRESS_STEP || copied == total)) {
                task.progress(task.new TaskSnapshot(copied, total));
                reported = copied;
            }
        }
        if (task != null && copied == 0) {
            task.progress(task.new TaskSnapshot(0, total));
        }
        return copied;
    }

    private Exception notFound() {
        return new FileNotFoundException("Object does not exist at location: " + getPath());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // The bucket name is fixed as local here, where Firebase puts the real bucket name.
        return "gs://local/" + path;
    }
}
