/*
 * Shows one tracker or lock device as a preference screen and turns taps on it into requests to
 * the host activity, to the local device store or to the server. onAttach takes the host as both
 * DeviceDetailListener and FragmentListener. onCreate loads the device from the arguments, picks
 * the XML layout and fills it. onResume then registers the fragment for bluetooth callbacks and
 * asks the host for the current device. Bluetooth and server callbacks update the shared fields
 * device and deviceState and redraw every preference through updateView. Several fields hold a
 * pending value between a request and its result callback.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.ServerManager;
import com.pelmerio.pitrackbike.utility.StringManager;
import com.pelmerio.pitrackbike.views.SliderPreference;

import java.util.ArrayList;

/**
 * Implements three bluetooth listener types and two server listener types, so results of the
 * requests it sends come back as callbacks on this same object. Methods that start with
 * getActivity().runOnUiThread may be called from another thread.
 */
public class DeviceDetailFragment extends PreferenceFragment implements BluetoothLeService.BluetoothDebugListener, BluetoothLeService.BluetoothListener, BluetoothLeService.BluetoothUpdateListener, ServerManager.RemoveDeviceListener, ServerManager.UpdateDeviceListener {
    /**
     * The caller must put a Serializable Device under this key in the fragment arguments. onCreate
     * reads and casts it with no null check, so a missing argument fails at the first getState
     * call.
     */
    public static final String KEY_SELECTED_DEVICE = "key_selected_device";

    /**
     * Each key must match a key in the XML preference resources exactly. For a key missing from
     * the loaded resource, findPreference returns null, and updateView skips that preference.
     */
    private static final String PREF_KEY_CONNECTION = "pref_device_connection";

    private static final String PREF_KEY_AUTO_CONNECT = "pref_device_auto_connect";

    private static final String PREF_KEY_SEARCH = "pref_device_search";

    /**
     * Kept spelled as it is, because the click switch and updateView both look the preference up
     * by this exact string.
     */
    private static final String PREF_KEY_MOTION_SENSIVITY = "pref_motion_sensivity";

    private static final String PREF_KEY_GPS_INTERVAL = "pref_device_gps_interval";

    private static final String PREF_KEY_POWER_CHARGE_MODE = "pref_device_power_charge_mode";

    private static final String PREF_KEY_LIGHT_LOW_ENERGY = "pref_device_light_off_low_energy";

    private static final String PREF_KEY_TURN_OFF_TIMER = "pref_device_turn_off_timer";

    private static final String PREF_KEY_SLEEP_CONFIG = "pref_device_sleep_config";

    private static final String PREF_KEY_DEEP_SLEEP_CONFIG = "pref_device_deep_sleep_config";

    private static final String PREF_KEY_ACTIVATE_SIM = "pref_device_activate_sim";

    private static final String PREF_KEY_CHANGE_PW = "pref_device_change_password";

    private static final String PREF_KEY_TURN_OFF = "pref_device_turn_off";

    private static final String PREF_KEY_REBOOT = "pref_device_reboot";

    private static final String PREF_KEY_FACTORY_RESET = "pref_device_factory_reset";

    private static final String PREF_KEY_REMOVE = "pref_device_remove";

    private static final String PREF_KEY_RENAME = "pref_device_rename";

    private static final String PREF_KEY_BATTERY_LEVEL = "pref_device_battery_level";

    private static final String PREF_KEY_BATTERY_STATUS = "pref_device_battery_status";

    private static final String PREF_KEY_GPRS_STATUS = "pref_device_gprs_status";

    private static final String PREF_KEY_GSM_STATUS = "pref_device_gsm_status";

    private static final String PREF_KEY_GSM_SIGNAL = "pref_device_gsm_signal";

    private static final String PREF_KEY_SIM_ICCID = "pref_device_sim_iccid";

    private static final String PREF_KEY_FIRMWARE_VERSION = "pref_device_firmware_version";

    private static final String PREF_KEY_BLUETOOTH_ADDRESS = "pref_device_bluetooth_address";

    private static final String PREF_KEY_CHECK_UPDATE = "pref_device_check_update";

    private static final String PREF_KEY_LOCK = "pref_device_lock";

    private static final String PREF_KEY_GPS_STATUS = "pref_device_gps_status";

    private static final String PREF_KEY_GPS_FIX = "pref_device_gps_fix_status";

    private static final String PREF_KEY_GPS_SATELLITES = "pref_device_gps_satellites";

    private static final String PREF_KEY_GPS_SATELLITES_USED = "pref_device_gps_satellites_used";

    private static final String PREF_KEY_GPS_HDOP = "pref_device_gps_hdop";

    private static final String PREF_KEY_GPS_SNR_MAX = "pref_device_gps_snr_max";

    private static final String PREF_KEY_GPS_SNR_AVG = "pref_device_gps_snr_avg";

    /**
     * Key of the SIM category that updateView adds and removes at runtime. It is not part of the
     * base device layouts loaded in onCreate.
     */
    private static final String PREF_KEY_CAT_SIM = "pref_device_cat_sim";

    /**
     * Opens another fragment through showFragment; the positions themselves are saved in
     * bluetoothLeServiceDidGetDebugPositions.
     */
    private static final String PREF_KEY_DEBUG_POSITIONS = "pref_device_debug_positions";

    /**
     * Both listeners are the host activity, cast in onAttach. A host that does not implement
     * either interface fails there with a ClassCastException.
     */
    private FragmentListener fragmentListener;
    private DeviceDetailListener deviceDetailListener;
    private AccountManager accountManager;
    private ServerManager serverManager;
    private DeviceManager deviceManager;

