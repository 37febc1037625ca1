// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth): an account of the local
// sign-in stand-in, read when FirebaseAuth.getCurrentUser() is called.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private final boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String uid, String email, boolean emailVerified) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** No mail leaves the machine: the stand-in marks the account's address verified at once. */
    public Task<Void> sendEmailVerification() {
        return auth.markVerified(uid);
    }
}
