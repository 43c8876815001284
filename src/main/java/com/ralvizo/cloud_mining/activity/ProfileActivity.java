/*
 * Shows the signed-in user's profile and runs the profile actions. The username comes from the
 * "USERNAME" extra and the email from the current FirebaseAuth user. process dispatches by view id
 * to close the screen, share an invitation with a code taken from the UID, open the store listing,
 * compose feedback email, open the privacy policy, or sign out. When MINING_STARTED is set in
 * "mining_prefs", sign out first asks for confirmation, then clears the flag and stops
 * MiningService.
 */
package com.ralvizo.cloud_mining.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.util.MiningService;

import es.dmoral.toasty.Toasty;

public class ProfileActivity extends AppCompatActivity {

    TextView tvUsername,tvEmail;
    FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tvUsername = findViewById(R.id.tvUsername);
        tvEmail = findViewById(R.id.tvEmail);


        // Expects the extra that MainActivity.settingsClick adds before starting this screen.
        String username = getIntent().getExtras().getString("USERNAME");
        tvUsername.setText(username);

        mAuth = FirebaseAuth.getInstance();
        String email = mAuth.getCurrentUser().getEmail();
        tvEmail.setText(email);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void process(View view) {
        switch (view.getId()){
            case R.id.ivDashboard:
                finish();
                break;
            case R.id.ivShare:
                String currentUserUID = mAuth.getCurrentUser().getUid();
                // The code is the last six characters of the UID; for example, a UID ending
                // "Xy12Zq" gives "Xy12Zq".
                String invitationCode = currentUserUID.substring(currentUserUID.length() - 6);
                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String playStoreURL = "http://play.google.com/store/apps/details?id="+ getPackageName();
                String shareMsg = "Hello, i am using Hedge Miner - BTC Cloud Mining app for earning. Download it from here: \n"+ playStoreURL +"\n\nEarn $10 by using invitation code \n\n" + invitationCode;
                String subject = "Install and Win 10$";
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

                // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                startActivity(Intent.createChooser(sendIntent, "Share Via"));
                break;
            case R.id.ivRate:
                rateNUpdate();
                break;
            case R.id.ivUpdate:
                rateNUpdate();
                break;
            case R.id.ivFeedback:
                // ACTION_SENDTO with a mailto: URI is matched only by email apps. When none is
                // installed, startActivity throws, and the catch shows an error toast.
                Intent intent=new Intent(Intent.ACTION_SENDTO);
                Uri uri = Uri.parse("mailto:support@mail.example");
                intent.setData(uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Hedge Miner");

                intent.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toasty.error(this,"No email app found.",Toast.LENGTH_SHORT,true).show();
                }
                break;
            case R.id.ivLogout:
                // Same file and key that MainActivity's toggle writes.
                SharedPreferences preferences=getSharedPreferences("mining_prefs",
                        MODE_PRIVATE);
                if (preferences.getBoolean("MINING_STARTED",false)==true) {
                    SharedPreferences.Editor editor = preferences.edit();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Sign Out ?");
                    builder.setMessage("BTC Mining in progress. If you sign out, Mining will be stopped\nAre you sure to Sign Out ?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The flag is cleared before the service stops, so the dashboard shows
                            // "Deactivated" the next time it reads the flag. The "No" button has
                            // no action, so the dialog only closes.
                            editor.putBoolean("MINING_STARTED",false);
                            editor.commit();
                            Intent miningService = new Intent(ProfileActivity.this, MiningService.class);
                            stopService(miningService);
                            signOutUser();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                }else{
                    signOutUser();
                }
                break;

            case R.id.privacy_policy:
                try {
                    // The link comes from a string resource. If no app can open it, the catch
                    // shows a toast asking for a valid URL.
                    Uri privacy_url = Uri.parse(getResources().getString(R.string.privacy_policy));
                    Intent viewIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    privacy_url);
                    startActivity(viewIntent);
                }
                catch (ActivityNotFoundException e){
                    e.printStackTrace();
                    Toasty.error(this,"Please give a valid privacy policy URL.",Toast.LENGTH_SHORT,true).show();
                }
                break;
        }
    }

    /**
     * The flags clear the task, so LoginActivity becomes its root and Back cannot return to
     * screens that need a signed-in user.
     */
    private void signOutUser() {
        mAuth.signOut();
        Intent login = new Intent(ProfileActivity.this, LoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
        finish();
    }

    /**
     * Tries the market: scheme first and falls back to the web store page when no app handles it.
     * The fallback startActivity has no catch of its own.
     */
    private void rateNUpdate() {
        final String appPackageName = getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName);
            goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        }
    }
}
