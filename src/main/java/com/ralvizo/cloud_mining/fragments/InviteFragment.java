/*
 * Shows a live, vertical list of the users who signed up with the current user's invitation code,
 * and lets the user share that code through the system share sheet. onCreateView binds the adapter
 * to one shared list and derives the code from the signed-in user's id. It then attaches a
 * listener to the whole "users" node, which refills that list on every change. onDestroyView
 * detaches the same listener, so the two calls must stay paired.
 */
package com.ralvizo.cloud_mining.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.adapterclass.ReferralAdapter;
import com.ralvizo.cloud_mining.model.User;

import java.util.ArrayList;

public class InviteFragment extends Fragment {

    Button btnInvite;

    RecyclerView recyclerView;
    ReferralAdapter referralAdapter;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    ArrayList<User> referrals;
    ValueEventListener referralsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invite_friends, container, false);

        btnInvite = v.findViewById(R.id.btnInvite);
        recyclerView = v.findViewById(R.id.recycler_view);
        referrals = new ArrayList<>();
        referralAdapter = new ReferralAdapter(referrals, getActivity());
        recyclerView.setAdapter(referralAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);




        // The invitation code below is taken from this id. For example, a 28-character uid gives
        // substring(22), which is its last six characters. A uid shorter than six characters would
        // make substring throw.
        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The invitation code is the last six characters of the user id
        final String invitationCode = uid.substring(uid.length() - 6);
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users");

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The message carries this app's package name and the six-character invitation
                // code, so the recipient can find the app and enter the code that the listener
                // below matches on.
                String shareMessage = "Hello, i am using Hedge Miner - BTC Cloud Mining app for earning. " +
                        "Download it from here:\nhttp://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "\n\nEarn $10 by using invitation code \n\n" + invitationCode;
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Install and Win 3200 points");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                // createChooser makes the user pick the sharing app each time instead of using a
                // default handler.
                getActivity().startActivity(Intent.createChooser(sendIntent, "Share Via"));
            }
        });




        // The listener watches the entire "users" node, so any change to any user delivers every
        // user again and the list is rebuilt from scratch. The returned listener is kept so
        // onDestroyView can remove it.
        referralsListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                referrals.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    User user = snapshot.getValue(User.class);

                    // Only users whose invitedBy equals this code exactly are kept; the null check
                    // skips users who joined without a code.
                    if (user.getInvitedBy() != null && user.getInvitedBy().equals(invitationCode))
                        referrals.add(user);
                }
                referralAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        return v;
    }

    @Override
    public void onDestroyView() {
        // Removal matches on path and listener, so a fresh reference to "users" works here.
        // Without this step, callbacks would keep refilling the adapter after its view is gone.
        FirebaseDatabase.getInstance().getReference("users").removeEventListener(referralsListener);
        super.onDestroyView();
    }
}
