/*
 * Shared base of the Robolectric tests. Static helpers create a signed-in account with its
 * records, read a database path back synchronously, start activities, and click or read their
 * views. Database callbacks and posted work are seen only after idle() runs the main looper, so
 * every helper that causes such work ends by calling it. The database and auth handles are static,
 * shared by every test in the class loader, so each account gets a fresh email.
 */
package com.ralvizo.cloud_mining;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvizo.cloud_mining.model.User;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the job tests: accounts and records in the stand-ins, and reading the screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final FirebaseDatabase db = FirebaseDatabase.getInstance();
    static final FirebaseAuth auth = FirebaseAuth.getInstance();

    /** A new signed-in account whose records are as RegisterActivity writes them. */
    static String signUp(String plan, long satoshi) {
        // System.nanoTime keeps each email distinct, so accounts from earlier tests never collide.
        String email = "u" + System.nanoTime() + "@mail.example";
        auth.createUserWithEmailAndPassword(email, "secret1");
        // The new account is read back at once as the current user, so later helpers and screens
        // act as this user.
        String uid = auth.getCurrentUser().getUid();
        // The device id is the uid's first six characters, the same rule
        // registrationMakesTheAccountAndItsRecords expects RegisterActivity to follow.
        db.getReference("users").child(uid).setValue(new User(uid, uid.substring(0, 6), "alice", email, plan, "none", 0, null));
        db.getReference("mining").child(uid).child("satoshi").setValue(satoshi);
        // Lets both writes settle before the caller starts a screen that reads them.
        idle();
        return uid;
    }

    static Object read(String path) {
        // A one-slot array lets the anonymous listener hand its value out; it stays null if no
        // callback arrives before idle returns.
        Object[] value = new Object[1];
        db.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the queued callback so value[0] is filled before it is returned; after a
        // registration, reading mining/UID/satoshi yields 0L.
        idle();
        return value[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> activity) {
        // setup drives the activity through create, start, post-create and resume and makes it
        // visible, so its views are laid out and listeners are attached.
        return Robolectric.buildActivity(activity).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets posted work and database callbacks finish before the test
        // asserts.
        idle();
    }

    /** The texts of each visible row of a list, joined by "|". */
    static List<String> rows(ViewGroup list) {
        // A fixed 480 by 800 measure and layout makes an adapter-backed list create its rows; only
        // rows that fit in that box become children and are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder texts = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Every child of a row is taken as a TextView; a row with a date, an amount and an
                // address gives "date|amount|address".
                texts.append(j > 0 ? "|" : "").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(texts.toString());
        }
        return rows;
    }
}
