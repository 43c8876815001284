/*
 * Sign-in screen. login trims both fields and checks them in order, email first. Only when both
 * are filled does it ask Firebase Authentication to sign in. On success it opens MainActivity and
 * finishes itself; on failure it shows the error's message as a toast and stays open. register
 * only opens RegisterActivity.
 */
package com.ralvizo.cloud_mining.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.ralvizo.cloud_mining.R;

public class LoginActivity extends AppCompatActivity {

    EditText edtEmail, edtPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edtEmail = findViewById(R.id.edt_email);
        edtPass = findViewById(R.id.edt_password);
    }

    public void login(View view) {
        // Trimming makes a field of only spaces count as empty, and surrounding spaces are dropped
        // before sign-in.
        String email = edtEmail.getText().toString().trim();
        String pass = edtPass.getText().toString().trim();

        // Only the first empty field gets an error and focus; with both fields empty, only the
        // email is marked.
        if (email.isEmpty()) {
            edtEmail.setError("Please provide email");
            edtEmail.requestFocus();
        } else if (pass.isEmpty()) {
            edtPass.setError("Please provide password");
            edtPass.requestFocus();
        } else {
            // The listener runs later, once the sign-in task completes, so login returns before
            // the outcome is known.
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Finishing removes the sign-in screen once the dashboard is started, so
                        // Back does not lead back to it.
                        LoginActivity.this.finish();
                    } else {
                        Toast.makeText(LoginActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void register(View view) {
        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
    }
}
