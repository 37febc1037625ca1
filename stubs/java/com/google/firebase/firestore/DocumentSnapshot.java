// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore): the fields of
// one document of the local store as they were when it was read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.id = reference.getId();
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    /** A copy of the fields, or null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) Values.copy(data);
    }

    /** The value of a field (a dotted path reaches into maps), or null. */
    public Object get(String field) {
        return data == null ? null : Values.copy(Values.get(data, field));
    }

    /** The document as an object of the class (fields by name, the @DocumentId field set to the id), or null when it does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toObject(data, id, valueType);
    }

    Map<String, Object> fields() {
        return data;
    }
}