    /**
     * Connection state that drives updateView. A tap on the connection row sets it ahead of time,
     * before the service reports anything. onNeededDevice and onUpdateDevice later overwrite it
     * with the state the device reports.
     */
    private int deviceState;
    /**
     * The whole object is replaced by onNeededDevice. The toggle cases in onPreferenceTreeClick
     * change it in place before they pass it to the host.
     */
    private Device device;

    /**
     * Non-null only while a password prompt is pending. onFindDeviceWithWrongPassword uses it to
     * show at most one prompt. It is cleared on cancel, on authorization success and on
     * authorization failure.
     */
    private Device deviceForNewPassword;

    /**
     * Held from the rename request until onUpdateDeviceSuccess, which copies it into device.
     */
    private String newName;
    /**
     * Held from the change-password request until onDidChangePassword reports success and stores
     * it on device.
     */
    private String newPassword;
    /**
     * Renamed copy sent to the server, so device keeps its old name until the server confirms.
     */
    private Device newDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: device must be read before the layout is picked by its type,
        // and the layout must be loaded before updateView can find any preference.
        super.onCreate(savedInstanceState);

        accountManager = new AccountManager(getActivity());
        device = (Device) getArguments().getSerializable(KEY_SELECTED_DEVICE);
        deviceState = device.getState();
        deviceManager = new DeviceManager(getActivity());
        serverManager = new ServerManager();
        // Registered before any removal or rename can start, so the server results reach
        // onRemoveDevice* and onUpdateDevice* on this fragment.
        serverManager.setRemoveDeviceListener(this);
        serverManager.setUpdateDeviceListener(this);

