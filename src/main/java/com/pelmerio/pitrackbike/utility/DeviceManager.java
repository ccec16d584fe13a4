/*
 * Stores a list of devices in one private SharedPreferences file, each field under its key name
 * plus a slot index, with DEVICE_SIZE counting the slots in use. getDevices rebuilds the list from
 * slots 0 to size minus one, and every other method starts from that list. saveDevice appends at
 * the next slot, updateDevice overwrites a slot in place, and removeDevice clears the file and
 * re-appends the remaining devices so the slots stay contiguous from zero.
 */
package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmerio.pitrackbike.model.Device;

import java.util.ArrayList;

public class DeviceManager {
    private static final String TAG = DeviceManager.class.getSimpleName();
    private static final String SHARED_PREF_DEVICE = "shared_pref_device";
    private static final String DEVICE_AUTO_CONNECT_ON = "device_auto_connect_on";
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_ADDRESS = "device_address";
    private static final String DEVICE_PASSWORD = "device_password";
    private static final String DEVICE_SIZE = "device_size";
    private Context mContext;
    
    private static final String DEVICE_D_STATE = "device_d_state";
    private static final String DEVICE_D_ALARM = "device_d_alarm";
    private static final String DEVICE_D_MOTION_SENS = "device_d_motion_sens";
    private static final String DEVICE_D_LIGHT = "device_d_light";
    private static final String DEVICE_D_FIND = "device_d_find";
    
    public DeviceManager(Context mContext) {
        this.mContext = mContext;
    }
    
    public void deleteAllData() {
        // Clears every key, including DEVICE_SIZE, so getDevices then returns an empty list;
        // commit writes synchronously.
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear().commit();
    }
    
    public boolean removeDevice(Device device) {
        // The list must be read before the clear on the next line, since afterwards nothing is
        // left to read.
        ArrayList<Device> devices = getDevices();
        deleteAllData();

        // The loop has no break, so the last slot with a matching address wins: if slots 0 and 2
        // both match, slot 2 is removed and slot 0 stays.
        int indexToDelete = -1;
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (d.getAddress().equals(device.getAddress())) {
                indexToDelete = i;
            }
        }
        
        if (indexToDelete != -1) {
            devices.remove(indexToDelete);
        }
        
        // Each saveDevice call appends at the current size, so the remaining devices are
        // renumbered from 0 in their old order; a device equal to one already re-saved fails the
        // contains check and is dropped.
        for (Device d : devices) {
            saveDevice(d);
        }
        
        return true;
    }
    
    public boolean updateDevice(Device device) {
        ArrayList<Device> devices = getDevices();

        // Turning auto-connect on for one device switches it off on every other stored device that
        // has it. The recursive call passes a device whose flag is false, so it skips this block
        // and goes no deeper.
        if (device.isAutoConnectActive()) {
            for (Device d : devices) {
                if (d.isAutoConnectActive() && d.equals(device) == false) {
                    d.setAutoConnectActive(false);
                    updateDevice(d);
                }
            }
        }
        
        int indexToUpdate = -1;
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (d.getAddress().equals(device.getAddress())) {
                indexToUpdate = i;
            }
        }
        
        // Only the auto-connect flag, name, address and password are rewritten, and the stored
        // type keeps its old value; a device whose address matches no slot is not added.
        if (indexToUpdate != -1) {
            SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(DEVICE_AUTO_CONNECT_ON + indexToUpdate, device.isAutoConnectActive());
            editor.putString(DEVICE_NAME + indexToUpdate, device.getName());
            editor.putString(DEVICE_ADDRESS + indexToUpdate, device.getAddress());
            editor.putString(DEVICE_PASSWORD + indexToUpdate, device.getPassword());            
            editor.commit();
        }
        
        return true;
    }

    public boolean saveDevice(Device device) {
        boolean isDeviceAdded = false;
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);
        // The current count is the new slot index: with 3 stored devices the fields go under slot
        // 3 and the count becomes 4.
        int deviceSize = pref.getInt(DEVICE_SIZE, 0);
        ArrayList<Device> devices = getDevices();
        if (devices.contains(device) == false) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(DEVICE_AUTO_CONNECT_ON + deviceSize, device.isAutoConnectActive());
            editor.putInt(DEVICE_TYPE + deviceSize, device.getType());
            editor.putString(DEVICE_NAME + deviceSize, device.getName());
            editor.putString(DEVICE_ADDRESS + deviceSize, device.getAddress());
            editor.putString(DEVICE_PASSWORD + deviceSize, device.getPassword());
            
            deviceSize++;
            editor.putInt(DEVICE_SIZE, deviceSize);        
            editor.commit();
            isDeviceAdded = true;
        }
        
        return isDeviceAdded;
    }
    
    public boolean isDeviceAlreadyAdded(Device device) {
        ArrayList<Device> devices = getDevices();
        return devices.contains(device);
    }

    public ArrayList<Device> getDevices() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);
        int deviceSize = pref.getInt(DEVICE_SIZE, 0);
        ArrayList<Device> devices = new ArrayList<Device>();

        for (int i = 0; i < deviceSize; i++) {
            boolean isAutoConnectActive = pref.getBoolean(DEVICE_AUTO_CONNECT_ON + i, false);
            // A slot with no stored type reads as a tracker, and missing strings read as null.
            int type = pref.getInt(DEVICE_TYPE + i, Device.TYPE_VELOCATE);
            String name = pref.getString(DEVICE_NAME + i, null);
            String address = pref.getString(DEVICE_ADDRESS + i, null);
            String password = pref.getString(DEVICE_PASSWORD + i, null);
            Device device = new Device(name, address, password, isAutoConnectActive, type);
            devices.add(device);
        }

        return devices;
    } 
}
