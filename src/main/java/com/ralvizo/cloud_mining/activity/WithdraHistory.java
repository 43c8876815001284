/*
 * Lists the signed-in user's withdrawal requests. A persistent listener on the whole
 * withdrawal_requests node rebuilds the shared list on every change. It keeps only entries whose
 * uid matches the current user's and tells the adapter to redraw. onDestroy removes that listener
 * so it stops firing after the screen closes. A signed-in user is required, because onCreate reads
 * its uid directly.
 */
package com.ralvizo.cloud_mining.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.adapterclass.WithdraRequestAdapter;
import com.ralvizo.cloud_mining.model.WithdrawalRequest;

import java.util.ArrayList;

public class WithdraHistory extends AppCompatActivity {

    RecyclerView recyclerView;
    ArrayList<WithdrawalRequest> withdrawalRequests;
    WithdraRequestAdapter withdrawalRequestAdapter;
    /**
     * Kept so onDestroy can detach exactly the listener added in onCreate.
     */
    ValueEventListener requestsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdra_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        withdrawalRequests = new ArrayList<>();
        // The adapter holds this same list instance, so clearing and refilling it in place is what
        // updates the screen; assigning a new list object would leave the adapter showing the old
        // one.
        withdrawalRequestAdapter = new WithdraRequestAdapter(withdrawalRequests, this);
        recyclerView.setAdapter(withdrawalRequestAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        requestsListener = FirebaseDatabase.getInstance().getReference("withdrawal_requests").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first makes each callback a full rebuild, so removed or changed
                // requests don't linger as duplicates.
                withdrawalRequests.clear();
                for (DataSnapshot dataSnapShot : snapshot.getChildren()) {
                    WithdrawalRequest withdrawalRequest = dataSnapShot.getValue(WithdrawalRequest.class);
                    if (withdrawalRequest.getUid().equals(uid)) {
                        withdrawalRequests.add(withdrawalRequest);
                    }
                }
                withdrawalRequestAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        FirebaseDatabase.getInstance().getReference("withdrawal_requests").removeEventListener(requestsListener);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
