/*
 * Mimics a Bluetooth device on Robolectric's shadows: the constructor builds two GATT services
 * whose characteristics each carry a client-config descriptor, seeds their values and hooks
 * connections on the device shadow. Each connection, through onConnect, resets authorization,
 * offers both services, allows notifications on status, debug, lockStatus and updateStatus, and
 * puts the inner callback in front of the app's, so the results it overrides pass through it
 * first. Until a write to authorization matches the held password as UTF-8 text, reads and writes
 * report GATT_INSUFFICIENT_AUTHENTICATION and notify drops changes; notify also drops them before
 * any connection. setStatus and sendDebugPosition rewrite values and pass them through notify.
 */
package stubs.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for a tracker or lock, a device that can't be had here, on Robolectric's Bluetooth
 * shadows. It advertises its type, keeps its state in its GATT characteristics, checks the
 * password it holds, applies the writes it is sent and notifies what they change. The UUIDs and
 * layouts are those of BtLeDefine and Device.updateWithCharacteristic.
 */
public class TrackerStandIn {

    public static final int TYPE_LOCK = 1, TYPE_TRACKER = 2;
    private static final UUID SERVICE = uuid("f000"), DEVICE_INFO = uuid("180a"), CLIENT_CONFIG = uuid("2902");

    public final String address;
    public final BluetoothDevice device;
    public String password;
    public int rssi = -55;
    public final BluetoothGattCharacteristic control, status, authorization, newPassword, simIccid, debug,
            lockControl, lockStatus, updateControl, updateStatus, firmware;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService infoService = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final int type;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean isAuthorized;

    public TrackerStandIn(String address, int type, String password) {
        this.address = address;
        this.type = type;
        this.password = password;
        control = add(service, "f001");
        status = add(service, "f002");
        authorization = add(service, "f003");
        newPassword = add(service, "f004");
        simIccid = add(service, "f005");
        debug = add(service, "f006");
        lockControl = add(service, "f00a");
        lockStatus = add(service, "f00b");
        updateControl = add(service, "f010");
        updateStatus = add(service, "f011");
        firmware = add(infoService, "2a26");

        byte[] controlValue = new byte[19];
        controlValue[1] = 100;        // motion sensitivity 100
        controlValue[12] = 25;        // GPS interval 25
        control.setValue(controlValue);
        setStatus(80, 3, 70, 0);
        simIccid.setValue(new byte[]{0, 0, 0, 0, 0, 0, (byte) 0x89, 0x49, 0x12, 0x34, 0x56, 0x78, (byte) 0x9F});
        firmware.setValue("2.1.7");
        lockStatus.setValue(new byte[]{1});     // closed
        updateStatus.setValue(new byte[]{0});

        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** The phone's Bluetooth adapter, whose shadows this stand-in works through. */
    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, String shortUuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Battery level and GSM quality in percent, GSM status as Device's GSM_STATUS_*, alarm 0 or 1. */
    public void setStatus(int batteryLevel, int gsmStatus, int gsmQuality, int alarmTriggered) {
        ByteBuffer value = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        value.put(new byte[]{(byte) batteryLevel, 3, (byte) gsmStatus, (byte) gsmQuality, 3, 3, 3, 9, 7});
        value.putFloat(1.5f).put((byte) 40).putFloat(33.5f).put((byte) alarmTriggered);
        status.setValue(value.array());
        notify(status);
    }

    /** Advertises once (manufacturer data C0 01 02 01 for a tracker, C0 01 03 01 for a lock) to the scans running now. */
    public void advertise() {
        byte[] record = {2, 0x01, 0x06, 5, (byte) 0xFF, (byte) 0xC0, 0x01, (byte) (type == TYPE_LOCK ? 3 : 2), 0x01};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
        for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Sends a position through the debug characteristic; time as day, month (1-12), year, hours, minutes, seconds. */
    public void sendDebugPosition(int day, int month, int year, int hours, int minutes, int seconds, int speed, float latitude, float longitude) {
        ByteBuffer value = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN);
        value.put((byte) day).put((byte) month).putShort((short) year).put((byte) hours).put((byte) minutes).put((byte) seconds)
                .putShort((short) speed).putFloat(latitude).putFloat(longitude);
        debug.setValue(value.array());
        notify(debug);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public boolean isLockOpen() {
        return (lockStatus.getValue()[0] & 0x01) == 0;
    }

    private void notify(BluetoothGattCharacteristic characteristic) {
        if (isConnected() && isAuthorized) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        isAuthorized = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(infoService);
        for (BluetoothGattCharacteristic characteristic : new BluetoothGattCharacteristic[]{status, debug, lockStatus, updateStatus}) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.setRssi(rssi);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Device());
        shadow.notifyConnection(address);
    }

    /** Acts on what the app writes and passes each answer on to the app's callback. */
    private class Device extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, isAuthorized ? status : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (characteristic == authorization) {
                isAuthorized = new String(value, StandardCharsets.UTF_8).equals(password);
            }
            if (!isAuthorized) {
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
                return;
            }
            if (characteristic == newPassword) {
                password = new String(value, StandardCharsets.UTF_8);
            } else if (characteristic == control && (value[0] & 0x20) != 0) {
                password = "0000";      // factory reset
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic == control) {
                TrackerStandIn.this.notify(TrackerStandIn.this.status);
            } else if (characteristic == lockControl) {
                lockStatus.setValue(new byte[]{(byte) ((value[0] & 0x03) == 1 ? 0 : 1)});
                TrackerStandIn.this.notify(lockStatus);
            } else if (characteristic == updateControl) {
                for (byte step : new byte[]{1, 0}) {      // searching, then no update
                    updateStatus.setValue(new byte[]{step});
                    TrackerStandIn.this.notify(updateStatus);
                }
            }
        }
    }

    /** The CONTROL byte at index, for checks. */
    public int controlByte(int index) {
        return control.getValue()[index] & 0xFF;
    }
}
