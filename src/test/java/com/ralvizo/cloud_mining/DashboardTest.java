/*
 * Robolectric tests of the dashboard, MainActivity, and its mining service. They sign up a user
 * through AppTest, start the activity, then drive it with clicks and direct database writes. They
 * check texts, drawables, the stored flag and the intents the activity sends. The rate test serves
 * the ticker from a local HTTP server and reroutes https URLs of the whole JVM to it. The mining
 * tests run MiningService from the very intent the activity sent and advance the main looper's
 * clock to fire its timer.
 */
package com.ralvizo.cloud_mining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvizo.cloud_mining.activity.MainActivity;
import com.ralvizo.cloud_mining.activity.ProfileActivity;
import com.ralvizo.cloud_mining.fragments.InviteFragment;
import com.ralvizo.cloud_mining.fragments.RecentWithdrFragment;
import com.ralvizo.cloud_mining.fragments.UpgradePowerFragment;
import com.ralvizo.cloud_mining.fragments.WithdraFragment;
import com.ralvizo.cloud_mining.util.MiningService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;

public class DashboardTest extends AppTest {

    /**
     * Returns the resource id an ImageView's drawable was made from, so icons are compared by id,
     * not by pixels.
     */
    static int resource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dashboardShowsTheUserPlanBalanceAnnouncementAndRate() throws Exception {
        // Port 0 lets the system pick a free port, which the handler below reads back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ticker", exchange -> {
            byte[] body = "{\"USD\":{\"last\":64000.5},\"EUR\":{\"last\":59000.1}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The server starts before the factory is installed so its port is known. URL accepts a
        // stream handler factory only once per JVM, so no other test in the same JVM can install
        // one.
        server.start();
        // The ticker URL in the code is answered by the server above, on this machine.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws java.io.IOException {
                // Keeps the path but swaps scheme, host and port, so /ticker on any https host
                // reaches the local server. Other protocols get null and keep their default
                // handler.
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getPath()).openConnection();
            }
        });
        String uid = signUp("Gamma", 12345678);
        // push stores the announcement under a generated key; the assertions below expect the
        // dashboard to show its title and description.
        db.getReference("announcement").push().setValue(Map.of("title", "Payouts", "description", "Every Monday"));

        MainActivity main = start(MainActivity.class);
        assertEquals("Welcome, alice", text(main, R.id.tvUsername));
        assertEquals("Your ID: " + uid.substring(0, 6), text(main, R.id.tvDeviceId));
        assertEquals("Active Plan: Gamma", text(main, R.id.tvHashpowerPlan));
        assertEquals("80 Gh/s", text(main, R.id.tvSpeed));
        // 12345678 satoshi shows as 0.12345678, eight decimal places of BTC.
        assertEquals("0.12345678", text(main, R.id.tvBTCBalance));
        assertEquals("Payouts", text(main, R.id.txt_title));
        assertEquals("Every Monday", text(main, R.id.txt_details));
        // Once the user's data has loaded, the spinner is hidden, the content row is shown and the
        // dialog is closed; the signed-out test checks the opposite.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.line4).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The rate arrives asynchronously over a real socket, so the loop sleeps and drains the
        // looper up to 100 times, about five seconds, until the text is set.
        for (int i = 0; i < 100 && text(main, R.id.tvBTCRate).isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Only the USD last price appears, after a dollar sign; the EUR entry is not shown.
        assertEquals("$64000.5", text(main, R.id.tvBTCRate));
        server.stop(0);
    }

    @Test
    public void toggleStartsAndStopsMiningAndTheBalanceFollows() {
        String uid = signUp("Basic", 0);
        MainActivity main = start(MainActivity.class);
        ImageView toggle = main.findViewById(R.id.ivStartStop);
        // mining_prefs is the file the activity keeps MINING_STARTED in, separate from Prefs'
        // app_prefs.
        SharedPreferences preferences = main.getSharedPreferences("mining_prefs", 0);

        click(main, R.id.ivStartStop);
        assertTrue(preferences.getBoolean("MINING_STARTED", false));
        assertEquals(R.drawable.off, resource(toggle));
        assertEquals("Activated", text(main, R.id.tvActive));
        // Robolectric records started services rather than running them; the recorded intent is
        // checked here and then used below to run the service.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(MiningService.class.getName(), started.getComponent().getClassName());
        assertEquals(15000, started.getIntExtra("DELAY", 0));
        assertEquals(1, started.getIntExtra("INCREMENT", 0));
        assertEquals(uid, started.getStringExtra("UID"));

        // The service is built from that same intent, so it mines for this uid with these extras;
        // startId 1 is its first command.
        ServiceController<MiningService> service = Robolectric.buildService(MiningService.class, started).create().startCommand(0, 1);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        // Advancing the looper clock by 30000 ms fires the timer at 15000 and 30000, each adding
        // 1. The balance reaches 2 satoshi, and the dashboard shows 0.00000002.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        assertEquals("0.00000002", text(main, R.id.tvBTCBalance));

        click(main, R.id.ivStartStop);
        assertFalse(preferences.getBoolean("MINING_STARTED", true));
        assertEquals(R.drawable.on, resource(toggle));
        assertEquals("Deactivated", text(main, R.id.tvActive));
        assertEquals(MiningService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        // Destroying the service removes its pending run, so another 30000 ms adds nothing and the
        // balance stays at 2.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        assertEquals("0.00000002", text(main, R.id.tvBTCBalance));
    }

    @Test
    public void servicePacesAndIncrementsByPlan() {
        // Starts on Alpha; each loop pass writes the next plan to hashPower, then turns mining on
        // and off again.
        String uid = signUp("Alpha", 0);
        MainActivity main = start(MainActivity.class);
        String[] plans = {"Alpha", "Beta", "Gamma", "Omega"};
        for (int i = 0; i < plans.length; i++) {
            db.getReference("users").child(uid).child("hashPower").setValue(plans[i]);
            // Idle lets the activity receive the new plan before the toggle reads it.
            idle();
            click(main, R.id.ivStartStop);
            Intent started = shadowOf(main).getNextStartedService();
            assertEquals(14000, started.getIntExtra("DELAY", 0));
            // The step falls with each plan, Alpha 4, Beta 3, Gamma 2, Omega 1, all at 14000 ms,
            // while Basic uses 15000 ms and 1.
            assertEquals(4 - i, started.getIntExtra("INCREMENT", 0));
            // Turning mining off again leaves the next pass starting from the off state.
            click(main, R.id.ivStartStop);
        }
    }

    @Test
    public void resumeRedrawsTheToggleFromTheStoredFlag() {
        signUp("Basic", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The flag is written while the activity is paused, so only onResume can pick it up; the
        // toggle must be redrawn from the stored value.
        controller.pause();
        // commit writes synchronously, so the value is stored before resume runs.
        main.getSharedPreferences("mining_prefs", 0).edit().putBoolean("MINING_STARTED", true).commit();
        controller.resume();
        assertEquals("Activated", text(main, R.id.tvActive));
        assertEquals(R.drawable.off, resource(main.findViewById(R.id.ivStartStop)));
    }

    @Test
    public void eachTabShowsItsFragmentAndIsTheOnlyOneHighlighted() {
        signUp("Basic", 0);
        MainActivity main = start(MainActivity.class);
        // Each row holds the tab's button, its surrounding layout, its label, the highlighted icon
        // and the plain icon; index 3 or 4 is picked below.
        int[][] tabs = {
                {R.id.btnRecentWithdrawals, R.id.recentWithdrawalsLinearLayout, R.id.tvRecentWithdrawals, R.drawable.home_or, R.drawable.home_white},
                {R.id.btnInviteFriends, R.id.inviteFriendsLinearLayout, R.id.tvInviteFriends, R.drawable.invite_or, R.drawable.invite_user},
                {R.id.btnWithdrawBTC, R.id.withdrawBTCLinearLayout, R.id.tvWithdrawBTC, R.drawable.withdraw_or, R.drawable.withdraw_white},
                {R.id.btnUpgradeHashpower, R.id.upgradeHashpowerLinearLayout, R.id.tvUpgradeHashpower, R.drawable.upgrade_or, R.drawable.upgrade_white}};
        Class<?>[] fragments = {RecentWithdrFragment.class, InviteFragment.class, WithdraFragment.class, UpgradePowerFragment.class};
        // Text color of the selected label; every other label must be white.
        int primary = main.getResources().getColor(R.color.colorPrimary);
        // clicked runs from 3 to 10, so tab goes 3, 0, 1, 2, 3, 0, 1, 2 and each tab is chosen
        // twice. The first four clicks hit the button inside the layout and the last four hit the
        // layout itself, so both must switch tabs.
        for (int clicked = 3; clicked < 11; clicked++) {
            int tab = clicked % 4;
            View layout = main.findViewById(tabs[tab][1]);
            (clicked < 7 ? layout.findViewById(tabs[tab][0]) : layout).performClick();
            idle();
            assertEquals(fragments[tab], main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
            // The dashboard panel is visible only on tab 0, recent withdrawals, and gone on the
            // other three.
            assertEquals(tab == 0 ? View.VISIBLE : View.GONE, main.findViewById(R.id.relativeDashboard).getVisibility());
            for (int other = 0; other < 4; other++) {
                // Only the selected tab shows its highlighted icon and primary-colored label; the
                // other three show the plain icon and white text.
                assertEquals(tabs[other][other == tab ? 3 : 4], resource(main.findViewById(tabs[other][1]).findViewById(tabs[other][0])));
                assertEquals(other == tab ? primary : Color.WHITE, ((TextView) main.findViewById(tabs[other][2])).getCurrentTextColor());
            }
        }
    }

    @Test
    public void settingsOpensTheProfileWithTheUsername() {
        signUp("Basic", 0);
        MainActivity main = start(MainActivity.class);
        // Called directly with a null view, as the test has no settings button to pass.
        main.settingsClick(null);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("USERNAME"));
    }

    @Test
    public void signedOutDashboardKeepsOneProgressDialogAndStartsNothing() {
        // With nobody signed in, the user's data never loads, so the dashboard stays in its
        // loading state.
        auth.signOut();
        MainActivity main = start(MainActivity.class);
        // A set of the shown dialogs has one member, so repeated shows reuse one dialog object.
        assertEquals(1, new HashSet<>(ShadowDialog.getShownDialogs()).size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.spin_kit).getVisibility());
        // Settings, the toggle and the withdraw tab are all tried; with no user, none may open an
        // activity or start the service.
        main.settingsClick(null);
        click(main, R.id.ivStartStop);
        click(main, R.id.withdrawBTCLinearLayout);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedService());
    }
}
