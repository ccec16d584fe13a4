/*
 * Callbacks a host activity gives its fragments for alerts, a progress dialog, Bluetooth listener
 * registration and switching the shown fragment.
 */
package com.pelmerio.pitrackbike.fragment;

import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;

public interface FragmentListener {

    public void showAlert(int titleId, int textId);
    public void showAlert(String title, String text);

    public void showProgressDialog(int titleId, int textId);
    public void setProgressMessage(int textId);
    public void setProgressMessage(String text);
    public void dismissProgressDialog();

    /**
     *  The current fragment registers or deregisters for Bluetooth callbacks.
     */
    public void setBluetoothListener(BluetoothLeService.BluetoothListener bluetoothListener);
    public void setBluetoothDebugListener(BluetoothLeService.BluetoothDebugListener bluetoothDebugListener);

    /**
     * The implementer decides what each id means; DeviceScanFragment passes 0 after adding a
     * device.
     */
    public void showFragment(int fragmentId);
}
