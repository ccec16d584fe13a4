/*
 * Tracks the stored devices as live Device objects, opens one GATT connection per device address
 * and reports states and values to the listener the current screen set. A connection goes from
 * connecting and connected through service discovery and a password write to the authorization
 * characteristic, then a set of reads and notification enables, and ends ready; writes from the
 * public setters go out only to ready devices. One queue serves all connections: a request runs
 * only after the callback answering the previous one has been handled. Links, the queue and the
 * device list are touched from posted main-thread tasks.
 */
package com.pelmerio.pitrackbike.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.DeviceManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Keeps the stored devices as live Device objects, connects to them over GATT and reports through
 * the listeners. GATT requests are queued and made one at a time; every GATT callback is handled
 * on the main thread.
 */
public class BluetoothLeService extends Service {

    /**
     * The client characteristic configuration descriptor, written to switch notifications on.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds between RSSI rounds.
     */
    private static final int RSSI_PERIOD = 5000;

    public interface BluetoothListener {
        void onInit();
        void onNeededDevice(Device device);
        void onGetDevices(ArrayList<Device> devices);
        void onUpdateDevice(Device device);
        void onFindDeviceWithWrongPassword(Device device);
        void onAuthorizationSuccess();
        void onAuthorizationFailed(int errorId);
        /**
         * errorId is R.string.device_change_password_failed whether success is true or false.
         */
        void onDidChangePassword(boolean success, int errorId);
    }

    public interface BluetoothDebugListener {
        void bluetoothLeServiceDidGetDebugPositions(Device device);
    }

    public interface BluetoothUpdateListener {
        void onUpdateProgressChanged(int status);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * One GATT connection. authorizeOnly is set for a password check asked for by onAuthorize or
     * by the scan, whose result goes to onAuthorizationSuccess / onAuthorizationFailed.
     */
    private static class Link {
        Device device;
        BluetoothGatt gatt;
        /**
         * Written to the authorization characteristic once services are discovered.
         */
        String password;
        boolean authorizeOnly;
    }

    private static class Request {
        BluetoothGatt gatt;
        /**
         * Makes the GATT call and returns true only when a callback will answer it, which is what
         * keeps the queue waiting.
         */
        Predicate<BluetoothGatt> call;
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Device> devices = new ArrayList<Device>();
    /**
     * Keyed by device address, at most one link per address, present from connect until
     * onDisconnected.
     */
    private final HashMap<String, Link> links = new HashMap<String, Link>();
    /**
     * Shared by every connection, so a request waiting on one device holds back requests to all
     * others.
     */
    private final LinkedList<Request> requests = new LinkedList<Request>();
    /** The connection whose request waits for its callback; null while none does. */
    private BluetoothGatt busyGatt;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothListener bluetoothListener;
    private BluetoothDebugListener bluetoothDebugListener;
    private BluetoothUpdateListener bluetoothUpdateListener;

    private final Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            // Only ready links are read, and each read is queued like any other request.
            for (Link link : links.values()) {
                if (link.device.getState() == Device.STATE_READY) {
                    enqueue(link.gatt, BluetoothGatt::readRemoteRssi);
                }
            }
            // Posts itself again, so it repeats until cancelRssiTimer or onDestroy removes it.
            handler.postDelayed(this, RSSI_PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // Devices with auto-connect start connecting when the service is created, before any
        // client has set a listener.
        reloadDevices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(rssiRunnable);
        // Each connection is closed without waiting for a disconnect callback, and listeners are
        // not told.
        for (Link link : new ArrayList<Link>(links.values())) {
            link.gatt.close();
        }
        links.clear();
        super.onDestroy();
    }

    public void setBluetoothListener(BluetoothListener bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
    }

    public void setBluetoothDebugListener(BluetoothDebugListener bluetoothDebugListener) {
        this.bluetoothDebugListener = bluetoothDebugListener;
    }

    public void setBluetoothUpdateListener(BluetoothUpdateListener bluetoothUpdateListener) {
        this.bluetoothUpdateListener = bluetoothUpdateListener;
    }

