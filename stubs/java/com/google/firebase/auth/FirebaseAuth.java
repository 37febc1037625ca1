// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth): a plain local sign-in.
// Accounts (e-mail, salted SHA-256 of the password, verified flag) and the signed-in account are
// kept in <app files>/auth/accounts.json. The work is done on the calling thread; task listeners
// run on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.LocalBackend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;

public class FirebaseAuth {
    private static final String USERS = "users";
    private static final String CURRENT = "currentUid";
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in account, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        // Reads the file on each call and builds a fresh FirebaseUser, so two calls never return
        // the same object, unlike Firebase, which keeps one cached user; a read or parse error
        // gives null instead of surfacing.
        try {
            JSONObject json = LocalBackend.readJson(file());
            String uid = json.optString(CURRENT, "");
            JSONObject user = json.optJSONObject(USERS) == null ? null : json.getJSONObject(USERS).optJSONObject(uid);
            return user == null ? null : toUser(uid, user);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Makes a new account and signs it in; fails if the address is taken or the password is shorter than 6 characters. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        checkArgument(email, "email");
        checkArgument(password, "password");
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            JSONObject json = LocalBackend.readJson(file());
            JSONObject users = users(json);
            // Failures here set a plain Exception on the task rather than Firebase's
            // FirebaseAuthUserCollisionException, FirebaseAuthWeakPasswordException or
            // FirebaseAuthInvalidCredentialsException, so type checks on the failure never match;
            // the task is already complete when returned.
            if (findUid(users, email) != null) {
                throw new Exception("The email address is already in use by another account.");
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Exception("The email address is badly formatted.");
            }
            if (password.length() < 6) {
                throw new Exception("The given password is invalid. [ Password should be at least 6 characters ]");
            }
            String uid = newUid();
            String salt = newUid();
            JSONObject user = new JSONObject()
                    .put("email", email.trim())
                    .put("salt", salt)
                    .put("hash", hash(salt, password))
                    .put("emailVerified", false);
            users.put(uid, user);
            json.put(CURRENT, uid);
            LocalBackend.writeJson(file(), json);
            source.setResult(result(toUser(uid, user)));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Signs in when the password matches the account's; otherwise the task fails. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkArgument(email, "email");
        checkArgument(password, "password");
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            JSONObject json = LocalBackend.readJson(file());
            JSONObject users = users(json);
            String uid = findUid(users, email);
            if (uid == null) {
                // As above, a plain Exception instead of FirebaseAuthInvalidUserException or
                // FirebaseAuthInvalidCredentialsException.
                throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
            }
            JSONObject user = users.getJSONObject(uid);
            if (!hash(user.getString("salt"), password).equals(user.getString("hash"))) {
                throw new Exception("The password is invalid or the user does not have a password.");
            }
            json.put(CURRENT, uid);
            LocalBackend.writeJson(file(), json);
            source.setResult(result(toUser(uid, user)));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public synchronized void signOut() {
        try {
            JSONObject json = LocalBackend.readJson(file());
            json.remove(CURRENT);
            LocalBackend.writeJson(file(), json);
        } catch (IOException e) {
            // Firebase's signOut does not throw; here a failed read or write of the accounts file
            // throws IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    synchronized Task<Void> markVerified(String uid) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            JSONObject json = LocalBackend.readJson(file());
            JSONObject user = users(json).optJSONObject(uid);
            if (user == null) {
                throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
            }
            user.put("emailVerified", true);
            LocalBackend.writeJson(file(), json);
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private static File file() {
        return new File(LocalBackend.dir("auth"), "accounts.json");
    }

    private static JSONObject users(JSONObject json) throws JSONException {
        JSONObject users = json.optJSONObject(USERS);
        if (users == null) {
            users = new JSONObject();
            json.put(USERS, users);
        }
        return users;
    }

    private static String findUid(JSONObject users, String email) {
        String wanted = email.trim().toLowerCase(Locale.ROOT);
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject user = users.optJSONObject(uid);
            if (user != null && user.optString("email").toLowerCase(Locale.ROOT).equals(wanted)) {
                return uid;
            }
        }
        return null;
    }

    private FirebaseUser toUser(String uid, JSONObject user) {
        return new FirebaseUser(this, uid, user.optString("email"), user.optBoolean("emailVerified"));
    }

    private static AuthResult result(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }

    private static void checkArgument(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null: " + name);
        }
    }

    private static String newUid() {
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    private static String hash(String salt, String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
