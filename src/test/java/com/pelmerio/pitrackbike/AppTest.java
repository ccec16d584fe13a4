package com.pelmerio.pitrackbike;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.server.AccountServer;
import stubs.tracker.TrackerStandIn;

/**
 * What every test of the app shares: the account server stand-in, the host's part of starting the app
 * (binding the service), and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AccountServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = AccountServer.start();
        server.clear();
        app = RuntimeEnvironment.getApplication();
        bluetooth(true);
    }

    /** Switches Bluetooth, and with it the system's Bluetooth scanning, on or off. */
    protected void bluetooth(boolean on) {
        shadowOf(TrackerStandIn.adapter()).setBleScanAlwaysAvailable(on);
        shadowOf(TrackerStandIn.adapter()).setEnabled(on);
    }

    /** Idles the main looper until the condition holds (server replies arrive on real threads). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account at the server, stored in the app as after a log in. */
    protected AccountServer.Account signedIn(String email, String password) {
        AccountServer.Account account = server.addAccount(email, CryptoManager.sha1(password));
        new AccountManager(app).saveAccount(new Account(account.id, email, account.key, account.password));
        return account;
    }

    /** The host's part: the service, registered for binding, then the launcher activity. */
    protected ActivityController<MainActivity> startMain() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    protected static Fragment fragment(android.app.Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Row i of a list, bound by the list's own adapter. */
    protected static View row(ListView listView, int i) {
        return listView.getAdapter().getView(i, null, listView);
    }

    /** Fills the change-password dialog (settings_dialog_change_pw) and presses OK. */
    protected static void changePassword(String oldPassword, String newPassword) {
        View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((android.widget.TextView) dialog.findViewById(R.id.et_settings_old_pw)).setText(oldPassword);
        ((android.widget.TextView) dialog.findViewById(R.id.et_settings_new_pw1)).setText(newPassword);
        ((android.widget.TextView) dialog.findViewById(R.id.et_settings_new_pw2)).setText(newPassword);
        clickPositive();
    }

    /** The first EditText of a dialog built in code around one EditText. */
    protected static android.widget.EditText dialogEditText() {
        return (android.widget.EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    }
}
