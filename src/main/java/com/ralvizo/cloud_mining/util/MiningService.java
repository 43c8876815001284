/*
 * Keeps a user's satoshi balance growing on a timer while the service runs in the foreground. Each
 * start command reads the pace, step and user from its intent, then posts the notification. It
 * then schedules a Runnable on the main looper that reads the balance once, writes back the sum
 * and reposts itself. The handler and the current Runnable are shared with onDestroy, which
 * removes the pending run.
 */
package com.ralvizo.cloud_mining.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvizo.cloud_mining.R;

/**
 * Foreground service started by MainActivity: every DELAY ms it adds INCREMENT to
 * mining/UID/satoshi, until it is stopped.
 */
public class MiningService extends Service {

    private static final String CHANNEL_ID = "mining";
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable miningTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras fall back to 15000 ms and a step of 1, the same values the dashboard test
        // sees sent for the Basic plan.
        int delay = intent.getIntExtra("DELAY", 15000);
        int increment = intent.getIntExtra("INCREMENT", 1);
        // The UID extra has no default; it names the node that every run reads and writes.
        DatabaseReference miningRef = FirebaseDatabase.getInstance().getReference("mining").child(intent.getStringExtra("UID")).child("satoshi");

        // Notification channels exist only from API 26; on older versions the compat builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Mining", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("BTC Mining")
                .setContentText("Mining is running")
                .setSmallIcon(R.drawable.on)
                .build();
        // Id 1 is the foreground notification id the dashboard test checks.
        startForeground(1, notification);

        // A repeated start command first drops the previous Runnable's pending post, so only one
        // chain runs, with the newest extras.
        handler.removeCallbacks(miningTask);
        miningTask = new Runnable() {
            @Override
            public void run() {
                miningRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A missing node counts as 0, and an existing value is read as a long;
                        // with a step of 1, a balance of 0 becomes 1.
                        long satoshi = snapshot.exists() ? (long) snapshot.getValue() : 0;
                        miningRef.setValue(satoshi + increment);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
                // Reposting right after issuing the read keeps one tick per delay, however late
                // the database answers.
                handler.postDelayed(this, delay);
            }
        };
        // The first increment comes one delay after start, not at once: with 15000 ms, two
        // increments have landed by 30000 ms.
        handler.postDelayed(miningTask, delay);
        // If the system kills the service, it restarts it with the same intent, so the UID and
        // pace come back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Without this, the chain would keep reposting itself on the main looper after the service
        // is gone.
        handler.removeCallbacks(miningTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
