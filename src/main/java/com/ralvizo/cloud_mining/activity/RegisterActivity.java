/*
 * Collects the sign-up fields and validates them in a fixed order. It then reads the whole users
 * node once to refuse a device whose ANDROID_ID is already stored on any user. For a new device,
 * registerNewUserFinally creates a Firebase Auth account, writes a User record under its uid, and
 * seeds mining/<uid>/satoshi. That balance is 0 without a code, or 3200 for both the newcomer and
 * the referrer when the code matches an existing user. realDeviceId is read in onCreate, shared by
 * both steps and saved in the new record, so later sign-ups from the same device are caught. Each
 * network stage shows a spinner dialog that can't be dismissed by touching outside it and closes
 * it on every exit path.
 */
package com.ralvizo.cloud_mining.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.model.User;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read by signup, so signup can only run after onCreate.
     */
    EditText edtUsername, edtEmail, edtPass, edtConfirmPass, refCode;
    MaterialCheckBox checkBox;
    /**
     * Holds "none" until onCreate replaces it with the system ANDROID_ID; the same value is
     * compared against stored users and saved in the new record.
     */
    String realDeviceId = "none";
    /**
     * Set to true by the device scan in signup once any stored user carries this device's id.
     */
    boolean userExists = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        edtUsername = findViewById(R.id.edt_username);
        edtEmail = findViewById(R.id.edt_email);
        edtPass = findViewById(R.id.edt_passwrod);
        edtConfirmPass = findViewById(R.id.edt_confirm_passwrd);
        refCode = findViewById(R.id.edt_invite);
        checkBox = findViewById(R.id.checkbox);

        // Read once per activity creation; every later comparison and the stored record use this
        // value.
        realDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    /**
     * Click handler for the sign-up button. Checks run in order and stop at the first failure, so
     * only one error shows at a time: a 5-character password that also differs from its
     * confirmation gets only the length toast.
     */
    public void signup(View view) {
        // Every value is trimmed, so a password typed as " abc123 " is checked and registered as
        // "abc123", and one made only of spaces counts as empty.
        String username = edtUsername.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String pass = edtPass.getText().toString().trim();
        String confirmPass = edtConfirmPass.getText().toString().trim();
        String invitationCode = refCode.getText().toString().trim();

        // The spinner is shown before validation, so every validation branch below must dismiss it
        // itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.custom_spin, null));
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        if (username.isEmpty()) {
            edtUsername.setError("Please provide username");
            edtUsername.requestFocus();
            alertDialog.dismiss();
        } else if (email.isEmpty()) {
            edtEmail.setError("Please provide email");
            edtEmail.requestFocus();
            alertDialog.dismiss();
        } else if (pass.isEmpty()) {
            edtPass.setError("Please provide password");
            edtPass.requestFocus();
            alertDialog.dismiss();
        } else if (pass.length() < 6) {
            Toast.makeText(RegisterActivity.this, "Password must be at least 6 characters", Toast.LENGTH_SHORT).show();
            alertDialog.dismiss();
        } else if (confirmPass.isEmpty()) {
            edtConfirmPass.setError("Please Retype Password");
            edtConfirmPass.requestFocus();
            alertDialog.dismiss();
        } else if (!pass.equals(confirmPass)) {
            Toast.makeText(RegisterActivity.this, "Password do not match", Toast.LENGTH_SHORT).show();
            alertDialog.dismiss();
        } else if (!checkBox.isChecked()) {
            Toast.makeText(RegisterActivity.this, "You must agree to the terms and conditions", Toast.LENGTH_SHORT).show();
            alertDialog.dismiss();
        } else {
            // Reads the entire users node once instead of querying, then scans every child on the
            // client for a matching device id.
            FirebaseDatabase.getInstance().getReference("users").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            User user = dataSnapshot.getValue(User.class);
                            // Users with no stored device id are skipped, so equals is never
                            // called on null.
                            if (user.getRealDeviceId() != null) {
                                if (user.getRealDeviceId().equals(realDeviceId)) {
                                    userExists = true;
                                    break;
                                }
                            }
                        }

                        if (userExists) {
                            Toast.makeText(RegisterActivity.this, "This device is already registered", Toast.LENGTH_SHORT).show();
                        } else {
                            registerNewUserFinally(email, pass, username, invitationCode);
                        }
                    } else {
                        // With no users node at all there is nothing to compare against, so
                        // registration goes ahead directly.
                        registerNewUserFinally(email, pass, username, invitationCode);
                    }
                    // This spinner closes once the device check finishes; registerNewUserFinally
                    // shows its own spinner for account creation.
                    alertDialog.dismiss();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Creates the auth account, then the profile, then the balance. Each step starts only in the
     * previous step's success callback, so a failed account creation writes nothing to the
     * database.
     */
    private void registerNewUserFinally(String email, String pass, String username, String invitationCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.custom_spin, null));
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.createUserWithEmailAndPassword(email, pass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser firebaseUser = mAuth.getCurrentUser();
                    String userId = firebaseUser.getUid();
                    // gId is the uid's first six characters and is stored in the record; the
                    // invitation lookup below compares a different slice of each uid.
                    String gId = userId.substring(0, 6);
                    // An empty invitation code is stored as "none", the plan starts as "Basic",
                    // and the timestamp is the current epoch milliseconds.
                    User user = new User(userId, gId, username, email, "Basic", invitationCode.isEmpty() ? "none" : invitationCode, System.currentTimeMillis(), realDeviceId);

                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users");
                    // setValue replaces whatever is at users/<uid> with the new record.
                    mDatabase.child(firebaseUser.getUid()).setValue(user).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Without a code, the new balance starts at 0.
                                if (invitationCode.isEmpty()) {
                                    FirebaseDatabase.getInstance().getReference("mining")
                                            .child(userId)
                                            .child("satoshi")
                                            .setValue(0);
                                } else {
                                    // The users node is read again after the new record is saved,
                                    // so the newcomer's own record is among the entries scanned.
                                    mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            User referralUser = null;
                                            // An invitation code is matched against the last six characters of each uid
                                            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                                User regUser = dataSnapshot.getValue(User.class);
                                                String uid = regUser.getUid();
                                                String iCode = uid.substring(uid.length() - 6);
                                                if (iCode.equals(invitationCode)) {
                                                    // There is no break, so if several uids end in the
                                                    // same six characters, the last one iterated wins.
                                                    referralUser = regUser;
                                                }
                                            }

                                            if (referralUser != null) {
                                                // A matched code credits the newcomer with 3200
                                                // directly.
                                                FirebaseDatabase.getInstance().getReference("mining").child(userId).child("satoshi").setValue(3200);

                                                DatabaseReference miningRef =
                                                        FirebaseDatabase.getInstance().getReference("mining").child(referralUser.getUid()).child("satoshi");
                                                miningRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        // Read then write: the referrer's current balance,
                                                        // or 0 if the node is absent, plus 3200; a stored
                                                        // 1000 becomes 4200. The cast relies on Firebase
                                                        // returning whole numbers as Long.
                                                        long satoshi = (snapshot.exists() ? (long) snapshot.getValue() : 0) + 3200;
                                                        miningRef.setValue(satoshi);
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                        Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                // An unmatched code still leaves the newcomer with a
                                                // 0 balance; the registration itself is not undone.
                                                FirebaseDatabase.getInstance().getReference("mining").child(userId).child("satoshi").setValue(0);
                                                Toast.makeText(RegisterActivity.this, "wrong invitation code", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {
                                            // If the lookup fails, the newcomer still gets a 0
                                            // balance so the mining node exists.
                                            FirebaseDatabase.getInstance().getReference("mining").child(userId).child("satoshi").setValue(0);
                                            Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // These run right after the referral read is started, not after it
                                // completes, so the activity may already be finishing when the
                                // referral callbacks fire and show their toasts.
                                alertDialog.dismiss();
                                Toast.makeText(RegisterActivity.this, "Registration is successful", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                                RegisterActivity.this.finish();
                            } else {
                                alertDialog.dismiss();
                                // A failed profile write leaves the auth account in place; only
                                // the error message is shown.
                                Toast.makeText(RegisterActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    alertDialog.dismiss();
                    // Account creation failed, for example because the email is malformed or
                    // already in use, so nothing is written to the database.
                    Toast.makeText(RegisterActivity.this, task.getException().toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
