/*
 * Shows one device's remote settings in a single-row list and keeps them in step with a server.
 * onCreateView puts a Device built from the fragment arguments into the adapter and registers this
 * fragment as both ServerManager listeners. onResume marks the row as loading and fetches the
 * remote state; the success callback copies the server values into the row and snapshots them in
 * deviceToCompare. The row's switches and spinner change only the in-memory device, and the send
 * button posts it only when it differs from the snapshot. An integer state on the device picks the
 * row's look: 4 shows the controls, 2 shows loading and 1 shows an error.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import java.util.ArrayList;

/**
 * Every callback here works on item 0 of the adapter, the only device the fragment ever adds, and
 * ends with notifyDataSetChanged so getView redraws the row for the new state.
 */
public class DeviceRemoteFragment extends Fragment implements ServerManager.GetRemoteListener, ServerManager.SetRemoteListener {

    /**
     * Argument key for the Serializable Device to control; onCreateView reads it and dereferences
     * it directly, so callers must supply it.
     */
    public static final String KEY_DEVICE = "key_device";

    private static final String TAG = DeviceRemoteFragment.class.getSimpleName();

    DeviceRemoteAdapter deviceRemoteAdapter;

    /**
     * The device as the server last confirmed it, set by a successful get or set; sendUpdate
     * compares the edited row against it. The send button appears only in state 4, which first
     * comes from onGetRemoteSuccess, so the snapshot exists before a send can run.
     */
    Device deviceToCompare;

    DeviceManager deviceManager;
    ServerManager serverManager;

    /**
     * The host activity, which must implement FragmentListener or the cast in onAttach throws
     * ClassCastException.
     */
    FragmentListener fragmentListener;

    /**
     * Row child views, looked up once per inflated row and kept in its tag so a reused row skips
     * the findViewById calls.
     */
    private static class ViewHolder {
        public Button btSend;
        public Spinner spMotionSens;
        public Switch swAlarm;
        public Switch swFind;
        public Switch swLight;
        public TextView tvAlarm;
        public TextView tvAlarmState;
        public TextView tvBatteryLevelT;
        public TextView tvBatteryLevelV;
        public TextView tvFind;
        public TextView tvLight;
        public TextView tvMotionSens;
        public TextView tvName;
        public TextView tvState;
    }

