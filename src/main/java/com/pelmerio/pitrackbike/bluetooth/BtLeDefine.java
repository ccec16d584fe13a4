/*
 * Collects the GATT identifiers and byte layout the app uses to talk to the tracker over Bluetooth
 * LE. Each UUID string is parsed once into a public UUID when the class initialises, and callers
 * find services and characteristics by those UUIDs. INDEX constants are byte offsets into a
 * characteristic's value array and SHIFT constants are bit positions within one byte, so a flag is
 * read or set with the mask 1 << SHIFT at the byte given by INDEX.
 */
package com.pelmerio.pitrackbike.bluetooth;

import java.util.UUID;

/**
 * All definitions and constants for bt services, charasteristics, indixes in byte[]
 */
public class BtLeDefine {

    //----------------------------------------------------
    // Services
    private final static String SERVICE = "0000F000-0000-1000-8000-00805f9b34fb";
    /**
     * Written as a 16-bit short value on the Bluetooth base UUID, as is every string in this
     * class.
     */
    private final static String SERVICE_DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * UUID.fromString ignores hex letter case and UUID.equals compares the parsed bits, so the
     * upper-case F000 still matches a lower-case UUID reported by a device.
     */
    public static final UUID UUID_SERVICE = UUID.fromString(SERVICE);
    public static final UUID UUID_SERVICE_DEVICE_INFO = UUID.fromString(SERVICE_DEVICE_INFO);

    //----------------------------------------------------
    // charasteristics as string
    private final static String CHARACT_FIRMWARE = "00002a26-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_CONTROL = "0000F001-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_STATUS = "0000F002-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_AUTHORIZATION = "0000F003-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_NEW_PASSWORD = "0000F004-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_SIM_ICCID = "0000F005-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_LOCK_CONTROL = "0000F00A-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_LOCK_STATUS = "0000F00B-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_UPDATE_CONTROL = "0000F010-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_UPDATE_STATUS = "0000F011-0000-1000-8000-00805f9b34fb";
    private final static String CHARACT_DEBUG = "0000F006-0000-1000-8000-00805f9b34fb";

    //----------------------------------------------------
    // charasteristics
    public static final UUID UUID_CHARACT_FIRMWARE = UUID.fromString(CHARACT_FIRMWARE);
    public static final UUID UUID_CHARACT_CONTROL = UUID.fromString(CHARACT_CONTROL);
    public static final UUID UUID_CHARACT_STATUS = UUID.fromString(CHARACT_STATUS);
    public static final UUID UUID_CHARACT_AUTHORIZATION = UUID.fromString(CHARACT_AUTHORIZATION);
    public static final UUID UUID_CHARACT_NEW_PASSWORD = UUID.fromString(CHARACT_NEW_PASSWORD);
    public static final UUID UUID_CHARACT_SIM_ICCID = UUID.fromString(CHARACT_SIM_ICCID);
    public static final UUID UUID_CHARACT_LOCK_CONTROL = UUID.fromString(CHARACT_LOCK_CONTROL);
    public static final UUID UUID_CHARACT_LOCK_STATUS = UUID.fromString(CHARACT_LOCK_STATUS);
    public static final UUID UUID_CHARACT_UPDATE_CONTROL = UUID.fromString(CHARACT_UPDATE_CONTROL);
    public static final UUID UUID_CHARACT_UPDATE_STATUS = UUID.fromString(CHARACT_UPDATE_STATUS);
    public static final UUID UUID_CHARACT_DEBUG = UUID.fromString(CHARACT_DEBUG);

    //----------------------------------------------------
    // Indexes for bytearrays to characteristics
    /*--------------------- CHARACTERISTIC: Control -------------------------*/
    public static final int INDEX_CONTROL_BYTE = 0;
    /**
     * The control value has a second flag byte at offset 14 and a timestamp starting at offset 15,
     * so a written array must be at least 16 bytes long.
     */
    public static final int INDEX_CONTROL_BYTE2 = 14;
    public static final int INDEX_TIMESTAMP = 15;
    public static final int SHIFT_ALARM       =0;
    public static final int SHIFT_FIND        =1;
    /**
     * Example: the light mask is 1 << 2 = 0x04, so a flag byte of 0x05 has both alarm (0x01) and
     * light set.
     */
    public static final int SHIFT_LIGHT       =2;
    public static final int SHIFT_CHARGE_MODE =3;
    public static final int SHIFT_FACTORY_RESET=5;

    /*--------------------- CHARACTERISTIC: lock Control -------------------------*/
    public static final int INDEX_LOCK_CONTROL = 0;
    /**
     * The lock timestamp starts directly after the single lock control byte at offset 0.
     */
    public static final int INDEX_LOCK_TIMESTAMP = 1;
    public static final int SHIFT_LOCK_MODE  = 0;
    public static final int SHIFT_ALARM_TRIGGERED  = 0;

    /*--------------------- CHARACTERISTIC: Status -------------------------*/
    public static final int INDEX_MOTION_SENS = 1;
    public static final int INDEX_GLOW_TIME = 7;
    public static final int INDEX_LIGHT_OFF = 9;
    public static final int INDEX_TURN_OFF = 10;
    public static final int SHIFT_CB2_SLEEP_CHECK  =0;
    public static final int SHIFT_CB2_DEEP_SLEEP_CHECK  =1;

    public static final int INDEX_GPS_IVAL_TIME = 5;
    public static final int INDEX_GPS_IVAL_DIST = 12;
    /**
     * Bit 7 is the sign bit of a Java byte, so test it as (b & (1 << SHIFT_REBOOT)) != 0, because
     * shifting a negative byte right fills with ones.
     */
    public static final int SHIFT_REBOOT    =7;
    public static final int SHIFT_TURN_OFF    =6;

    /*--------------------- CHARACTERISTIC: lock Status -------------------------*/
    /** status byte index in byte array */
    public static final int INDEX_LOCK_STATUS = 0;
    /**
     * The lock state is the mask 1 << 0 = 0x01 in byte 0 of the lock status value.
     */
    public static final int SHIFT_LOCK_STATUS  = 0;
}