    /**
     * Makes the live list follow the stored devices: stored devices not yet live are added (and
     * connected when auto-connect is on), live devices no longer stored are disconnected and
     * dropped.
     */
    public void reloadDevices() {
        ArrayList<Device> stored = new DeviceManager(this).getDevices();
        for (Device device : new ArrayList<Device>(devices)) {
            // Membership goes through Device.equals, so stored and live devices are matched as far
            // as equals matches them.
            if (!stored.contains(device)) {
                removeDevice(device);
            }
        }
        for (Device device : stored) {
            if (!devices.contains(device)) {
                // addDevice marks the device disconnected before connect moves it on.
                addDevice(device);
                if (device.isAutoConnectActive()) {
                    connect(device);
                }
            }
        }
    }

    public ArrayList<Device> getDevices() {
        // A new list, so callers cannot add or remove live devices; the Device objects in it are
        // the live ones.
        return new ArrayList<Device>(devices);
    }

    /**
     * The live device with the address of the given one, or the given one if it is not live.
     */
    public Device getDevice(Device device) {
        int index = devices.indexOf(device);
        return index == -1 ? device : devices.get(index);
    }

    public void addDevice(Device device) {
        if (!devices.contains(device)) {
            // An already live device keeps its state.
            device.setState(Device.STATE_DISCONNECTED);
            devices.add(device);
        }
    }

    public void removeDevice(Device device) {
        // Disconnecting while the device is still live means the state change this makes now is
        // still reported to the listener.
        disconnect(device);
        devices.remove(device);
    }

    public void connect(Device device) {
        // Uses the live instance and its stored password, so state changes land on the object the
        // screens hold.
        device = getDevice(device);
        connect(device, device.getPassword(), false);
    }

    /**
     * Checks a password: onAuthorizationSuccess or onAuthorizationFailed follows. A live device
     * stays connected after a success; any other is disconnected.
     */
    public void authorize(Device device, String password) {
        Link link = links.get(device.getAddress());
        if (link != null) {
            // An existing link is closed at once, so the check always runs on a fresh connection
            // with the given password.
            link.gatt.close();
            onDisconnected(link);
        }
        // A device that is not live still gets a link, but its updates are not reported and
        // onAuthorization disconnects it after the result.
        connect(getDevice(device), password, true);
    }

    private void connect(Device device, String password, boolean authorizeOnly) {
        // One link per address: a connect while connecting or connected is ignored and keeps the
        // first link's password and mode.
        if (links.containsKey(device.getAddress())) {
            return;
        }
        Link link = new Link();
        link.device = device;
        link.password = password;
        link.authorizeOnly = authorizeOnly;
        // Stored before connectGatt so that posted callbacks can find the link by address.
        links.put(device.getAddress(), link);
        setState(link, Device.STATE_CONNECTING);
        link.gatt = bluetoothAdapter.getRemoteDevice(device.getAddress()).connectGatt(this, false, gattCallback);
    }

    public void disconnect(Device device) {
        Link link = links.get(device.getAddress());
        if (link == null) {
            return;
        }
        // A connecting link has no connection to end, so it is closed and dropped now; otherwise
        // the disconnected callback finishes the teardown.
        if (link.device.getState() == Device.STATE_CONNECTING) {
            link.gatt.close();
            onDisconnected(link);
        } else {
            setState(link, Device.STATE_DISCONNECTING);
            link.gatt.disconnect();
        }
    }

    public void startRssiTimer() {
        // Removing first keeps one 5-second cycle however often this is called.
        handler.removeCallbacks(rssiRunnable);
        handler.postDelayed(rssiRunnable, RSSI_PERIOD);
    }

    public void cancelRssiTimer() {
        handler.removeCallbacks(rssiRunnable);
    }

    /**
     * Writes CONTROL with the bits (mask << shift) of byte index set to value. The command bits
     * (factory reset, turn off, reboot) of byte 0 are sent only by the write that sets them.
     */
    public void setControlBits(Device device, int index, int shift, int mask, int value) {
        byte[] control = getControl(device);
        if (control != null) {
            // Example: byte 0x05 with shift 1, mask 0x03 and value 3 clears bits 1 and 2 to give
            // 0x01, then sets them, giving 0x07.
            control[index] = (byte) ((control[index] & ~(mask << shift)) | ((value & mask) << shift));
            // The whole characteristic is written back, so every other byte goes out as last read
            // or notified.
            write(device, BtLeDefine.UUID_CHARACT_CONTROL, control);
        }
    }

