/*
 * Shows the splash layout for two seconds, then opens MainActivity if Firebase Auth already has a
 * signed-in user and LoginActivity otherwise. It finishes itself so Back does not return here. The
 * user is read once before the delay, so a change in sign-in state during the wait is not seen.
 */
package com.ralvizo.cloud_mining.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ralvizo.cloud_mining.R;

public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait runs on a separate thread so the main thread keeps drawing the
                    // splash layout.
                    Thread.sleep(2000);
                    if (user == null) {
                        startActivity(new Intent(Splash.this, LoginActivity.class));
                    } else {
                        startActivity(new Intent(Splash.this, MainActivity.class));
                    }
                    Splash.this.finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
