/*
 * Scans for Bluetooth LE devices whose advertisement carries matching manufacturer data, lists
 * those not already saved, and takes a chosen one through password entry and registration.
 * onResume builds a fresh adapter from the saved devices, registers as the Bluetooth listener
 * through the host activity and starts a scan that mRunnable ends after SCAN_PERIOD; onPause
 * undoes all of this. Scan callbacks arrive off the main thread and are handed to the adapter on
 * the UI thread. A list tap stores selectedDevice and opens the password dialog, and the entered
 * password goes to the activity. The later authorization and add-device callbacks read the same
 * selectedDevice to save it and switch fragments.
 */
package com.pelmerio.pitrackbike.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The host activity must implement both DeviceScanListener and FragmentListener, because onAttach
 * casts it to each and a ClassCastException follows otherwise.
 */
public class DeviceScanFragment extends Fragment implements BluetoothLeService.BluetoothListener, ServerManager.AddDeviceListener {

    private static final String TAG = DeviceScanFragment.class.getSimpleName();

    /**
     * Implemented by the host activity: onEnteredPassword receives the picked device together with
     * the typed password, and onDeviceAdded is called once that device has been saved locally.
     */
    public interface DeviceScanListener {
        void onDeviceAdded(Device device);
        void onEnteredPassword(Device device, String passcode);
    }

    /**
     * Caches a list row's child views in the row's tag, so getView looks them up only when a row
     * is first inflated.
     */
    private static class ViewHolder{
        public ImageView ivLogo;
        public TextView tvName;
        public TextView tvAddress;
    }

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Both callbacks are kept in fields because stopping a scan needs the same callback instance
     * that started it.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    private ScanCallback scanCallback21;
    private ListView mListView;
    private DeviceScanAdapter mDeviceScanAdapter;

    private DeviceManager deviceManager;
    private AccountManager accountManager;
    private ServerManager serverManager;
    private FragmentListener fragmentListener;
    private DeviceScanListener deviceScanListener;

