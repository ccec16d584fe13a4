package com.pelmerio.pitrackbike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.fragment.FragmentListener;

/**
 * The alerts, the progress dialog and the fragment container that both activities give their
 * fragments.
 */
public abstract class BaseActivity extends Activity implements FragmentListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingAdd;
    private ProgressDialog progressDialog;

    /**
     * The new fragment is added only after the shown one is removed: in one transaction the new
     * fragment would resume before the old one pauses, and the old one's onPause would then
     * unregister the new listeners. Both steps run after the caller returns, as a commit does.
     */
    protected void replaceFragment(final Fragment fragment) {
        Fragment current = getCurrentFragment();
        if (current != null) {
            getFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
        if (pendingAdd != null) {
            handler.removeCallbacks(pendingAdd);
        }
        pendingAdd = () -> getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        handler.post(pendingAdd);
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
