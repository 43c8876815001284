/*
 * Robolectric tests of the splash, sign-in and registration screens. The login helper signs out,
 * fills both fields and calls login. The register helper sets the device's ANDROID_ID, fills five
 * fields, sets the terms box and calls signup. Both then drain the main looper. Results are
 * checked through the started activity, field errors, the latest toast and the records read back
 * from the database.
 */
package com.ralvizo.cloud_mining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseUser;
import com.ralvizo.cloud_mining.activity.LoginActivity;
import com.ralvizo.cloud_mining.activity.MainActivity;
import com.ralvizo.cloud_mining.activity.RegisterActivity;
import com.ralvizo.cloud_mining.activity.Splash;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SignInRegisterTest extends AppTest {

    /**
     * Consumes the next recorded activity intent and returns its class name; a second call sees
     * the one after it.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Nothing is started at once; after 2.5 s of real time, with no idling, the splash has moved
     * on and is finishing.
     */
    static String afterSplash() throws InterruptedException {
        Splash splash = start(Splash.class);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Thread.sleep(2500);
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    @Test
    public void splashOpensSignInWhenSignedOutAndTheDashboardWhenSignedIn() throws Exception {
        // Signed out leads to LoginActivity; once signUp has left a current user, the same splash
        // leads to MainActivity.
        auth.signOut();
        assertEquals(LoginActivity.class.getName(), afterSplash());
        signUp("Basic", 0);
        assertEquals(MainActivity.class.getName(), afterSplash());
    }

    static LoginActivity login(String email, String password) {
        // Signing out first means a signed-in user afterwards comes from this attempt, not from an
        // earlier test.
        auth.signOut();
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        // login is called directly with no view, as the button would call it.
        login.login(null);
        // Drains the looper so the sign-in completion listener has run before the caller asserts.
        idle();
        return login;
    }

    @Test
    public void signInOpensTheDashboardAndLeadsToRegistration() {
        signUp("Basic", 0);
        String email = auth.getCurrentUser().getEmail();
        LoginActivity login = login(email, "secret1");
        assertEquals(email, auth.getCurrentUser().getEmail());
        assertEquals(MainActivity.class.getName(), next(login));
        // A successful sign-in finishes the screen as well as opening the dashboard.
        assertTrue(login.isFinishing());
        login.register(null);
        assertEquals(RegisterActivity.class.getName(), next(login));
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() {
        signUp("Basic", 0);
        String email = auth.getCurrentUser().getEmail();
        // Each call builds a fresh screen, so only the error from that attempt is on it.
        LoginActivity login = login("", "secret1");
        assertEquals("Please provide email", ((EditText) login.findViewById(R.id.edt_email)).getError().toString());
        login = login(email, "");
        assertEquals("Please provide password", ((EditText) login.findViewById(R.id.edt_password)).getError().toString());
        login = login(email, "wrong-password");
        // The toast carries the sign-in exception's message unchanged.
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast());
        // A refused sign-in leaves nobody signed in, since the login helper signed out first.
        assertNull(auth.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /**
     * The fields are in screen order: username, email, password, confirmation, invitation code.
     * Any that are not given are set empty.
     */
    static RegisterActivity register(String deviceId, boolean agree, String... fields) {
        // Sets the identifier that registration stores as realDeviceId and that the
        // duplicate-device test reuses to be refused.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        RegisterActivity register = start(RegisterActivity.class);
        int[] ids = {R.id.edt_username, R.id.edt_email, R.id.edt_passwrod, R.id.edt_confirm_passwrd, R.id.edt_invite};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) register.findViewById(ids[i])).setText(i < fields.length ? fields[i] : "");
        }
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(agree);
        register.signup(null);
        idle();
        return register;
    }

    @Test
    public void registrationMakesTheAccountAndItsRecords() {
        String device = "device" + System.nanoTime();
        String email = "new" + System.nanoTime() + "@mail.example";
        RegisterActivity register = register(device, true, "bob", email, "secret1", "secret1");
        String uid = auth.getCurrentUser().getUid();
        Map<?, ?> user = (Map<?, ?>) read("users/" + uid);
        // deviceId is the first six characters of the uid, while the ANDROID_ID goes to
        // realDeviceId.
        assertEquals(uid.substring(0, 6), user.get("deviceId"));
        assertEquals("bob", user.get("username"));
        assertEquals(email, user.get("email"));
        assertEquals("Basic", user.get("hashPower"));
        assertEquals("none", user.get("invitedBy"));
        assertEquals(device, user.get("realDeviceId"));
        assertTrue((Long) user.get("createdOn") > 0);
        // A new balance starts at 0 satoshi.
        assertEquals(0L, read("mining/" + uid + "/satoshi"));
        assertEquals("Registration is successful", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next(register));
    }

    @Test
    public void invitationCodeGivesBothUsersTheBonusAndAWrongCodeNone() {
        String inviter = signUp("Basic", 1000);
        // The invitation code is the inviter's uid from index 22 to its end.
        register("device" + System.nanoTime(), true, "bob", "b" + System.nanoTime() + "@mail.example", "secret1", "secret1", inviter.substring(22));
        // The invitee starts at 3200, and the inviter goes from 1000 to 4200, so each gets 3200
        // satoshi.
        assertEquals(3200L, read("mining/" + auth.getCurrentUser().getUid() + "/satoshi"));
        assertEquals(4200L, read("mining/" + inviter + "/satoshi"));

        // An unknown code still creates the account, but it shows a toast and gives no bonus.
        register("device" + System.nanoTime(), true, "carl", "c" + System.nanoTime() + "@mail.example", "secret1", "secret1", "NOCODE");
        assertTrue(ShadowToast.showedToast("wrong invitation code"));
        assertEquals(0L, read("mining/" + auth.getCurrentUser().getUid() + "/satoshi"));
    }

    @Test
    public void aRegisteredDeviceMakesNoSecondAccount() {
        String device = "device" + System.nanoTime();
        // next consumes the dashboard intent of the first registration, so the later null check
        // sees only the second attempt.
        next(register(device, true, "bob", "b" + System.nanoTime() + "@mail.example", "secret1", "secret1"));
        FirebaseUser first = auth.getCurrentUser();
        RegisterActivity again = register(device, true, "eve", "e" + System.nanoTime() + "@mail.example", "secret1", "secret1");
        assertEquals("This device is already registered", ShadowToast.getTextOfLatestToast());
        // The current user is the very same object, so the second try signed no one up.
        assertSame(first, auth.getCurrentUser());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void registrationChecksItsFieldsInOrder() {
        // Each form fills one more field correctly than the one before it, so each trips the next
        // check in turn. The last form is valid but leaves the terms box unchecked.
        String[][] forms = {
                {"", "", "", ""}, {"bob", "", "", ""}, {"bob", "b@mail.example", "", ""},
                {"bob", "b@mail.example", "12345", "12345"}, {"bob", "b@mail.example", "secret1", ""},
                {"bob", "b@mail.example", "secret1", "secret2"}, {"bob", "b@mail.example", "secret1", "secret1"}};
        String[] errors = {"Please provide username", "Please provide email", "Please provide password",
                "Password must be at least 6 characters", "Please Retype Password", "Password do not match",
                "You must agree to the terms and conditions"};
        // Ids of fields that carry the error; 0 and the indexes past the end mean a toast instead:
        // short password, mismatch and terms.
        int[] fields = {R.id.edt_username, R.id.edt_email, R.id.edt_passwrod, 0, R.id.edt_confirm_passwrd};
        auth.signOut();
        for (int i = 0; i < forms.length; i++) {
            // agree is true for all but the last form, so only that form reaches the terms check.
            RegisterActivity register = register("device" + System.nanoTime(), i < forms.length - 1, forms[i]);
            if (i < fields.length && fields[i] != 0) {
                assertEquals(errors[i], ((EditText) register.findViewById(fields[i])).getError().toString());
            } else {
                assertEquals(errors[i], ShadowToast.getTextOfLatestToast());
            }
            // No form gets as far as creating an account.
            assertNull(auth.getCurrentUser());
        }
    }
}
