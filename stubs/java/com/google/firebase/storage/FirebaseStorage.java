// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage): stored objects are
// plain files under <app files>/storage/<path>. What the service holds before any upload (the white-noise track) is
// seeded from stubs/resources/storage-seed/<path> when first asked for.
package com.google.firebase.storage;

import com.google.firebase.LocalBackend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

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
        File file = new File(root, path);
        try (InputStream seed = FirebaseStorage.class.getResourceAsStream("/storage-seed/" + path)) {
            if (seed != null && !file.exists() && (file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
                Files.copy(seed, file.toPath());
            }
        } catch (IOException ignored) {
            // the object stays missing, as on the service
        }
        return file;
    }
}
