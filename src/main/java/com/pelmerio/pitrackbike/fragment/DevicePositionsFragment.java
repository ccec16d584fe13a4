/*
 * Shows one device's positions as text rows in a list. onCreateView reads the Device and the debug
 * flag from the arguments. In debug mode it fills the list at once from the local database;
 * otherwise it asks ServerManager, and the list is filled later by the success callback. Both
 * callbacks first dismiss the progress dialog that onCreateView opened. The host activity must
 * implement FragmentListener, because onAttach casts it, and onAttach runs before onCreateView, so
 * the listener is set by the time the server path uses it.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The positions of the device under KEY_DEVICE as a list: from the server, or with KEY_DEBUG the
 * debug positions stored from the tracker.
 */
public class DevicePositionsFragment extends Fragment implements ServerManager.GetPositionsListener {

    /**
     * Argument key for the Device to show; onCreateView needs it, and it must be Serializable.
     */
    public static final String KEY_DEVICE = "key_device";
    /**
     * Argument key for the debug flag; getBoolean returns false when it is missing, so a missing
     * flag means the server path.
     */
    public static final String KEY_DEBUG = "key_debug";

    /**
     * Set in onAttach; an activity that does not implement FragmentListener fails there with a
     * ClassCastException.
     */
    private FragmentListener fragmentListener;
    private ArrayAdapter<String> positionsAdapter;
    private TextView tvAlarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_positions, container, false);
        // getArguments() must hold a Device under KEY_DEVICE, since device.getName() is called
        // below without a null check.
        Device device = (Device) getArguments().getSerializable(KEY_DEVICE);
        boolean isDebug = getArguments().getBoolean(KEY_DEBUG);

        TextView tvHeadline = (TextView) view.findViewById(R.id.tv_device_positions_header);
        tvHeadline.setBackgroundColor(Config.getBackgroundColor());
        tvHeadline.setText(getString(isDebug ? R.string.device_positions_debug_header : R.string.device_positions_header, device.getName()));
        tvAlarm = (TextView) view.findViewById(R.id.tv_device_positions_alarm);

        // Starts empty; showPositions fills it with preformatted strings, one per position.
        positionsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.lv_device_positions)).setAdapter(positionsAdapter);

        if (isDebug) {
            // The database read runs synchronously, so this path opens no progress dialog and has
            // nothing to dismiss.
            showPositions(new DatabaseManager(getActivity(), null).getDebugPositions(device));
        } else {
            // The dialog stays open until onGetPositionsFailed or onGetPositionsSuccess dismisses
            // it.
            fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
            new ServerManager(this).getPositions(new AccountManager(getActivity()).getAccount(), device, 0);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fragmentListener = (FragmentListener) activity;
    }

    /**
     * Clears before adding, so a second call replaces the rows instead of appending to them. Rows
     * keep the list's order; the database path supplies positions newest first.
     */
    private void showPositions(ArrayList<Position> positions) {
        positionsAdapter.clear();
        for (Position position : positions) {
            // The date uses the default locale's date-time format, followed by latitude, longitude
            // and speed as the format string arguments.
            positionsAdapter.add(getString(R.string.device_positions_item, DateFormat.getDateTimeInstance().format(position.getDate()),
                    position.getLatitude(), position.getLongitude(), position.getSpeed()));
        }
    }

    @Override
    public void onGetPositionsFailed(int messageId) {
        // Dismisses the progress dialog before the alert opens, so the two never overlap.
        fragmentListener.dismissProgressDialog();
        fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
    }

    /**
     * alarmTime is in seconds.
     */
    @Override
    public void onGetPositionsSuccess(ArrayList<Position> positions, long alarmTime, boolean isAlarmTriggered) {
        fragmentListener.dismissProgressDialog();
        showPositions(positions);
        if (isAlarmTriggered) {
            // alarmTime is in seconds and Date takes milliseconds; for example 60 becomes 60000
            // ms.
            tvAlarm.setText(getString(R.string.device_positions_alarm, DateFormat.getDateTimeInstance().format(new Date(alarmTime * 1000))));
            // Nothing here hides the view again, so once an alarm has been shown it stays visible.
            tvAlarm.setVisibility(View.VISIBLE);
        }
    }
}
