/*
 * Collects an email and a repeated password, checks them locally and asks ServerManager to
 * register the account, showing a progress dialog meanwhile. All dialogs and the fragment switch
 * go through the host activity, cast to FragmentListener in onAttach. The server's answer arrives
 * through the two RegistrationListener methods, which close that progress dialog first.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.ServerManager;
import com.pelmerio.pitrackbike.utility.StringManager;

public class RegistrationFragment extends Fragment implements View.OnClickListener, ServerManager.RegistrationListener
{
	@SuppressWarnings("unused")
	private static final String TAG = RegistrationFragment.class.getSimpleName();

	// variables
	private FragmentListener fragmentListener;
	private ServerManager serverManager;
	//
	// edit texts
	private EditText etEmail, etPassword, etPasswordRepeat;
	//
	// variables
	private String email, password, passwordRepeat;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_login_registration, container, false);
		//
		serverManager = new ServerManager(this);
		//
		etEmail = (EditText) view.findViewById(R.id.et_login_reg_email);
		etPassword = (EditText) view.findViewById(R.id.et_login_reg_password);
		etPasswordRepeat = (EditText) view.findViewById(R.id.et_login_reg_password_repeat);
		//
		Button btRegister = (Button) view.findViewById(R.id.bt_login_reg_register);
		btRegister.setOnClickListener(this);
		//
		return view;
	}


	@Override
	public void onAttach(Activity activity)
	{
		// The cast below throws ClassCastException if the activity does not implement
		// FragmentListener. Android calls onAttach before onCreateView, so the field is set before
		// the button can be pressed.
		super.onAttach(activity);
		//
		fragmentListener = (FragmentListener) activity;
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.bt_login_reg_register:
			{
				try
				{
					// Hides the soft keyboard. getCurrentFocus can return null when no view has
					// focus, and the empty catch lets validation go on in that case.
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				catch (Exception e)
				{
				}
				//
				email = etEmail.getText().toString();
				password = etPassword.getText().toString();
				passwordRepeat = etPasswordRepeat.getText().toString();
				//
				if (!StringManager.isEmailValid(email))
					fragmentListener.showAlert(R.string.dialog_t_fail, R.string.login_reg_email_not_valid);
				else if (!StringManager.arePasswordsValid(password, passwordRepeat))
					fragmentListener.showAlert(R.string.dialog_t_fail, R.string.registration_pws_not_match);
				else
				{
					// Reached only when the email passes isEmailValid and both fields pass
					// arePasswordsValid. The email is checked first, so a click shows at most one
					// alert. The field is overwritten with CryptoManager.sha1's result, so
					// registerAccount never receives the typed text.
					password = CryptoManager.sha1(password);
					fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
					//
					serverManager.registerAccount(email, password);
				}
			}
			break;
		}
	}


	@Override
	public void onRegistrationFailed(int messageId)
	{
		fragmentListener.dismissProgressDialog();
		fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
	}


	@Override
	public void onRegistrationSuccess()
	{
		// The progress dialog opened in onClick is closed, then index 0 goes to showFragment
		// before the completion alert is raised.
		fragmentListener.dismissProgressDialog();
		//
		fragmentListener.showFragment(0);
		fragmentListener.showAlert(R.string.dialog_t_info, R.string.registration_complete);
	}
}
