// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage): stored objects are
// plain files under <app files>/storage/<path>.
package com.google.firebase.storage;

import com.google.firebase.LocalBackend;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /** One storage per application files directory (a new one for each Robolectric application). */
    public static synchronized FirebaseStorage getInstance() {
        File root = LocalBackend.dir("storage");
        if (instance == null || !instance.root.equals(root)) {
            instance = new FirebaseStorage(root);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File file(String path) {
        return new File(root, path);
    }
}
