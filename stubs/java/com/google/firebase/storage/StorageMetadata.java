// Stand-in for com.google.firebase.storage.StorageMetadata (firebase-storage): the stored object's
// path, e.g. "avatars/1700000000000.jpg" (no leading slash, as Firebase gives it).
package com.google.firebase.storage;

public class StorageMetadata {
    private final String path;

    StorageMetadata(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
