/*
 * Shows the signed-in user's mined balance and plan, saves a payout address locally, and turns the
 * withdrawal form into a Pending record under withdrawal_requests in the Firebase Realtime
 * Database. onCreateView wires the views and attaches three value listeners: one on the user
 * record, and two on mining/<uid>/satoshi, one that keeps storedSatoshi for checks and one that
 * renders the balance. It also sets the button handlers. The withdraw handler checks the input
 * against per-plan minimums and storedSatoshi, then calls submit, or opens the upgrade dialog from
 * sweetDialog for the Basic plan. onDestroyView detaches the listeners that onCreateView and
 * getUserDetails registered.
 */
package com.ralvizo.cloud_mining.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.activity.WithdraHistory;
import com.ralvizo.cloud_mining.model.User;
import com.ralvizo.cloud_mining.model.WithdrawalRequest;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;

public class WithdraFragment extends Fragment {

    /**
     * Kept as a field so the upgrade button's listener, which is created before the dialog exists,
     * can dismiss it.
     */
    AlertDialog alertDialog;
    Button btnWithdraw, btnHistory, btnSave, btnUpgrade;
    EditText edSatoshi, edBlockChainAddress;
    TextView txtPlan, txtSatoshi, tvBlockChainAddress, tvMinWithdraw;
    /**
     * Filled by the users listener; it stays null while signed out or until the first snapshot
     * arrives, and the withdraw handler refuses to go on while it is null.
     */
    User userDetails = null;
    SpinKitView spin_kit;
    DatabaseReference miningRef;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Local copy of mining/<uid>/satoshi used for the balance check. It is 0 until the first
     * snapshot, so a withdrawal tried before then fails with the not-enough message for any
     * positive amount.
     */
    long storedSatoshi = 0;
    AlertDialog.Builder dialogBuilder;
    /**
     * Held so onDestroyView can detach them; a listener added with addValueEventListener keeps
     * firing and touching views until it is removed.
     */
    ValueEventListener userListener, storedSatoshiListener, balanceListener;

