// Stand-in for Firebase Realtime Database's reference: a path into the in-memory tree of
// FirebaseDatabase. Objects are stored as their bean properties, and whole numbers as Long.
package com.google.firebase.database;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;

public class DatabaseReference {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private static long lastPushId;

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    /** A new child with a unique key; later keys sort after earlier ones. */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            // Keys come from a counter rather than Firebase's time-plus-random scheme, though both
            // kinds are 20 characters long and ascend.
            lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis() * 1000);
            return child(String.format(Locale.ROOT, "-%019d", lastPushId));
        }
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, MAPPER.convertValue(value, Object.class));
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
