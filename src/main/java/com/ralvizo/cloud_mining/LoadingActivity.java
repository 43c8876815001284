/*
 * Gives subclasses one progress dialog that is built on first use and then reused.
 * showProgressDialog may be called any number of times. hideProgressDialog only dismisses the
 * dialog, so the next show brings the same instance back.
 */
package com.ralvizo.cloud_mining;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base screen with one progress dialog that shows the custom_spin layout. Showing it again while it
 * is up leaves the same single dialog.
 */
public class LoadingActivity extends AppCompatActivity {

    AlertDialog progressDialog;

    public void showProgressDialog() {
        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(getLayoutInflater().inflate(R.layout.custom_spin, null));
            progressDialog = builder.create();
            // Only outside touches are blocked here; nothing else about cancelling is changed.
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // A hide before any show finds no dialog and does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
