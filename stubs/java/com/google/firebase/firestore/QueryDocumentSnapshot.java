// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (firebase-firestore): a document
// found by a query (it always exists); also the cursor for startAfter.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        super(reference, data);
    }
}
