// Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore): a
// collection of the local store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.Callable;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A new document with a generated id. */
    public DocumentReference document() {
        return document(Values.newId());
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null || documentPath.isEmpty() || documentPath.contains("/")) {
            throw new IllegalArgumentException("Invalid document id: " + documentPath);
        }
        return new DocumentReference(firestore, path, documentPath);
    }

    /** Stores the fields of a Map or an object as a new document with a generated id. */
    public Task<DocumentReference> add(Object data) {
        final Map<String, Object> fields = Values.toDocument(data);
        final DocumentReference ref = document();
        return FirebaseFirestore.task(new Callable<DocumentReference>() {
            @Override
            public DocumentReference call() throws Exception {
                firestore.write(path, ref.getId(), fields, false);
                return ref;
            }
        });
    }
}