    /**
     * Writes CONTROL with an unsigned little-endian value of length bytes at index.
     */
    public void setControlValue(Device device, int index, int value, int length) {
        byte[] control = getControl(device);
        if (control != null) {
            for (int i = 0; i < length; i++) {
                // Example: 0x1234 with length 2 puts 0x34 at index and 0x12 at index+1; bits
                // beyond length bytes are dropped.
                control[index + i] = (byte) (value >> (8 * i));
            }
            write(device, BtLeDefine.UUID_CHARACT_CONTROL, control);
        }
    }

    /**
     * state 1 opens the lock, 2 closes it.
     */
    public void changeLock(Device device, int state) {
        // Seconds since the epoch, sent as its low 4 bytes little-endian from INDEX_LOCK_TIMESTAMP
        // on.
        long timestamp = System.currentTimeMillis() / 1000;
        byte[] value = new byte[5];
        // The 5-byte value is built from zeros, not from the last lock value read.
        value[BtLeDefine.INDEX_LOCK_CONTROL] = (byte) (state << BtLeDefine.SHIFT_LOCK_MODE);
        for (int i = 0; i < 4; i++) {
            value[BtLeDefine.INDEX_LOCK_TIMESTAMP + i] = (byte) (timestamp >> (8 * i));
        }
        write(device, BtLeDefine.UUID_CHARACT_LOCK_CONTROL, value);
    }

    public void changePassword(Device device, String password) {
        // The outcome arrives in onWrite and goes to onDidChangePassword.
        write(device, BtLeDefine.UUID_CHARACT_NEW_PASSWORD, password.getBytes(StandardCharsets.UTF_8));
    }

