// Stand-in for Firebase Authentication, a sign-in service that can't be had here: accounts with
// email and password live in memory for the life of the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> uids = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Makes an account with a new random uid of 28 letters and digits, and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Accepts any email and password, unlike Firebase, which rejects a malformed email or a
        // password under six characters.
        if (uids.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28) {
            uid.append(UID_CHARACTERS.charAt(random.nextInt(UID_CHARACTERS.length())));
        }
        passwords.put(email, password);
        uids.put(email, uid.toString());
        return signInWithEmailAndPassword(email, password);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!uids.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        currentUser = new FirebaseUser(uids.get(email), email);
        // The returned task is already complete, whereas Firebase's finishes later, after a server
        // round trip.
        return Tasks.forResult(new AuthResult() {
        });
    }
}
