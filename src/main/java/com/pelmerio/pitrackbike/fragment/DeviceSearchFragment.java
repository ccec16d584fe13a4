/*
 * Watches BLE advertisements for one saved device, shows its signal strength and enables the
 * connect button while it is in range. onResume starts a scan plus a repeating timer; each
 * advertisement matching the device stores its RSSI, sets isDeviceFound and restarts the timer
 * from the UI thread. When CHECK_PERIOD passes without a match, the timer clears isDeviceFound,
 * refreshes the view and restarts scanning. onPause stops both, and the connect button hands the
 * device to the host activity.
 */
package com.pelmerio.pitrackbike.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Device;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must implement DeviceSearchListener and FragmentListener, because onAttach
 * casts it to both.
 */
public class DeviceSearchFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = DeviceSearchFragment.class.getSimpleName();

    /**
     * Argument key for the Device to look for; the arguments must hold it before the view is
     * created, as onCreateView reads it without a check.
     */
    public static final String KEY_DEVICE = "key_device";

    // We check every 10s if we found the bike again and update the UI accordingly
    private static final int CHECK_PERIOD = 10000;

    private FragmentListener fragmentListener;
    private DeviceSearchListener deviceSearchListener;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Written on the scan or timer thread and read by updateView on the UI thread.
     */
    private boolean isDeviceFound = false;

    private boolean isScanning = false;

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Null whenever no timer runs; startUpdateTimer creates one only when it is null.
     */
    Timer updateTimer;

    // UI
    TextView tvSignalStrength;
    Button btConnect;

    private Device device;
    /**
     * Signal value shown to the user, RSSI plus 100; it stays 0 until the device is first seen.
     */
    private int rssi = 0;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        device = (Device) getArguments().getSerializable(KEY_DEVICE);
        //  Initializes bluetooth manager and adapter.
        mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        View view = inflater.inflate(R.layout.fragment_device_search, container, false);
        btConnect = (Button) view.findViewById(R.id.bt_device_search_connect);
        btConnect.setOnClickListener(this);
        tvSignalStrength = (TextView) view.findViewById(R.id.tv_device_search_signal_v);

        TextView tvHeadline = (TextView) view.findViewById(R.id.tv_device_search_header);
        tvHeadline.setBackgroundColor(Config.getBackgroundColor());
        tvHeadline.setText(getString(R.string.device_search_header, device.getName()));

        // Shows the disabled state at first, since nothing has been found yet.
        updateView();

        return view;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        deviceSearchListener = (DeviceSearchListener) activity;
        fragmentListener = (FragmentListener) activity;
    }


    public void onResume() {
        super.onResume();
        scanForDevices(true);
    }

    public void onPause() {
        super.onPause();
        scanForDevices(false);
    }

    public void scanForDevices(boolean enable) {
        if (enable) {
            if (isScanning) { return; }

            isScanning = true;
            // The timer starts together with the scan, so the first check period counts from the
            // scan start.
            startUpdateTimer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startScan21();
            } else {
                startScan();
            }
        } else {
            if (!isScanning) { return; }

            isScanning = false;
            stopUpdateTimer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopScan21();
            } else {
                stopScan();
            }
        }
        getActivity().invalidateOptionsMenu();
    }

    private ScanCallback scanCallback21;

    private void startScan() {
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                if (bluetoothDevice != null && scanRecord != null) {
                    analizeScanResult(bluetoothDevice, rssi, scanRecord);
                }
            }
        };
        mBluetoothAdapter.startLeScan(scanCallback);
    }

    @TargetApi(21)
    private void startScan21() {
        scanCallback21 = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result != null) {
                    BluetoothDevice bluetoothDevice = result.getDevice();
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    int rssi = result.getRssi();
                    analizeScanResult(bluetoothDevice, rssi, scanRecord);
                }
            }
        };

        // There is no LE scanner while Bluetooth is off.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback21);
        }
    }

    private void stopScan() {
        mBluetoothAdapter.stopLeScan(scanCallback);
    }

    @TargetApi(21)
    private void stopScan21() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback21);
        }
    }

    /**
     * Runs on the scan thread. Applies the same manufacturer-data header check as the scan screen,
     * then compares the decoded device with the one searched for through Device.equals.
     */
    private void analizeScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // manufacturer specific data
        byte[] man = parseAdvertisingFrame(scanRecord, 255);
        if (man == null || man.length < 4) {
            return;
        }

        int dev0 = man[0] & 0xFF;
        int dev1 = man[1] & 0xFF;
        int devType = man[2] & 0xFF;
        int devCode = man[3] & 0xFF;

        if (dev0 == 192 && dev1 == 1) {
            int type = Device.TYPE_NONE;
            if (devType == 2 && devCode == 1) {
                type = Device.TYPE_VELOCATE;
            } else if (devType == 3 && devCode == 1) {
                type = Device.TYPE_LOCK;
            } else {
                return;
            }

            Device tempDevice = new Device(bluetoothDevice, type);
            if (tempDevice.equals(device)) {
                // RSSI values are negative, so we add 100 to get a positive value
                DeviceSearchFragment.this.rssi = rssi + 100;
                isDeviceFound = true;

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        updateView();
                        // Restart Timer - we give only one check period for checking again. The
                        // scan itself keeps running.
                        stopUpdateTimer();
                        startUpdateTimer();
                    }
                });
            }
        }
    }

    /**
     * Returns the data of the first advertising structure whose type is searchType, or null,
     * reading each structure as a length byte, a type byte and length minus one data bytes.
     */
    private byte[] parseAdvertisingFrame(byte[] advertisedData, int searchType) {
        for (int index = 0; index < advertisedData.length - 2; ) {
            int len = advertisedData[index++] & 0xFF;
            if (len == 0 || index + len > advertisedData.length) break;
            int type = advertisedData[index++] & 0xFF;

            if (type == searchType) {
                return Arrays.copyOfRange(advertisedData, index, index + len -1);
            }
            index += len -1;
        }
        return null;
    }

    /**
     * Fires every CHECK_PERIOD ms after an initial CHECK_PERIOD delay; TimerTask runs on the
     * timer's own thread, so the UI work is posted.
     */
    private void startUpdateTimer() {
        if (updateTimer == null) {
            updateTimer = new Timer();
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // No match restarted the timer within a whole period, so the device now counts
                    // as gone.
                    isDeviceFound = false;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateView();

                            // Restart Timer - we give one check period for checking again
                            scanForDevices(false);
                            // The stop above cancels and nulls this same timer, so this start
                            // schedules a fresh one instead of adding a second.
                            scanForDevices(true);
                        }
                    });

                }
            }, CHECK_PERIOD, CHECK_PERIOD);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and the next start
     * builds a new one.
     */
    private void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * The signal text and the button are enabled only while the device counts as found; after it
     * is lost the last value stays shown, disabled.
     */
    private void updateView() {
        tvSignalStrength.setEnabled(isDeviceFound);
        String rssiText = String.valueOf(rssi);
        tvSignalStrength.setText(rssiText);

        btConnect.setEnabled(isDeviceFound);
    }

    public void onClick(View view) {
        if (view.getId() == btConnect.getId()) {
            deviceSearchListener.onDeviceSearchConnectToDevice(device);
        }
    }

    public interface DeviceSearchListener {
        void onDeviceSearchConnectToDevice(Device device);
    }

}
