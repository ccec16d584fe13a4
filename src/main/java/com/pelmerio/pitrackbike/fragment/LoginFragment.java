/*
 * Collects an email and password, hashes the password and sends both through ServerManager, which
 * answers through the LoginListener callbacks on this fragment. On success, the server's id and
 * key are saved with the email and hashed password as an Account, and the host activity is
 * finished. On failure, an alert shows the message id the server manager supplies. The host
 * activity must implement FragmentListener, which provides progress dialogs, alerts and the switch
 * to registration.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

/**
 * 
 * Fragment for user log in.
 * 
 */
public class LoginFragment extends Fragment implements View.OnClickListener, ServerManager.LoginListener {

	private static final String TAG = LoginFragment.class.getSimpleName();

	private EditText etEmail;
	private EditText etPassword;

	private FragmentListener fragmentListener;
	private ServerManager serverManager;
	private AccountManager accountManager;

	/**
	 * Kept from the login click so that onLoginSuccess builds the Account from the values actually
	 * sent, not from whatever the fields hold later.
	 */
	private String email;
	private String password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login_main, container, false);

		accountManager = new AccountManager(getActivity());
		serverManager = new ServerManager(this);

		etEmail = (EditText) view.findViewById(R.id.et_login_main_email);
		etPassword = (EditText) view.findViewById(R.id.et_login_main_password);

		Button btLogin = (Button) view.findViewById(R.id.bt_login_main_login);
		btLogin.setOnClickListener(this);

		Button btRegistration = (Button) view.findViewById(R.id.bt_login_main_registration);
		btRegistration.setOnClickListener(this);

		Button btForgotPw = (Button) view.findViewById(R.id.bt_login_main_forget_pw);
		btForgotPw.setOnClickListener(this);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement FragmentListener; every dialog
		// and navigation call depends on this reference.
		this.fragmentListener = (FragmentListener) activity;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_login_main_login) {
			email = this.etEmail.getText().toString();
			password = etPassword.getText().toString();
			// The digest from CryptoManager.sha1 replaces the typed text, so both the request and
			// the stored Account carry only the hash.
			password = CryptoManager.sha1(password);

			// Shown before the request and dismissed in both the success and failure callbacks.
			fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
			serverManager.loginAccount(email, password);

		} else if (v.getId() == R.id.bt_login_main_registration) {
			this.fragmentListener.showFragment(1);

		} else if (v.getId() == R.id.bt_login_main_forget_pw) {
			// forgot pw in browser
			String url = Config.getChangePwUrl();
			// Hands the URL to whichever app handles ACTION_VIEW for that URI.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}

	/**
	 * Email format check; currently accepts every input.
	 */
	private boolean isEmailValid() {
		return true;
	}

	/**
	 * Password format check; currently accepts every input.
	 */
	private boolean isPasswordValid() {
		return true;
	}

	@Override
	public void onLoginFailed(int messageId) {
		fragmentListener.dismissProgressDialog();
		fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
	}

	@Override
	public void onLoginSuccess(int id, String key) {
		fragmentListener.dismissProgressDialog();
		Account account = new Account(id, email, key, password);
		this.accountManager.saveAccount(account);
		// Closes the login screen only after the account has been saved.
		getActivity().finish();
	}
}
