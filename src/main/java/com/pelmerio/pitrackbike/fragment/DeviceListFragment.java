/*
 * Shows the stored Bluetooth bike devices as a list and passes every button, switch and row tap to
 * the host activity as a DeviceListListener call. The host must implement both DeviceListListener
 * and FragmentListener. onResume and onPause register and clear this fragment as its Bluetooth
 * listener and start or stop the RSSI timer. The host answers onNeedDevices through onGetDevices,
 * which swaps in a new list, while onUpdateDevice only redraws. deviceForNewPassword carries the
 * password flow: it is set when a device reports a wrong password, and cleared on cancel, on
 * success or on failure.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;

import java.util.ArrayList;

/**
 * Callbacks that touch views, dialogs or deviceForNewPassword post their work with runOnUiThread,
 * so those fields are only changed on the UI thread.
 */
public class DeviceListFragment extends Fragment implements BluetoothLeService.BluetoothDebugListener, BluetoothLeService.BluetoothListener
{
	private static final String TAG = DeviceListFragment.class.getSimpleName();

	private FragmentListener fragmentListener;
	private DeviceListListener deviceListListener;
	private DeviceListAdapter deviceListAdapter;
	private DeviceManager deviceManager;

	/**
	 * A non-null value means a password prompt or an authorization is still pending for this
	 * device. onFindDeviceWithWrongPassword checks it so that a second prompt cannot open.
	 */
	private Device deviceForNewPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept so onAuthorizationSuccess can save the device once its new password has been
		// accepted.
		deviceManager = new DeviceManager(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_device_list, container, false);
		TextView tvHeadline = (TextView) rootView.findViewById(R.id.tv_device_list_headline);
		tvHeadline.setBackgroundColor(Config.getBackgroundColor());
		ListView lvDevices = (ListView) rootView.findViewById(R.id.lv_device_list);
		// The adapter is built here, and onCreateView runs before onResume, so deviceListAdapter
		// exists when onResume calls clear.
		deviceListAdapter = new DeviceListAdapter();
		lvDevices.setAdapter(deviceListAdapter);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row tap and the settings icon inside a row both end in onDeviceSelected with
				// the Device at that position.
				Device device = (Device) deviceListAdapter.getItem(position);
				deviceListListener.onDeviceSelected(device);
			}
		});
		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Both casts throw ClassCastException if the activity does not implement the matching
		// interface, so the host must implement both.
		deviceListListener = (DeviceListListener) activity;
		fragmentListener = (FragmentListener) activity;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// setDevices keeps the given list object instead of copying it, so after the first
		// onGetDevices this empties the list the host last passed in.
		deviceListAdapter.clear();
		deviceListListener.onStartRssiTimer();
		fragmentListener.setBluetoothListener(this);
		fragmentListener.setBluetoothDebugListener(this);
		// The request comes last, after both listeners are registered with the host.
		deviceListListener.onNeedDevices();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// This undoes onResume, so a paused fragment gets no more Bluetooth callbacks and no RSSI
		// timer runs for it.
		deviceListListener.onCancelRssiTimer();
		fragmentListener.setBluetoothListener(null);
		fragmentListener.setBluetoothDebugListener(null);
	}

	/**
	 * Builds the password prompt in code and needs deviceForNewPassword to be non-null, because
	 * the title and the OK action both read it.
	 */
	private void showAuthorizationDialog()
	{
		RelativeLayout container = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(containerParams);
		// getDimension returns pixels as a float, and adding 0.5 before the int cast rounds to the
		// nearest pixel; for example 7.5 becomes 8.0 and then 8.
		int padding = (int)(getResources().getDimension(R.dimen.dp5) + 0.5); // 5dp padding
		container.setPadding(padding, padding, padding, padding);

		final EditText etPasscode = new EditText(getActivity());
		etPasscode.setHint(R.string.device_scan_password);
		etPasscode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		RelativeLayout.LayoutParams etParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The same value is reused as a margin inside the padded container, so the text field sits
		// inset by padding plus margin on each side.
		padding = (int)(getResources().getDimension(R.dimen.dp5) + 0.5); // 5dp padding
		etParams.setMargins(padding, padding, padding, padding);
		etPasscode.setLayoutParams(etParams);
		container.addView(etPasscode);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		// The title puts the device name on the first line and the prompt text below it.
		final String message = deviceForNewPassword.getName() + "\n" + getString(R.string.device_scan_enter_password);
		alertBuilder.setTitle(message).setView(container)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String password = etPasscode.getText().toString();
						// The progress dialog opens before the request is sent.
						// onAuthorizationSuccess or onAuthorizationFailed dismisses it.
						fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
						// The password is stored on the Device before authorizing, so a later
						// success saves the device with it. deviceForNewPassword stays set until
						// the result arrives.
						deviceForNewPassword.setPassword(password);
						deviceListListener.onAuthorize(deviceForNewPassword, password);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Clearing it lets a later wrong-password report open the prompt again.
						deviceForNewPassword = null;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Dismissing with the back key or outside the prompt clears it as cancel does.
						deviceForNewPassword = null;
					}
				})
				.show();
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row view is first inflated;
	 * the holder is kept in the view's tag.
	 */
	private static class ViewHolder
	{
		public Button btConnection;
		public Button btLock;
		public Button btMap;
		public Button btRemote;
		public ImageView ivBattery;
		public ImageView ivConnection;
		public ImageView ivLogo;
		public ImageView ivSettings;
		public Switch swAlarm;
		public Switch swFind;
		public Switch swLight;
		public TextView tvAlarm;
		public TextView tvAlarmState;
		public TextView tvConnected;
		public TextView tvFind;
		public TextView tvLight;
		public TextView tvName;
	}

	@Override
	public void onInit() {}

	@Override
	public void bluetoothLeServiceDidGetDebugPositions(final Device device)
	{
		// A position is saved only when it exists and both its latitude and longitude are
		// non-zero. A position of latitude 0 with longitude 8.5 is skipped.
		if (device.getDebugPosition() != null && device.getDebugPosition().getLatitude() != 0 && device.getDebugPosition().getLongitude() != 0)
		{
			DatabaseManager dbm = new DatabaseManager(getActivity(), null);
			dbm.addDebugPosition(device.getDebugPosition(), device);
		}
	}

	@Override
	public void onNeededDevice(Device device) {}

	@Override
	public void onGetDevices(ArrayList<Device> devices)
	{
		// This replaces the adapter's list reference and redraws the list; rows then index into
		// the new list.
		deviceListAdapter.setDevices(devices);
		deviceListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUpdateDevice(Device device)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// The device argument is not used here; every visible row is rebound from
				// mDevices.
				deviceListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onFindDeviceWithWrongPassword(final Device device)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// If a prompt or authorization is already pending, further wrong-password reports
				// are ignored until it ends.
				if (deviceForNewPassword == null)
				{
					deviceForNewPassword = device;
					showAuthorizationDialog();
				}
			}
		});
	}

	@Override
	public void onAuthorizationSuccess()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				fragmentListener.dismissProgressDialog();
				// The device is saved with its new password, then connected to, and only then
				// cleared, because both calls before it read deviceForNewPassword.
				deviceManager.updateDevice(deviceForNewPassword);
				deviceListListener.onConnectToDevice(deviceForNewPassword);
				deviceForNewPassword = null;
			}
		});
	}

	@Override
	public void onAuthorizationFailed(final int errorId)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				fragmentListener.dismissProgressDialog();
				// Clearing it first means the next wrong-password report can prompt again; errorId
				// picks the message text in the alert.
				deviceForNewPassword = null;
				fragmentListener.showAlert(R.string.dialog_t_fail, errorId);
			}
		});
	}

	@Override
	public void onDidChangePassword(boolean success, int errorId) {}

	private class DeviceListAdapter extends BaseAdapter
	{
		/**
		 * Row positions index straight into this list. setDevices and loadDevices replace it;
		 * addDevice and clear change it in place.
		 */
		private ArrayList<Device> mDevices;
		private LayoutInflater		mLayoutInflater	= null;

		public DeviceListAdapter()
		{
			super();
			mDevices = new ArrayList<Device>();
			mLayoutInflater = getActivity().getLayoutInflater();
		}

		public void addDevice(Device device)
		{
			mDevices.add(device);
		}

		public void loadDevices()
		{
			mDevices = deviceManager.getDevices();
		}

		public void clear()
		{
			mDevices.clear();
		}

		private void alarmChanged(int position, boolean checked)
		{
			// The model is updated before the listener is called, so the listener sees the new
			// alarm value; findChanged and lightChanged follow the same order.
			Device device = mDevices.get(position);
			device.setAlarmActive(checked);
			deviceListListener.onAlarmChanged(device);
		}

		private void findChanged(int position, boolean checked)
		{
			Device device = mDevices.get(position);
			device.setFindActive(checked);
			deviceListListener.onFindChanged(device);
		}

		private void lightChanged(int position, boolean checked)
		{
			Device device = mDevices.get(position);
			device.setLightActive(checked);
			deviceListListener.onLightChanged(device);
		}

		private void showMap(int position)
		{
			Device device = mDevices.get(position);
			deviceListListener.onShowMap(device);
		}

		private void showRemoteView(int position)
		{
			Device device = mDevices.get(position);
			deviceListListener.onShowRemoteView(device);
		}

		private void openLock(int position)
		{
			Device device = mDevices.get(position);
			// The lock command value is 1 from openLock and 2 from closeLock.
			deviceListListener.onChangeLock(device, 1);
		}

		private void closeLock(int position)
		{
			Device device = mDevices.get(position);
			deviceListListener.onChangeLock(device, 2);
		}

		private void connect(int position)
		{
			Device device = mDevices.get(position);
			deviceListListener.onConnectToDevice(device);
		}

		private void rename(int position, String name)
		{
			Device device = mDevices.get(position);
			device.setName(name);
			notifyDataSetChanged();
		}

		public void setDevices(ArrayList<Device> devices)
		{
			this.mDevices = devices;
		}

		public int getCount()
		{
			return mDevices.size();
		}

		public Object getItem(int i)
		{
			return mDevices.get(i);
		}

		public long getItemId(int i)
		{
			// The item id is just the position, so ids are not stable when the list changes.
			return i;
		}

		public View getView(final int index, View view, ViewGroup viewGroup)
		{
			ViewHolder holder;

			// A null view means a new row must be inflated; otherwise the recycled view's holder
			// is taken back from its tag.
			if (view == null)
			{
				holder = new ViewHolder();
				view = this.mLayoutInflater.inflate(R.layout.list_item_device_list, null);
				holder.btConnection = (Button) view.findViewById(R.id.bt_device_list_connect);
				holder.btLock = (Button) view.findViewById(R.id.bt_device_list_lock);
				holder.btMap = (Button) view.findViewById(R.id.bt_device_list_map);
				holder.btRemote = (Button) view.findViewById(R.id.bt_device_list_remote);
				holder.ivBattery = (ImageView) view.findViewById(R.id.iv_device_list_battery);
				holder.ivConnection = (ImageView) view.findViewById(R.id.iv_device_list_connection);
				holder.ivLogo = (ImageView) view.findViewById(R.id.iv_device_list);
				holder.ivSettings = (ImageView) view.findViewById(R.id.iv_device_list_settings);
				holder.swAlarm = (Switch) view.findViewById(R.id.sw_device_list_alarm);
				holder.swFind = (Switch) view.findViewById(R.id.sw_device_list_find);
				holder.swLight = (Switch) view.findViewById(R.id.sw_device_list_light);
				holder.tvAlarm = (TextView) view.findViewById(R.id.tv_device_list_alarm);
				holder.tvAlarmState = (TextView) view.findViewById(R.id.tv_device_list_alarm_state);
				holder.tvConnected = (TextView) view.findViewById(R.id.tv_device_list_connected);
				holder.tvFind = (TextView) view.findViewById(R.id.tv_device_list_find);
				holder.tvLight = (TextView) view.findViewById(R.id.tv_device_list_light);
				holder.tvName = (TextView) view.findViewById(R.id.tv_device_list_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Every listener below is set again on each bind, because a recycled view would
			// otherwise still act on the device it showed before.
			final Device device = mDevices.get(index);

			// state 4: connected and ready, state 1: disconnected
			holder.btConnection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (device.getState() == Device.STATE_READY)
						deviceListListener.onDisconnectToDevice(device);
					else if (device.getState() == Device.STATE_DISCONNECTED)
						deviceListListener.onConnectToDevice(device);
				}
			});

			// In any other state, such as connecting or disconnecting, the button is disabled and
			// keeps its last text.
			if (device.getState() == Device.STATE_READY)
			{
				holder.btConnection.setEnabled(true);
				holder.btConnection.setText(R.string.device_detail_disconnect);
			}
			else if (device.getState() == Device.STATE_DISCONNECTED)
			{
				holder.btConnection.setEnabled(true);
				holder.btConnection.setText(R.string.device_detail_connect);
			}
			else
			{
				holder.btConnection.setEnabled(false);
			}

			// Only the two known types are drawn; a device of any other type gets just its
			// connection button updated.
			if (device.getType() == Device.TYPE_VELOCATE)
			{
				holder.btLock.setVisibility(View.GONE);
				holder.ivLogo.setImageResource(R.drawable.ic_velocate);
				holder.tvName.setText(device.getName());

				// For this type the map button shows in every connection state, while the lock
				// button is always hidden.
				holder.btMap.setVisibility(View.VISIBLE);
				holder.btMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						showMap(index);
					}
				});
				holder.btRemote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						showRemoteView(index);
					}
				});
				holder.ivSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						deviceListListener.onDeviceSelected(device);
					}
				});

				if (device.getState() == Device.STATE_READY)
				{
					holder.btRemote.setVisibility(View.GONE);

					// The listener is attached before setChecked, and the guard compares with the
					// model, so the binding does not echo back as a change. With the alarm active,
					// setChecked(true) gives isChecked equal to isAlarmActive, and no call
					// follows.
					holder.swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (isChecked != device.isAlarmActive())
								alarmChanged(index, isChecked);
						}
					});
					holder.swAlarm.setChecked(device.isAlarmActive());
					holder.swAlarm.setVisibility(View.VISIBLE);
					holder.swFind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (isChecked != device.isFindActive())
								findChanged(index, isChecked);
						}
					});
					holder.swFind.setChecked(device.isFindActive());
					holder.swFind.setVisibility(View.VISIBLE);
					holder.swLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (isChecked != device.isLightActive())
								lightChanged(index, isChecked);
						}
					});
					holder.swLight.setChecked(device.isLightActive());
					holder.swLight.setVisibility(View.VISIBLE);

					// The icon resource ids come from the Device itself, so the battery and
					// connection pictures are chosen there.
					holder.ivBattery.setImageResource(device.batteryImageId());
					holder.ivBattery.setVisibility(View.VISIBLE);
					holder.ivConnection.setImageResource(device.connectionImageId());
					holder.ivConnection.setVisibility(View.VISIBLE);
					holder.tvConnected.setText(getString(R.string.device_list_ready));
					holder.tvConnected.setTextColor(Color.parseColor("#228822"));
					holder.tvAlarm.setVisibility(View.VISIBLE);
					holder.tvFind.setVisibility(View.VISIBLE);
					holder.tvLight.setVisibility(View.VISIBLE);

					// The alarm-triggered label shows only while the device is ready and its alarm
					// has fired.
					if (device.isAlarmTriggered())
					{
						holder.tvAlarmState.setVisibility(View.VISIBLE);
					} else {
						holder.tvAlarmState.setVisibility(View.GONE);
					}
				}
				else
				{
					// When not ready, the remote button takes the place of the switches, and the
					// status text comes from the state below. An unlisted state leaves the text
					// and its color from the last binding.
					holder.btMap.setVisibility(View.VISIBLE);
					holder.btRemote.setVisibility(View.VISIBLE);
					holder.ivBattery.setVisibility(View.GONE);
					holder.ivConnection.setVisibility(View.GONE);
					holder.swAlarm.setVisibility(View.GONE);
					holder.swFind.setVisibility(View.GONE);
					holder.swLight.setVisibility(View.GONE);
					holder.tvAlarm.setVisibility(View.GONE);
					holder.tvAlarmState.setVisibility(View.GONE);
					holder.tvFind.setVisibility(View.GONE);
					holder.tvLight.setVisibility(View.GONE);
					switch (device.getState())
					{
						case Device.STATE_CONNECTED:
							holder.tvConnected.setText(getString(R.string.device_list_connected));
							holder.tvConnected.setTextColor(Color.parseColor("#888822"));
							break;
						case Device.STATE_CONNECTING:
							holder.tvConnected.setText(getString(R.string.device_list_connecting));
							holder.tvConnected.setTextColor(Color.parseColor("#888822"));
							break;
						case Device.STATE_DISCONNECTED:
							holder.tvConnected.setText(getString(R.string.device_list_disconnected));
							holder.tvConnected.setTextColor(Color.parseColor("#882222"));
							break;
						case Device.STATE_DISCONNECTING:
							holder.tvConnected.setText(getString(R.string.device_list_disconnecting));
							holder.tvConnected.setTextColor(Color.parseColor("#888822"));
							break;
						default:
							break;
					}
				}
			}
			else if (device.getType() == Device.TYPE_LOCK)
			{
				// Lock devices never show map, remote, switches or their labels; the alarm label
				// and lock button are set per state below.
				holder.btMap.setVisibility(View.GONE);
				holder.btRemote.setVisibility(View.GONE);
				holder.ivBattery.setVisibility(View.GONE);
				holder.ivConnection.setVisibility(View.GONE);
				holder.swAlarm.setVisibility(View.GONE);
				holder.swFind.setVisibility(View.GONE);
				holder.swLight.setVisibility(View.GONE);
				holder.tvAlarm.setVisibility(View.GONE);
				holder.tvFind.setVisibility(View.GONE);
				holder.tvLight.setVisibility(View.GONE);
				holder.ivLogo.setImageResource(R.drawable.axa2);
				holder.tvName.setText(device.getName());

				holder.ivSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						deviceListListener.onDeviceSelected(device);
					}
				});

				if (device.getState() == Device.STATE_READY)
				{
					holder.btLock.setVisibility(View.VISIBLE);
					if (device.isAlarmTriggered())
					{
						holder.tvAlarmState.setVisibility(View.VISIBLE);
					} else {
						holder.tvAlarmState.setVisibility(View.GONE);
					}
					// The button offers the opposite of the current state: an open lock shows the
					// close action and calls closeLock.
					if (device.isLockOpen())
					{
						holder.btLock.setText(R.string.device_lock_close);
						holder.btLock.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								closeLock(index);
							}
						});
					}
					else
					{
						holder.btLock.setText(R.string.device_lock_open);
						holder.btLock.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								openLock(index);
							}
						});
					}
					holder.ivBattery.setImageResource(device.batteryImageId());
					holder.ivBattery.setVisibility(View.VISIBLE);
					holder.tvConnected.setText(getString(R.string.device_list_ready));
					holder.tvConnected.setTextColor(Color.parseColor("#228822"));
					holder.ivConnection.setImageResource(device.connectionImageId());
					holder.ivConnection.setVisibility(View.VISIBLE);
				}
				else
				{
					// When not ready, the lock button and alarm label are hidden, and the status
					// text follows the same state mapping as the other type.
					holder.btLock.setVisibility(View.GONE);
					holder.tvAlarmState.setVisibility(View.GONE);
					switch (device.getState())
					{
						case Device.STATE_CONNECTED:
							holder.tvConnected.setText(getString(R.string.device_list_connected));
							holder.tvConnected.setTextColor(Color.parseColor("#888822"));
							break;
						case Device.STATE_CONNECTING:
							holder.tvConnected.setText(getString(R.string.device_list_connecting));
							holder.tvConnected.setTextColor(Color.parseColor("#888822"));
							break;
						case Device.STATE_DISCONNECTED:
							holder.tvConnected.setText(getString(R.string.device_list_disconnected));
							holder.tvConnected.setTextColor(Color.parseColor("#882222"));
							break;
						case Device.STATE_DISCONNECTING:
							holder.tvConnected.setText(getString(R.string.device_list_disconnecting));
							holder.tvConnected.setTextColor(Color.parseColor("#888822"));
							break;
						default:
							break;
					}
				}
			}

			return view;
		}
	}

	/**
	 * Host callbacks for the list. onChangeLock gets 1 or 2 from the lock button, and
	 * onStartRssiTimer and onCancelRssiTimer come in pairs from onResume and onPause.
	 */
	public interface DeviceListListener
	{
		void onNeedDevices();
		void onConnectToDevice(Device device);
		void onDisconnectToDevice(Device device);
		void onAuthorize(Device device, String password);
		void onChangeLock(Device device, int state);
		void onAlarmChanged(Device device);
		void onFindChanged(Device device);
		void onLightChanged(Device device);
		void onShowMap(Device device);
		void onShowRemoteView(Device device);
		void onDeviceSelected(Device device);
		void onStartRssiTimer();
		void onCancelRssiTimer();
	}
}
