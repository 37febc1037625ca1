// Stand-in for com.google.firebase.storage.UploadTask (firebase-storage): the copy of a file into
// the local storage folder; its snapshot gives the stored object's metadata and reference.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask() {
    }

    public class TaskSnapshot {
        private final StorageReference storage;
        private final StorageMetadata metadata;

        TaskSnapshot(StorageReference storage, StorageMetadata metadata) {
            this.storage = storage;
            this.metadata = metadata;
        }

        /** Null until the upload has finished. */
        public StorageMetadata getMetadata() {
            return metadata;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }
}
