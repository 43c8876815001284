/*
 * Shows every entry under the "recent_withdrawals" database node as a vertical list that stays in
 * sync with the database. onCreateView binds an adapter to a shared list and registers a value
 * listener that rebuilds that list on each change. onDestroyView removes the listener again, so
 * the two must stay paired.
 */
package com.ralvizo.cloud_mining.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.adapterclass.RecentWithdraAdapter;
import com.ralvizo.cloud_mining.model.RecentWithdrawal;

import java.util.ArrayList;

public class RecentWithdrFragment extends Fragment {

    RecyclerView recyclerView;
    RecentWithdraAdapter recentWithdrawalAdapter;
    /**
     * The adapter holds this exact instance, so updates clear and refill it rather than replacing
     * it.
     */
    ArrayList<RecentWithdrawal> recentWithdrawals;
    ValueEventListener recentWithdrawalsListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_withdrawals, container, false);

        recyclerView = v.findViewById(R.id.recycler_view);
        recentWithdrawals = new ArrayList<>();
        recentWithdrawalAdapter = new RecentWithdraAdapter(recentWithdrawals, getActivity());
        recyclerView.setAdapter(recentWithdrawalAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);


        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("recent_withdrawals");
        // Each event delivers the whole node, not a delta, so the list is cleared and every child
        // is re-added. Without a query ordering, the snapshot yields children in key order. The
        // listener is stored so it can be detached later.
        recentWithdrawalsListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                recentWithdrawals.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Every child is mapped to a RecentWithdrawal and added as-is; nothing is
                    // filtered or sorted here.
                    RecentWithdrawal payout = snapshot.getValue(RecentWithdrawal.class);
                    recentWithdrawals.add(payout);
                }
                recentWithdrawalAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        return v;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener stored in onCreateView so no callbacks reach the adapter after the
        // view is destroyed.
        FirebaseDatabase.getInstance().getReference("recent_withdrawals").removeEventListener(recentWithdrawalsListener);
        super.onDestroyView();
    }
}
