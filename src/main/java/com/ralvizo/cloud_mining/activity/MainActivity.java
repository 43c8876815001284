/*
 * Runs the main dashboard screen for a signed-in user. onCreate sets up OneSignal and the views,
 * then fetches the USD bitcoin rate with Volley and attaches Firebase listeners for announcements,
 * the user record and the satoshi balance. userDetails is filled only by the user listener, and
 * manageMining and settingsClick do nothing until it arrives. The start/stop toggle stores
 * MINING_STARTED in the "mining_prefs" file, which ProfileActivity also reads, and starts or stops
 * MiningService. The bottom navigation swaps fragments in fragment_container and highlights the
 * item at index 0 to 3; onDestroy removes the Firebase listeners.
 */
package com.ralvizo.cloud_mining.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ralvizo.cloud_mining.LoadingActivity;
import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.fragments.InviteFragment;
import com.ralvizo.cloud_mining.fragments.RecentWithdrFragment;
import com.ralvizo.cloud_mining.fragments.UpgradePowerFragment;
import com.ralvizo.cloud_mining.fragments.WithdraFragment;
import com.ralvizo.cloud_mining.model.AnnouncItems;
import com.ralvizo.cloud_mining.model.User;
import com.ralvizo.cloud_mining.util.MiningService;
import com.onesignal.OneSignal;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends LoadingActivity {

    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser user;

    TextView tvUsername,tvDeviceId,tvHashpowerPlan,tvSpeed;

    ImageView btnRecentWithdrawals,btnInviteFriends,btnWithdrawBTC,btnUpgradeHashpower;
    TextView tvRecentWithdrawals,tvInviteFriends,tvWithdrawBTC,tvUpgradeHashpower;
    TextView tvBTCBalance,tvBTCRate;
    TextView tvActive;
    ImageView ivStartStop;

    /**
     * Null until the first users snapshot is delivered, then replaced on every change, so
     * manageMining always reads the plan current at click time.
     */
    User userDetails;
    DatabaseReference miningRef, mUserRef;
    ValueEventListener announcementListener, userListener, miningListener;

    User user_exist=null;
    /**
     * Holds the MINING_STARTED flag in "mining_prefs", the same file and key ProfileActivity
     * checks and clears on sign out.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Points at the "announcement" node; its listener is added in onCreate and removed in
     * onDestroy.
     */
    DatabaseReference mRef = FirebaseDatabase.getInstance().getReference("announcement");
    TextView txt_title,txt_details;
    Button btnClose;
    SpinKitView spin_kit;
    LinearLayout line4;
    RelativeLayout relativeDashboard;
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        // initUI has to run first, because getBTCCurrentRate and every later step write to the
        // views it looks up.
        initUI();
        getBTCCurrentRate();
        // The status text and line4 stay hidden and the spinner shows until the user listener's
        // first onDataChange reverses all three.
        tvActive.setText("Deactive");
        tvActive.setVisibility(View.INVISIBLE);
        spin_kit.setVisibility(View.VISIBLE);
        line4.setVisibility(View.INVISIBLE);

        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance();
         // In this file the progress dialog is hidden only in the user listener's onDataChange.
         showProgressDialog();
        if (user == null){
            spin_kit.setVisibility(View.VISIBLE);
            showProgressDialog();
        }
        else {
            // getUserDetails builds its references from user.getUid(), so it is called only when a
            // user is signed in.
            getUserDetails();
        }


        // Opens on tab 0, the panel shown together with relativeDashboard.
        showFragment(new RecentWithdrFragment(),0);
        // Assigned here, before the click listener below and before onResume, which both read it.
        preferences=getSharedPreferences("mining_prefs",MODE_PRIVATE);
        editor=preferences.edit();

        ivStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing flag counts as false. The first tap stores true, shows the "off" image
                // and starts the service; the next tap reverses each step. commit() writes
                // synchronously, so the flag is saved before manageMining runs.
                if (preferences.getBoolean("MINING_STARTED",false)==false){
                    editor.putBoolean("MINING_STARTED",true);
                    editor.commit();
                    ivStartStop.setImageResource(R.drawable.off);
                    tvActive.setText("Activated");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvActive.setTextColor(getColor(R.color.green));
                    }
                    manageMining(true);
                }else{
                    editor.putBoolean("MINING_STARTED",false);
                    editor.commit();
                    ivStartStop.setImageResource(R.drawable.on);
                    tvActive.setText("Deactivated");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tvActive.setTextColor(getColor(R.color.whiteTextColor));
                    }
                    manageMining(false);
                }
            }
        });

        // Every child is written into the same two text views, so the last child in snapshot order
        // is the one left on screen.
        announcementListener = mRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                for (DataSnapshot ds :snapshot.getChildren()){
                    AnnouncItems items = ds.getValue(AnnouncItems.class);
                    String title = items.getTitle().toString();
                    String details = items.getDescription();

                    txt_title.setText(title);
                    txt_details.setText(details);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(MainActivity.this, "Fetching error", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Builds the service Intent from the current plan. For example, "Beta" gives DELAY 14000 and
     * INCREMENT 3, while "Basic" gives 15000 and 1. The UID extra is also passed. Stopping needs
     * only an Intent naming MiningService, with no extras.
     */
    public void manageMining(boolean isMiningStart){
        if (userDetails==null){
            return;
        }
        int firstDelay;
        if (userDetails.getHashPower().equals("Basic")){
            firstDelay=15000;
        }else{
            firstDelay=14000;
        }

        int incrementValue=getIncrementValue(userDetails.getHashPower());

        if (isMiningStart){
            Intent miningService = new Intent(this, MiningService.class);
            miningService.putExtra("DELAY",firstDelay);
            miningService.putExtra("INCREMENT",incrementValue);
            miningService.putExtra("UID",userDetails.getUid());


            // ContextCompat picks startForegroundService on API levels that have it and plain
            // startService on older ones.
            ContextCompat.startForegroundService(this, miningService);
        }else{
            Intent miningService = new Intent(this, MiningService.class);
            stopService(miningService);
        }
    }

    /**
     * Maps plan names to increments: Alpha 4, Beta 3, Gamma 2, Omega 1 and Basic 1. Any other name
     * also gets 1.
     */
    private int getIncrementValue(String hashPower) {
        switch (hashPower) {
            case "Alpha":
                return 4;
            case "Beta":
                return 3;
            case "Gamma":
                return 2;
            case "Omega":
                return 1;
            case "Basic":
                return 1;
        }
        return 1;
    }

    /**
     * Redraws the toggle image and status text from the stored flag each time the screen comes
     * back, so they match the flag even after the activity has been recreated.
     */
    @Override
    protected void onResume() {
        if (preferences.getBoolean("MINING_STARTED",false)==true){
            ivStartStop.setImageResource(R.drawable.off);
            tvActive.setText("Activated");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvActive.setTextColor(getColor(R.color.green));
            }
        }else{
            ivStartStop.setImageResource(R.drawable.on);
            tvActive.setText("Deactivated");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvActive.setTextColor(getColor(R.color.whiteTextColor));
            }
        }
        super.onResume();
    }

    /**
     * Requests the ticker JSON and shows USD.last with a "$" in front, for example "$" +
     * "43000.5". A parse error is printed and a network error is ignored, so tvBTCRate keeps its
     * layout text in both cases.
     */
    private void getBTCCurrentRate(){
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, "https://blockchain.info/ticker", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject USDObject = new JSONObject(response).getJSONObject("USD");
                    String currentRate = USDObject.getString("last");
                    tvBTCRate.setText("$"+currentRate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(request);
    }

    private void initUI() {
        btnRecentWithdrawals = findViewById(R.id.btnRecentWithdrawals);
        btnInviteFriends = findViewById(R.id.btnInviteFriends);
        btnWithdrawBTC = findViewById(R.id.btnWithdrawBTC);
        btnUpgradeHashpower = findViewById(R.id.btnUpgradeHashpower);


        tvRecentWithdrawals = findViewById(R.id.tvRecentWithdrawals);
        tvInviteFriends = findViewById(R.id.tvInviteFriends);
        tvWithdrawBTC = findViewById(R.id.tvWithdrawBTC);
        tvUpgradeHashpower = findViewById(R.id.tvUpgradeHashpower);

        tvUsername = findViewById(R.id.tvUsername);
        tvBTCRate = findViewById(R.id.tvBTCRate);
        tvDeviceId = findViewById(R.id.tvDeviceId);
        tvHashpowerPlan = findViewById(R.id.tvHashpowerPlan);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvBTCBalance = findViewById(R.id.tvBTCBalance);
        ivStartStop = findViewById(R.id.ivStartStop);
        txt_title = findViewById(R.id.txt_title);
        txt_details = findViewById(R.id.txt_details);
        tvActive = findViewById(R.id.tvActive);
        spin_kit = findViewById(R.id.spin_kit);
        line4 = findViewById(R.id.line4);
        relativeDashboard = findViewById(R.id.relativeDashboard);

    }



    /**
     * Both listeners fire once with the current data and again on each change. The balance is read
     * from mining/<uid>/satoshi and the profile from users/<uid>.
     */
    private void getUserDetails() {
        miningRef = FirebaseDatabase.getInstance().getReference("mining").child(user.getUid()).child("satoshi");
        mUserRef = mDatabase.getReference("users").child(user.getUid());
        userListener = mUserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                userDetails = snapshot.getValue(User.class);
                tvUsername.setText("Welcome, "+ userDetails.getUsername());
                tvDeviceId.setText("Your ID: "+ userDetails.getDeviceId());
                tvHashpowerPlan.setText("Active Plan: "+ userDetails.getHashPower());
                // getSpeed uses the same plan string to give the speed label shown beside the plan
                // name.
                tvSpeed.setText(getSpeed(userDetails.getHashPower()));
                spin_kit.setVisibility(View.INVISIBLE);
                hideProgressDialog();
                line4.setVisibility(View.VISIBLE);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        miningListener = miningRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // The stored value is a whole number of satoshi. For example, 12345678 /
                    // 100000000 = 0.12345678 BTC, which is printed with eight decimals.
                    Long balance = (Long) snapshot.getValue();
                    double currentBalance = (double)balance/100000000;

                    DecimalFormat decimalFormat = new DecimalFormat("#0.00000000");
                    String value = decimalFormat.format(currentBalance);
                    tvBTCBalance.setText(value);
                }else{
                    // A missing balance node is shown as zero with the same eight decimals.
                    tvBTCBalance.setText("0.00000000");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Removes the listeners so Firebase callbacks stop writing to views of a destroyed activity.
     * The two user references exist only when user was non-null in onCreate, so the same check
     * guards them here.
     */
    @Override
    protected void onDestroy() {
        mRef.removeEventListener(announcementListener);
        if (user != null) {
            mUserRef.removeEventListener(userListener);
            miningRef.removeEventListener(miningListener);
        }
        super.onDestroy();
    }

    /**
     * Fixed speed labels per plan. An unknown name falls back to "20 Gh/s", the Basic value.
     */
    private String getSpeed(String hashPower) {
        switch (hashPower){
            case "Alpha":  return "250 Gh/s";
            case "Beta":  return "150 Gh/s";
            case "Gamma":  return "80 Gh/s";
            case "Omega":  return "50 Gh/s";
            case "Basic":  return "20 Gh/s";
        }
        return "20 Gh/s";
    }

    /**
     * Each tab answers to both its icon and its surrounding layout. relativeDashboard is visible
     * only for tab 0, and every click creates a new fragment instance.
     */
    public void bottomNavClick(View view) {
        switch (view.getId()){
            case R.id.btnRecentWithdrawals:
            case R.id.recentWithdrawalsLinearLayout:
                relativeDashboard.setVisibility(View.VISIBLE);
                showFragment(new RecentWithdrFragment(),0);
                break;
            case R.id.btnInviteFriends:
            case R.id.inviteFriendsLinearLayout:
                relativeDashboard.setVisibility(View.GONE);
                showFragment(new InviteFragment(),1);
                break;
            case R.id.btnWithdrawBTC:
            case R.id.withdrawBTCLinearLayout:
                relativeDashboard.setVisibility(View.GONE);
                showFragment(new WithdraFragment(),2);
                break;
            case R.id.btnUpgradeHashpower:
            case R.id.upgradeHashpowerLinearLayout:
                relativeDashboard.setVisibility(View.GONE);
                showFragment(new UpgradePowerFragment(),3);
                break;
        }
    }

    /**
     * Uses replace with no back stack, so Back leaves the activity instead of stepping through
     * tabs. The colour change runs at once, while commit() applies the transaction later.
     */
    private void showFragment(Fragment fragment, int position){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
        changeNavigationItemColor(position);
    }

    /**
     * Resets all four items to white before highlighting one, so only one item stays highlighted.
     * A position outside 0 to 3 leaves all four inactive.
     */
    private void changeNavigationItemColor(int position) {
        btnRecentWithdrawals.setImageResource(R.drawable.home_white);
        btnInviteFriends.setImageResource(R.drawable.invite_user);
        btnWithdrawBTC.setImageResource(R.drawable.withdraw_white);
        btnUpgradeHashpower.setImageResource(R.drawable.upgrade_white);

        tvRecentWithdrawals.setTextColor(Color.WHITE);
        tvInviteFriends.setTextColor(Color.WHITE);
        tvWithdrawBTC.setTextColor(Color.WHITE);
        tvUpgradeHashpower.setTextColor(Color.WHITE);

        switch (position){
            case 0:
                btnRecentWithdrawals.setImageResource(R.drawable.home_or);
                tvRecentWithdrawals.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case 1:
                btnInviteFriends.setImageResource(R.drawable.invite_or);
                tvInviteFriends.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case 2:
                btnWithdrawBTC.setImageResource(R.drawable.withdraw_or);
                tvWithdrawBTC.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case 3:
                btnUpgradeHashpower.setImageResource(R.drawable.upgrade_or);
                tvUpgradeHashpower.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
        }
    }

    /**
     * ProfileActivity reads the "USERNAME" extra from getExtras(), so the screen opens only once
     * userDetails is known.
     */
    public void settingsClick(View view) {
        if (userDetails==null){
            return;
        }
        Intent profile = new Intent(MainActivity.this, ProfileActivity.class);
        profile.putExtra("USERNAME",userDetails.getUsername());
        startActivity(profile);
    }

}
