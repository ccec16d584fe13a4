/*
 * Drives the login screen end to end in Robolectric. Each test starts the main activity, follows
 * its launch of the login activity, fills form fields by view id and clicks buttons. It then waits
 * for an alert text or for the activity to finish, and checks the server's accounts and the
 * account stored through AccountManager. startLogin must run first, since logIn and register work
 * on the activity it returns.
 */
package com.pelmerio.pitrackbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelmerio.pitrackbike.activity.LoginActivity;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.fragment.LoginFragment;
import com.pelmerio.pitrackbike.fragment.RegistrationFragment;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Log in, register, forgot password, from the app's start.
 */
public class LoginTest extends AppTest {

    /**
     * Asserts that starting the main activity leads to the login activity, and builds that
     * activity from the very intent main sent, so it gets whatever extras the app put there.
     * idle() runs before returning so the first fragment is in place before any field is looked up
     * by id.
     */
    private LoginActivity startLogin() {
        MainActivity main = startMain().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return login;
    }

    private void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.et_login_main_email, email);
        type(login, R.id.et_login_main_password, password);
        login.findViewById(R.id.bt_login_main_login).performClick();
    }

    /**
     * Switches to the registration form only while the login fragment is showing. A second call on
     * the same activity, as in registrationChecksItsInput, therefore stays on the registration
     * form and just retypes its three fields.
     */
    private void register(LoginActivity login, String email, String password, String repeat) {
        if (fragment(login) instanceof LoginFragment) {
            login.findViewById(R.id.bt_login_main_registration).performClick();
            idle();
        }
        type(login, R.id.et_login_reg_email, email);
        type(login, R.id.et_login_reg_password, password);
        type(login, R.id.et_login_reg_password_repeat, repeat);
        login.findViewById(R.id.bt_login_reg_register).performClick();
    }

    @Test
    public void registerThenLogIn() {
        LoginActivity login = startLogin();
        register(login, "new@rider.example", "pedal", "pedal");
        // Registration is answered asynchronously, so the test polls for the completion alert; by
        // then the app must have switched back to the login fragment.
        waitFor(() -> login.getString(R.string.registration_complete).equals(latestAlert()));
        assertTrue(fragment(login) instanceof LoginFragment);
        // The password is not sent as typed: the server must hold CryptoManager.sha1 of it.
        assertEquals(CryptoManager.sha1("pedal"), server.accounts.get("new@rider.example").password);

        logIn(login, "new@rider.example", "pedal");
        // A successful login finishes the login activity, and the key the server issued must be
        // the one saved through AccountManager.
        waitFor(login::isFinishing);
        assertEquals(server.accounts.get("new@rider.example").key, new AccountManager(app).getAccount().getKey());
    }

    @Test
    public void wrongPasswordIsRefused() {
        // The account is stored with the hash of "right", so a login with "wrong" does not match
        // it.
        server.addAccount("rider@example.com", CryptoManager.sha1("right"));
        LoginActivity login = startLogin();
        logIn(login, "rider@example.com", "wrong");
        waitFor(() -> login.getString(R.string.login_data_not_correct).equals(latestAlert()));
        // A refused login must leave no account stored.
        assertNull(new AccountManager(app).getAccount());
    }

    @Test
    public void registrationChecksItsInput() {
        LoginActivity login = startLogin();
        // An invalid email and mismatched repeats are rejected without a server reply, which is
        // why these alerts are asserted at once without waitFor, and the form stays on the
        // registration fragment.
        register(login, "not-an-email", "a", "a");
        assertEquals(login.getString(R.string.login_reg_email_not_valid), latestAlert());
        register(login, "ok@rider.example", "a", "b");
        assertEquals(login.getString(R.string.registration_pws_not_match), latestAlert());
        assertTrue(fragment(login) instanceof RegistrationFragment);

        // A taken email is only found out by the server, hence the waitFor here.
        server.addAccount("taken@rider.example", CryptoManager.sha1("x"));
        register(login, "taken@rider.example", "a", "a");
        waitFor(() -> login.getString(R.string.registration_email_exists).equals(latestAlert()));
    }

    @Test
    public void forgotPasswordOpensTheBrowser() {
        LoginActivity login = startLogin();
        // The click must start an ACTION_VIEW intent for the configured change-password URL, and
        // that URL must use https.
        login.findViewById(R.id.bt_login_main_forget_pw).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Config.getChangePwUrl(), intent.getDataString());
        assertEquals("https", intent.getData().getScheme());
    }
}
