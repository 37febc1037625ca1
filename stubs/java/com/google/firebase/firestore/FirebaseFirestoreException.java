// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore):
// the error a snapshot listener receives. The local store reports read failures with it.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