    /**
     * Milliseconds, as postDelayed expects, so each scan ends 10 s after it starts.
     */
    private static final int SCAN_PERIOD = 10000;
    private boolean isScanning = false;

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Set by a list tap and read by the dialog and by every later authorization and add-device
     * callback; it is null before the first tap.
     */
    private Device selectedDevice;
    private Handler mHandler;
    /**
     * Posted by scanForDevices(true) to end the scan after SCAN_PERIOD; onPause removes it so it
     * cannot fire once the screen is paused.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            scanForDevices(false);
        }
    };

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_scan, container, false);

        TextView tvHeadline = (TextView) view.findViewById(R.id.tv_device_scan_header);
        tvHeadline.setBackgroundColor(Config.getBackgroundColor());

        mListView = (ListView) view.findViewById(R.id.lv_device_scan);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the adapter's list of newly found devices, not the saved
                // ones.
                Device device = (Device) mDeviceScanAdapter.getItem(i);
                selectedDevice = device;
                showAuthorizationDialog();
            }
        });

        // Created on the main thread, so mRunnable also runs on the main thread.
        mHandler = new Handler();

        accountManager = new AccountManager(getActivity());
        deviceManager = new DeviceManager(getActivity());
        // ServerManager is given this fragment as its AddDeviceListener.
        serverManager = new ServerManager(this);

        //  Initializes bluetooth manager and adapter.
        mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        return view;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        deviceScanListener = (DeviceScanListener) activity;
        fragmentListener = (FragmentListener) activity;
    }


    public void onResume() {
        super.onResume();

        // Registers for Bluetooth callbacks only while visible; onPause passes null to deregister.
        fragmentListener.setBluetoothListener(this);

        // A new adapter on every resume reloads the saved devices used to hide already known ones,
        // and it must exist before scanForDevices runs, because that method clears it.
        mDeviceScanAdapter = new DeviceScanAdapter();
        mListView.setAdapter(mDeviceScanAdapter);
        scanForDevices(true);
    }

    public void onPause() {
        super.onPause();
        fragmentListener.setBluetoothListener(null);

        // The pending auto-stop is dropped before stopping by hand, so it cannot fire later
        // against a paused fragment.
        mHandler.removeCallbacks(mRunnable);

        scanForDevices(false);
        mDeviceScanAdapter.clear();
    }

    public void scanForDevices(boolean enable) {
        if (enable) {
            // Returning while a scan runs keeps a second auto-stop from being posted and a second
            // scan from starting.
            if (isScanning) { return; }

            mHandler.postDelayed(mRunnable, SCAN_PERIOD);

            // Each new scan starts with an empty list, so devices that went out of range since the
            // last scan disappear.
            mDeviceScanAdapter.clear();
            mDeviceScanAdapter.notifyDataSetChanged();

            isScanning = true;
            // API 21 (LOLLIPOP) and later use BluetoothLeScanner; older versions use the adapter's
            // older LE scan methods.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startScan21();
            } else {
                startScan();
            }
        } else {
            if (!isScanning) { return; }

            // The flag is cleared before stopping, so a repeated stop call returns at the guard
            // above.
            isScanning = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopScan21();
            } else {
                stopScan();
            }
        }
        // Rebuilds the options menu after every start or stop, so the menu can reflect
        // isScanning().
        getActivity().invalidateOptionsMenu();
    }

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
        // The scanner is fetched again; if Bluetooth was turned off in the meantime there is none
        // and the stop is skipped.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback21);
        }
    }

    /**
     * Called on the scan thread; the adapter and its ListView may only be changed on the UI
     * thread, hence the post. The rssi argument is not used on this screen.
     */
    private void analizeScanResult(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mDeviceScanAdapter.addBluetoothDevice(bluetoothDevice, scanRecord);
                mDeviceScanAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Walks the advertisement as a chain of structures, each a length byte, a type byte and length
     * minus one data bytes, and returns a copy of the data of the first structure whose type
     * equals searchType, or null. Example: for 02 01 06 05 FF a b c d, the first structure has
     * length 2 and type 01, so index moves to 3; the next has length 5 and type FF, so bytes 5 to
     * 8 (a b c d) are returned.
     */
    private byte[] parseAdvertisingFrame(byte[] advertisedData, int searchType) {
        for (int index = 0; index < advertisedData.length - 2; ) {
            int len = advertisedData[index++] & 0xFF;
            // A zero length ends the data, as in zero-padded records, and a length reaching past
            // the end stops parsing instead of reading out of bounds.
            if (len == 0 || index + len > advertisedData.length) break;
            int type = advertisedData[index++] & 0xFF;

            if (type == searchType) {
                return Arrays.copyOfRange(advertisedData, index, index + len -1);
            }
            // Skips the data bytes only, because the type byte was already consumed.
            index += len -1;
        }
        return null;
    }

    private void showAuthorizationDialog() {
        RelativeLayout layout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        // This is the padding for the whole layout
        int padding = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
        layout.setPadding(padding, padding, padding, padding);

        final EditText etPasscode = new EditText(getActivity());
        etPasscode.setHint(R.string.device_scan_password);
        // Plain text input with the password variation, so the typed characters are masked.
        etPasscode.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // set passcode params
        RelativeLayout.LayoutParams passcodeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin =  (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
        passcodeParams.setMargins(margin, margin, margin, margin);
        etPasscode.setLayoutParams(passcodeParams);
        layout.addView(etPasscode);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.device_scan_enter_password)).setView(layout).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String password = etPasscode.getText().toString();

                // The progress dialog stays up until an authorization or add-device callback
                // dismisses it.
                fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
                // The password is stored on selectedDevice, so the device saved later carries it.
                selectedDevice.setPassword(password);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceScanListener.onEnteredPassword(selectedDevice, password);
                    }
                });

            }
        }).setNegativeButton(R.string.dialog_cancel, null).show();
    }

    /**
     * SERVER/BLUETOOTH CALLBACKS
     */

    public void onInit() {
    }

    public void onAuthorizationSuccess() {
        final Account account = accountManager.getAccount();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Velocate devices are registered at the server, others are stored locally only
                if (selectedDevice.getType() == Device.TYPE_VELOCATE) {
                    serverManager.addDevice(account, selectedDevice);
                } else {
                    // The success path is reused directly with the name the scan assigned.
                    onAddDeviceSuccess(selectedDevice.getName());
                }
            }
        });
    }

    /**
     * Ends the flow on failure by dismissing the progress dialog and showing the text for errorId,
     * posted to the UI thread because the callback may arrive on another thread.
     */
    public void onAuthorizationFailed(final int errorId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentListener.dismissProgressDialog();
                fragmentListener.showAlert(R.string.dialog_t_fail, errorId);
            }
        });
    }

    public void onFindDeviceWithWrongPassword(Device device) {
    }

    public void onDidChangePassword(boolean success, int errorId) {
    }

    /**
     * Same outcome as a failed authorization: progress dialog dismissed and the error text for
     * errorId shown.
     */
    public void onAddDeviceFailed(int errorId) {
        fragmentListener.dismissProgressDialog();
        fragmentListener.showAlert(R.string.dialog_t_fail, errorId);
    }

    /**
     * Final step for both paths: the given name is stored on selectedDevice, the device is saved
     * through DeviceManager, the activity is told, and showFragment(0) switches screens.
     */
    public void onAddDeviceSuccess(String deviceName) {
        fragmentListener.dismissProgressDialog();

        selectedDevice.setName(deviceName);
        deviceManager.saveDevice(selectedDevice);

        deviceScanListener.onDeviceAdded(selectedDevice);
        fragmentListener.showFragment(0);
    }

    public void onNeededDevice(Device device) {
    }

    public void onGetDevices(ArrayList<Device> devices) {}

    public void onUpdateDevice(Device device) {
    }

    /**
     * Lists only devices found since the last clear that are neither saved already nor listed
     * already; duplicates are judged by Device.equals.
     */
    private class DeviceScanAdapter extends BaseAdapter{
        private ArrayList<Device> devices;
        private ArrayList<Device> knownDevices;
        private LayoutInflater mLayoutInflater;

        public DeviceScanAdapter(){
            super();
            this.devices  = new ArrayList<>();
            // Snapshot of the saved devices taken when the adapter is built; onResume builds a new
            // adapter to refresh it.
            this.knownDevices = deviceManager.getDevices();
            mLayoutInflater = getActivity().getLayoutInflater();
        }

        /**
         * Adds a device that has no scan record, with the same duplicate filter as scanned
         * devices.
         */
        public void addDummyDevice(Device device){
            if(!knownDevices.contains(device) && !devices.contains(device)){
                devices.add(device);
                notifyDataSetChanged();
            }
        }

        public void addBluetoothDevice(BluetoothDevice bluetoothDevice, byte[] scanRecord){
            if (scanRecord != null) {
                // manufacturer specific data
                byte[] man = parseAdvertisingFrame(scanRecord, 0xff);
                // Fewer than four bytes cannot hold the two header bytes plus the type and code
                // bytes read below.
                if (man == null || man.length < 4) {
                    return;
                }

                int dev0 = man[0] & 0xFF;
                int dev1 = man[1] & 0xFF;
                int devType = man[2] & 0xFF;
                int devCode = man[3] & 0xFF;

                // Only records whose first two bytes are 192 and 1 are considered; type and code
                // then pick the device kind, and any other pair drops the record. Example: bytes
                // 192 1 3 1 give TYPE_LOCK.
                if (dev0 == 192 && dev1 == 1) {
                    int type = Device.TYPE_NONE;
                    if (devType == 2 && devCode == 1) {
                        type = Device.TYPE_VELOCATE;
                    } else if (devType == 3 && devCode == 1) {
                        type = Device.TYPE_LOCK;
                    } else {
                        return;
                    }

                    Device device = new Device(bluetoothDevice, type);
                    if(!knownDevices.contains(device) && !devices.contains(device)){
                        // New devices are numbered after all saved and listed ones: with 2 saved
                        // and 1 listed, the next one gets the suffix #4.
                        device.setName((type == Device.TYPE_LOCK ? "AXA Schloss" : "Velocate") + " #" + (knownDevices.size() + devices.size() + 1));
                        devices.add(device);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Does not notify the ListView itself.
         */
        public void clear(){
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change after a clear.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated without a parent, so the row layout's own root layout attributes are
                // not applied.
                convertView = mLayoutInflater.inflate(R.layout.list_item_device_scan, null);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_device_scan_logo);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_device_scan_name);
                viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_device_scan_address);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Device device = devices.get(i);
            // Any type other than the two handled here leaves whatever logo the recycled row
            // showed before.
            switch (device.getType()) {
                case Device.TYPE_LOCK: viewHolder.ivLogo.setImageResource(R.drawable.axa2);
                    break;
                case Device.TYPE_VELOCATE: viewHolder.ivLogo.setImageResource(R.drawable.ic_velocate);
                    break;
                default: break;
            }

            viewHolder.tvName.setText(device.getName());
            viewHolder.tvAddress.setText(device.getAddress());
            return convertView;
        }
    }

}
