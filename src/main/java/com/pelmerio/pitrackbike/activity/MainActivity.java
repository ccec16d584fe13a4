/*
 * On every resume it either sends the user to LoginActivity or, for a new account, syncs the
 * account with the server, and it shows device screens once BluetoothLeService is bound. Fragments
 * call back through the listener interfaces it implements. It keeps the selected device and the
 * current screen id, builds each new fragment's arguments from them and forwards device actions to
 * the bound service. The app-start result from ServerManager stores the returned devices and
 * refreshes the list. Alarm, find, light and motion sensitivity changes are also sent to the
 * server after the Bluetooth write is queued.
 */
package com.pelmerio.pitrackbike.activity;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.bluetooth.BtLeDefine;
import com.pelmerio.pitrackbike.fragment.DeviceDetailFragment;
import com.pelmerio.pitrackbike.fragment.DeviceListFragment;
import com.pelmerio.pitrackbike.fragment.DevicePositionsFragment;
import com.pelmerio.pitrackbike.fragment.DeviceRemoteFragment;
import com.pelmerio.pitrackbike.fragment.DeviceScanFragment;
import com.pelmerio.pitrackbike.fragment.DeviceSearchFragment;
import com.pelmerio.pitrackbike.fragment.SettingsFragment;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.PushNotificationManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import java.util.ArrayList;

/**
 * The launcher. Without a stored account it shows LoginActivity; with one it syncs the account's
 * devices and hosts the device screens, passing every device action on to BluetoothLeService.
 */
