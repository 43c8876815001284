/*
 * Checks MainActivity's recent-withdrawal, invite and withdraw screens and the WithdraHistory
 * screen against database nodes that each test writes before or while a screen is open. tab opens
 * a screen through its tab layout, and list finds that screen's RecyclerView. withdraw fills in
 * and submits the form, and requests reads back one uid's stored requests. The stub database hands
 * snapshots to listeners through the main looper, so tests run idle after a write or click before
 * checking what a listener shows.
 */
package com.ralvizo.cloud_mining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvizo.cloud_mining.activity.MainActivity;
import com.ralvizo.cloud_mining.activity.WithdraHistory;
import com.ralvizo.cloud_mining.fragments.UpgradePowerFragment;
import com.ralvizo.cloud_mining.model.User;
import com.ralvizo.cloud_mining.model.WithdrawalRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WalletTest extends AppTest {

    static MainActivity tab(int tabLayout) {
        MainActivity main = start(MainActivity.class);
        click(main, tabLayout);
        return main;
    }

    static RecyclerView list(MainActivity main) {
        // Searches inside fragment_container so it finds the list of the fragment shown there now.
        return main.findViewById(R.id.fragment_container).findViewById(R.id.recycler_view);
    }

    static String date(long time) {
        // Formats with the default time zone and locale, so expected dates depend on the machine
        // running the test.
        return new SimpleDateFormat("dd/MM/yyyy").format(time);
    }

    @Test
    public void recentWithdrawalsListsEveryEntry() {
        signUp("Basic", 0);
        db.getReference("recent_withdrawals").push().setValue(Map.of("date", "01/02/2026", "amount", "0.005", "address", "1AbC"));
        // One amount is a string and the other a number, yet both must show as "+amount BTC". Rows
        // keep push order because push keys ascend and the stub lists children by key.
        db.getReference("recent_withdrawals").push().setValue(Map.of("date", "03/02/2026", "amount", 0.01, "address", "1XyZ"));
        // No tab is clicked, so the list is the one MainActivity shows first.
        MainActivity main = start(MainActivity.class);
        assertEquals(Arrays.asList("01/02/2026|+0.005 BTC|1AbC", "03/02/2026|+0.01 BTC|1XyZ"), rows(list(main)));
    }

    @Test
    public void inviteSharesTheCodeAndListsOnlyTheUsersItBrought() {
        String uid = signUp("Basic", 0);
        String code = uid.substring(22);
        // friend1 carries this user's code and friend2 another code, so only dan may be listed.
        db.getReference("users").child("friend1").setValue(new User("friend1", "friend", "dan", "d@mail.example", "Basic", code, 1700000000000L, null));
        db.getReference("users").child("friend2").setValue(new User("friend2", "friend", "fay", "f@mail.example", "Basic", "OTHER1", 1700000000000L, null));
        MainActivity main = tab(R.id.inviteFriendsLinearLayout);
        assertEquals(Arrays.asList("dan|" + date(1700000000000L)), rows(list(main)));

        click(main, R.id.btnInvite);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("invitation code \n\n" + code));
    }

    static void withdraw(MainActivity main, String satoshi, String address) {
        ((EditText) main.findViewById(R.id.edSatoshi)).setText(satoshi);
        ((EditText) main.findViewById(R.id.edBlockChainAddress)).setText(address);
        // The lookup inside fragment_container reaches the withdraw fragment's own button, and
        // idle then runs whatever the click posted.
        main.findViewById(R.id.fragment_container).findViewById(R.id.btnWithdrawBTC).performClick();
        idle();
    }

    static List<Map<?, ?>> requests(String uid) {
        List<Map<?, ?>> requests = new ArrayList<>();
        Map<?, ?> all = (Map<?, ?>) read("withdrawal_requests");
        // A missing withdrawal_requests node reads as null and counts as no requests.
        for (Object request : all == null ? List.of() : all.values()) {
            if (uid.equals(((Map<?, ?>) request).get("uid"))) {
                requests.add((Map<?, ?>) request);
            }
        }
        return requests;
    }

    @Test
    public void withdrawSavesTheAddressAndRequestsThePayout() {
        String uid = signUp("Alpha", 100000);
        MainActivity main = tab(R.id.withdrawBTCLinearLayout);
        assertEquals("Alpha", text(main, R.id.txtPlan));
        // 100000 SAT shows as 0.00100000 BTC, which is 100000 divided by 100000000, shown with
        // eight decimals.
        assertEquals("0.00100000", text(main, R.id.txt_satoshi));
        assertEquals("45000", text(main, R.id.tvMinWithdraw));

        ((EditText) main.findViewById(R.id.edBlockChainAddress)).setText("1MyAddress");
        click(main, R.id.btnSave);
        assertEquals("Saved Address: 1MyAddress", text(main, R.id.tvBlockChainAddress));
        assertEquals("1MyAddress", main.getSharedPreferences("user_prefs", 0).getString("BLOCKCHAIN", ""));
        // Reopening the tab builds the screen afresh, so the address shown must come from the
        // stored preference.
        main = tab(R.id.withdrawBTCLinearLayout);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvBlockChainAddress).getVisibility());
        assertEquals("Saved Address: 1MyAddress", text(main, R.id.tvBlockChainAddress));

        // 60000 is at least the 45000 minimum and within the 100000 balance, so one request is
        // stored.
        withdraw(main, "60000", "1MyAddress");
        List<Map<?, ?>> requests = requests(uid);
        assertEquals(1, requests.size());
        Map<?, ?> request = requests.get(0);
        // Reading through nodeId must reach the same request, so nodeId has to equal its key.
        assertEquals(uid, read("withdrawal_requests/" + request.get("nodeId") + "/uid"));
        assertEquals("alice", request.get("username"));
        assertEquals(read("users/" + uid + "/email"), request.get("email"));
        assertEquals("Pending", request.get("status"));
        // The stub stores whole numbers as Long, so an int 60000 would not equal this value.
        assertEquals(60000L, request.get("satoshi"));
        assertEquals("1MyAddress", request.get("address"));
        assertTrue((Long) request.get("requestAt") > 0);
        assertEquals("", text(main, R.id.edSatoshi));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withdrawRulesComeInTheCodesOrder() {
        String uid = signUp("Basic", 50000);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.withdrawBTCLinearLayout).performClick();
        // Running the fragment transaction at once makes the form exist before the first withdraw
        // call.
        main.getSupportFragmentManager().executePendingTransactions();
        withdraw(main, "", "");
        assertEquals("Something not right", ShadowToast.getTextOfLatestToast());
        // Each case breaks only the next rule in turn: empty satoshi, empty address, 44999 below
        // the minimum, then 50001 above the 50000 balance.
        String[][] cases = {{"", "1Addr", "Enter Satoshi"}, {"60000", "", "Enter BlockChain Address"},
                {"44999", "1Addr", "Minimum Withdrawal is 45000 SAT"}, {"50001", "1Addr", "You don't have enough SAT"}};
        for (String[] form : cases) {
            withdraw(main, form[0], form[1]);
            assertEquals(form[2], ShadowToast.getTextOfLatestToast());
        }
        // 50000 equals the balance and passes every amount rule, yet a Basic user gets the upgrade
        // dialog, and its button must switch the container to UpgradePowerFragment.
        withdraw(main, "50000", "1Addr");
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        upgrade.findViewById(R.id.btn_upgrade).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UpgradePowerFragment);

        db.getReference("users").child(uid).child("hashPower").setValue("Alpha");
        main = tab(R.id.withdrawBTCLinearLayout);
        // The flag is set after the tab opens, so the withdraw click itself must read it.
        main.getSharedPreferences("mining_prefs", 0).edit().putBoolean("MINING_STARTED", true).commit();
        withdraw(main, "50000", "1Addr");
        assertEquals("Please stop mining to withdraw SAT", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests(uid).size());
        ((EditText) main.findViewById(R.id.edBlockChainAddress)).setText("");
        click(main, R.id.btnSave);
        assertEquals("Please provide BlockChain Address", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsOnlyThisUsersRequestsAndFollowsChanges() {
        String uid = signUp("Alpha", 0);
        db.getReference("withdrawal_requests").child("r1").setValue(new WithdrawalRequest("r1", uid, "e", "alice", "Accepted", 50000, 1700000000000L));
        db.getReference("withdrawal_requests").child("r2").setValue(new WithdrawalRequest("r2", "someoneElse", "e", "bob", "Pending", 70000, 1700000000000L));
        MainActivity main = tab(R.id.withdrawBTCLinearLayout);
        click(main, R.id.btnViewHistory);
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(WithdraHistory.class.getName(), history.getComponent().getClassName());
        ActivityController<WithdraHistory> screen = Robolectric.buildActivity(WithdraHistory.class, history).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler_view);
        // Only r1 belongs to this user, so the 70000 request of someoneElse must stay out of the
        // list.
        assertEquals(Arrays.asList("50000 SAT|" + date(1700000000000L) + "|Accepted"), rows(list));

        // r3, written while the screen is open, reaches the screen's listener once idle runs, and
        // it sorts after r1 into the second row.
        db.getReference("withdrawal_requests").child("r3").setValue(new WithdrawalRequest("r3", uid, "e", "alice", "Pending", 60000, 1700000000000L));
        idle();
        assertEquals("60000 SAT|" + date(1700000000000L) + "|Pending", rows(list).get(1));
        assertEquals(Color.GREEN, ((TextView) list.getChildAt(0).findViewById(R.id.tvStatus)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) list.getChildAt(1).findViewById(R.id.tvStatus)).getCurrentTextColor());

        // After destroy, writing r4 must leave the list at two rows, which shows the screen
        // stopped listening when it was destroyed.
        screen.destroy();
        db.getReference("withdrawal_requests").child("r4").setValue(new WithdrawalRequest("r4", uid, "e", "alice", "Pending", 1, 0));
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
