/*
 * Exercises the app against the in-memory server once an account is signed in. App start fills the
 * device list with the account's trackers and registers a push token. Settings change the email
 * and password, sign out, and delete the account. The remote screen reads and writes a tracker's
 * switches, the map lists positions and an alarm, and a TrackerStandIn's debug position reaches
 * the positions list. Each test builds its setup through startWithTrackers, drives views by id,
 * and polls with waitFor for asynchronous replies. It then checks both the UI and the server's
 * maps.
 */
package com.pelmerio.pitrackbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.pitrackbike.activity.LoginActivity;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.fragment.DeviceListFragment;
import com.pelmerio.pitrackbike.fragment.SettingsFragment;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.PushNotificationManager;
import com.pelmerio.pitrackbike.utility.StringManager;

import org.junit.Test;

import stubs.server.AccountServer;
import stubs.tracker.TrackerStandIn;

/**
 * App start sync, push registration, remote settings, positions, debug
 * positions and account settings.
 */
public class ServerTest extends AppTest {

    /**
     * The tests register and look up devices by StringManager.macToLongToString of these
     * addresses, never by the MAC text itself.
     */
    private static final String TRACKER = "AA:BB:CC:00:00:01", OTHER = "AA:BB:CC:00:00:05";

    /**
     * Set by startWithTrackers for the current test; later assertions read its registrationId,
     * version and password straight from the server's object.
     */
    private AccountServer.Account account;

