package com.pelmerio.pitrackbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.fragment.DeviceDetailFragment;
import com.pelmerio.pitrackbike.fragment.DeviceListFragment;
import com.pelmerio.pitrackbike.fragment.DeviceScanFragment;
import com.pelmerio.pitrackbike.fragment.DeviceSearchFragment;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.StringManager;
import com.pelmerio.pitrackbike.views.SliderPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AccountServer;
import stubs.tracker.TrackerStandIn;

/**
 * Device list, scan and add, device detail, search; through MainActivity, the
 * Bluetooth service and the tracker stand-in.
 */
public class DeviceTest extends AppTest {

    /**
     * Two addresses that differ only in the last byte. LOCK is also used as the stored address
     * when a test needs the tracker to remain a new device.
     */
    private static final String TRACKER = "AA:BB:CC:00:00:01", LOCK = "AA:BB:CC:00:00:02";

    /**
     * Set by startWithStored, so a test can register more server devices under the same signed-in
     * account.
     */
    private AccountServer.Account account;

    private MainActivity startWithStored(String address, int type, String password) {
        account = signedIn("rider@example.com", "secret");
        new DeviceManager(app).saveDevice(new Device("Stored", address, password, false, type));
        // Only trackers are registered on the server; a lock is stored locally only.
        if (type == TrackerStandIn.TYPE_TRACKER) {
            server.addDevice(account, StringManager.macToLongToString(address), "Stored");
        }
        MainActivity main = startMain().get();
        // Waits for both the list fragment and exactly one row, since the helpers below always use
        // row 0.
        waitFor(() -> fragment(main) instanceof DeviceListFragment && list(main).getCount() == 1);
        return main;
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.lv_device_list);
    }

    private static Device device(MainActivity main) {
        // The adapter's items are the Device objects themselves, so reading state through them
        // follows what the app changes.
        return (Device) list(main).getAdapter().getItem(0);
    }

    private static void connect(MainActivity main) {
        // row() binds a fresh view through the adapter, so the click reaches the button's listener
        // as a tap would.
        row(list(main), 0).findViewById(R.id.bt_device_list_connect).performClick();
        // waitFor retries up to 250 times with about 20 ms of sleep between tries, so roughly five
        // seconds, then fails its assertion.
        waitFor(() -> device(main).getState() == Device.STATE_READY);
    }

    private static DeviceDetailFragment openDetail(MainActivity main) {
        row(list(main), 0).findViewById(R.id.iv_device_list_settings).performClick();
        idle();
        return (DeviceDetailFragment) fragment(main);
    }

    private static void click(PreferenceFragment fragment, String key) {
        // Calls onPreferenceTreeClick directly, as the framework does when the user taps the
        // preference.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
        idle();
    }

    /** Picks a scanned device and answers its password prompt. */
    private static void pickWithPassword(ListView found, int row, String password) {
        // The item click opens the password prompt; dialogEditText assumes that dialog's first
        // child is its EditText.
        shadowOf(found).performItemClick(row);
        dialogEditText().setText(password);
        clickPositive();
    }

    /** What a preference's dialog does with the value the user chose. */
    private static void change(Preference preference, Object value) {
        // Calls only the listener, so any state the dialog itself would set, such as a slider's
        // progress, has to be set by the test beforehand.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        idle();
    }

    private static CharSequence summary(PreferenceFragment fragment, String key) {
        return fragment.findPreference(key).getSummary();
    }

    @Test
    public void scanListsNewDevicesAndAddsATracker() {
        TrackerStandIn tracker = new TrackerStandIn(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        TrackerStandIn lock = new TrackerStandIn(LOCK, TrackerStandIn.TYPE_LOCK, "4321");
        TrackerStandIn stored = new TrackerStandIn("AA:BB:CC:00:00:03", TrackerStandIn.TYPE_TRACKER, "1111");
        MainActivity main = startWithStored(stored.address, TrackerStandIn.TYPE_TRACKER, "1111");
        // With Bluetooth off the scan opens and stops; once it is on, a new scan finds devices.
        bluetooth(false);
        // Clicks 0 and 1 run with Bluetooth off; Bluetooth is switched on before click 2. Menu
        // item 1 is the entry that opens DeviceScanFragment.
        for (int click = 0; click < 3; click++) {
            if (click == 2) bluetooth(true);
            shadowOf(main).clickMenuItem(1);
            idle();
        }
        tracker.advertise();
        lock.advertise();
        stored.advertise();
        idle();
        DeviceScanFragment scan = (DeviceScanFragment) fragment(main);
        assertTrue(scan.isScanning());
        ListView found = (ListView) main.findViewById(R.id.lv_device_scan);
        assertEquals(2, found.getCount());
        // Row order is not fixed, so the tracker's row is found by its type, and the lock is the
        // other row, 1 - trackerRow.
        int trackerRow = ((Device) found.getAdapter().getItem(0)).getType() == Device.TYPE_VELOCATE ? 0 : 1;

        // The lock's password is "4321", so "0000" must produce the authorization-failed alert.
        pickWithPassword(found, 1 - trackerRow, "0000");
        waitFor(() -> main.getString(R.string.device_authorization_failed).equals(latestAlert()));

        pickWithPassword(found, trackerRow, "1234");
        // Adding the tracker returns to the list, which now holds the stored device plus the new
        // one.
        waitFor(() -> fragment(main) instanceof DeviceListFragment && list(main).getCount() == 2);
        // The new device is named "Bike 2" both on the server and locally, where it sits at index
        // 1 after the stored device.
        assertEquals("Bike 2", server.devices.get(StringManager.macToLongToString(TRACKER)).name);
        assertEquals("Bike 2", new DeviceManager(app).getDevices().get(1).getName());
    }

    @Test
    public void trackerInAnotherAccountIsRefused() {
        TrackerStandIn tracker = new TrackerStandIn(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        // The stored device is a lock, so the signed-in account owns no server trackers; the
        // tracker is then registered under a different account.
        MainActivity main = startWithStored(LOCK, TrackerStandIn.TYPE_LOCK, "4321");
        server.addDevice(server.addAccount("other@example.com", "x"), StringManager.macToLongToString(TRACKER), "Theirs");
        shadowOf(main).clickMenuItem(1);
        idle();
        tracker.advertise();
        idle();
        pickWithPassword((ListView) main.findViewById(R.id.lv_device_scan), 0, "1234");
        waitFor(() -> main.getString(R.string.device_scan_device_in_other_account).equals(latestAlert()));
    }

    @Test
    public void readyTrackerSwitchesReachTrackerAndServer() {
        TrackerStandIn tracker = new TrackerStandIn(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        MainActivity main = startWithStored(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        connect(main);
        View row = row(list(main), 0);
        assertEquals(main.getString(R.string.device_list_ready), ((TextView) row.findViewById(R.id.tv_device_list_connected)).getText());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_device_list_battery).getVisibility());
        assertEquals(R.drawable.ic_battery_100, device(main).batteryImageId());

        row.findViewById(R.id.sw_device_list_alarm).performClick();
        // Both switches are clicked before any wait; the wait is on the server's light flag, and
        // the alarm flag and control byte 0 are checked after it.
        row.findViewById(R.id.sw_device_list_light).performClick();
        waitFor(() -> server.devices.get(StringManager.macToLongToString(TRACKER)).light);
        assertEquals(0x05, tracker.controlByte(0));
        assertTrue(server.devices.get(StringManager.macToLongToString(TRACKER)).alarm);

        tracker.setStatus(80, 3, 70, 1);
        idle();
        // A newly bound row is needed, because the earlier row view does not show updates.
        assertEquals(View.VISIBLE, row(list(main), 0).findViewById(R.id.tv_device_list_alarm_state).getVisibility());

        // Advances the main looper's clock by six seconds so delayed work runs; after that the
        // signal strength reads as RSSI_HIGH.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(Device.RSSI_HIGH, device(main).getRssi());
    }

    @Test
    public void lockRowOpensAndClosesTheLock() {
        TrackerStandIn lock = new TrackerStandIn(LOCK, TrackerStandIn.TYPE_LOCK, "4321");
        MainActivity main = startWithStored(LOCK, TrackerStandIn.TYPE_LOCK, "4321");
        connect(main);
        row(list(main), 0).findViewById(R.id.bt_device_list_lock).performClick();
        waitFor(() -> lock.isLockOpen() && device(main).isLockOpen());
        row(list(main), 0).findViewById(R.id.bt_device_list_lock).performClick();
        waitFor(() -> !lock.isLockOpen() && !device(main).isLockOpen());
    }

    @Test
    public void refusedStoredPasswordBringsThePrompt() {
        TrackerStandIn tracker = new TrackerStandIn(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        MainActivity main = startWithStored(TRACKER, TrackerStandIn.TYPE_TRACKER, "9999");
        for (int attempt = 0; attempt < 2; attempt++) {
            // The first prompt is dismissed with the back key; the next attempt prompts again.
            ShadowAlertDialog.reset();
            row(list(main), 0).findViewById(R.id.bt_device_list_connect).performClick();
            waitFor(() -> device(main).getState() == Device.STATE_DISCONNECTED && ShadowAlertDialog.getLatestAlertDialog() != null);
            // The first prompt is cancelled; the second attempt must still raise a new one.
            if (attempt == 0) ShadowAlertDialog.getLatestAlertDialog().cancel();
        }
        dialogEditText().setText("1234");
        clickPositive();
        waitFor(() -> device(main).getState() == Device.STATE_READY);
        // The password typed into the prompt is what ends up stored locally.
        assertEquals("1234", new DeviceManager(app).getDevices().get(0).getPassword());
    }

    @Test
    public void detailSettingsAreWrittenToTheTracker() {
        TrackerStandIn tracker = new TrackerStandIn(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        MainActivity main = startWithStored(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        // Expert mode is switched on before the detail screen opens.
        new AccountManager(app).setExpert(true);
        connect(main);
        DeviceDetailFragment detail = openDetail(main);
        assertEquals("80 %", summary(detail, "pref_device_battery_level"));
        assertEquals("2.1.7", summary(detail, "pref_device_firmware_version"));
        assertEquals("8949123456789", summary(detail, "pref_device_sim_iccid"));
        assertEquals(main.getString(R.string.device_gsm_ok), summary(detail, "pref_device_gsm_status"));

        SliderPreference slider = (SliderPreference) detail.findPreference("pref_motion_sensivity");
        // The progress is set first because change() calls only the listener.
        slider.setProgress(40);
        change(slider, 40);
        // The value is passed as the String "50", the form a list preference delivers.
        change(detail.findPreference("pref_device_gps_interval"), "50");
        for (String key : new String[]{"pref_device_power_charge_mode", "pref_device_light_off_low_energy", "pref_device_turn_off_timer",
                "pref_device_sleep_config", "pref_device_deep_sleep_config"}) {
            click(detail, key);
        }
        // Polls until byte 14 matches; the other bytes are read only after that.
        waitFor(() -> tracker.controlByte(14) == 0x03);
        assertEquals(40, tracker.controlByte(1));
        assertEquals(50, tracker.controlByte(12));
        // Masks bits 3 and 4 of byte 0 and expects the two-bit value 2 there, since 2 << 3 = 16.
        assertEquals(2 << 3, tracker.controlByte(0) & 0x18);
        assertEquals(1, tracker.controlByte(9));
        // Bytes 10 and 11 are read little-endian; 1440 = 0x05A0, so byte 10 holds 0xA0 and byte 11
        // holds 0x05.
        assertEquals(1440, tracker.controlByte(10) | tracker.controlByte(11) << 8);
        // The motion sensitivity also reaches the server as 40.
        assertEquals(40, server.devices.get(StringManager.macToLongToString(TRACKER)).motionSensitivity);

        click(detail, "pref_device_reboot");
        clickPositive();
        // Reboot is confirmed by bit 7 (0x80) of byte 0.
        waitFor(() -> (tracker.controlByte(0) & 0x80) != 0);
        click(detail, "pref_device_turn_off");
        clickPositive();
        // Turn-off leaves the top two bits of byte 0 as 01: 0x40 set and 0x80 clear.
        waitFor(() -> (tracker.controlByte(0) & 0xC0) == 0x40);

        click(detail, "pref_device_check_update");
        clickPositive();
        waitFor(() -> main.getString(R.string.device_detail_update_no).equals(latestAlert()));
    }

    @Test
    public void detailChangesPasswordRenamesAndRemoves() {
        TrackerStandIn tracker = new TrackerStandIn(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        MainActivity main = startWithStored(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        connect(main);
        DeviceDetailFragment detail = openDetail(main);

        for (String newPassword : new String[]{"567", "5678"}) {
            click(detail, "pref_device_change_password");
            changePassword("1234", newPassword);
        }
        waitFor(() -> main.getString(R.string.device_detail_change_pw_success).equals(latestAlert()));
        assertEquals("5678", tracker.password);
        assertEquals("5678", new DeviceManager(app).getDevices().get(0).getPassword());

        Preference rename = detail.findPreference("pref_device_rename");
        ((android.preference.EditTextPreference) rename).getEditText().setText("Красный велосипед");
        change(rename, "Красный велосипед");
        waitFor(() -> "Красный велосипед".equals(String.valueOf(rename.getSummary())));
        assertEquals("Красный велосипед", server.devices.get(StringManager.macToLongToString(TRACKER)).name);

        click(detail, "pref_device_factory_reset");
        clickPositive();
        waitFor(() -> "0000".equals(tracker.password));

        click(detail, "pref_device_remove");
        clickPositive();
        waitFor(() -> fragment(main) instanceof DeviceListFragment);
        assertTrue(server.devices.isEmpty());
        assertTrue(new DeviceManager(app).getDevices().isEmpty());
        assertFalse(tracker.isConnected());
    }

    @Test
    public void searchEnablesConnectWhileTheDeviceIsSeen() {
        TrackerStandIn tracker = new TrackerStandIn(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        MainActivity main = startWithStored(TRACKER, TrackerStandIn.TYPE_TRACKER, "1234");
        // With Bluetooth off the search opens and closes; once it is on, it finds the device.
        bluetooth(false);
        // With Bluetooth off, the search opens; the back press returns to the list before
        // Bluetooth is switched on again.
        click(openDetail(main), "pref_device_search");
        main.onBackPressed();
        idle();
        bluetooth(true);
        click(openDetail(main), "pref_device_search");
        assertTrue(fragment(main) instanceof DeviceSearchFragment);
        View connect = main.findViewById(R.id.bt_device_search_connect);
        // Connect stays disabled until the device has been seen.
        assertFalse(connect.isEnabled());
        // Sightings in quick succession keep the one running scan.
        java.util.Set<?> scans = new java.util.HashSet<>(shadowOf(TrackerStandIn.adapter().getBluetoothLeScanner()).getScanCallbacks());
        tracker.advertise();
        tracker.advertise();
        idle();
        assertEquals(scans, new java.util.HashSet<>(shadowOf(TrackerStandIn.adapter().getBluetoothLeScanner()).getScanCallbacks()));
        assertTrue(connect.isEnabled());
        assertEquals("45", ((TextView) main.findViewById(R.id.tv_device_search_signal_v)).getText().toString());
        connect.performClick();
        waitFor(tracker::isConnected);
    }
}
