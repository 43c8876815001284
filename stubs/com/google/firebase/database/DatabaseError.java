// Stand-in for Firebase Realtime Database's error. The in-memory tree never cancels a listener.
package com.google.firebase.database;

/**
 * Carries only a message, whereas Firebase's error also has a code.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