    public DeviceRemoteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_remote, container, false);

        TextView tvHeadline = (TextView) view.findViewById(R.id.tv_device_remote_headline);
        tvHeadline.setBackgroundColor(Config.getBackgroundColor());

        ListView lvDevices = (ListView) view.findViewById(R.id.lv_device_remote);

        deviceRemoteAdapter = new DeviceRemoteAdapter();
        lvDevices.setAdapter(deviceRemoteAdapter);

        // The row holds a new Device built from the argument rather than the argument object
        // itself.
        Device device = (Device) getArguments().getSerializable(KEY_DEVICE);
        Device newDevice = new Device(device);
        deviceRemoteAdapter.addDevice(newDevice);

        deviceManager = new DeviceManager(getActivity());
        serverManager = new ServerManager();
        // Both listeners must be in place before onResume calls getRemote, which is why they are
        // set while the view is created.
        serverManager.setGetRemoteListener(this);
        serverManager.setSetRemoteListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the listener is set before any server callback can
        // reach showAlert.
        fragmentListener = (FragmentListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // State 2: loading
        Device device = (Device) deviceRemoteAdapter.getItem(0);
        device.setState(2);
        deviceRemoteAdapter.notifyDataSetChanged();

        AccountManager am = new AccountManager(getActivity());
        // The reply arrives in onGetRemoteSuccess or onGetRemoteFailed. Because every resume
        // fetches again and a success overwrites the editable fields, edits that were never sent
        // are replaced by the server values.
        serverManager.getRemote(am.getAccount(), device);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Going back to loading hides the controls while the screen is away; onResume then fetches
        // fresh values and restores state 4 on success.
        Device device = (Device) deviceRemoteAdapter.getItem(0);
        device.setState(2);
        deviceRemoteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetRemoteFailed(int messageId) {
        // The alert uses a fixed failure title and the message id passed in by ServerManager.
        fragmentListener.showAlert(R.string.dialog_t_fail, messageId);

        // State 1: error
        Device device = (Device) deviceRemoteAdapter.getItem(0);
        device.setState(1);
        deviceRemoteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetRemoteSuccess(Device device) {

        // State 4: synchronized
        Device d = (Device) deviceRemoteAdapter.getItem(0);
        d.setState(4);
        // Only these six fields are taken from the reply; the name and anything else keep the
        // values built from the arguments.
        d.setAlarmActive(device.isAlarmActive());
        d.setAlarmTriggered(device.isAlarmTriggered());
        d.setBatteryLevel(device.getBatteryLevel());
        d.setFindActive(device.isFindActive());
        d.setLightActive(device.isLightActive());
        d.setMotionSensivity(device.getMotionSensivity());

        // The snapshot is taken after the copy, so it equals what the server reported. For
        // example, if the server says the light is off and the user turns it on, sendUpdate sees
        // the difference and sends.
        deviceToCompare = new Device(d);

        deviceRemoteAdapter.notifyDataSetChanged();


    }

    @Override
    public void onSetRemoteFailed(int messageId) {
        // The controls come back with the unsent edits, so the user can send them again.
        Device d = (Device) deviceRemoteAdapter.getItem(0);
        d.setState(4);
        deviceRemoteAdapter.notifyDataSetChanged();
        // The reply may arrive after the user has left this screen.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSetRemoteSuccess() {
        Device d = (Device) deviceRemoteAdapter.getItem(0);
        d.setState(4);

        // The snapshot moves to the values just sent, so a second tap with no further edits sends
        // nothing.
        deviceToCompare = new Device(d);

        deviceRemoteAdapter.notifyDataSetChanged();

        if (getActivity() != null) {
            Toast.makeText(getActivity(),
                    R.string.device_remote_settings_updated, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the devices shown in the list; the fragment only uses index 0. The change methods
     * update the model and do not call the server; nothing leaves the device until sendUpdate
     * runs.
     */
    private class DeviceRemoteAdapter extends BaseAdapter {
        private ArrayList<Device> mDevices = new ArrayList<>();
        /**
         * This initializer calls getActivity() when the adapter is built, so the adapter must be
         * created while the fragment is attached, as onCreateView does.
         */
        private LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();

        public DeviceRemoteAdapter() {

        }

        public void addDevice(Device device) {
            mDevices.add(device);
            notifyDataSetChanged();
        }

        public void loadDevices() {
        }

        public void clear() {
            mDevices.clear();
        }

        public void updateDevice(Device device) {

        }

        /**
         * No notifyDataSetChanged here, because the switch already shows the new value and only
         * the model needs to follow it.
         */
        private void alarmChanged(int index, boolean isChecked) {
            final Device device = mDevices.get(index);
            device.setAlarmActive(isChecked);
        }

        private void findChanged(int index, boolean isChecked) {
            final Device device = mDevices.get(index);
            device.setFindActive(isChecked);
        }

        private void lightChanged(int index, boolean isChecked) {
            final Device device = mDevices.get(index);
            device.setLightActive(isChecked);
        }

        /**
         * Receives the value already mapped back from the spinner position, one of 100, 80, 60,
         * 40, 20 or 0.
         */
        private void motionSensChanged(int index, int motionSensitivity) {
            Device d = mDevices.get(index);
            d.setMotionSensivity(motionSensitivity);
        }

        private void sendUpdate(int index) {
            final Device device = mDevices.get(index);

            // Only the four user-editable fields are compared; battery level and the
            // alarm-triggered flag come from the server and never start a send. When nothing
            // differs, the tap does nothing: no request and no state change.
            if(device.isAlarmActive() != deviceToCompare.isAlarmActive() ||
                    device.isFindActive() != deviceToCompare.isFindActive() ||
                    device.isLightActive() != deviceToCompare.isLightActive() ||
                    device.getMotionSensivity() != deviceToCompare.getMotionSensivity()) {

                // State 2 hides the controls while the request runs; onSetRemoteSuccess or
                // onSetRemoteFailed puts the row back to state 4.
                device.setState(2);
                notifyDataSetChanged();

                AccountManager am = new AccountManager(getActivity());
                serverManager.setRemote(am.getAccount(), device);
            }


        }

        private void rename(int index, String name) {
            Device device = mDevices.get(index);
            device.setName(name);
            notifyDataSetChanged();
        }

        public void setDevices(ArrayList<Device> devices) {
            mDevices = devices;
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The list is never reordered, so the position serves as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuse existing view
            if (convertView == null) {
                // Get new view with view holder pattern
                holder = new ViewHolder();

                // A row is inflated only when the ListView has no view to reuse; otherwise the
                // else branch takes the holder from the reused view's tag.
                convertView = mLayoutInflater.inflate(R.layout.list_item_device_remote, null);

                holder.btSend = (Button) convertView.findViewById(R.id.bt_device_remote_send);
                holder.spMotionSens = (Spinner) convertView.findViewById(R.id.sp_device_remote_motion_sens);
                holder.swAlarm = (Switch) convertView.findViewById(R.id.sw_device_remote_alarm);
                holder.swFind = (Switch) convertView.findViewById(R.id.sw_device_remote_find);
                holder.swLight = (Switch) convertView.findViewById(R.id.sw_device_remote_light);
                holder.tvAlarm = (TextView) convertView.findViewById(R.id.tv_device_remote_alarm);
                holder.tvAlarmState = (TextView) convertView.findViewById(R.id.tv_device_remote_alarm_state);
                holder.tvBatteryLevelT = (TextView) convertView.findViewById(R.id.tv_device_remote_battery_t);
                holder.tvBatteryLevelV = (TextView) convertView.findViewById(R.id.tv_device_remote_battery_v);
                holder.tvFind = (TextView) convertView.findViewById(R.id.tv_device_remote_find);
                holder.tvLight = (TextView) convertView.findViewById(R.id.tv_device_remote_light);
                holder.tvMotionSens = (TextView) convertView.findViewById(R.id.tv_device_remote_motion_sens);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_device_remote_name);
                holder.tvState = (TextView) convertView.findViewById(R.id.tv_device_remote_state);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Get device for position
            final Device device = mDevices.get(position);

            holder.tvName.setText(device.getName());

            // The controls are bound and shown only in state 4, the synchronized state.
            if(device.getState() == 4) {
                // A new spinner adapter is built from the string array each time the row is bound
                // in state 4.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                        getActivity(),
                        R.array.device_remote_motion_sens,
                        android.R.layout.simple_spinner_item
                );
                adapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item
                );
                holder.spMotionSens.setAdapter(adapter);

                // Maps sensitivity to a spinner index in reverse order: 100 gives 0, 80 gives 1,
                // down to 0 giving 5. For example, 40 selects index 3. Any value not in the list
                // leaves the index at 0, the entry for 100.
                int spinnerPosition = 0;
                switch (device.getMotionSensivity()) {
                    case 0:
                        spinnerPosition = 5;
                        break;
                    case 20:
                        spinnerPosition = 4;
                        break;
                    case 40:
                        spinnerPosition = 3;
                        break;
                    case 60:
                        spinnerPosition = 2;
                        break;
                    case 80:
                        spinnerPosition = 1;
                        break;
                    case 100:
                        spinnerPosition = 0;
                        break;
                }

                // If the spinner reports this selection to the listener below, the reverse mapping
                // writes back the same value for the six listed levels, so rebinding does not
                // change the model.
                holder.spMotionSens.setSelection(spinnerPosition, true);
                holder.spMotionSens.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
                        // Inverse of the mapping above; a position outside 0 to 5 keeps the
                        // default of 100.
                        int motionSensitivity = 100;

                        switch (selectedPosition) {
                            case 0:
                                motionSensitivity = 100;
                                break;
                            case 1:
                                motionSensitivity = 80;
                                break;
                            case 2:
                                motionSensitivity = 60;
                                break;
                            case 3:
                                motionSensitivity = 40;
                                break;
                            case 4:
                                motionSensitivity = 20;
                                break;
                            case 5:
                                motionSensitivity = 0;
                                break;
                        }

                        motionSensChanged(position, motionSensitivity);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                holder.spMotionSens.setVisibility(View.VISIBLE);
                holder.tvMotionSens.setVisibility(View.VISIBLE);

                // The click uses the position captured when the row was bound, which is 0 for the
                // single device.
                holder.btSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendUpdate(position);
                    }
                });


                holder.btSend.setVisibility(View.VISIBLE);
                holder.tvAlarm.setVisibility(View.VISIBLE);
                holder.tvFind.setVisibility(View.VISIBLE);
                holder.tvLight.setVisibility(View.VISIBLE);
                holder.tvBatteryLevelT.setVisibility(View.VISIBLE);
                holder.tvBatteryLevelV.setVisibility(View.VISIBLE);
                // Shows the level followed by a percent sign; for example, a level of 57 reads "57
                // %".
                holder.tvBatteryLevelV.setText(String.valueOf(device.getBatteryLevel()) + " %");

                // The listener is replaced before setChecked, so a reused row's old listener
                // cannot fire for a stale device. The listener also ignores the value that
                // setChecked applies from the model.
                holder.swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Returns when the switch already matches the model, so the setChecked
                        // call during binding is not treated as a user edit.
                        if (isChecked == device.isAlarmActive()) {
                            return;
                        }

                        alarmChanged(position, isChecked);
                    }
                });
                holder.swAlarm.setChecked(device.isAlarmActive());
                holder.swAlarm.setVisibility(View.VISIBLE);

                holder.swFind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked == device.isFindActive()) {
                            return;
                        }

                        findChanged(position, isChecked);
                    }
                });
                holder.swFind.setChecked(device.isFindActive());
                holder.swFind.setVisibility(View.VISIBLE);

                holder.swLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked == device.isLightActive()) {
                            return;
                        }

                        lightChanged(position, isChecked);
                    }
                });
                holder.swLight.setChecked(device.isLightActive());
                holder.swLight.setVisibility(View.VISIBLE);

                // The alarm-state label appears only while the server reports the alarm as
                // triggered.
                if(device.isAlarmTriggered()) {
                    holder.tvAlarmState.setVisibility(View.VISIBLE);
                } else {
                    holder.tvAlarmState.setVisibility(View.GONE);
                }

                holder.tvState.setText(R.string.device_remote_state_success);
                holder.tvState.setTextColor(Color.parseColor("#228822"));
            } else {
                // In every state other than 4, all controls are hidden and only the name and the
                // status text remain.
                holder.btSend.setVisibility(View.GONE);
                holder.tvAlarm.setVisibility(View.GONE);
                holder.tvAlarmState.setVisibility(View.GONE);
                holder.tvBatteryLevelT.setVisibility(View.GONE);
                holder.tvBatteryLevelV.setVisibility(View.GONE);
                holder.tvFind.setVisibility(View.GONE);
                holder.tvLight.setVisibility(View.GONE);
                holder.tvMotionSens.setVisibility(View.GONE);
                holder.spMotionSens.setVisibility(View.GONE);
                holder.swAlarm.setVisibility(View.GONE);
                holder.swFind.setVisibility(View.GONE);
                holder.swLight.setVisibility(View.GONE);

                // States 2 and 1 set their own status text; any other state leaves tvState with
                // whatever text the reused row last had.
                if(device.getState() == 2) {
                    holder.tvState.setText(R.string.device_remote_state_loading);
                    holder.tvState.setTextColor(Color.parseColor("#888822"));
                } else if(device.getState() == 1) {
                    holder.tvState.setText(R.string.device_remote_state_error);
                    holder.tvState.setTextColor(Color.parseColor("#882222"));
                }
            }

            return convertView;
        }
    }
}