    public void checkForUpdate(Device device) {
        // Progress comes back as update-status values passed to the update listener.
        write(device, BtLeDefine.UUID_CHARACT_UPDATE_CONTROL, new byte[]{1});
    }

    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID uuid) {
        // The firmware characteristic alone is looked up in the device-information service; every
        // other one in the device's own service.
        UUID serviceUuid = BtLeDefine.UUID_CHARACT_FIRMWARE.equals(uuid) ? BtLeDefine.UUID_SERVICE_DEVICE_INFO : BtLeDefine.UUID_SERVICE;
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    /**
     * A copy of the ready device's last CONTROL value without the command bits, or null.
     */
    private byte[] getControl(Device device) {
        Link link = links.get(device.getAddress());
        if (link == null || link.device.getState() != Device.STATE_READY) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(link.gatt, BtLeDefine.UUID_CHARACT_CONTROL);
        // Null until a read or notification has filled in CONTROL, so the setters do nothing
        // before the first CONTROL value arrives.
        if (characteristic == null || characteristic.getValue() == null) {
            return null;
        }
        // Changes are made on a copy; the queued write sets it on the characteristic when the
        // request runs.
        byte[] control = characteristic.getValue().clone();
        control[BtLeDefine.INDEX_CONTROL_BYTE] &= ~(1 << BtLeDefine.SHIFT_FACTORY_RESET | 1 << BtLeDefine.SHIFT_TURN_OFF | 1 << BtLeDefine.SHIFT_REBOOT);
        return control;
    }

    private void write(Device device, UUID uuid, byte[] value) {
        Link link = links.get(device.getAddress());
        // Writes to a device that is not ready are dropped, not held back.
        if (link != null && link.device.getState() == Device.STATE_READY) {
            write(link.gatt, uuid, value);
        }
    }

    private void write(BluetoothGatt gatt, final UUID uuid, final byte[] value) {
        enqueue(gatt, g -> {
            BluetoothGattCharacteristic characteristic = getCharacteristic(g, uuid);
            if (characteristic == null) {
                // False tells nextRequest that no callback will come, so the queue moves on.
                return false;
            }
            characteristic.setValue(value);
            return g.writeCharacteristic(characteristic);
        });
    }

    private void read(BluetoothGatt gatt, final UUID uuid) {
        enqueue(gatt, g -> {
            BluetoothGattCharacteristic characteristic = getCharacteristic(g, uuid);
            return characteristic != null && g.readCharacteristic(characteristic);
        });
    }

    private void enableNotification(BluetoothGatt gatt, final UUID uuid) {
        enqueue(gatt, g -> {
            BluetoothGattCharacteristic characteristic = getCharacteristic(g, uuid);
            // Notifications need both the local registration and the descriptor write; only the
            // descriptor write is answered by a callback.
            if (characteristic == null || !g.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
            if (descriptor == null) {
                return false;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return g.writeDescriptor(descriptor);
        });
    }

    private void enqueue(BluetoothGatt gatt, Predicate<BluetoothGatt> call) {
        Request request = new Request();
        request.gatt = gatt;
        request.call = call;
        requests.add(request);
        // While a request waits for its callback this one stays queued until a posted callback
        // calls nextRequest.
        if (busyGatt == null) {
            nextRequest();
        }
    }

    /**
     * Makes the next queued request; a request that expects no callback (it returned false) is
     * passed over.
     */
    private void nextRequest() {
        busyGatt = null;
        // Passes over requests that expect no callback, such as the ready marker or a write whose
        // characteristic is missing, until one is in flight or the queue is empty.
        while (busyGatt == null && !requests.isEmpty()) {
            Request request = requests.poll();
            busyGatt = request.gatt;
            // busyGatt is set before the call, so a listener reached from inside it, such as the
            // one told of STATE_READY, only queues new requests; this loop then picks them up.
            if (!request.call.test(request.gatt)) {
                busyGatt = null;
            }
        }
    }

    private void setState(Link link, int state) {
        link.device.setState(state);
        notifyUpdate(link.device);
    }

    private void notifyUpdate(Device device) {
        // Only live devices are reported, so links for devices outside the list, such as a
        // password check for a scanned device, stay silent.
        if (bluetoothListener != null && devices.contains(device)) {
            bluetoothListener.onUpdateDevice(device);
        }
    }

    private void onDisconnected(Link link) {
        links.remove(link.device.getAddress());
        // Pending requests for this connection are dropped; if it had the one in flight, no answer
        // will be handled, so the queue restarts here.
        requests.removeIf(request -> request.gatt == link.gatt);
        if (busyGatt == link.gatt) {
            nextRequest();
        }
        setState(link, Device.STATE_DISCONNECTED);
    }

    private void onAuthorization(Link link, boolean isAuthorized) {
        // A password check answers through the success or failure callbacks, while a normal
        // connection reports only a wrong password.
        if (link.authorizeOnly) {
            link.authorizeOnly = false;
            if (bluetoothListener != null) {
                if (isAuthorized) {
                    bluetoothListener.onAuthorizationSuccess();
                } else {
                    bluetoothListener.onAuthorizationFailed(R.string.device_authorization_failed);
                }
            }
        } else if (!isAuthorized && bluetoothListener != null) {
            bluetoothListener.onFindDeviceWithWrongPassword(link.device);
        }

        // A wrong password, or a check on a device that is not live, ends the connection: a
        // scanned device checked with the right password is still disconnected after success.
        if (!isAuthorized || !devices.contains(link.device)) {
            disconnect(link.device);
            return;
        }
        // Queued in this order; the device turns ready only when the final marker runs, after each
        // earlier request has been answered.
        BluetoothGatt gatt = link.gatt;
        read(gatt, BtLeDefine.UUID_CHARACT_FIRMWARE);
        read(gatt, BtLeDefine.UUID_CHARACT_STATUS);
        enableNotification(gatt, BtLeDefine.UUID_CHARACT_STATUS);
        if (link.device.getType() == Device.TYPE_LOCK) {
            read(gatt, BtLeDefine.UUID_CHARACT_LOCK_STATUS);
            enableNotification(gatt, BtLeDefine.UUID_CHARACT_LOCK_STATUS);
        } else {
            read(gatt, BtLeDefine.UUID_CHARACT_SIM_ICCID);
            read(gatt, BtLeDefine.UUID_CHARACT_CONTROL);
            enableNotification(gatt, BtLeDefine.UUID_CHARACT_DEBUG);
            enableNotification(gatt, BtLeDefine.UUID_CHARACT_UPDATE_STATUS);
        }
        // Makes no GATT call and returns false, so nextRequest goes straight past it.
        enqueue(gatt, g -> {
            setState(link, Device.STATE_READY);
            return false;
        });
    }

    private void onWrite(Link link, BluetoothGattCharacteristic characteristic, boolean isSuccess) {
        UUID uuid = characteristic.getUuid();
        if (BtLeDefine.UUID_CHARACT_AUTHORIZATION.equals(uuid)) {
            // The status of the password write decides: a rejected password shows up as a failed
            // write.
            onAuthorization(link, isSuccess);
        } else if (BtLeDefine.UUID_CHARACT_NEW_PASSWORD.equals(uuid)) {
            if (bluetoothListener != null) {
                bluetoothListener.onDidChangePassword(isSuccess, R.string.device_change_password_failed);
            }
        } else if (isSuccess && (BtLeDefine.UUID_CHARACT_CONTROL.equals(uuid) || BtLeDefine.UUID_CHARACT_LOCK_CONTROL.equals(uuid))) {
            // The characteristic holds the value just written, so the device takes it on as if
            // read back.
            link.device.updateWithCharacteristic(characteristic);
            notifyUpdate(link.device);
        }
    }

    /**
     * value is the one the callback brought: a later notification may have changed the
     * characteristic since.
     */
    private void onValue(Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        UUID uuid = characteristic.getUuid();
        if (BtLeDefine.UUID_CHARACT_UPDATE_STATUS.equals(uuid)) {
            if (bluetoothUpdateListener != null) {
                // The first byte, unsigned, is the progress; update status never changes the
                // device.
                bluetoothUpdateListener.onUpdateProgressChanged(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            }
            return;
        }
        link.device.updateWithCharacteristic(characteristic);
        if (BtLeDefine.UUID_CHARACT_DEBUG.equals(uuid) && bluetoothDebugListener != null) {
            bluetoothDebugListener.bluetoothLeServiceDidGetDebugPositions(link.device);
        }
        notifyUpdate(link.device);
    }

    /**
     * Runs the handling of a callback on the main thread, for the connection it belongs to.
     */
    private void post(final BluetoothGatt gatt, final boolean isAnswer, final Consumer<Link> action) {
        handler.post(() -> {
            // Callbacks from a closed or replaced connection are dropped: the address must still
            // have a link holding this same gatt.
            Link link = links.get(gatt.getDevice().getAddress());
            if (link == null || link.gatt != gatt) {
                return;
            }
            // Only answers to queued requests advance the queue; notifications and connection
            // changes do not. Advancing before the action lines up anything the action queues
            // behind requests already waiting.
            if (isAnswer && busyGatt == gatt) {
                nextRequest();
            }
            action.accept(link);
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            post(gatt, false, link -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(link, Device.STATE_CONNECTED);
                    // Discovery is queued like any other request, and its answer starts the
                    // password write.
                    enqueue(gatt, BluetoothGatt::discoverServices);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Closed on disconnect to release the GATT client; onDisconnected then drops
                    // the link and reports the state.
                    gatt.close();
                    onDisconnected(link);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The password goes out as UTF-8, and its write answer reaches onAuthorization through
            // onWrite.
            post(gatt, true, link -> write(gatt, BtLeDefine.UUID_CHARACT_AUTHORIZATION, link.password.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            post(gatt, true, link -> onWrite(link, characteristic, status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Taken now, before posting, for the reason given at onValue.
            final byte[] value = characteristic.getValue();
            post(gatt, true, link -> {
                // A failed read still advances the queue but leaves the device unchanged.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onValue(link, characteristic, value);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            post(gatt, false, link -> onValue(link, characteristic, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Nothing to do but advance the queue; notification values arrive through
            // onCharacteristicChanged.
            post(gatt, true, link -> {
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
            post(gatt, true, link -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only a successful reading updates the device, and the listener hears of it
                    // only for live devices.
                    link.device.updateWithRssi(rssi);
                    notifyUpdate(link.device);
                }
            });
        }
    };
}
