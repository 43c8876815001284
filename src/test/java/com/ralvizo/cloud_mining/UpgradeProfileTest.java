/*
 * Drives MainActivity's upgrade screen and ProfileActivity under Robolectric, and each test first
 * signs up a user so the screens have an account to show. upgradeTab and profile open the screens.
 * choose, next and assertSignedOutToLogin hold the steps that several tests share: settling a
 * spinner change, catching the intent a click starts, and checking the end of a sign-out. Started
 * intents, toasts and dialogs are read from Robolectric's shadows, so nothing outside the app
 * really opens.
 */
package com.ralvizo.cloud_mining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.ralvizo.cloud_mining.activity.LoginActivity;
import com.ralvizo.cloud_mining.activity.MainActivity;
import com.ralvizo.cloud_mining.activity.ProfileActivity;
import com.ralvizo.cloud_mining.util.MiningService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpgradeProfileTest extends AppTest {

    /**
     * Opens MainActivity and switches to the upgrade screen by clicking its tab layout.
     */
    static MainActivity upgradeTab() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.upgradeHashpowerLinearLayout);
        return main;
    }

    /**
     * A Spinner tells its listener about a new selection only when it is next laid out, so each
     * pass measures, lays out and idles the whole window. The second pass settles the selection
     * that the linked spinner receives in answer.
     */
    static void choose(Spinner moved, int position) {
        moved.setSelection(position);
        for (int i = 0; i < 2; i++) {
            moved.getRootView().measure(0, 0);
            moved.getRootView().layout(0, 0, 480, 800);
            idle();
        }
    }

    @Test
    public void speedAndPriceSpinnersFollowEachOther() {
        signUp("Basic", 0);
        MainActivity main = upgradeTab();
        Spinner speed = main.findViewById(R.id.spinnerSpeed);
        Spinner price = main.findViewById(R.id.spinnerPrice);
        // Speed position 2 must move price to "Price: $120", and price position 3 must move speed
        // to "250 Gh/s", which checks the link in both directions.
        choose(speed, 2);
        assertEquals("Price: $120", price.getSelectedItem());
        choose(price, 3);
        assertEquals("250 Gh/s", speed.getSelectedItem());
    }

    @Test
    public void customDialogCopiesTheAddressAndOpensMail() {
        signUp("Basic", 0);
        MainActivity main = upgradeTab();
        click(main, R.id.btnCustom);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.copy_imageview).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(main.getString(R.string.payment_address), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Address Copied", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.send_gmail).performClick();
        // The started intent holds the mail intent under EXTRA_INTENT, as a chooser does, so the
        // address is read one level down.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app-contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void withoutAStorePlanButtonsBuyNothing() {
        String uid = signUp("Basic", 0);
        MainActivity main = upgradeTab();
        for (int button : new int[]{R.id.btnStandardPlan, R.id.btnPlatinumPlan, R.id.btnGoldPlan, R.id.btnDiamondPlan}) {
            // Each button is clicked even though it has no listener, so the checks below prove
            // that no screen opened and the plan stayed Basic.
            assertFalse(main.findViewById(button).hasOnClickListeners());
            click(main, button);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Basic", read("users/" + uid + "/hashPower"));
    }

    /**
     * Builds ProfileActivity from the intent that MainActivity.settingsClick started, so it gets
     * whatever that intent carries.
     */
    static ProfileActivity profile() {
        MainActivity main = start(MainActivity.class);
        main.settingsClick(null);
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the intent the click started, or null if it started none.
     */
    static Intent next(ProfileActivity profile, int button) {
        click(profile, button);
        return shadowOf(profile).getNextStartedActivity();
    }

    @Test
    public void profileShowsTheUserAndOpensShareFeedbackAndBack() {
        String uid = signUp("Basic", 0);
        ProfileActivity profile = profile();
        assertEquals("alice", text(profile, R.id.tvUsername));
        assertEquals(auth.getCurrentUser().getEmail(), text(profile, R.id.tvEmail));
        Intent share = next(profile, R.id.ivShare).getParcelableExtra(Intent.EXTRA_INTENT);
        // With the stub's 28-character uids, substring(22) keeps the last six characters, and the
        // share text must end with them.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(uid.substring(22)));
        Intent feedback = next(profile, R.id.ivFeedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:support@mail.example", feedback.getDataString());
        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertTrue(profile.isFinishing());
        profile = profile();
        click(profile, R.id.ivDashboard);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void rateAndUpdateOpenTheMarketOrElseTheWebPage() {
        signUp("Basic", 0);
        ProfileActivity profile = profile();
        assertEquals("market://details?id=com.ralvizo.cloud_mining", next(profile, R.id.ivRate).getDataString());
        // From here on, an intent that no activity resolves throws ActivityNotFoundException. The
        // update button's market intent therefore fails, and the browser registered for the web
        // URI catches its fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.ralvizo.cloud_mining");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        assertEquals(web, next(profile, R.id.ivUpdate).getData());
    }

    @Test
    public void privacyPolicyAndFeedbackThatNothingCanOpenShowTheirErrors() {
        signUp("Basic", 0);
        ProfileActivity profile = profile();
        // With activity checking on and nothing registered, neither the privacy link nor the
        // feedback mail resolves, so each click ends in its error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(profile, R.id.privacy_policy);
        assertEquals("Please give a valid privacy policy URL.", ShadowToast.getTextOfLatestToast());
        click(profile, R.id.ivFeedback);
        assertEquals("No email app found.", ShadowToast.getTextOfLatestToast());
    }

    static void assertSignedOutToLogin(ProfileActivity profile) {
        assertNull(auth.getCurrentUser());
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The mask lets other flags through but needs both of these set: an intent with only
        // NEW_TASK masks to NEW_TASK, which differs from clearTask and fails.
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clearTask, login.getFlags() & clearTask);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void signOutWhileNotMining() {
        signUp("Basic", 0);
        ProfileActivity profile = profile();
        click(profile, R.id.ivLogout);
        assertSignedOutToLogin(profile);
    }

    @Test
    public void signOutWhileMiningAsksFirst() {
        signUp("Basic", 0);
        ProfileActivity profile = profile();
        SharedPreferences preferences = profile.getSharedPreferences("mining_prefs", 0);
        // Marking mining as started makes logout ask for confirmation instead of signing out at
        // once.
        preferences.edit().putBoolean("MINING_STARTED", true).commit();
        click(profile, R.id.ivLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(preferences.getBoolean("MINING_STARTED", false));
        assertTrue(auth.getCurrentUser() != null);
        assertNull(shadowOf(profile).getNextStartedActivity());

        click(profile, R.id.ivLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The default of true means a missing key would also fail, so the flag must have been
        // written false, not removed.
        assertFalse(preferences.getBoolean("MINING_STARTED", true));
        assertEquals(MiningService.class.getName(), shadowOf(profile).getNextStoppedService().getComponent().getClassName());
        assertSignedOutToLogin(profile);
    }
}
