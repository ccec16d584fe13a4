package com.pelmerio.pitrackbike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.fragment.FragmentListener;

/**
 * The alerts, the progress dialog and the fragment container that both activities give their
 * fragments.
 */
public abstract class BaseActivity extends Activity implements FragmentListener {

    private ProgressDialog progressDialog;

    /**
     * The shown fragment is removed before the new one is added: a replace would resume the new
     * fragment before pausing the old one, whose onPause then unregisters the new listeners.
     */
    protected void replaceFragment(Fragment fragment) {
        Fragment current = getCurrentFragment();
        if (current != null) {
            getFragmentManager().beginTransaction().remove(current).commitNowAllowingStateLoss();
        }
        getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    protected Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void showAlert(int titleId, int textId) {
        showAlert(getString(titleId), getString(textId));
    }

    @Override
    public void showAlert(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(R.string.dialog_ok, null).show();
    }

    @Override
    public void showProgressDialog(int titleId, int textId) {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(this, getString(titleId), getString(textId), true, false);
    }

    @Override
    public void setProgressMessage(int textId) {
        setProgressMessage(getString(textId));
    }

    @Override
    public void setProgressMessage(String text) {
        if (progressDialog != null) {
            progressDialog.setMessage(text);
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