    /**
     * Signs in and gives the account a tracker "Red" with alarm on, motion sensitivity 60 and
     * battery 55, the values the remote test checks. For a count above 1 it adds "Blue" as well.
     * Devices are added before startMain so they are on the server when the app starts. It returns
     * only once the device list shows exactly count rows.
     */
    private MainActivity startWithTrackers(int count) {
        account = signedIn("rider@example.com", "secret");
        AccountServer.Device tracker = server.addDevice(account, StringManager.macToLongToString(TRACKER), "Red");
        tracker.alarm = true;
        tracker.motionSensitivity = 60;
        tracker.batteryLevel = 55;
        if (count > 1) {
            server.addDevice(account, StringManager.macToLongToString(OTHER), "Blue");
        }
        MainActivity main = startMain().get();
        waitFor(() -> fragment(main) instanceof DeviceListFragment && list(main).getCount() == count);
        return main;
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.lv_device_list);
    }

    /**
     * Simulates a tap by calling onPreferenceTreeClick with the screen and the preference found by
     * key, then idles so any dialog or fragment it opens is in place.
     */
    private static void click(PreferenceFragment fragment, String key) {
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
        idle();
    }

    /**
     * Clicks the menu item with id 2 and casts whatever fragment is then shown; if that item opens
     * another fragment, the cast throws ClassCastException.
     */
    private SettingsFragment openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(2);
        idle();
        return (SettingsFragment) fragment(main);
    }

    @Test
    public void appStartListsTheServersTrackersAndRegistersForPush() {
        MainActivity main = startWithTrackers(2);
        // The rows are expected in the order the devices were added, Red before Blue.
        assertEquals("Red", ((Device) list(main).getAdapter().getItem(0)).getName());
        assertEquals("Blue", ((Device) list(main).getAdapter().getItem(1)).getName());
        // Push registration completes in the background after start. Once the server holds an id,
        // it must equal the token the app saved, with version 1.
        waitFor(() -> account.registrationId != null);
        assertEquals(new PushNotificationManager(app).getPushToken(), account.registrationId);
        assertEquals(1, account.version);
    }

    @Test
    public void signOutDropsThePushRegistration() {
        MainActivity main = startWithTrackers(1);
        waitFor(() -> account.registrationId != null);
        // Sign out asks for confirmation, and clickPositive accepts it. The server must then drop
        // the registration id, the stored account and push token must be cleared, and the login
        // activity must be started.
        click(openSettings(main), "pref_main_sign_out");
        clickPositive();
        waitFor(() -> account.registrationId == null && new AccountManager(app).getAccount() == null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(new PushNotificationManager(app).getPushToken());
    }

    @Test
    public void settingsChangeEmailAndPassword() {
        MainActivity main = startWithTrackers(1);
        SettingsFragment settings = openSettings(main);
        EditTextPreference email = (EditTextPreference) settings.findPreference("pref_main_email");
        // Setting the edit text does not fire the preference's change listener, so the test
        // invokes it directly with the new value.
        email.getEditText().setText("new@example.com");
        email.getOnPreferenceChangeListener().onPreferenceChange(email, "new@example.com");
        // The new email must appear first as a server account key and then in the stored account;
        // both are polled since the request is asynchronous.
        waitFor(() -> server.accounts.containsKey("new@example.com"));
        waitFor(() -> "new@example.com".equals(new AccountManager(app).getAccount().getEmail()));

        // Tries the wrong old password first, which must show the not-correct alert, then the
        // right one. Afterwards the server's password must become sha1("better").
        for (String oldPassword : new String[]{"wrong", "secret"}) {
            click(settings, "pref_main_password");
            changePassword(oldPassword, "better");
            if (oldPassword.equals("wrong")) {
                assertEquals(main.getString(R.string.settings_old_pw_not_correct), latestAlert());
            }
        }
        waitFor(() -> CryptoManager.sha1("better").equals(account.password));
    }

    @Test
    public void deleteAccountRemovesItAtTheServer() {
        MainActivity main = startWithTrackers(1);
        // After confirmation the account and each of its devices must be gone from the server.
        // With the single tracker set up here, server.devices ends empty, the stored account is
        // cleared and login is started.
        click(openSettings(main), "pref_main_delete_account");
        clickPositive();
        waitFor(() -> new AccountManager(app).getAccount() == null);
        assertFalse(server.accounts.containsKey("rider@example.com"));
        assertTrue(server.devices.isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteShowsAndSendsTheServersSettings() {
        MainActivity main = startWithTrackers(1);
        row(list(main), 0).findViewById(R.id.bt_device_list_remote).performClick();
        idle();
        ListView remote = (ListView) main.findViewById(R.id.lv_device_remote);
        // The switches are read only after the device reaches STATE_READY. They must then mirror
        // alarm on, find off and battery 55 from startWithTrackers.
        waitFor(() -> ((Device) remote.getAdapter().getItem(0)).getState() == Device.STATE_READY);
        View row = row(remote, 0);
        assertTrue(((CompoundButton) row.findViewById(R.id.sw_device_remote_alarm)).isChecked());
        assertFalse(((CompoundButton) row.findViewById(R.id.sw_device_remote_find)).isChecked());
        assertEquals("55 %", ((TextView) row.findViewById(R.id.tv_device_remote_battery_v)).getText().toString());

        // Turns find on, sends, and leaves the screen at once. The test keeps the Device object
        // from the adapter so it can still wait on its state after the fragment is popped.
        row.findViewById(R.id.sw_device_remote_find).performClick();
        row.findViewById(R.id.bt_device_remote_send).performClick();
        // The user leaves before the server's reply arrives.
        main.onBackPressed();
        main.getFragmentManager().executePendingTransactions();
        Device sent = (Device) remote.getAdapter().getItem(0);
        waitFor(() -> sent.getState() == Device.STATE_READY);
        assertTrue(server.devices.get(StringManager.macToLongToString(TRACKER)).find);
        // Sensitivity stays at the 60 set up earlier, because only the find switch was changed.
        assertEquals(60, server.devices.get(StringManager.macToLongToString(TRACKER)).motionSensitivity);
    }

    @Test
    public void mapShowsTheDevicesPositionsAndAlarm() throws Exception {
        MainActivity main = startWithTrackers(2);
        // Two positions for the first tracker and one for the other; the first tracker's map must
        // list exactly its two. Latitude 52.520008, longitude 13.404954 and speed 18 must appear
        // as "52.520008, 13.404954, 18 km/h".
        server.addPosition(StringManager.macToLongToString(TRACKER), 1700000000, 52.520008, 13.404954, 18);
        server.addPosition(StringManager.macToLongToString(TRACKER), 1700000060, 52.521, 13.405, 21);
        server.addPosition(StringManager.macToLongToString(OTHER), 1700000000, 48.1, 11.5, 5);
        // A triggered alarm on the server must make the positions screen show its alarm label.
        server.devices.get(StringManager.macToLongToString(TRACKER)).alarmTriggered = true;
        server.devices.get(StringManager.macToLongToString(TRACKER)).alarmTime = 1700000030;
        row(list(main), 0).findViewById(R.id.bt_device_list_map).performClick();
        idle();
        ListView positions = (ListView) main.findViewById(R.id.lv_device_positions);
        waitFor(() -> positions.getCount() == 2);
        assertTrue(positions.getAdapter().getItem(0).toString().contains("52.520008, 13.404954, 18 km/h"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_device_positions_alarm).getVisibility());
    }

    @Test
    public void debugPositionFromTheTrackerShowsInFragment8() {
        // The TrackerStandIn uses the first tracker's address, so connecting from the first row
        // reaches it. Expert mode is set before the device settings are opened.
        TrackerStandIn tracker = new TrackerStandIn(TRACKER, TrackerStandIn.TYPE_TRACKER, "0000");
        MainActivity main = startWithTrackers(1);
        new AccountManager(app).setExpert(true);
        row(list(main), 0).findViewById(R.id.bt_device_list_connect).performClick();
        waitFor(() -> ((Device) list(main).getAdapter().getItem(0)).getState() == Device.STATE_READY);
        // The tracker sends a position at 52.5, 13.4 with speed 12. The float coordinates must
        // show with six decimals, as 52.500000 and 13.400000.
        tracker.sendDebugPosition(14, 11, 2026, 9, 30, 0, 12, 52.5f, 13.4f);
        idle();

        // Opens the device's settings through its icon, then the debug positions preference, whose
        // list must hold exactly the one position sent.
        row(list(main), 0).findViewById(R.id.iv_device_list_settings).performClick();
        idle();
        click((PreferenceFragment) fragment(main), "pref_device_debug_positions");
        ListView positions = (ListView) main.findViewById(R.id.lv_device_positions);
        assertEquals(1, positions.getCount());
        assertTrue(positions.getAdapter().getItem(0).toString().contains("52.500000, 13.400000, 12 km/h"));
    }
}