public class MainActivity extends BaseActivity implements DeviceListFragment.DeviceListListener, DeviceDetailFragment.DeviceDetailListener,
        DeviceScanFragment.DeviceScanListener, DeviceSearchFragment.DeviceSearchListener, ServerManager.AppStartListener {

    /**
     * Screen ids passed to showFragment; an id the switch there does not match shows the device
     * list and is stored as FRAGMENT_LIST.
     */
    private static final int FRAGMENT_LIST = 0;
    private static final int FRAGMENT_SCAN = 1;
    private static final int FRAGMENT_SETTINGS = 2;
    private static final int FRAGMENT_DETAIL = 3;
    private static final int FRAGMENT_REMOTE = 4;
    private static final int FRAGMENT_POSITIONS = 5;
    private static final int FRAGMENT_SEARCH = 7;
    private static final int FRAGMENT_DEBUG_POSITIONS = 8;

    /**
     * Menu item ids; what MENU_SCAN does depends on the screen shown when it is tapped.
     */
    private static final int MENU_SCAN = 1;
    private static final int MENU_SETTINGS = 2;

    /**
     * Set in onServiceConnected and cleared on disconnect; the device actions below call it
     * directly, so fragments reach them only after the list has been shown from
     * onServiceConnected.
     */
    private BluetoothLeService bluetoothLeService;
    /**
     * The listener last registered by a fragment: onNeedDevices and onNeededDevice answer it
     * directly, and onAppStartSuccess checks whether it is the list screen.
     */
    private BluetoothLeService.BluetoothListener bluetoothListener;
    private AccountManager accountManager;
    /**
     * The device the detail, remote, positions and search screens are built for;
     * showDeviceFragment sets it before the screen is created.
     */
    private Device selectedDevice;
    /**
     * The screen currently shown, as normalised by showFragment; Back reads it.
     */
    private int fragmentId;
    /** The account whose devices were synced; -1 until one is. */
    private int syncedAccountId = -1;
    /**
     * True from starting LoginActivity until a resume finds an account, so a second resume without
     * an account finishes this activity instead of opening login again.
     */
    private boolean isLoginShown;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The list is first shown here, not in onCreate, because every screen's actions go
            // through bluetoothLeService, which is only set just above.
            showFragment(FRAGMENT_LIST);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        accountManager = new AccountManager(this);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later on the main
        // thread, so no screen exists until then.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so returning from LoginActivity or from a sign-out in settings
        // is handled here.
        Account account = accountManager.getAccount();
        if (account == null) {
            // Example: with no account, the first resume starts login and sets isLoginShown;
            // backing out of login without an account brings this resume here again and the app
            // finishes.
            if (isLoginShown) {
                finish();
            } else {
                isLoginShown = true;
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else {
            isLoginShown = false;
            // Syncs only when the account changed: resuming with account 7 while syncedAccountId
            // is 7 skips the server, while logging in as 9 after a sign-out, which onPause reset
            // to -1, syncs.
            if (account.getId() != syncedAccountId) {
                syncedAccountId = account.getId();
                // The outcome comes back through onAppStartFailed or onAppStartSuccess on this
                // activity.
                new ServerManager(this).appStart(account);
                new PushNotificationManager(this).registerForPushNotification(account);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Signing out from the settings leaves for LoginActivity: the next account syncs anew.
        if (accountManager.getAccount() == null) {
            syncedAccountId = -1;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the binding made in onCreate before the activity goes.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void showFragment(int fragmentId) {
        Fragment fragment;
        // Every fragment gets an arguments bundle, which stays empty for the list, scan and
        // settings screens.
        Bundle arguments = new Bundle();
        switch (fragmentId) {
            case FRAGMENT_SCAN:
                fragment = new DeviceScanFragment();
                break;
            case FRAGMENT_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case FRAGMENT_DETAIL:
                fragment = new DeviceDetailFragment();
                // Device screens read selectedDevice from their arguments, so showDeviceFragment
                // sets it before calling here.
                arguments.putSerializable(DeviceDetailFragment.KEY_SELECTED_DEVICE, selectedDevice);
                break;
            case FRAGMENT_REMOTE:
                fragment = new DeviceRemoteFragment();
                arguments.putSerializable(DeviceRemoteFragment.KEY_DEVICE, selectedDevice);
                break;
            case FRAGMENT_POSITIONS:
            // Both ids build the same fragment; KEY_DEBUG, true only for FRAGMENT_DEBUG_POSITIONS,
            // is the sole difference.
            case FRAGMENT_DEBUG_POSITIONS:
                fragment = new DevicePositionsFragment();
                arguments.putSerializable(DevicePositionsFragment.KEY_DEVICE, selectedDevice);
                arguments.putBoolean(DevicePositionsFragment.KEY_DEBUG, fragmentId == FRAGMENT_DEBUG_POSITIONS);
                break;
            case FRAGMENT_SEARCH:
                fragment = new DeviceSearchFragment();
                arguments.putSerializable(DeviceSearchFragment.KEY_DEVICE, selectedDevice);
                break;
            default:
                // Unknown ids are normalised, so after showFragment(6) the stored id is
                // FRAGMENT_LIST and Back leaves the activity.
                fragmentId = FRAGMENT_LIST;
                fragment = new DeviceListFragment();
                break;
        }
        fragment.setArguments(arguments);
        this.fragmentId = fragmentId;
        replaceFragment(fragment);
        // Rebuilds the options menu so the scan item's title fits the new screen.
        invalidateOptionsMenu();
    }

    private void showDeviceFragment(Device device, int fragmentId) {
        selectedDevice = device;
        showFragment(fragmentId);
    }

    @Override
    public void onBackPressed() {
        // Back from any screen other than the list goes to the list, not to the screen before.
        if (fragmentId != FRAGMENT_LIST) {
            showFragment(FRAGMENT_LIST);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only while a scan or search screen is shown and reports an active scan.
     */
    private boolean isScanning() {
        Fragment fragment = getCurrentFragment();
        return (fragment instanceof DeviceScanFragment && ((DeviceScanFragment) fragment).isScanning())
                || (fragment instanceof DeviceSearchFragment && ((DeviceSearchFragment) fragment).isScanning());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title is chosen each time the menu is rebuilt, so it shows the scan state as of the
        // last invalidateOptionsMenu.
        menu.add(Menu.NONE, MENU_SCAN, Menu.NONE, isScanning() ? R.string.menu_stop : R.string.menu_scan);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = getCurrentFragment();
        // Settings always opens settings; the scan item toggles the scan on a scan or search
        // screen and opens the scan screen from any other.
        if (item.getItemId() == MENU_SETTINGS) {
            showFragment(FRAGMENT_SETTINGS);
        } else if (fragment instanceof DeviceScanFragment) {
            ((DeviceScanFragment) fragment).scanForDevices(!isScanning());
        } else if (fragment instanceof DeviceSearchFragment) {
            ((DeviceSearchFragment) fragment).scanForDevices(!isScanning());
        } else {
            showFragment(FRAGMENT_SCAN);
        }
        return true;
    }

    /* FragmentListener */

    @Override
    public void setBluetoothListener(BluetoothLeService.BluetoothListener bluetoothListener) {
        // Kept here as well because onNeedDevices and onNeedDevice answer the fragment directly
        // rather than through the service.
        this.bluetoothListener = bluetoothListener;
        bluetoothLeService.setBluetoothListener(bluetoothListener);
    }

    @Override
    public void setBluetoothDebugListener(BluetoothLeService.BluetoothDebugListener bluetoothDebugListener) {
        bluetoothLeService.setBluetoothDebugListener(bluetoothDebugListener);
    }

    /* ServerManager.AppStartListener */

    @Override
    public void onAppStartFailed(int messageId) {
        // messageId is a string resource chosen by ServerManager and shown under the failure
        // title.
        showAlert(R.string.dialog_t_fail, messageId);
    }

    /**
     * The account's devices are stored (a device stored already keeps its password) and the list
     * is shown anew.
     */
    @Override
    public void onAppStartSuccess(ArrayList<Device> devices) {
        DeviceManager deviceManager = new DeviceManager(this);
        for (Device device : devices) {
            deviceManager.saveDevice(device);
        }
        // The list is refreshed only while the list screen is the registered Bluetooth listener.
        if (bluetoothListener instanceof DeviceListFragment) {
            onNeedDevices();
        }
    }

    /* Device actions, passed on to BluetoothLeService */

    @Override
    public void onNeedDevices() {
        // Reloading first makes the service add newly stored devices and drop removed ones before
        // the list is read.
        bluetoothLeService.reloadDevices();
        bluetoothListener.onGetDevices(bluetoothLeService.getDevices());
    }

    @Override
    public void onNeedDevice(Device device) {
        // Answers with the service's live instance for that address when there is one, so the
        // screen sees the current connection state.
        bluetoothListener.onNeededDevice(bluetoothLeService.getDevice(device));
    }

    @Override
    public void onConnectToDevice(Device device) {
        bluetoothLeService.connect(device);
    }

    @Override
    public void onDisconnectToDevice(Device device) {
        bluetoothLeService.disconnect(device);
    }

    @Override
    public void onAuthorize(Device device, String password) {
        bluetoothLeService.authorize(device, password);
    }

    @Override
    public void onEnteredPassword(Device device, String passcode) {
        // Same call as onAuthorize: the entered passcode is checked on a fresh connection.
        bluetoothLeService.authorize(device, passcode);
    }

    @Override
    public void onChangeLock(Device device, int state) {
        bluetoothLeService.changeLock(device, state);
    }

    private void setControlBit(Device device, int index, int shift, boolean isOn) {
        // A one-bit mask, so only one bit of the byte changes: with shift 2, turning on sets 0x04
        // and leaves the other bits as last read.
        bluetoothLeService.setControlBits(device, index, shift, 1, isOn ? 1 : 0);
    }

    /**
     * The server keeps a copy of the tracker's alarm, find, light and motion sensitivity.
     */
    private void updateDeviceConfiguration(Device device) {
        // The account is read at call time and sent along with the device's current settings.
        new ServerManager().updateDeviceConfiguration(accountManager.getAccount(), device);
    }

    @Override
    public void onAlarmChanged(Device device) {
        // The new value is read from the device object the screen has already changed; the service
        // drops the write unless the device is ready.
        setControlBit(device, BtLeDefine.INDEX_CONTROL_BYTE, BtLeDefine.SHIFT_ALARM, device.isAlarmActive());
        updateDeviceConfiguration(device);
    }

    @Override
    public void onFindChanged(Device device) {
        setControlBit(device, BtLeDefine.INDEX_CONTROL_BYTE, BtLeDefine.SHIFT_FIND, device.isFindActive());
        updateDeviceConfiguration(device);
    }

    @Override
    public void onLightChanged(Device device) {
        setControlBit(device, BtLeDefine.INDEX_CONTROL_BYTE, BtLeDefine.SHIFT_LIGHT, device.isLightActive());
        updateDeviceConfiguration(device);
    }

    @Override
    public void onChangeMotionSensitivity(Device device, int motionSensitivity) {
        bluetoothLeService.setControlValue(device, BtLeDefine.INDEX_MOTION_SENS, motionSensitivity, 4);
        // The local copy changes too, since the server update that follows sends this device
        // object.
        device.setMotionSensivity(motionSensitivity);
        updateDeviceConfiguration(device);
    }

    @Override
    public void onChangeChargeMode(Device device, int value) {
        // A two-bit field: value 0 to 3 fills bits shift and shift+1 of the control byte; higher
        // bits of value are masked off.
        bluetoothLeService.setControlBits(device, BtLeDefine.INDEX_CONTROL_BYTE, BtLeDefine.SHIFT_CHARGE_MODE, 0x03, value);
    }

    @Override
    public void onChangeSleepCheck(Device device) {
        // This flag lives in the second control byte, not the first.
        setControlBit(device, BtLeDefine.INDEX_CONTROL_BYTE2, BtLeDefine.SHIFT_CB2_SLEEP_CHECK, device.isSleepCheck());
    }

    @Override
    public void onChangeDeepSleepCheck(Device device) {
        setControlBit(device, BtLeDefine.INDEX_CONTROL_BYTE2, BtLeDefine.SHIFT_CB2_DEEP_SLEEP_CHECK, device.isDeepSleepCheck());
    }

    @Override
    public void onChangeGpsInterval(Device device, int gpsInterval) {
        // Two bytes little-endian: 300 goes out as 0x2C then 0x01.
        bluetoothLeService.setControlValue(device, BtLeDefine.INDEX_GPS_IVAL_DIST, gpsInterval, 2);
    }

    @Override
    public void onChangeLightOffLowEnergy(Device device, int value) {
        // One byte only, so a value above 255 keeps just its low byte.
        bluetoothLeService.setControlValue(device, BtLeDefine.INDEX_LIGHT_OFF, value, 1);
    }

    @Override
    public void onChangeTurnOffTimer(Device device, int value) {
        bluetoothLeService.setControlValue(device, BtLeDefine.INDEX_TURN_OFF, value, 2);
    }

    @Override
    public void onRebootDevice(Device device) {
        // The service strips command bits from each control copy, so this reboot bit goes out in
        // this write only.
        setControlBit(device, BtLeDefine.INDEX_CONTROL_BYTE, BtLeDefine.SHIFT_REBOOT, true);
    }

    @Override
    public void onTurnOffDevice(Device device) {
        setControlBit(device, BtLeDefine.INDEX_CONTROL_BYTE, BtLeDefine.SHIFT_TURN_OFF, true);
    }

    @Override
    public void onFactoryReset(Device device) {
        setControlBit(device, BtLeDefine.INDEX_CONTROL_BYTE, BtLeDefine.SHIFT_FACTORY_RESET, true);
    }

    @Override
    public void onChangePassword(Device device, String password) {
        bluetoothLeService.changePassword(device, password);
    }

    @Override
    public void onCheckForUpdate(Device device) {
        bluetoothLeService.checkForUpdate(device);
    }

    @Override
    public void onSetBluetoothUpdateListener(BluetoothLeService.BluetoothUpdateListener bluetoothUpdateListener) {
        bluetoothLeService.setBluetoothUpdateListener(bluetoothUpdateListener);
    }

    @Override
    public void onDeviceAdded(Device device) {
        // Only joins the service's live list; no connection is started here.
        bluetoothLeService.addDevice(device);
    }

    @Override
    public void onDeviceRemoved(Device device) {
        bluetoothLeService.removeDevice(device);
    }

    @Override
    public void onDeviceSearchConnectToDevice(Device device) {
        // Connects before showing the detail screen; connect does nothing when a link for the
        // address already exists.
        bluetoothLeService.connect(device);
        showDeviceFragment(device, FRAGMENT_DETAIL);
    }

    @Override
    public void onShowMap(Device device) {
        showDeviceFragment(device, FRAGMENT_POSITIONS);
    }

    @Override
    public void onShowRemoteView(Device device) {
        showDeviceFragment(device, FRAGMENT_REMOTE);
    }

    @Override
    public void onDeviceSelected(Device device) {
        showDeviceFragment(device, FRAGMENT_DETAIL);
    }

    @Override
    public void onStartRssiTimer() {
        // The service then reads the RSSI of each ready device every 5 seconds until cancelled.
        bluetoothLeService.startRssiTimer();
    }

    @Override
    public void onCancelRssiTimer() {
        bluetoothLeService.cancelRssiTimer();
    }
}