        // Load the preferences from an XML resource (type 2: bike tracker, type 1: lock)
        if (device.getType() == Device.TYPE_VELOCATE) {
            // For the tracker type the account's expert flag picks the larger layout. A device of
            // neither type loads no layout, and updateView then finds no preferences.
            if (accountManager.isExpert())
                addPreferencesFromResource(R.xml.preferences_device_expert);
            else
                addPreferencesFromResource(R.xml.preferences_device);
        } else if (device.getType() == Device.TYPE_LOCK)
            addPreferencesFromResource(R.xml.preferences_lock);
        // Fills titles, summaries and enabled flags from the device passed in the arguments,
        // before the host answers onNeedDevice.
        updateView();
    }

    @Override
    public void onAttach(Activity activity) {
        // Runs before onCreate, so both listener fields are set before any dialog or click can use
        // them.
        super.onAttach(activity);

        deviceDetailListener = (DeviceDetailListener) activity;
        fragmentListener = (FragmentListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens on every resume. onNeedDevice then asks the host for the current
        // device, and the answer is expected through onNeededDevice.
        fragmentListener.setBluetoothListener(this);
        fragmentListener.setBluetoothDebugListener(this);
        deviceDetailListener.onNeedDevice(device);
    }

    @Override
    public void onPause() {
        // Undoes the two registrations made in onResume. The update listener handed over in
        // showCheckUpdateDialog is not touched here.
        super.onPause();

        fragmentListener.setBluetoothListener(null);
        fragmentListener.setBluetoothDebugListener(null);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // A switch on a String throws NullPointerException for a null key, so every preference
        // that can be clicked needs a key.
        switch (preference.getKey()) {
            case PREF_KEY_CHANGE_PW:
                showChangePasswordDialog();
                break;
            case PREF_KEY_CONNECTION:
                Preference prefConnection = findPreference(PREF_KEY_CONNECTION);
                // Small state machine. From disconnected it moves to connecting and requests a
                // connection. From connected or ready it moves to disconnecting and requests a
                // disconnect. The two in-between states only disable the row, so a second tap
                // cannot send a second request.
                switch (deviceState) {
                    case Device.STATE_DISCONNECTING:
                        prefConnection.setEnabled(false);
                        prefConnection.setSummary(null);
                        break;
                    case Device.STATE_DISCONNECTED:
                        // Set before the request, so the updateView call below already shows the
                        // connecting title and a disabled row.
                        deviceState = Device.STATE_CONNECTING;
                        deviceDetailListener.onConnectToDevice(device);
                        break;
                    case Device.STATE_CONNECTING:
                        prefConnection.setEnabled(false);
                        prefConnection.setSummary(null);
                        break;
                    case Device.STATE_CONNECTED:
                    case Device.STATE_READY:
                        deviceState = Device.STATE_DISCONNECTING;
                        deviceDetailListener.onDisconnectToDevice(device);
                        break;
                }
                updateView();
                break;
            case PREF_KEY_AUTO_CONNECT:
                // Toggles the flag and persists it at once. When the flag is now on, it checks the
                // device's own state, not deviceState. If that state is disconnected, a connection
                // starts right away, with no need to tap the connection row.
                device.setAutoConnectActive(!device.isAutoConnectActive());
                deviceManager.updateDevice(device);
                if (device.isAutoConnectActive()) {
                    if (device.getState() == Device.STATE_DISCONNECTED)
                        deviceDetailListener.onConnectToDevice(device);
                }
                break;
            case PREF_KEY_TURN_OFF:
                showTurnOffDialog();
                break;
            case PREF_KEY_REBOOT:
                showRebootDialog();
                break;
            case PREF_KEY_FACTORY_RESET:
                showFactoryResetDialog();
                break;
            // Nothing to do on click; the EditTextPreference opens its own dialog, and the change
            // listener set in updateView handles the result.
            case PREF_KEY_RENAME:
                break;
            case PREF_KEY_MOTION_SENSIVITY:
                // Detaches the fragment from bluetooth callbacks while the slider is used. While
                // detached, updateView is not run from onUpdateDevice, so the slider progress is
                // not reset from the device. The slider's change listener attaches the fragment
                // again.
                fragmentListener.setBluetoothListener(null);
                break;
            case PREF_KEY_LOCK:
                // Passes 2 when the device reports the lock open and 1 otherwise. updateView shows
                // the title for the opposite action.
                if (device.isLockOpen()) {
                    deviceDetailListener.onChangeLock(device, 2);
                } else {
                    deviceDetailListener.onChangeLock(device, 1);
                }
                break;
            case PREF_KEY_CHECK_UPDATE:
                showCheckUpdateDialog();
                break;
            case PREF_KEY_ACTIVATE_SIM:
                showActivateSimDialog();
                break;
            case PREF_KEY_POWER_CHARGE_MODE:
                // Flips between the power and standard modes. The local device is changed first,
                // so the next updateView shows the same value that is sent.
                boolean isPowerChargeModeActive = (device.getChargeMode() == Device.CHARGE_MODE_POWER);
                int chargeMode = isPowerChargeModeActive ? Device.CHARGE_MODE_STANDARD : Device.CHARGE_MODE_POWER;
                device.setChargeMode(chargeMode);
                deviceDetailListener.onChangeChargeMode(device, chargeMode);
                break;
            case PREF_KEY_LIGHT_LOW_ENERGY:
                // Any non-zero value counts as on. For example, 5 becomes 0, and 0 becomes 1, so
                // the device only ever receives 0 or 1 from here.
                boolean isLightOffTimerActive = (device.getLightOffLowEnergy() != 0);
                int lightOffLowEnergy = isLightOffTimerActive ? 0 : 1;
                device.setLightOffLowEnergy(lightOffLowEnergy);
                deviceDetailListener.onChangeLightOffLowEnergy(device, lightOffLowEnergy);
                break;
            case PREF_KEY_TURN_OFF_TIMER:
                // Non-zero counts as active, so a device that reports 30 is switched to 0. A
                // device that reports 0 is set to 1440.
                boolean isTurnOffTimerActive = (device.getTurnOffTimer() != 0);
                int turnOffTimerTime = isTurnOffTimerActive ? 0 : 1440;
                device.setTurnOffTimer(turnOffTimerTime);
                deviceDetailListener.onChangeTurnOffTimer(device, turnOffTimerTime);
                break;
            case PREF_KEY_SLEEP_CONFIG:
                // Flips the flag on the shared device object and hands that object over, so the
                // host reads the new value from it.
                device.setSleepCheck(!device.isSleepCheck());
                deviceDetailListener.onChangeSleepCheck(device);
                break;
            case PREF_KEY_DEEP_SLEEP_CONFIG:
                device.setDeepSleepCheck(!device.isDeepSleepCheck());
                deviceDetailListener.onChangeDeepSleepCheck(device);
                break;
            case PREF_KEY_SEARCH:
                fragmentListener.showFragment(7);
                break;
            case PREF_KEY_REMOVE:
                showRemoveDeviceDialog();
                break;
            case PREF_KEY_DEBUG_POSITIONS:
                fragmentListener.showFragment(8);
                break;
        }
        // The super call keeps the default handling, such as nested screens and the
        // EditTextPreference dialog, for every key, including those handled above.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void showActivateSimDialog() {
        // Info dialog with two buttons. The positive button sends the SIM ICCID by email. The
        // negative button, labelled OK, only closes the dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.dialog_t_info);
        alertBuilder
                .setMessage(R.string.device_detail_activate_sim_q)
                .setPositiveButton(R.string.device_detail_activate_sim_email, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the chooser to apps that can send email.
                        // The ICCID is read when the button is pressed, not when the dialog opens.
                        sendIntent.setType("message/rfc822");
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SIM Activiation");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "SIM ICCID: " + device.getSimICCID());
                        startActivity(sendIntent);
                    }
                })
                .setNegativeButton(R.string.dialog_ok, null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void showChangePasswordDialog() {
        // Uses a layout with three password fields: old, new and repeat.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.settings_dialog_change_pw, null);

        final EditText etOldPw = (EditText) dialogView.findViewById(R.id.et_settings_old_pw);
        final EditText etNewPw1 = (EditText) dialogView.findViewById(R.id.et_settings_new_pw1);
        final EditText etNewPw2 = (EditText) dialogView.findViewById(R.id.et_settings_new_pw2);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder
                .setTitle(getString(R.string.settings_change_password))
                .setMessage(R.string.device_detail_change_pw_length_m)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Old, new and verify password
                        String oldPw = etOldPw.getText().toString();
                        String newPw1 = etNewPw1.getText().toString();
                        String newPw2 = etNewPw2.getText().toString();

                        // Check if password is correct & new password are valid and equal
                        if (device.getPassword().equals(oldPw)) {
                            // Then the two new entries must pass StringManager's check, the length
                            // must be exactly 4, and the text must have no special characters. For
                            // example, 1234 typed twice passes, 12345 fails the length check, and
                            // 12a! fails the special-character check.
                            if (StringManager.arePasswordsValid(newPw1, newPw2)) {
                                if (newPw1.length() == 4) {
                                    if (!StringManager.doesContainSpecialCharacters(newPw1)) {
                                        // Change Password
                                        newPassword = newPw1;
                                        deviceDetailListener.onChangePassword(device, newPassword);

                                    } else {
                                        fragmentListener.showAlert(R.string.dialog_t_fail, R.string.device_detail_change_pw_length_e_c);
                                    }
                                } else {
                                    fragmentListener.showAlert(R.string.dialog_t_fail, R.string.device_detail_change_pw_length_e_l);
                                }
                            } else {
                                fragmentListener.showAlert(R.string.dialog_t_attention, R.string.settings_pws_not_match);
                            }
                        } else {
                            fragmentListener.showAlert(R.string.dialog_t_attention, R.string.settings_old_pw_not_correct);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void showRemoveDeviceDialog() {
        // Confirmation comes first. After Yes, a progress dialog stays open until
        // onRemoveDeviceSuccess or onRemoveDeviceFailed dismisses it.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.dialog_t_attention);
        alertBuilder
                .setMessage(R.string.device_detail_remove_question)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Account account = accountManager.getAccount();
                        fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
                        serverManager.removeDevice(account, device);
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void showFactoryResetDialog() {
        // After Yes, the reset request goes to the host. The stored password then becomes 0000 and
        // is persisted at once, before any result of the reset is known.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.dialog_t_attention);
        alertBuilder
                .setMessage(R.string.device_detail_factory_reset_q)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deviceDetailListener.onFactoryReset(device);
                        device.setPassword("0000");
                        DeviceManager dm = new DeviceManager(getActivity());
                        dm.updateDevice(device);
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void showRebootDialog() {
        // Confirmation only; the reboot request is sent through the host and nothing here waits
        // for a result.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.dialog_t_attention);
        alertBuilder
                .setMessage(R.string.device_detail_reboot_q)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deviceDetailListener.onRebootDevice(device);
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void showTurnOffDialog() {
        // Confirmation only; the host receives the turn-off request, and this dialog shows no
        // progress.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.dialog_t_attention);
        alertBuilder
                .setMessage(R.string.device_detail_turn_off_q)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deviceDetailListener.onTurnOffDevice(device);
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void showCheckUpdateDialog() {
        // After Yes, the fragment registers as update listener before it asks for the check, so
        // the first status from onUpdateProgressChanged is not missed. The progress dialog opened
        // here is dismissed there on idle-after-search, install or fail.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.dialog_t_attention);
        alertBuilder
                .setMessage(R.string.device_detail_check_update_q)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.device_detail_update_connecting);
                        deviceDetailListener.onSetBluetoothUpdateListener(DeviceDetailFragment.this);
                        deviceDetailListener.onCheckForUpdate(device);
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Update view if state changed
     */
    private void updateView() {
        // Every call rewrites each preference that exists in the loaded layout, including its
        // change listener. The method is therefore safe to call repeatedly but not cheap.
        if (device != null) {

            // Connection (0 disconnecting, 1 disconnected, 2 connecting, 3 loading data, 4 connected)
            Preference prefConnection = findPreference(PREF_KEY_CONNECTION);
            if (prefConnection != null) {
                // Most controls and read-outs are live only in the ready state. In the connected
                // state the row shows loading data and the rest stays disabled.
                boolean isEnabled = (deviceState == Device.STATE_READY);
                switch (deviceState) {
                    case Device.STATE_DISCONNECTED:
                        prefConnection.setEnabled(true);
                        prefConnection.setTitle(R.string.device_detail_connect);
                        prefConnection.setSummary(R.string.device_detail_connect_s);
                        break;
                    case Device.STATE_CONNECTING:
                        prefConnection.setEnabled(false);
                        prefConnection.setTitle(R.string.device_detail_connecting);
                        prefConnection.setSummary(null);
                        break;
                    case Device.STATE_READY:
                        prefConnection.setEnabled(true);
                        prefConnection.setTitle(R.string.device_detail_disconnect);
                        prefConnection.setSummary(R.string.device_detail_disconnect_s);
                        break;
                    case Device.STATE_DISCONNECTING:
                        prefConnection.setEnabled(false);
                        prefConnection.setTitle(R.string.device_detail_disconnecting);
                        prefConnection.setSummary(null);
                        break;

                    case Device.STATE_CONNECTED:
                        prefConnection.setEnabled(false);
                        prefConnection.setTitle(R.string.device_detail_loading_data);
                        prefConnection.setSummary(null);
                        break;
                }

                // Auto-Connect
                CheckBoxPreference prefAutoConnect = (CheckBoxPreference) findPreference(PREF_KEY_AUTO_CONNECT);
                if (prefAutoConnect != null) {
                    prefAutoConnect.setChecked(device.isAutoConnectActive());
                }

                // Search device
                Preference prefSearchDevice = findPreference(PREF_KEY_SEARCH);
                if (prefSearchDevice != null) {
                    // Depends on the numeric order of the state constants. States below
                    // STATE_CONNECTED enable the search.
                    prefSearchDevice.setEnabled(deviceState < Device.STATE_CONNECTED);
                }

                // Motion Sensitivity
                final SliderPreference prefMotionSens = (SliderPreference) findPreference(PREF_KEY_MOTION_SENSIVITY);
                if (prefMotionSens != null) {
                    prefMotionSens.setEnabled(isEnabled);
                    prefMotionSens.setProgress(device.getMotionSensivity());
                    if (isEnabled) {
                        // Here the summary comes from a string resource id chosen by the device,
                        // not from a formatted number.
                        prefMotionSens.setSummary(device.getMotionSensitivityId());
                    } else {
                        prefMotionSens.setSummary(null);
                    }
                    // The listener returns false, so the preference does not keep the new value
                    // itself. The slider follows the device through the next updateView.
                    prefMotionSens.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Restores the bluetooth registration removed when the slider was
                            // tapped in onPreferenceTreeClick.
                            fragmentListener.setBluetoothListener(DeviceDetailFragment.this);
                            if (newValue != Integer.valueOf(-1)) {
                                // Reads the value from the slider's progress, not from newValue.
                                int motionSens = prefMotionSens.getProgress();
                                deviceDetailListener.onChangeMotionSensitivity(device, motionSens);
                            }
                            return false;
                        }
                    });
                }

                // GPS Interval
                final ListPreference prefGpsInterval = (ListPreference) findPreference(PREF_KEY_GPS_INTERVAL);
                if (prefGpsInterval != null) {
                    prefGpsInterval.setEnabled(isEnabled);
                    // ListPreference values are strings, so the interval is turned into text. If
                    // it matches no entry value, getEntry returns null and the summary stays
                    // empty.
                    prefGpsInterval.setValue("" + device.getGpsInterval());
                    prefGpsInterval.setSummary(isEnabled ? prefGpsInterval.getEntry() : null);
                    prefGpsInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // parseInt throws NumberFormatException if an entry value is not
                            // numeric. A request goes out only when the value differs; choosing
                            // the current interval sends nothing.
                            int gpsInterval = Integer.parseInt(newValue.toString());
                            if (device.getGpsInterval() != gpsInterval) {
                                deviceDetailListener.onChangeGpsInterval(device, gpsInterval);
                            }
                            return false;
                        }
                    });
                }

                // Power Charge Mode
                CheckBoxPreference prefPowerChargeMode = (CheckBoxPreference) findPreference(PREF_KEY_POWER_CHARGE_MODE);
                if (prefPowerChargeMode != null) {
                    // Checked only for the power mode; any other mode value shows as unchecked.
                    prefPowerChargeMode.setChecked(device.getChargeMode() == Device.CHARGE_MODE_POWER);
                    prefPowerChargeMode.setEnabled(isEnabled);
                }

                // Light off low energy
                CheckBoxPreference prefLightOffLowEnergy = (CheckBoxPreference) findPreference(PREF_KEY_LIGHT_LOW_ENERGY);
                if (prefLightOffLowEnergy != null) {
                    // The same non-zero rule as the click handler, so the checkbox matches what a
                    // tap would flip.
                    prefLightOffLowEnergy.setChecked(device.getLightOffLowEnergy() != 0);
                    prefLightOffLowEnergy.setEnabled(isEnabled);
                }

                // Turn Off Timer
                CheckBoxPreference prefTurnOffTimer = (CheckBoxPreference) findPreference(PREF_KEY_TURN_OFF_TIMER);
                if (prefTurnOffTimer != null) {
                    // Shown as checked for any non-zero timer value, not only the value the click
                    // handler sets.
                    prefTurnOffTimer.setChecked(device.getTurnOffTimer() != 0);
                    prefTurnOffTimer.setEnabled(isEnabled);
                }

                // Sleep check
                CheckBoxPreference prefSleepCheck = (CheckBoxPreference) findPreference(PREF_KEY_SLEEP_CONFIG);
                if (prefSleepCheck != null) {
                    prefSleepCheck.setChecked(device.isSleepCheck());
                    prefSleepCheck.setEnabled(isEnabled);
                }

                // Deep Sleep check
                CheckBoxPreference prefDeepSleepCheck = (CheckBoxPreference) findPreference(PREF_KEY_DEEP_SLEEP_CONFIG);
                if (prefDeepSleepCheck != null) {
                    prefDeepSleepCheck.setChecked(device.isDeepSleepCheck());
                    prefDeepSleepCheck.setEnabled(isEnabled);
                }

                // Change password
                Preference prefChangePw = findPreference(PREF_KEY_CHANGE_PW);
                if (prefChangePw != null) {
                    prefChangePw.setEnabled(isEnabled);
                }

                // Turn off
                Preference prefTurnOff = findPreference(PREF_KEY_TURN_OFF);
                if (prefTurnOff != null) {
                    prefTurnOff.setEnabled(isEnabled);
                }

                // Reboot
                Preference prefReboot = findPreference(PREF_KEY_REBOOT);
                if (prefReboot != null) {
                    // Uses the same ready-state test as isEnabled.
                    prefReboot.setEnabled(deviceState == Device.STATE_READY);
                }

                // Factory Reset
                Preference prefFactoryReset = findPreference(PREF_KEY_FACTORY_RESET);
                if (prefFactoryReset != null) {
                    prefFactoryReset.setEnabled(isEnabled);
                }

                // Update check
                Preference prefCheckUpdate = findPreference(PREF_KEY_CHECK_UPDATE);
                if (prefCheckUpdate != null) {
                    prefCheckUpdate.setEnabled(isEnabled);
                }

                // Rename
                final EditTextPreference prefRename = (EditTextPreference) findPreference(PREF_KEY_RENAME);
                if (prefRename != null) {
                    // Name shown both as summary and as the dialog's starting text, so a reopened
                    // dialog starts from the saved name.
                    prefRename.setSummary(device.getName());
                    prefRename.setText(device.getName());
                    prefRename.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Account account = accountManager.getAccount();
                            // Reads the text straight from the dialog's EditText. A copy of the
                            // device carries the new name to the server, and device keeps the old
                            // one until onUpdateDeviceSuccess. Returning false stops the
                            // preference from storing the text itself.
                            newName = prefRename.getEditText().getText().toString();
                            newDevice = new Device(device);
                            newDevice.setName(newName);
                            fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
                            serverManager.updateDevice(account, newDevice);
                            return false;
                        }
                    });
                }

                // Battery Level
                Preference prefBatteryLevel = findPreference(PREF_KEY_BATTERY_LEVEL);
                if (prefBatteryLevel != null) {
                    prefBatteryLevel.setEnabled(isEnabled);
                    // For example, a level of 85 shows as 85 %; when not ready the summary is
                    // cleared.
                    prefBatteryLevel.setSummary(isEnabled ? String.valueOf(device.getBatteryLevel()) + " %" : null);
                }

                // Power status
                Preference prefBatteryStatus = findPreference(PREF_KEY_BATTERY_STATUS);
                if (prefBatteryStatus != null) {
                    prefBatteryStatus.setEnabled(isEnabled);
                    if (isEnabled) {
                        prefBatteryStatus.setSummary(device.getBatteryStatusId());
                    } else {
                        prefBatteryStatus.setSummary(null);
                    }
                }

                // GPRS status
                Preference prefGprsStatus = findPreference(PREF_KEY_GPRS_STATUS);
                if (prefGprsStatus != null) {
                    prefGprsStatus.setEnabled(isEnabled);
                    if (isEnabled) {
                        prefGprsStatus.setSummary(device.getGprsStatusId());
                    } else {
                        prefGprsStatus.setSummary(null);
                    }
                }

                // GSM status
                Preference prefGsmStatus = findPreference(PREF_KEY_GSM_STATUS);
                if (prefGsmStatus != null) {
                    prefGsmStatus.setEnabled(isEnabled);
                    if (isEnabled) {
                        prefGsmStatus.setSummary(device.getGsmStatusId());
                    } else {
                        prefGsmStatus.setSummary(null);
                    }
                }

                // GSM Signal
                Preference prefGsmSignal = findPreference(PREF_KEY_GSM_SIGNAL);
                if (prefGsmSignal != null) {
                    prefGsmSignal.setEnabled(isEnabled);
                    // GSM quality is shown with a percent sign; the same value also decides the
                    // SIM category below.
                    prefGsmSignal.setSummary(isEnabled ? device.getGsmQuality() + " %" : null);
                }

                // SIM ICCID
                Preference prefSimICCID = findPreference(PREF_KEY_SIM_ICCID);
                if (prefSimICCID != null) {
                    prefSimICCID.setEnabled(isEnabled);
                    // The ICCID read-out here is separate from the SIM category, which needs the
                    // same value to be non-null.
                    prefSimICCID.setSummary(isEnabled ? device.getSimICCID() : null);
                }

                // Firmware version
                Preference prefFirmwareVersion = findPreference(PREF_KEY_FIRMWARE_VERSION);
                if (prefFirmwareVersion != null) {
                    prefFirmwareVersion.setEnabled(isEnabled);
                    prefFirmwareVersion.setSummary(isEnabled ? device.getFirmware() : null);
                }

                // Bluetooth address
                Preference prefBluetoothAddress = findPreference(PREF_KEY_BLUETOOTH_ADDRESS);
                if (prefBluetoothAddress != null) {
                    String bluetoothAddress = device.getAddress();
                    prefBluetoothAddress.setSummary(bluetoothAddress);
                }

                // SIM information
                if (device.getType() == Device.TYPE_VELOCATE) {
                    // NOTE: isEnabled = isConnected
                    PreferenceCategory prefCatSim = (PreferenceCategory) findPreference(PREF_KEY_CAT_SIM);
                    if (isEnabled && (device.getSimICCID() != null)) {
                        if (prefCatSim == null && device.getGsmQuality() == 0) {
                            if (device.getGsmQuality() == 0) {
                                // addPreferencesFromResource appends to the current screen. The
                                // category must be absent before this call, or a second copy would
                                // be added.
                                addPreferencesFromResource(R.xml.preferences_sim);
                            }
                        } else if (prefCatSim != null && device.getGsmQuality() > 0) {
                            PreferenceScreen screen = getPreferenceScreen();
                            screen.removePreference(prefCatSim);
                        }
                    } else if (prefCatSim != null) {
                        PreferenceScreen screen = getPreferenceScreen();
                        screen.removePreference(prefCatSim);
                    }
                }

                // Lock
                Preference prefLock = findPreference(PREF_KEY_LOCK);
                if (prefLock != null) {
                    prefLock.setEnabled(isEnabled);
                    if (isEnabled) {
                        if (device.isLockOpen()) {
                            // When ready, the title names the opposite of the current lock state,
                            // matching the value the click handler sends.
                            prefLock.setTitle(R.string.device_lock_close);
                        } else {
                            prefLock.setTitle(R.string.device_lock_open);
                        }
                    } else {
                        // When the state is unknown, both actions are shown in one title, joined
                        // by " / ".
                        String title = getResources().getString(R.string.device_lock_open) + " / " + getResources().getString(R.string.device_lock_close);
                        prefLock.setTitle(title);
                    }
                }

                // NOTE: from here on isEnabled also requires an active alarm
                isEnabled = isEnabled && device.isAlarmActive();

                // GPS Status
                Preference prefGpsStatus = findPreference(PREF_KEY_GPS_STATUS);
                if (prefGpsStatus != null) {
                    prefGpsStatus.setEnabled(isEnabled);
                    if (isEnabled) {
                        // From here on, each GPS summary is filled only when the device is ready
                        // and its alarm is active.
                        prefGpsStatus.setSummary(device.getGpsStatusId());
                    } else {
                        prefGpsStatus.setSummary(null);
                    }
                }

                // GPS Fix
                Preference prefGpsFix = findPreference(PREF_KEY_GPS_FIX);
                if (prefGpsFix != null) {
                    prefGpsFix.setEnabled(isEnabled);
                    if (isEnabled) {
                        prefGpsFix.setSummary(device.getGpsFixStatusId());
                    } else {
                        prefGpsFix.setSummary(null);
                    }
                }

                // GPS Satellites
                Preference prefGpsSatellites = findPreference(PREF_KEY_GPS_SATELLITES);
                if (prefGpsSatellites != null) {
                    prefGpsSatellites.setEnabled(isEnabled);
                    if (isEnabled) {
                        prefGpsSatellites.setSummary(String.valueOf(device.getGpsSatellitesInView()));
                    } else {
                        prefGpsSatellites.setSummary(null);
                    }
                }

                // GPS SatellitesUsed
                Preference prefGpsSatellitesUsed = findPreference(PREF_KEY_GPS_SATELLITES_USED);
                if (prefGpsSatellitesUsed != null) {
                    prefGpsSatellitesUsed.setEnabled(isEnabled);
                    if (isEnabled) {
                        prefGpsSatellitesUsed.setSummary(String.valueOf(device.getGpsSatellitesUsed()));
                    } else {
                        prefGpsSatellitesUsed.setSummary(null);
                    }
                }

                // GPS HDOP
                Preference prefGpsHDOP = findPreference(PREF_KEY_GPS_HDOP);
                if (prefGpsHDOP != null) {
                    prefGpsHDOP.setEnabled(isEnabled);
                    if (isEnabled) {
                        prefGpsHDOP.setSummary(String.valueOf(device.getGpsHDOP()));
                    } else {
                        prefGpsHDOP.setSummary(null);
                    }
                }

                // GPS SNR Max
                Preference prefGpsSnrMax = findPreference(PREF_KEY_GPS_SNR_MAX);
                if (prefGpsSnrMax != null) {
                    prefGpsSnrMax.setEnabled(isEnabled);
                    if (isEnabled) {
                        // Signal-to-noise values are shown with the unit dBHz; for example, 42
                        // shows as 42 dBHz.
                        prefGpsSnrMax.setSummary(String.valueOf(device.getGpsSnrMax()) + " dBHz");
                    } else {
                        prefGpsSnrMax.setSummary(null);
                    }
                }

                // GPS SNR Avg
                Preference prefGpsSnrAvg = findPreference(PREF_KEY_GPS_SNR_AVG);
                if (prefGpsSnrAvg != null) {
                    prefGpsSnrAvg.setEnabled(isEnabled);
                    if (isEnabled) {
                        prefGpsSnrAvg.setSummary(String.valueOf(device.getGpsSnrAvg()) + " dBHz");
                    } else {
                        prefGpsSnrAvg.setSummary(null);
                    }
                }
            }
        }

    }

    private void showAuthorizationDialog() {
        // Builds the prompt layout in code instead of from XML: a RelativeLayout holding one
        // password field.
        RelativeLayout layout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        // Converts the dp5 dimension to whole pixels by adding 0.5 and truncating. For example,
        // 13.6 becomes 14, and 13.2 becomes 13.
        int pixel = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
        layout.setPadding(pixel, pixel, pixel, pixel);

        // Passcode
        final EditText etPasscode = new EditText(getActivity());
        etPasscode.setHint(R.string.device_scan_password);
        etPasscode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        RelativeLayout.LayoutParams passcodeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pixel = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
        passcodeParams.setMargins(pixel, pixel, pixel, pixel);
        etPasscode.setLayoutParams(passcodeParams);
        layout.addView(etPasscode);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // Needs deviceForNewPassword to be set; onFindDeviceWithWrongPassword sets it right before
        // calling this method.
        String title = deviceForNewPassword.getName() + "\n" + getString(R.string.device_scan_enter_password);
        alertBuilder
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String password = etPasscode.getText().toString();
                        fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
                        // The typed password is stored on the pending device first.
                        // onAuthorizationSuccess persists that same object, so the saved password
                        // is the one that was accepted.
                        deviceForNewPassword.setPassword(password);
                        // Dialog clicks arrive on the UI thread, where runOnUiThread runs the
                        // action at once.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceDetailListener.onAuthorize(deviceForNewPassword, password);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the pending device lets a later wrong-password report open a
                        // new prompt.
                        deviceForNewPassword = null;
                    }
                })
                .show();
    }


    /* INTERFACES */
    public interface DeviceDetailListener {
        /**
         * The host activity carries out each request. Results that this fragment reacts to come
         * back through its own listener methods, such as onDidChangePassword and
         * onUpdateProgressChanged.
         */
        public void onAuthorize(Device device, String password);

        public void onChangeChargeMode(Device device, int value);

        public void onChangeDeepSleepCheck(Device device);

        public void onChangeGpsInterval(Device device, int gpsInterval);

        public void onChangeLightOffLowEnergy(Device device, int value);

        /**
         * The click handler sends 2 when the device reports the lock open and 1 otherwise.
         */
        public void onChangeLock(Device device, int lockStatus);

        public void onChangeMotionSensitivity(Device device, int motionSensitivity);

        public void onChangePassword(Device device, String password);

        public void onChangeSleepCheck(Device device);

        public void onChangeTurnOffTimer(Device device, int value);

        public void onCheckForUpdate(Device device);

        public void onConnectToDevice(Device device);

        public void onDeviceRemoved(Device device);

        public void onDisconnectToDevice(Device device);

        public void onFactoryReset(Device device);

        public void onNeedDevice(Device device);

        public void onRebootDevice(Device device);

        /**
         * Lets the host pass update progress to this fragment; showCheckUpdateDialog calls it
         * right before onCheckForUpdate.
         */
        public void onSetBluetoothUpdateListener(BluetoothLeService.BluetoothUpdateListener bluetoothUpdateListener);

        public void onTurnOffDevice(Device device);
    }

    /**
     * Required by a listener interface; this screen takes no action on initialization.
     */
    @Override
    public void onInit() {
    }

    /**
     * Required by a listener interface; the device list is not used on this detail screen.
     */
    @Override
    public void onGetDevices(ArrayList<Device> allDevices) {
    }

    @Override
    public void onAuthorizationSuccess() {
        // On the UI thread, this closes the progress dialog and saves the device with the password
        // typed into the prompt. It then connects with that device and clears the pending field
        // last, after every use of it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentListener.dismissProgressDialog();
                deviceManager.updateDevice(deviceForNewPassword);
                deviceDetailListener.onConnectToDevice(deviceForNewPassword);
                deviceForNewPassword = null;
            }
        });
    }

    @Override
    public void onAuthorizationFailed(final int errorId) {
        // Clears the pending device so a later wrong-password report can prompt again. errorId is
        // passed on as the alert's message resource.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentListener.dismissProgressDialog();
                deviceForNewPassword = null;
                fragmentListener.showAlert(R.string.dialog_t_fail, errorId);
            }
        });
    }

    @Override
    public void onDidChangePassword(final boolean success, final int errorId) {
        // Only on success is the pending newPassword copied into device and persisted. On failure
        // the stored password stays as it was.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    device.setPassword(newPassword);
                    deviceManager.updateDevice(device);
                    fragmentListener.showAlert(R.string.dialog_t_info, R.string.device_detail_change_pw_success);
                } else {
                    fragmentListener.showAlert(R.string.dialog_t_fail, errorId);
                }
            }
        });
    }

    @Override
    public void onNeededDevice(Device device) {
        // The field and state are replaced on the calling thread; only the redraw is moved to the
        // UI thread.
        this.device = device;
        deviceState = this.device.getState();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    @Override
    public void onUpdateDevice(final Device device) {
        // Reacts only to reports for the device shown here, as decided by Device.equals. Only the
        // state is taken from the reported object; updateView reads every other value from the
        // field this.device.
        if (device.equals(this.device)) {
            if (device != null) {
                deviceState = device.getState();
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            });
        }
    }

    @Override
    public void onFindDeviceWithWrongPassword(final Device device) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Save device for new password and show dialog
                if (deviceForNewPassword == null) {
                    deviceForNewPassword = device;
                    showAuthorizationDialog();
                }
            }
        });
    }

    @Override
    public void onUpdateProgressChanged(final int status) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case Device.UPDATE_STATUS_IDLE:
                        if (device.getUpdateStatus() == Device.UPDATE_STATUS_SEARCH) {
                            fragmentListener.dismissProgressDialog();
                            fragmentListener.showAlert(R.string.dialog_t_info, R.string.device_detail_update_no);
                        }
                        break;
                    case Device.UPDATE_STATUS_SEARCH:
                        fragmentListener.setProgressMessage(R.string.device_detail_update_search);
                        break;
                    case Device.UPDATE_STATUS_DOWNLOAD:
                        fragmentListener.setProgressMessage(R.string.device_detail_update_downloading);
                        break;
                    case Device.UPDATE_STATUS_INSTALL:
                        fragmentListener.dismissProgressDialog();
                        fragmentListener.showAlert(R.string.dialog_t_info, R.string.device_detail_update_install);
                        break;
                    case Device.UPDATE_STATUS_FAIL:
                        fragmentListener.dismissProgressDialog();
                        fragmentListener.showAlert(R.string.dialog_t_fail, R.string.device_detail_update_fail);
                        break;
                }
                // Saved after the switch, so the next report can tell where the update process
                // came from.
                device.setUpdateStatus(status);
            }
        });
    }

    @Override
    public void bluetoothLeServiceDidGetDebugPositions(Device device) {
        if (device.getDebugPosition() != null) {
            // A position is stored only when both latitude and longitude are non-zero. A fix with
            // either coordinate exactly 0 is dropped.
            if ((device.getDebugPosition().getLatitude() != 0) && (device.getDebugPosition().getLongitude() != 0)) {
                // A new DatabaseManager is created for each position, and the write runs on the
                // thread that delivered the callback.
                DatabaseManager dbm = new DatabaseManager(getActivity(), null);
                dbm.addDebugPosition(device.getDebugPosition(), device);
            }
        }
    }

    @Override
    public void onRemoveDeviceFailed(int messageId) {
        // The message id comes from ServerManager and is shown as the alert text; device and the
        // local store stay unchanged.
        fragmentListener.dismissProgressDialog();
        fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
    }

    @Override
    public void onRemoveDeviceSuccess() {
        fragmentListener.dismissProgressDialog();
        // The local record is removed only after the server confirmed. The host is then told, and
        // showFragment(0) leaves this screen.
        deviceManager.removeDevice(device);
        deviceDetailListener.onDeviceRemoved(device);
        fragmentListener.showFragment(0);
    }

    @Override
    public void onUpdateDeviceFailed(int messageId) {
        // The rename failed on the server; newName stays in the field but is not applied to
        // device.
        fragmentListener.dismissProgressDialog();
        fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
    }

    @Override
    public void onUpdateDeviceSuccess() {
        fragmentListener.dismissProgressDialog();
        // Applies the confirmed name to the real device and persists it. updateView then shows it
        // as the rename summary and dialog text.
        device.setName(newName);
        deviceManager.updateDevice(device);
        updateView();
    }
}
