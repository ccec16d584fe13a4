/*
 * Holds the app-side state of one Bluetooth LE bike device: its identity (address, name, password,
 * type), its on/off toggles and its status values. An instance is built from a scanned
 * BluetoothDevice, from explicit values, from another Device or from a JSON object. After that,
 * updateWithCharacteristic decodes GATT payloads by UUID into the fields, and updateWithRssi sorts
 * signal strength into buckets. The *Id and *ImageId methods turn numeric codes into Android
 * string and drawable resource ids. Equality and hashing depend on the address alone, and the
 * debug branch reuses the fix status and HDOP stored by the latest status payload.
 */
package com.pelmerio.pitrackbike.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BtLeDefine;
import com.pelmerio.pitrackbike.utility.StringManager;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Serializable {

    /**
     * Connection states, ordered from tearing down to usable; only setState and
     * updateRemoteDataWithDevice change state, and the decoding methods never do.
     */
    public final static int STATE_DISCONNECTING = 0;
    public final static int STATE_DISCONNECTED = 1;
    public final static int STATE_CONNECTING = 2;
    public final static int STATE_CONNECTED = 3;
    public final static int STATE_READY = 4;
    /**
     * Charge mode codes are the values of the two-bit field that updateWithCharacteristic reads
     * from the control byte.
     */
    public final static int CHARGE_MODE_STANDARD = 0;
    public final static int CHARGE_MODE_DYNAMO = 1;
    public final static int CHARGE_MODE_POWER = 2;
    /**
     * Buckets produced by updateWithRssi; HIGH is 0 and is also the field default, so a new Device
     * reports a strong signal until the first RSSI reading.
     */
    public final static int RSSI_HIGH = 0;
    public final static int RSSI_MEDIUM = 1;
    public final static int RSSI_LOW = 2;
    /**
     * Battery status codes come straight from byte 1 of the status payload and are read by
     * getBatteryStatusId and batteryImageId.
     */
    public final static int BATTERY_STATUS_DISABLED_OR_LOW = 0;
    public final static int BATTERY_STATUS_CHARGE_ENABLED_WITHOUT_BATTERY = 1;
    public final static int BATTERY_STATUS_CHARGING = 2;
    public final static int BATTERY_STATUS_CHARGE_COMPLETED = 3;
    public final static int BATTERY_STATUS_FAULT = 4;
    /**
     * GPS module states from byte 5 of the status payload; these differ from the GPS_FIX_* codes
     * below, which give fix quality from byte 6.
     */
    public final static int GPS_STATUS_OFF = 0;
    public final static int GPS_STATUS_FAILED = 1;
    public final static int GPS_STATUS_SEARCH = 2;
    public final static int GPS_STATUS_FIX = 3;
    /**
     * Fix quality codes are private; they are used only by getGpsFixStatusId and to flag a debug
     * position as a 3D fix.
     */
    private final static int GPS_FIX_NO = 0;
    private final static int GPS_FIX_ESTIMATED = 1;
    private final static int GPS_FIX_2D = 2;
    private final static int GPS_FIX_3D = 3;
    /**
     * GSM states come from byte 2 of the status payload; signal quality is a separate byte, byte
     * 3.
     */
    public final static int GSM_STATUS_OFF = 0;
    public final static int GSM_STATUS_WAIT_PIN = 1;
    public final static int GSM_STATUS_SEARCH = 2;
    public final static int GSM_STATUS_OK = 3;
    public final static int GSM_STATUS_FAILED = 4;
    /**
     * GPRS states come from byte 4 of the status payload.
     */
    public final static int GPRS_STATUS_OFF = 0;
    public final static int GPRS_STATUS_FAILED = 1;
    public final static int GPRS_STATUS_ON = 2;
    public final static int GPRS_STATUS_HTTP_OK = 3;
    public final static int GPRS_STATUS_HTTP_ERROR = 4;

    /**
     * Update codes are stored only through setUpdateStatus; no payload decoding here sets them.
     */
    public final static int UPDATE_STATUS_IDLE = 0;
    public final static int UPDATE_STATUS_SEARCH = 1;
    public final static int UPDATE_STATUS_DOWNLOAD = 2;
    public final static int UPDATE_STATUS_INSTALL = 3;
    public final static int UPDATE_STATUS_FAIL = 4;
    /**
     * Type is set only by the constructors; the copy constructor does not copy it, so a copy keeps
     * TYPE_NONE.
     */
    public final static int TYPE_NONE = 0;
    public final static int TYPE_LOCK = 1;
    public final static int TYPE_VELOCATE = 2;
    // ON/OFF
    private boolean isAlarmActive = false;
    private boolean isAlarmTriggered = false;
    private boolean isAutoConnectActive = false;
    private boolean isDeepSleepCheck = false;
    private boolean isFindActive = false;
    private boolean isLightActive = false;
    private boolean isLockOpen = false;
    private boolean isSleepCheck = false;
    // VALUE
    private int batteryLevel = 0;
    /**
     * The status codes start at fault or failed values and keep them until a status payload is
     * decoded.
     */
    private int batteryStatus = BATTERY_STATUS_FAULT;
    private int chargeMode = CHARGE_MODE_STANDARD;
    private int gprsStatus = GPRS_STATUS_FAILED;
    /**
     * Overwritten by an unsigned 16-bit value from the control payload.
     */
    private int gpsInterval = 25;
    private int gpsStatus = GPS_STATUS_FAILED;
    private int gsmStatus = GSM_STATUS_FAILED;
    private int gsmQuality = 0;
    private int lightOffLowEnergy = 0;
    /**
     * The default of 100 is one of the six exact values that getMotionSensitivityId recognises.
     */
    private int motionSensivity = 100;
    private int rssi = RSSI_HIGH;
    private int state = STATE_DISCONNECTED; //0=disconnecting, 1=disconnected, 2=connecting, 3=connected, 4=readyforuse
    private int turnOffTimer = 0;
    private int type = TYPE_NONE;
    private int updateStatus = UPDATE_STATUS_IDLE;
    // STRING
    private String address;
    private String name;
    private String password;
    private String firmware;
    private String simICCID;
    /**
     * The GPS detail fields are filled only from the status payload and stay 0 until then; a
     * gpsFixStatus of 0 means GPS_FIX_NO.
     */
    private int gpsFixStatus;
    private int gpsSatellitesInView;
    private int gpsSatellitesUsed;
    private float gpsHDOP;
    private int gpsSnrMax;
    private float gpsSnrAvg;
    // OBJECT
    private Position debugPosition;


    /**
     * Takes the address and advertised name from the scan result; password stays null and all
     * status fields keep their defaults.
     */
    public Device(BluetoothDevice bluetoothDevice, int type) {
        this.address = bluetoothDevice.getAddress();
        this.isAutoConnectActive = false;
        this.name = bluetoothDevice.getName();
        this.type = type;
    }

    public Device(String name, String address, String password, boolean isAutoConnectActive, int type) {
        this.name = name;
        this.address = address;
        this.password = password;
        this.isAutoConnectActive = isAutoConnectActive;
        this.type = type;
    }

    /**
     * Copies identity, then status through updateRemoteDataWithDevice; type, firmware, ICCID, GPS
     * details, charge mode, timers and the lock, sleep and alarm-triggered flags keep their
     * defaults.
     */
    public Device(Device device) {
        this.address = device.getAddress();
        this.isAutoConnectActive = device.isAutoConnectActive();
        this.name = device.getName();
        this.password = device.getPassword();

        this.updateRemoteDataWithDevice(device);

    }

    /**
     * Every key is optional, and a missing key leaves the field default. The address arrives as a
     * number and StringManager.macToString formats it. The flag keys are read as strings and count
     * as true only when exactly "1", so "0" or "true" gives false.
     */
    public Device(JSONObject jsonObject) {
        try {

            if (jsonObject.has("name")) {
                this.name = jsonObject.getString("name");
            }
            if (jsonObject.has("address")) {
                this.address = StringManager.macToString(jsonObject.getLong("address"));
            }

            if (jsonObject.has("alarm_on")) {
                this.isAlarmActive = jsonObject.getString("alarm_on").equals("1");
            }
            if (jsonObject.has("find_on")) {
                this.isFindActive = jsonObject.getString("find_on").equals("1");
            }
            if (jsonObject.has("light_on")) {
                this.isLightActive = jsonObject.getString("light_on").equals("1");
            }
            if (jsonObject.has("motion_sensitivity")) {
                this.motionSensivity = jsonObject.getInt("motion_sensitivity");
            }
            if (jsonObject.has("alarm_triggered")) {
                this.isAlarmTriggered = jsonObject.getString("alarm_triggered").equals("1");
            }
            if (jsonObject.has("battery_level")) {
                this.batteryLevel = jsonObject.getInt("battery_level");
            }

            // These run after all parsing inside the try, so a JSONException from any key skips
            // them, leaving password null and type TYPE_NONE.
            this.password = "0000"; //default
            this.isAutoConnectActive = false;
            this.type = TYPE_VELOCATE;

        } catch (JSONException e) {
            Log.e("DEVICE", "JSON Exception " + e.getMessage());
        }
    }

    public String getAddress() {
        return address;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public Position getDebugPosition() {
        return debugPosition;
    }

    public int getGprsStatus() {
        return gprsStatus;
    }

    public int getGpsInterval() {
        return gpsInterval;
    }

    public int getGpsStatus() {
        return gpsStatus;
    }

    public int getGsmStatus() {
        return gsmStatus;
    }

    public int getGsmQuality() {
        return this.gsmQuality;
    }

    public int getLightOffLowEnergy() {
        return lightOffLowEnergy;
    }

    public int getMotionSensivity() {
        return motionSensivity;
    }

    public int getType() {
        return type;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getSimICCID() {
        return simICCID;
    }

    public int getRssi() {
        return rssi;
    }

    public int getState() {
        return state;
    }

    public int getTurnOffTimer() {
        return turnOffTimer;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public boolean isAlarmActive() {
        return isAlarmActive;
    }

    public boolean isAlarmTriggered() {
        return isAlarmTriggered;
    }

    public boolean isAutoConnectActive() {
        return isAutoConnectActive;
    }

    public boolean isDeepSleepCheck() {
        return isDeepSleepCheck;
    }

    public boolean isFindActive() {
        return isFindActive;
    }

    public boolean isLightActive() {
        return isLightActive;
    }

    public boolean isLockOpen() {
        return isLockOpen;
    }

    public boolean isSleepCheck() {
        return isSleepCheck;
    }

    public void setAlarmActive(boolean isActive) {
        this.isAlarmActive = isActive;
    }

    public void setAlarmTriggered(boolean isAlarmTriggered) {
        this.isAlarmTriggered = isAlarmTriggered;
    }

    public void setAutoConnectActive(boolean isAutoConnectActive) {
        this.isAutoConnectActive = isAutoConnectActive;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public void setDeepSleepCheck(boolean isDeepSleepCheck) {
        this.isDeepSleepCheck = isDeepSleepCheck;
    }

    public void setFindActive(boolean isFindActive) {
        this.isFindActive = isFindActive;
    }

    public void setGpsInterval(int gpsInterval) {
        this.gpsInterval = gpsInterval;
    }

    public void setLightActive(boolean isLightActive) {
        this.isLightActive = isLightActive;
    }

    public void setLightOffLowEnergy(int lightOffLowEnergy) {
        this.lightOffLowEnergy = lightOffLowEnergy;
    }

    public void setLockOpen(boolean isLockOpen) {
        this.isLockOpen = isLockOpen;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSleepCheck(boolean isSleepCheck) {
        this.isSleepCheck = isSleepCheck;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTurnOffTimer(int turnOffTimer) {
        this.turnOffTimer = turnOffTimer;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public void setMotionSensivity(int motionSensivity) {
        this.motionSensivity = motionSensivity;
    }

    public int getGpsSatellitesInView() {
        return gpsSatellitesInView;
    }

    public int getGpsSatellitesUsed() {
        return gpsSatellitesUsed;
    }

    public float getGpsHDOP() {
        return gpsHDOP;
    }

    public int getGpsSnrMax() {
        return gpsSnrMax;
    }

    public float getGpsSnrAvg() {
        return gpsSnrAvg;
    }

    /**
     * Dispatches on the characteristic UUID; an unknown UUID changes nothing. Each branch writes
     * only its own fields, so state builds up across calls and older values survive until their
     * characteristic arrives again.
     */
    public void updateWithCharacteristic(BluetoothGattCharacteristic characteristic) {

        UUID characteristicUUID = characteristic.getUuid();


        // Each branch decodes one characteristic. getIntValue reads unsigned little-endian values.
        // Each call returns null when the value is too short, and that null throws when it is
        // unboxed into an int field.
        if (BtLeDefine.UUID_CHARACT_CONTROL.equals(characteristicUUID)) {

            // One control byte packs several flags; each is tested with a one-bit mask shifted to
            // its BtLeDefine position.
            byte control = characteristic.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];
            byte[] values = characteristic.getValue();
            this.isAlarmActive = (control & (0x01 << BtLeDefine.SHIFT_ALARM)) != 0;
            // Masking before shifting keeps only the two mode bits, so sign extension of the byte
            // cannot leak in; for example, with a shift of 1, control 0x05 gives (0x05 & 0x06) >>
            // 1 = 2, CHARGE_MODE_POWER.
            this.chargeMode = (control & (0x03 << BtLeDefine.SHIFT_CHARGE_MODE)) >> BtLeDefine.SHIFT_CHARGE_MODE;
            this.isFindActive = (control & (0x01 << BtLeDefine.SHIFT_FIND)) != 0;
            this.isLightActive = (control & (0x01 << BtLeDefine.SHIFT_LIGHT)) != 0;
            this.motionSensivity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_MOTION_SENS);
            this.gpsInterval = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_GPS_IVAL_DIST);
            this.lightOffLowEnergy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_LIGHT_OFF);
            this.turnOffTimer = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_TURN_OFF);

            // The second control byte is read only from payloads of 19 or more bytes; shorter
            // payloads leave both sleep flags at their previous values.
            if (values.length >= 19) {
                control = characteristic.getValue()[BtLeDefine.INDEX_CONTROL_BYTE2];

                this.isDeepSleepCheck = (control & (0x01 << BtLeDefine.SHIFT_CB2_DEEP_SLEEP_CHECK)) != 0;
                this.isSleepCheck = (control & (0x01 << BtLeDefine.SHIFT_CB2_SLEEP_CHECK)) != 0;
            }

        } else if (BtLeDefine.UUID_CHARACT_STATUS.equals(characteristicUUID)) {

            // Status layout: offsets 0 to 8 are one unsigned byte each, in field order; if an
            // earlier read throws, the fields already assigned keep their new values.
            this.batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            this.batteryStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            this.gsmStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            this.gsmQuality = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            this.gprsStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            this.gpsStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
            // getFloatValue decodes IEEE-11073 formats, so the IEEE-754 floats are rebuilt from
            // the raw bytes through ByteBuffer.
            byte[] data = characteristic.getValue();
            this.gpsFixStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            this.gpsSatellitesInView = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            this.gpsSatellitesUsed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
            // HDOP is bytes 9 to 12, little-endian: 00 00 20 40 forms 0x40200000, which is 2.5f. A
            // payload shorter than 18 bytes throws ArrayIndexOutOfBoundsException in these raw
            // reads.
            byte[] hdopBytes = new byte[4];
            hdopBytes[0] = data[9];
            hdopBytes[1] = data[10];
            hdopBytes[2] = data[11];
            hdopBytes[3] = data[12];
            this.gpsHDOP = ByteBuffer.wrap(hdopBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            // Maximum SNR is byte 13, and average SNR is the float in bytes 14 to 17.
            this.gpsSnrMax = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);
            byte[] snrAvgBytes = new byte[4];
            snrAvgBytes[0] = data[14];
            snrAvgBytes[1] = data[15];
            snrAvgBytes[2] = data[16];
            snrAvgBytes[3] = data[17];
            this.gpsSnrAvg = ByteBuffer.wrap(snrAvgBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            // Byte 18 is optional and only its bit 0 is used; when the byte is missing,
            // isAlarmTriggered keeps whatever the JSON constructor, a setter or an earlier payload
            // set.
            if (data.length > 18) {
                this.isAlarmTriggered = (data[18] & 0x01) != 0;
            }
        } else if (BtLeDefine.UUID_CHARACT_SIM_ICCID.equals(characteristicUUID)) {
            // The first six bytes are skipped and the rest is hex-encoded; a payload under six
            // bytes makes the array size negative and throws.
            byte[] iccidArray = characteristic.getValue();
            byte[] iccid = new byte[iccidArray.length - 6];
            for (int i = 6; i < iccidArray.length; i++) {
                iccid[i - 6] = iccidArray[i];
            }

            // For example, remaining bytes 0x98 0x14 0xFF give "9814FF" and then "9814". Every F
            // is removed wherever it appears, not only at the end, and an empty result is stored
            // as null.
            this.simICCID = bytesToHex(iccid);
            this.simICCID = this.simICCID.contains("F") ? this.simICCID.replace("F", "") : this.simICCID;
            this.simICCID = this.simICCID.length() == 0 ? null : this.simICCID;

        } else if (BtLeDefine.UUID_CHARACT_FIRMWARE.equals(characteristicUUID)) {
            // Reads the whole payload from offset 0 as a string.
            this.firmware = characteristic.getStringValue(0);
        } else if (BtLeDefine.UUID_CHARACT_LOCK_STATUS.equals(characteristicUUID)) {

            // Here a set bit means closed and a clear bit means open; with a shift of 0, for
            // example, 0x01 gives isLockOpen false.
            byte control = characteristic.getValue()[BtLeDefine.INDEX_LOCK_STATUS];
            this.isLockOpen = (control & (0x01 << BtLeDefine.SHIFT_LOCK_STATUS)) == 0;
        } else if (BtLeDefine.UUID_CHARACT_LOCK_CONTROL.equals(characteristicUUID)) {

            byte control = characteristic.getValue()[BtLeDefine.INDEX_LOCK_CONTROL];
            // A two-bit mode field where only the value 1 means open, and 0, 2 and 3 mean closed.
            // This branch and the lock status branch both write isLockOpen, so the payload decoded
            // last wins.
            this.isLockOpen = ((control & (0x03 << BtLeDefine.SHIFT_LOCK_MODE)) >> BtLeDefine.SHIFT_LOCK_MODE) == 1;

        } else if (BtLeDefine.UUID_CHARACT_DEBUG.equals(characteristicUUID)) {
            byte[] data = characteristic.getValue();
            // Debug layout: day at 0, month at 1, a 16-bit year at 2, hours, minutes and seconds
            // at 4 to 6, a 16-bit speed at 7, then two floats.
            int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // The payload month runs from 1 to 12, but Calendar months start at 0, so March (3)
            // becomes Calendar.MARCH (2).
            int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1) - 1;
            int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
            int hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            int minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
            int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            int speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
            // getInstance starts from the current time in the default zone, and set() leaves the
            // current milliseconds in place; the divide and multiply below drop them.
            Calendar date = Calendar.getInstance();
            date.set(year, month, day, hours, minutes, seconds);
            long timestamp = date.getTimeInMillis();
            // getOffset returns milliseconds and is converted to seconds. In a UTC+2 zone, fields
            // 12:00:00 give the instant 10:00 UTC, and adding 7200 s yields 12:00 UTC, so away
            // from daylight-saving edges the payload fields are read as UTC.
            long offset = TimeZone.getDefault().getOffset(timestamp) / 1000;
            timestamp = ((timestamp / 1000) + offset) * 1000;
            // Latitude is bytes 9 to 12 and longitude 13 to 16, both little-endian, so the payload
            // needs at least 17 bytes.
            byte[] latitudeBytes = new byte[4];
            latitudeBytes[0] = data[9];
            latitudeBytes[1] = data[10];
            latitudeBytes[2] = data[11];
            latitudeBytes[3] = data[12];
            float latitude = ByteBuffer.wrap(latitudeBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            byte[] longitudeBytes = new byte[4];
            longitudeBytes[0] = data[13];
            longitudeBytes[1] = data[14];
            longitudeBytes[2] = data[15];
            longitudeBytes[3] = data[16];
            float longitude = ByteBuffer.wrap(longitudeBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            // This time is in seconds, while the Date passed beside it is in milliseconds.
            long systemTimestamp = System.currentTimeMillis() / 1000;
            // The 3D flag and HDOP come from the latest status payload; with none decoded yet, the
            // flag is false and HDOP is 0.
            this.debugPosition = new Position(new Date(timestamp), latitude, longitude, systemTimestamp, speed, (this.gpsFixStatus == GPS_FIX_3D), this.gpsHDOP);
            Log.d("DEBUG", this.debugPosition.getLatitude() + " " + this.debugPosition.getLongitude());
        }
    }

    /**
     * Digit lookup indexed by a nibble value from 0 to 15.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase digits per byte, high nibble first; & 0xFF turns a signed byte such as
     * -89 into 167 (0xA7), giving "A7". An empty array gives "".
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Copies the toggles, the battery, GSM, GPRS and GPS status codes, motion sensitivity, rssi
     * and state; identity, password, type, GPS details, firmware, ICCID, charge mode, timers and
     * the lock, sleep and alarm-triggered flags stay untouched.
     */
    public void updateRemoteDataWithDevice(Device device) {
        this.batteryLevel = device.getBatteryLevel();
        this.batteryStatus = device.getBatteryStatus();
        this.isAlarmActive = device.isAlarmActive();
        this.isFindActive = device.isFindActive();
        this.isLightActive = device.isLightActive();
        this.gprsStatus = device.getGprsStatus();
        this.gpsStatus = device.getGpsStatus();
        this.gsmStatus = device.getGsmStatus();
        this.gsmQuality = device.getGsmQuality();
        this.motionSensivity = device.getMotionSensivity();
        this.rssi = device.getRssi();
        this.state = device.getState();
    }

    /**
     * Values from -1 to -60 map to high and -61 to -80 to medium; anything else, including 0 and
     * positive readings, maps to low. For example, -70 gives medium and -85 gives low.
     */
    public void updateWithRssi(int rssi) {

        if (rssi < 0 && rssi >= -60) {
            this.rssi = RSSI_HIGH;
        } else if (rssi < -60 && rssi >= -80) {
            this.rssi = RSSI_MEDIUM;
        } else {
            this.rssi = RSSI_LOW;
        }
    }

    /**
     * Uses StringManager.macToLong on the stored address; the JSON constructor goes the other way
     * with macToString.
     */
    public long getMacAddressLongValue() {
        return StringManager.macToLong(this.address);
    }

    /**
     * Every path assigns a resource id, so the initial 0 is never returned; a code outside 0 to 4
     * gets the unknown string.
     */
    public int getBatteryStatusId() {
        int batteryStatusId = 0;
        switch (this.batteryStatus) {
            case BATTERY_STATUS_DISABLED_OR_LOW:
                batteryStatusId = R.string.device_battery_low;
                break;
            case BATTERY_STATUS_CHARGE_ENABLED_WITHOUT_BATTERY:
                batteryStatusId = R.string.device_battery_without_battery;
                break;
            case BATTERY_STATUS_CHARGING:
                batteryStatusId = R.string.device_battery_charging;
                break;
            case BATTERY_STATUS_CHARGE_COMPLETED:
                batteryStatusId = R.string.device_battery_charge_complete;
                break;
            case BATTERY_STATUS_FAULT:
                batteryStatusId = R.string.device_battery_fault;
                break;
            default:
                batteryStatusId = R.string.device_battery_unknown;
                break;
        }
        return batteryStatusId;
    }

    /**
     * Same pattern for GSM codes 0 to 4, with any other value mapped to the unknown string.
     */
    public int getGsmStatusId() {
        int gsmStatusId = 0;
        switch (this.gsmStatus) {
            case GSM_STATUS_OFF:
                gsmStatusId = R.string.device_gsm_off;
                break;
            case GSM_STATUS_WAIT_PIN:
                gsmStatusId = R.string.device_gsm_wait_pin;
                break;
            case GSM_STATUS_SEARCH:
                gsmStatusId = R.string.device_gsm_search;
                break;
            case GSM_STATUS_OK:
                gsmStatusId = R.string.device_gsm_ok;
                break;
            case GSM_STATUS_FAILED:
                gsmStatusId = R.string.device_gsm_failed;
                break;
            default:
                gsmStatusId = R.string.device_gsm_unknown;
                break;
        }
        return gsmStatusId;
    }

    /**
     * Same pattern for GPRS codes 0 to 4, with any other value mapped to the unknown string.
     */
    public int getGprsStatusId() {
        int gprsStatusId = 0;
        switch (this.gprsStatus) {
            case GPRS_STATUS_OFF:
                gprsStatusId = R.string.device_gprs_off;
                break;
            case GPRS_STATUS_FAILED:
                gprsStatusId = R.string.device_gprs_failed;
                break;
            case GPRS_STATUS_ON:
                gprsStatusId = R.string.device_gprs_on;
                break;
            case GPRS_STATUS_HTTP_OK:
                gprsStatusId = R.string.device_gprs_http_ok;
                break;
            case GPRS_STATUS_HTTP_ERROR:
                gprsStatusId = R.string.device_gprs_http_error;
                break;
            default:
                gprsStatusId = R.string.device_gprs_unknown;
                break;
        }
        return gprsStatusId;
    }

    /**
     * Same pattern for GPS codes 0 to 3, with any other value mapped to the unknown string.
     */
    public int getGpsStatusId() {
        int gpsStatusId = 0;
        switch (this.gpsStatus) {
            case GPS_STATUS_OFF:
                gpsStatusId = R.string.device_gps_off;
                break;
            case GPS_STATUS_FAILED:
                gpsStatusId = R.string.device_gps_failed;
                break;
            case GPS_STATUS_SEARCH:
                gpsStatusId = R.string.device_gps_search;
                break;
            case GPS_STATUS_FIX:
                gpsStatusId = R.string.device_gps_fix;
                break;
            default:
                gpsStatusId = R.string.device_gps_unknown;
                break;
        }
        return gpsStatusId;
    }


    /**
     * Before any status payload, gpsFixStatus is 0, so this returns the no-fix string rather than
     * the unknown one.
     */
    public int getGpsFixStatusId() {
        int gpsFixStatusId = 0;
        switch (this.gpsFixStatus) {
            case GPS_FIX_NO:
                gpsFixStatusId = R.string.device_gps_fix_no;
                break;
            case GPS_FIX_ESTIMATED:
                gpsFixStatusId = R.string.device_gps_fix_estimated;
                break;
            case GPS_FIX_2D:
                gpsFixStatusId = R.string.device_gps_fix_2d;
                break;
            case GPS_FIX_3D:
                gpsFixStatusId = R.string.device_gps_fix_3d;
                break;
            default:
                gpsFixStatusId = R.string.device_gps_fix_unknown;
                break;
        }
        return gpsFixStatusId;
    }

    /**
     * Only the exact values 0, 20, 40, 60, 80 and 100 have strings; 50, for example, gets the
     * unknown string.
     */
    public int getMotionSensitivityId() {
        int motionSensitivityStringId = 0;
        switch (this.motionSensivity) {
            case 0:
                motionSensitivityStringId = R.string.device_motion_sens_0;
                break;
            case 20:
                motionSensitivityStringId = R.string.device_motion_sens_20;
                break;
            case 40:
                motionSensitivityStringId = R.string.device_motion_sens_40;
                break;
            case 60:
                motionSensitivityStringId = R.string.device_motion_sens_60;
                break;
            case 80:
                motionSensitivityStringId = R.string.device_motion_sens_80;
                break;
            case 100:
                motionSensitivityStringId = R.string.device_motion_sens_100;
                break;
            default:
                motionSensitivityStringId = R.string.device_motion_sens_unknown;
                break;
        }
        return motionSensitivityStringId;
    }

    /**
     * Charging overrides the level; otherwise the bands are below 25, 25 to 49, 50 to 74, and 75
     * and above. A level of 71 gives ic_battery_75, and a negative level gives the 25 icon.
     */
    public int batteryImageId() {

        int imageId = R.drawable.ic_battery_25;

        if (this.batteryStatus == Device.BATTERY_STATUS_CHARGING) {
            imageId = R.drawable.ic_battery_charging;
        } else {
            if (this.batteryLevel < 25) {
                imageId = R.drawable.ic_battery_25;
            } else if (this.batteryLevel >= 25
                    && this.batteryLevel < 50) {
                imageId = R.drawable.ic_battery_50;
            } else if (this.batteryLevel >= 50
                    && this.batteryLevel < 75) {
                imageId = R.drawable.ic_battery_75;
            } else if (this.batteryLevel >= 75) {
                imageId = R.drawable.ic_battery_100;
            }
        }

        return imageId;
    }

    /**
     * Any rssi outside the three bucket codes falls to the default case and keeps the low icon.
     */
    public int connectionImageId() {

        int imageId = R.drawable.ic_connection_low;

        switch (this.rssi) {
            case Device.RSSI_LOW:
                imageId = R.drawable.ic_connection_low;
                break;
            case Device.RSSI_MEDIUM:
                imageId = R.drawable.ic_connection_medium;
                break;
            case Device.RSSI_HIGH:
                imageId = R.drawable.ic_connection_high;
                break;
            default:
                break;
        }
        return imageId;
    }


    /**
     * Only the address is compared, so Devices built by different constructors with the same
     * address are equal regardless of name, type or status; hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Device) {
            Device device = (Device) o;
            if (this.address.equals(device.getAddress())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Matches equals: the hash of the address.
     */
    @Override
    public int hashCode() {
        return address.hashCode();
    }


    /**
     * Fills the status and GPS fields with fixed sample values.
     */
    public void setDummyData() {

        this.batteryLevel = 71;
        this.batteryStatus = Device.BATTERY_STATUS_CHARGING;
        this.gprsStatus = Device.GPRS_STATUS_ON;
        this.gpsStatus = Device.GPS_STATUS_FIX;
        this.gsmStatus = Device.GSM_STATUS_OK;
        this.gsmQuality = 89;
        // A 3D fix here means a debug payload decoded afterwards marks its position as a 3D fix
        // with HDOP 2.5.
        this.gpsFixStatus = GPS_FIX_3D;
        this.gpsSatellitesInView = 17;
        this.gpsSatellitesUsed = 14;
        this.gpsHDOP = 2.5F;
        this.gpsSnrMax = 32;
        this.gpsSnrAvg = 26.7F;
    }


}
