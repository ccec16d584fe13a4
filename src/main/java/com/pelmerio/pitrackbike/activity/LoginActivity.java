/*
 * Hosts the log-in and registration screens in the container BaseActivity manages, and switches
 * between them through showFragment. Back from registration returns to log in instead of leaving
 * the activity, and Bluetooth listener calls from the fragments are accepted and ignored.
 */
package com.pelmerio.pitrackbike.activity;

import android.os.Bundle;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.fragment.LoginFragment;
import com.pelmerio.pitrackbike.fragment.RegistrationFragment;

/**
 * Log in (fragment 0) and registration (fragment 1). LoginFragment finishes this activity once
 * the account is stored.
 */
public class LoginActivity extends BaseActivity {

    /**
     * The screen last asked for; any value other than 1 means the log-in screen.
     */
    private int fragmentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        showFragment(0);
    }

    @Override
    public void showFragment(int fragmentId) {
        this.fragmentId = fragmentId;
        // Any id but 1 builds a LoginFragment, so an unknown id still lands on log in.
        replaceFragment(fragmentId == 1 ? new RegistrationFragment() : new LoginFragment());
    }

    @Override
    public void onBackPressed() {
        if (fragmentId == 1) {
            showFragment(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * No Bluetooth before log in.
     */
    @Override
    public void setBluetoothListener(BluetoothLeService.BluetoothListener bluetoothListener) {
    }

    @Override
    public void setBluetoothDebugListener(BluetoothLeService.BluetoothDebugListener bluetoothDebugListener) {
    }
}
