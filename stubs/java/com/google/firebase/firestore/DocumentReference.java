// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore): one document
// of the local store by collection and id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.task(new Callable<DocumentSnapshot>() {
            @Override
            public DocumentSnapshot call() throws Exception {
                return new DocumentSnapshot(DocumentReference.this, firestore.read(collection, id));
            }
        });
    }

    /** Replaces the document with the fields of a Map or an object, creating it if needed. */
    public Task<Void> set(final Object data) {
        final Map<String, Object> fields = Values.toDocument(data);
        return FirebaseFirestore.task(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                firestore.write(collection, id, fields, false);
                return null;
            }
        });
    }

    /** Sets the given fields (dotted paths reach into maps); fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        final Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            fields.put(e.getKey(), Values.toStore(e.getValue()));
        }
        return FirebaseFirestore.task(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                firestore.write(collection, id, fields, true);
                return null;
            }
        });
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        return FirebaseFirestore.task(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                firestore.delete(collection, id);
                return null;
            }
        });
    }

    /** Calls the listener on the main thread now and after every change of this document. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(collection, id, listener);
    }
}