    //Used for getting current user status too
    FirebaseAuth mAuth;
    FirebaseUser user;
    FirebaseDatabase mDatabase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_withdraw, container, false);

        //Initializing mAuth and firebase user
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        //initializing firebase database object
        mDatabase = FirebaseDatabase.getInstance();

        txtPlan = view.findViewById(R.id.txtPlan);
        txtSatoshi = view.findViewById(R.id.txt_satoshi);
        tvBlockChainAddress = view.findViewById(R.id.tvBlockChainAddress);
        tvMinWithdraw = view.findViewById(R.id.tvMinWithdraw);
        edSatoshi = view.findViewById(R.id.edSatoshi);
        edBlockChainAddress = view.findViewById(R.id.edBlockChainAddress);
        btnWithdraw = view.findViewById(R.id.btnWithdrawBTC);
        btnHistory = view.findViewById(R.id.btnViewHistory);
        btnSave = view.findViewById(R.id.btnSave);
        spin_kit = view.findViewById(R.id.spin_kit);
        preferences = getActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // With no signed-in user the spinner is shown and nothing here hides it, since only
        // getUserDetails' listener hides it.
        if (user == null) {
            spin_kit.setVisibility(View.VISIBLE);
        } else {
            getUserDetails();
        }

        //check if blockchain address is saved
        String addr = preferences.getString("BLOCKCHAIN","");
        if(!addr.equals("")){
            tvBlockChainAddress.setVisibility(View.VISIBLE);
            tvBlockChainAddress.setText("Saved Address: "+addr);
        }

        if (user != null) {
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // Each change to the user record replaces userDetails and refreshes the plan label and
            // the minimum text from minWithdraw.
            userListener = FirebaseDatabase.getInstance().getReference("users").child(uid).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    userDetails = dataSnapshot.getValue(User.class);
                    txtPlan.setText(userDetails.getHashPower());
                    tvMinWithdraw.setText(minWithdraw(userDetails.getHashPower()));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            // Watches the same node that getUserDetails renders, but only stores the raw value; a
            // missing node leaves the previous value in place.
            storedSatoshiListener = FirebaseDatabase.getInstance().getReference("mining").child(uid).child("satoshi").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        storedSatoshi =(long) dataSnapshot.getValue();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // userDetails is null when signed out or before the user record has loaded.
                if (userDetails == null) {

                    Toasty.error(getActivity(),"Something not right").show();

                } else {
                    String getSatoshi = edSatoshi.getText().toString().trim();

                    if (getSatoshi.isEmpty()) {
                        Toasty.error(getActivity(),"Enter Satoshi").show();
                    } else {

                        // Expects a whole number in long range; Long.parseLong throws on any other
                        // text.
                        long satoshi = Long.parseLong(getSatoshi);
                        String userPlan = userDetails.getHashPower();
                        // The address comes from the text field, not from the saved preference,
                        // which is not read here.
                        String blockChainAddress = edBlockChainAddress.getText().toString().trim();

                        if(blockChainAddress.isEmpty()){
                            Toasty.error(getActivity(),"Enter BlockChain Address").show();
                            return;
                        }

                        // Minimums are Basic 45000, Standard 30000 and Platinum 15000; any other
                        // plan name skips the minimum and only checks the balance. Example: on
                        // Standard with storedSatoshi 40000, input 35000 passes both checks and
                        // submits, while input 25000 stops at the minimum.
                        if (userPlan.equals("Basic")){

                            if (satoshi < 45000L){
                                Toasty.error(getActivity(), "Minimum Withdrawal is 45000 SAT").show();
                                return;
                            }

                            if (storedSatoshi < satoshi ) {
                                Toasty.error(getActivity(),"You don't have enough SAT").show();
                                return;
                            }

                            // userPlan is already Basic in this branch, so a Basic request that
                            // passes both checks always opens the upgrade dialog and never reaches
                            // submit.
                            if (userPlan.equals("Basic")) {
                                sweetDialog();
                            }else {
                                submit(satoshi, blockChainAddress);
                            }

                        } else if(userPlan.equals("Standard")){

                            if (satoshi < 30000L){
                                Toasty.error(getActivity(), "Minimum Withdrawal is 30000 SAT").show();
                                return;
                            }

                            if (storedSatoshi < satoshi ) {
                                Toasty.error(getActivity(),"You don't have enough SAT").show();
                                return;
                            }

                            submit(satoshi, blockChainAddress);

                        }else if(userPlan.equals("Platinum")){

                            if (satoshi < 15000L){
                                Toasty.error(getActivity(), "Minimum Withdrawal is 15000 SAT").show();
                                return;
                            }

                            if (storedSatoshi < satoshi ) {
                                Toasty.error(getActivity(),"You don't have enough SAT").show();
                                return;
                            }

                            submit(satoshi, blockChainAddress);

                        }else{

                            // Covers plans such as Gold and Diamond, which minWithdraw labels as
                            // Instant Withdrawal.
                            if (storedSatoshi < satoshi ) {
                                Toasty.error(getActivity(), "You don't have enough SAT").show();
                                return;
                            }

                            submit(satoshi, blockChainAddress);
                        }
                    }
                }
            }
        });

        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), WithdraHistory.class);
                startActivity(intent);

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String saveAddress = edBlockChainAddress.getText().toString().trim();

                if(saveAddress.isEmpty()){
                    Toasty.error(getActivity(),"Please provide BlockChain Address").show();
                    return;
                }
                //Saving the blockchain address
                editor.putString("BLOCKCHAIN",saveAddress);
                // commit writes synchronously, so the address is stored before the label is
                // updated.
                editor.commit();
                //Set that same address below "saved address"
                edBlockChainAddress.setText("");
                tvBlockChainAddress.setVisibility(View.VISIBLE);
                tvBlockChainAddress.setText("Saved Address: "+saveAddress);
                Toasty.info(getActivity(),"BlockChain Address Saved").show();


            }
        });


        return view;
    }

    /**
     * Builds and shows a dialog whose button swaps the fragment_container content for
     * UpgradePowerFragment. The dialog is stored in alertDialog so that the button can close it.
     */
    private void sweetDialog() {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_upgrade_dialog, null);
        dialogBuilder.setView(dialogView);

        btnUpgrade = dialogView.findViewById(R.id.btn_upgrade);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Create new fragment and Attach to it
                UpgradePowerFragment upgradePowerFragment = new UpgradePowerFragment();
                //Create the object of FragmentManager which is helps to manage the Fragment
                FragmentManager manager = getFragmentManager();
                //Begin transaction
                FragmentTransaction transaction = manager.beginTransaction();
                //Replace the content of Fragment container, with new Fragment
                transaction.replace(R.id.fragment_container,upgradePowerFragment);
                // Adding to the back stack lets Back return to this withdrawal screen.
                transaction.addToBackStack(null);
                transaction.commit();

                alertDialog.dismiss();

            }
        });

        alertDialog = dialogBuilder.create();
        // Must come before show, because a window feature can't be requested once the dialog's
        // content is set up.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    /**
     * Attaches balanceListener to mining/<uid>/satoshi and keeps miningRef for later removal. Each
     * snapshot converts satoshi to BTC by dividing by 1E08 and formats it to eight decimals, so
     * 123456 becomes 0.00123456; a missing node shows 0.00000000. Either way the spinner is
     * hidden.
     */
    private void getUserDetails() {
        //Get Mining Reference

        miningRef = FirebaseDatabase.getInstance().getReference("mining").child(user.getUid()).child("satoshi");
        balanceListener = miningRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The cast relies on the node holding an integer, which the database returns
                    // as a Long.
                    long getSatoshis = (long) dataSnapshot.getValue();
                    double btcSatoshis = getSatoshis / 1E08;
                    DecimalFormat format = new DecimalFormat("#0.00000000");
                    txtSatoshi.setText(format.format(btcSatoshis));
                    spin_kit.setVisibility(View.INVISIBLE);
                } else {
                    txtSatoshi.setText("0.00000000");
                    spin_kit.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Refuses while the mining_prefs flag MINING_STARTED is true. Otherwise it writes a
     * WithdrawalRequest with status Pending, the current time in milliseconds and the given
     * address under a new key, so each call creates a separate record. Only the request is
     * written; the mining balance is not changed here. On success the amount field is cleared and
     * a confirmation dialog is shown; on failure the exception message is shown.
     */
    private void submit(long satoshis, String address) {

        //check mining status
        SharedPreferences miningPrefs = getActivity().getSharedPreferences("mining_prefs", Context.MODE_PRIVATE);
        boolean status = miningPrefs.getBoolean("MINING_STARTED",false);

        if (status){
            Toasty.error(getActivity(),"Please stop mining to withdraw SAT").show();
            return;
        }


        //Reference the withdrawl request database
        DatabaseReference withdrawlRef = FirebaseDatabase.getInstance().getReference("withdrawal_requests");
        //get the withrawl ref database unique node id
        String nodeId = withdrawlRef.push().getKey();
        //Get the user's information that return from "User" model
        String uid = userDetails.getUid();
        // These come from the latest users snapshot, not from FirebaseAuth.
        String email = userDetails.getEmail();
        String username = userDetails.getUsername();
        String status_withdraw = "Pending";
        long requestTime = System.currentTimeMillis();

        //Create object of a withdrawl request
        WithdrawalRequest withdrawalRequest = new WithdrawalRequest(nodeId,uid,email,username,status_withdraw,satoshis,requestTime);
        withdrawalRequest.setAddress(address);
        //Push withdrawl request as child
        withdrawlRef.child(nodeId).setValue(withdrawalRequest).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    edSatoshi.setText("");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Inflate the custom layout/view
                    View customView = getLayoutInflater().inflate(R.layout.custom_withdrawal_request,null);

                    // Set the custom layout as alert dialog view
                    builder.setView(customView);

                    // Define dialog OK button and click listener
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // The button only closes the dialog, which an AlertDialog button does by
                        // default.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // Finally, make the alert dialog using builder
                    AlertDialog dialog = builder.create();

                    // Display the alert dialog on interface
                    dialog.setCanceledOnTouchOutside(false);
                    // Tapping outside does not close it, so the OK button is the way to close it.
                    dialog.show();
                } else {
                    Toasty.error(getActivity(), task.getException().getMessage()).show();
                }
            }
        });
    }

    /**
     * Detaches the listeners before the view goes away, so their callbacks stop writing to
     * released views. It runs only when a user was signed in, since only then were they attached.
     */
    @Override
    public void onDestroyView() {
        if (user != null) {
            mDatabase.getReference("users").child(user.getUid()).removeEventListener(userListener);
            miningRef.removeEventListener(storedSatoshiListener);
            miningRef.removeEventListener(balanceListener);
        }
        super.onDestroyView();
    }

    /**
     * Maps a plan name to the label shown under the plan: a SAT amount for Basic, Standard and
     * Platinum, Instant Withdrawal for Gold and Diamond, and 45000 for anything else. It only sets
     * the label, because the withdraw handler checks its own limits. A null plan makes the switch
     * throw.
     */
    private String minWithdraw(String plan){
        switch (plan) {
            case "Basic":
                return "45000";
            case "Platinum":
                return "15000";
            case "Gold":
                return "Instant Withdrawal";
            case "Standard":
                return "30000";
            case "Diamond":
                return "Instant Withdrawal";
            default:
                return "45000";
        }
    }

}
