/*
 * Shows the account settings and turns preference clicks into server requests to change the
 * password or email, delete the account or sign out. Each request opens a progress dialog through
 * the activity's FragmentListener and calls one ServerManager method, and the answer returns
 * through the listener methods at the bottom, which close that dialog. Edits are built on
 * newAccount, a copy of account. account is replaced and saved only in onUpdateAccountSuccess. A
 * successful delete or sign-out clears push, device and account data and starts LoginActivity.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.LoginActivity;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.PushNotificationManager;
import com.pelmerio.pitrackbike.utility.ServerManager;
import com.pelmerio.pitrackbike.utility.StringManager;

public class SettingsFragment extends PreferenceFragment implements ServerManager.DeleteAccountListener, ServerManager.SignOutAccountListener, ServerManager.UpdateAccountListener
{
	@SuppressWarnings("unused")
	private static final String TAG = SettingsFragment.class.getSimpleName();

	// variables
	private Account account;
	/**
	 * Holds the pending edit from the password dialog or the email preference until the server
	 * answers. A second edit made before then overwrites it.
	 */
	private Account newAccount;
	private AccountManager accountManager;
	private FragmentListener fragmentListener;
	private ServerManager serverManager;
	//
	// pref keys
	private static final String PREF_EMAIL = "pref_main_email";
	/**
	 * These keys must match those in R.xml.preferences_main for findPreference and the click
	 * switch to find the preferences.
	 */
	private static final String PREF_PASSWORD = "pref_main_password";
	private static final String PREF_SIGN_OUT = "pref_main_sign_out";
	private static final String PREF_DELETE_ACCOUNT = "pref_main_delete_account";
	private static final String PREF_EXPERT_MODE = "pref_main_expert_mode";


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//
		accountManager = new AccountManager(getActivity());
		account = accountManager.getAccount();
		//
		serverManager = new ServerManager();
		// One ServerManager serves all three request kinds, with this fragment as the listener for
		// each.
		serverManager.setDeleteAccountListener(this);
		serverManager.setSignOutAccountListener(this);
		serverManager.setUpdateAccountListener(this);
		//
		addPreferencesFromResource(R.xml.preferences_main);
		// Must follow addPreferencesFromResource, since findPreference finds nothing before the
		// XML is loaded and updateView would then skip both preferences without notice.
		updateView();
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		//
		fragmentListener = (FragmentListener) activity;
	}


	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Dispatches on the clicked preference's key. The email case does nothing because that
		// edit is handled by the change listener set in updateView. Every path still returns the
		// super call's result.
		switch (preference.getKey())
		{
			case PREF_DELETE_ACCOUNT:
			{
				showDeleteAccountDialog();
			}
			break;

			case PREF_PASSWORD:
			{
				showChangePasswordDialog();
			}
			break;

			case PREF_SIGN_OUT:
			{
				showSignOutDialog();
			}
			break;

			case PREF_EMAIL:
			{
			}
			break;
		}
		//
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}


	// shows a dialog for changing the password
	private void showChangePasswordDialog()
	{
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.settings_dialog_change_pw, null);
		//
		final EditText etOldPw = (EditText) dialogView.findViewById(R.id.et_settings_old_pw);
		final EditText etNewPw1 = (EditText) dialogView.findViewById(R.id.et_settings_new_pw1);
		final EditText etNewPw2 = (EditText) dialogView.findViewById(R.id.et_settings_new_pw2);
		//
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		//
		alertBuilder.setTitle(getString(R.string.settings_change_password)).setView(dialogView).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String oldPw = etOldPw.getText().toString();
				// The stored password is compared with CryptoManager.sha1 of the typed old
				// password, so the account holds the password in that form, the same form
				// registration sends.
				oldPw = CryptoManager.sha1(oldPw);
				String newPw1 = etNewPw1.getText().toString();
				String newPw2 = etNewPw2.getText().toString();
				//
				if (account.getPassword().equals(oldPw))
				{
					if (StringManager.arePasswordsValid(newPw1, newPw2))
					{
						// The new password is turned into the same form before it goes into a copy
						// of account. account itself stays unchanged until onUpdateAccountSuccess.
						newPw1 = CryptoManager.sha1(newPw1);
						//
						newAccount = new Account(account);
						newAccount.setPassword(newPw1);
						//
						fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
						//
						serverManager.updateAccount(newAccount);
					}
					else
						fragmentListener.showAlert(R.string.dialog_t_attention, R.string.settings_pws_not_match);
				}
				else
					fragmentListener.showAlert(R.string.dialog_t_attention, R.string.settings_old_pw_not_correct);
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		}).show();
	}


	// shows a dialog for deleting the account
	private void showDeleteAccountDialog()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_attention);
		// Because of setCancelable(false), back or an outside touch does not close the dialog.
		// Only Yes or No does, and No has no listener, so it just closes the dialog.
		alertBuilder.setMessage(R.string.settings_delete_account_q).setCancelable(false).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
				//
				serverManager.deleteAccount(account);
			}
		}).setNegativeButton(R.string.dialog_no, null);
		//
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}


	// shows a dialog for signing out
	private void showSignOutDialog()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_attention);
		alertBuilder.setMessage(R.string.settings_sign_out_q).setCancelable(false).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Reads the account from accountManager again rather than using the field, and
				// sends the push token from PushNotificationManager with it.
				fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
				//
				serverManager.signOutAccount(accountManager.getAccount(), new PushNotificationManager(getActivity()).getPushToken());
			}
		}).setNegativeButton(R.string.dialog_no, null);
		//
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}


	// updates the view
	private void updateView()
	{
		// Does nothing when no account is stored. The expert-mode checkbox is set up only inside
		// the email block, so it stays unbound if the email preference is missing. Calling this
		// again replaces both change listeners, because each setter keeps only one listener.
		if (account != null)
		{
			final EditTextPreference prefEmail = (EditTextPreference) findPreference(PREF_EMAIL);
			if (prefEmail != null)
			{
				prefEmail.setSummary(account.getEmail());
				prefEmail.setText(account.getEmail());
				//
				prefEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						// Reads the dialog's EditText rather than newValue. Returning true lets
						// the preference keep the new text at once, before the server answers.
						// Returning false for an invalid email leaves the preference unchanged.
						String newEmail = prefEmail.getEditText().getText().toString();
						//
						if (!StringManager.isEmailValid(newEmail))
						{
							fragmentListener.showAlert(R.string.dialog_t_fail, R.string.login_reg_email_not_valid);
							return false;
						}
						else
						{
							newAccount = new Account(account);
							newAccount.setEmail(newEmail);
							//
							fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
							//
							serverManager.updateAccount(newAccount);
							return true;
						}
					}
				});
				//
				final CheckBoxPreference prefExpertMode = (CheckBoxPreference) findPreference(PREF_EXPERT_MODE);
				if (prefExpertMode != null)
				{
					prefExpertMode.setChecked(accountManager.isExpert());
					prefExpertMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue)
						{
							// The checkbox state is stored only locally through accountManager,
							// and no server request is made for it.
							boolean isExpert = (Boolean) newValue;
							accountManager.setExpert(isExpert);
							return true;
						}
					});
				}
			}
		}
	}


	@Override
	public void onDeleteAccountFailed(int messageId)
	{
		fragmentListener.dismissProgressDialog();
		fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
	}


	@Override
	public void onDeleteAccountSuccess()
	{
		// Clears push, account and device data, moves the host to fragment 0 and starts
		// LoginActivity. Unlike sign-out, it calls deleteAllData rather than signOut on
		// accountManager.
		fragmentListener.dismissProgressDialog();
		//
		PushNotificationManager pnm = new PushNotificationManager(getActivity());
		pnm.deleteStoredData();
		//
		accountManager.deleteAllData();
		//
		DeviceManager deviceManager = new DeviceManager(getActivity());
		deviceManager.deleteAllData();
		//
		fragmentListener.showFragment(0);
		//
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}


	@Override
	public void onSignOutAccountFailed(int messageId)
	{
		fragmentListener.dismissProgressDialog();
		fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
	}


	@Override
	public void onSignOutSuccess()
	{
		fragmentListener.dismissProgressDialog();
		//
		PushNotificationManager pnm = new PushNotificationManager(getActivity());
		pnm.deleteStoredData();
		//
		accountManager.signOut();
		//
		DeviceManager deviceManager = new DeviceManager(getActivity());
		deviceManager.deleteAllData();
		//
		fragmentListener.showFragment(0);
		//
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}


	@Override
	public void onUpdateAccountFailed(int messageId)
	{
		fragmentListener.dismissProgressDialog();
		// The email preference shows the account's email again.
		updateView();
		fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
	}


	@Override
	public void onUpdateAccountSuccess()
	{
		fragmentListener.dismissProgressDialog();
		//
		account = newAccount;
		accountManager.saveAccount(account);
		updateView();
		//
		fragmentListener.showAlert(R.string.dialog_t_info, R.string.settings_update_account_success);
	}
}
