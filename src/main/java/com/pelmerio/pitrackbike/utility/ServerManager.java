/*
 * Sends the app's account, device and position requests to a fixed set of server scripts and
 * reports each outcome to a listener kept for that kind of request. Each public request method
 * builds form fields plus an HMAC-SHA256 hash of selected fields, wraps them in a RequestItem
 * tagged with an operation id, and starts a new HttpRequestTask. The task posts the form in the
 * background, parses the reply body as a JSON object into a ResponseItem, and then, on the main
 * thread, routes it by id to a matching ...Finished method. Those methods map the server's
 * response_code to a success callback or to a string resource id passed to the failure callback.
 * Listeners live in fields set by a constructor or a setter, and they are called without null
 * checks, so an operation's listener must be set before its response is delivered.
 */
package com.pelmerio.pitrackbike.utility;

import android.os.AsyncTask;
import android.util.Log;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {
	
	/**
	 * Used only by the log line for unhandled ids in onPostExecute.
	 */
	private static final String TAG = ServerManager.class.getSimpleName();
	
	/**
	 * Each endpoint is the Config base string with a script name appended directly, so the base
	 * must already end with a path separator for the joined URLs to be valid.
	 */
	private static final String URL_BASE							= Config.getServerUrl();
	private static final String URL_ACCOUNT_DELETE					= URL_BASE + "account_delete.php";
	private static final String URL_ACCOUNT_LOGIN					= URL_BASE + "account_login.php";
	private static final String URL_ACCOUNT_REGISTRATION			= URL_BASE + "account_registration.php";
	private static final String URL_ACCOUNT_SIGN_OUT				= URL_BASE + "account_sign_out.php";
	private static final String URL_ACCOUNT_UPDATE					= URL_BASE + "account_update.php";
	private static final String URL_APP_START						= URL_BASE + "app_start.php";
	private static final String URL_DEVICE_ADD						= URL_BASE + "device_add.php";
	private static final String URL_DEVICE_REMOVE					= URL_BASE + "device_remove.php";
	private static final String URL_DEVICE_UPDATE					= URL_BASE + "device_update.php";
	private static final String URL_GET_POSITIONS					= URL_BASE + "device_get_positions3.php";
	private static final String URL_GET_REMOTE					    = URL_BASE + "device_get_remote.php";
	private static final String URL_PUSH_REGISTRATION				= URL_BASE + "push_registration.php";
	private static final String URL_SET_REMOTE						= URL_BASE + "device_set_remote.php";
	private static final String URL_UPDATE_DEVICE_CONFIG			= URL_BASE + "device_set_configuration.php";
	
	/**
	 * Keys the login and registration hashes, which are built before any account key exists; every
	 * other request keys its hash with the account key that login returns.
	 */
	private static final String LOGIN_SECRET = "LOGIN_SECRET_PLACEHOLDER";
	
	/**
	 * Form field names written into the POST body; setRemote and updateDeviceConfiguration use the
	 * last five.
	 */
	private static final String REQ_ACCOUNT_ID 		= "account_id";
	private static final String REQ_DEVICE_ADDRESS 	= "device_address";
	private static final String REQ_DEVICE_NAME 	= "device_name";
	private static final String REQ_EMAIL 			= "email";
	private static final String REQ_HASH 			= "hash";
	private static final String REQ_IS_PELMERIO		= "is_pelmerio";
	private static final String REQ_PASSWORD 		= "password";
	private static final String REQ_POSITION_ID 	= "position_id";
	private static final String REQ_PUSH_TOKEN		= "push_token";
	private static final String REQ_REGISTRATION_ID	= "registration_id";
	private static final String REQ_VERSION			= "version";
	private static final String REQ_DEVICE_MOTION_S = "motion_sensitivity";
    private static final String REQ_DEVICE_LIGHT    = "light";
    private static final String REQ_DEVICE_ALARM    = "alarm";
    private static final String REQ_DEVICE_FIND     = "find";
    private static final String REQ_DEVICE_ICCID    = "sim_iccid";

	/**
	 * Each RequestItem carries one of these ids and its ResponseItem copies it, so onPostExecute
	 * can pick the handler; they must stay distinct, and -1 (used by postTestData) matches none of
	 * them.
	 */
	private static final int ID_ACCOUNT_DELETE 			= 0;
	private static final int ID_ACCOUNT_LOGIN 			= 1;
	private static final int ID_ACCOUNT_REGISTRATION 	= 2;
	private static final int ID_ACCOUNT_UPDATE 			= 3;
	private static final int ID_DEVICE_ADD 				= 4;
	private static final int ID_DEVICE_REMOVE 			= 5;
	private static final int ID_DEVICE_UPDATE 			= 6;
	private static final int ID_GET_POSITIONS 			= 7;
	private static final int ID_UPDATE_DEVICE_CONFIG    = 8;
	private static final int ID_PUSH_REGISTRATION 		= 9;
	private static final int ID_APP_START 				= 10;
	private static final int ID_GET_REMOTE				= 11;
	private static final int ID_SET_REMOTE				= 12;
	private static final int ID_ACCOUNT_SIGN_OUT		= 13;
	
	/**
	 * Values of response_code in the reply. Each ...Finished method handles only its own subset
	 * and maps any other value to server_unexpected_rc.
	 */
	private static final int RC_SUCCESS							= 0;
	private static final int RC_AUTHENTICATION_ERROR			= 1;
	private static final int RC_DATABASE_ERROR					= 2;
	private static final int RC_ACCOUNT_NOT_FOUND				= 3;
	private static final int RC_ACCOUNT_NOT_ACTIVE				= 4;
	private static final int RC_EMAIL_EXISTS					= 5;
	private static final int RC_DEVICE_ADDRESS_EXISTS			= 6;
	private static final int RC_DEVICE_EXISTS_IN_ACCOUNT			= 7;
	private static final int RC_DEVICE_NOT_FOUND                = 8;
	
	private static final String RES_CODE = "response_code";
	
	/**
	 * Field names read from the reply JSON; RES_ALARM_TIME and RES_IS_ALARM_T are read only when
	 * both are present.
	 */
	private static final String RES_POSITIONS = "positions";
	
	private static final String RES_DEVICE 				= "device";
	private static final String RES_DEVICES 			= "devices";
	private static final String RES_DEVICE_NAME 		= "device_name";

	private static final String RES_ACCOUNT_ID 			= "account_id";
	private static final String RES_ACCOUNT_KEY 		= "account_key";
	private static final String RES_ALARM_TIME          = "alarm_time";
    private static final String RES_IS_ALARM_T          = "is_alarm_triggered";
	
	/**
	 * One listener per operation. onPostExecute and the ...Finished methods call these directly,
	 * so the field for an operation must be non-null by the time that operation's response
	 * arrives.
	 */
	private GetRemoteListener listenerGetRemote;
	private SetRemoteListener listenerSetRemote;
	private UpdateDeviceListener listenerUpdateDevice;
    private SignOutAccountListener signOutAccountListener;
	
	private DeleteAccountListener listenerDeleteAccount;
	private RemoveDeviceListener listenerRemoveDevice;
	private UpdateAccountListener listenerUpdateAccount;
	
	private LoginListener listenerLogin;
	private RegistrationListener listenerRegistration;
	private PushRegistrationListener listenerPushRegistration;
	
	private AppStartListener listenerAppStart;
	private AddDeviceListener listenerAddDevice;	
	private GetPositionsListener listenerGetPositions;
	
	
	/**
	 * The setters let one instance report more than the single operation its constructor bound;
	 * login, registration, push registration, app start, add device and get positions have no
	 * setter and can only be bound by a constructor.
	 */
	public void setDeleteAccountListener(DeleteAccountListener listener) {
		this.listenerDeleteAccount = listener;
	}
	
	public void setRemoveDeviceListener(RemoveDeviceListener listener) {
		this.listenerRemoveDevice = listener;
	}
	
	public void setUpdateAccountListener(UpdateAccountListener listener) {
		this.listenerUpdateAccount = listener;
	}
	
	public void setUpdateDeviceListener(UpdateDeviceListener listener) {
		this.listenerUpdateDevice = listener;
	}	
	public void setGetRemoteListener(GetRemoteListener listener) {
        this.listenerGetRemote = listener;
    }
    public void setSetRemoteListener(SetRemoteListener listener) {
        this.listenerSetRemote = listener;
    }	
    public void setSignOutAccountListener(SignOutAccountListener signOutAccountListener) {
        this.signOutAccountListener = signOutAccountListener;
    }
	
	/**
	 * Leaves every listener null, so only operations whose listeners are later given through the
	 * setters can report back.
	 */
	public ServerManager() {
		
	}
	
	/**
	 * Each one-argument constructor binds exactly one operation's listener and leaves the rest
	 * null.
	 */
	public ServerManager(AddDeviceListener listener) {
		this.listenerAddDevice = listener;
	}
	
	public ServerManager(AppStartListener listener) {
		this.listenerAppStart = listener;
	}
	
	public ServerManager(DeleteAccountListener listener) {
		this.listenerDeleteAccount = listener;
	}
		
	public ServerManager(GetPositionsListener listener) {
		this.listenerGetPositions = listener;
	}	
	
	public ServerManager(LoginListener listener) {
		this.listenerLogin = listener;
	}
	
	public ServerManager(PushRegistrationListener listener) {
		this.listenerPushRegistration = listener;
	}
	
	public ServerManager(RegistrationListener listener) {
		this.listenerRegistration = listener;
	}
	
	public ServerManager(RemoveDeviceListener listener) {
		this.listenerRemoveDevice = listener;
	}
	
	public ServerManager(UpdateAccountListener listener) {
		this.listenerUpdateAccount = listener;
	}	
	
	/**
	 * The hash input is the account id alone in decimal, keyed with the account key; for account
	 * 42 the HMAC is taken over "42".
	 */
	public void appStart(Account account) {	
		List<NameValuePair>	params = new ArrayList<NameValuePair>(2);
		
		String accountIdString = String.valueOf(account.getId());
		String accountKey = account.getKey();
		
		String hash = CryptoManager.hmac_sha256(accountIdString, accountKey);
		
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		
		// The id, not the URL, decides which handler onPostExecute runs for the reply.
		RequestItem request = new RequestItem();
		request.id = ID_APP_START;
		request.url = URL_APP_START;
		request.params = params;
	
		// Every call starts a fresh task, since an AsyncTask instance can be executed only once;
		// the method returns at once and the result comes later through the listener.
		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}
	
	public void deleteAccount(Account account) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(3);
		
		String accountIdString = String.valueOf(account.getId());
		String accountEmail = account.getEmail();
		String accountKey = account.getKey();
		
		String hash = CryptoManager.hmac_sha256(accountIdString + accountEmail, accountKey);
				
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_EMAIL, accountEmail));
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		
		RequestItem request = new RequestItem();
		request.id = ID_ACCOUNT_DELETE;
		request.url = URL_ACCOUNT_DELETE;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}	
	
	/**
	 * The hash covers email followed by password and is keyed with LOGIN_SECRET; the password
	 * itself is also sent as its own field.
	 */
	public void loginAccount(String email, String password) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(3);
		
		String hash = CryptoManager.hmac_sha256(email + password, LOGIN_SECRET);
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_EMAIL, email));
		params.add(new BasicNameValuePair(REQ_PASSWORD, password));
		
		RequestItem request = new RequestItem();
		request.id = ID_ACCOUNT_LOGIN;
		request.url = URL_ACCOUNT_LOGIN;
		request.params = params;
		
		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}	
	
	/**
	 * Builds the same hash as loginAccount; only the URL, the id and the extra flag field differ.
	 */
	public void registerAccount(String email, String password){
		List<NameValuePair>	params = new ArrayList<NameValuePair>(4);
		
		String hash = CryptoManager.hmac_sha256(email + password, LOGIN_SECRET);
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_EMAIL, email));
		params.add(new BasicNameValuePair(REQ_PASSWORD, password));
		// is_pelmerio is always "0" from this method and is not part of the hash.
		params.add(new BasicNameValuePair(REQ_IS_PELMERIO, "0"));
		
		RequestItem request = new RequestItem();
		request.id = ID_ACCOUNT_REGISTRATION;
		request.url = URL_ACCOUNT_REGISTRATION;
		request.params = params;
		
		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}
	
	/**
	 * The hash input is account id followed by the push token; string concatenation turns a null
	 * token into the text "null" inside the hash.
	 */
	public void signOutAccount(Account account, String pushToken) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);

        String accountId = String.valueOf(account.getId());
        String accountKey = account.getKey();

        String hash = CryptoManager.hmac_sha256(accountId + pushToken, accountKey);

        params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountId));
        params.add(new BasicNameValuePair(REQ_PUSH_TOKEN, pushToken));
        params.add(new BasicNameValuePair(REQ_HASH, hash));

        RequestItem request = new RequestItem();
        request.id = ID_ACCOUNT_SIGN_OUT;
        request.url = URL_ACCOUNT_SIGN_OUT;
        request.params = params;

        HttpRequestTask httpRequest = new HttpRequestTask();
        httpRequest.execute(request);
    }	
	
	/**
	 * Email and password are taken from the Account object, so the caller sets the new values on
	 * it first; the hash over id, email and password is keyed with the account's current key.
	 */
	public void updateAccount(Account account) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(4);
		
		String accountIdString = String.valueOf(account.getId());
		String accountEmail = account.getEmail();
		String accountPassword = account.getPassword();
		
		String hash = CryptoManager.hmac_sha256(accountIdString + accountEmail + accountPassword, account.getKey());
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_EMAIL, accountEmail));
		params.add(new BasicNameValuePair(REQ_PASSWORD, accountPassword));
		
		RequestItem request = new RequestItem();
		request.id = ID_ACCOUNT_UPDATE;
		request.url = URL_ACCOUNT_UPDATE;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}
	
	/**
	 * The hash covers id, registration id and version in that order, keyed with the account key;
	 * String.valueOf turns a null registrationId into the text "null", which then goes into both
	 * the hash and the field.
	 */
	public void registerForPushNotification(Account account, String registrationId, int versionCode) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(4);
		
		String accountIdString = String.valueOf(account.getId());
		String registrationIdString = String.valueOf(registrationId);
		// The version code is sent in decimal, so 12 becomes "12".
		String versionString = String.valueOf(versionCode);
		
		String hash = CryptoManager.hmac_sha256(accountIdString + registrationIdString + versionString, account.getKey());
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_REGISTRATION_ID, registrationIdString));
		params.add(new BasicNameValuePair(REQ_VERSION, versionString));
		
		RequestItem request = new RequestItem();
		request.id = ID_PUSH_REGISTRATION;
		request.url = URL_PUSH_REGISTRATION;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}	

	/**
	 * The device address is turned into a string by StringManager.macToLongToString before it is
	 * hashed and sent, and every device request does the same so the same device always yields the
	 * same address string.
	 */
	public void addDevice(Account account, Device device) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>();
		
		String accountIdString = String.valueOf(account.getId());		
		String deviceAddressString = StringManager.macToLongToString(device.getAddress());
		
		String hash = CryptoManager.hmac_sha256(accountIdString + deviceAddressString, account.getKey());
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_DEVICE_ADDRESS, deviceAddressString));
		
		
        // The SIM ICCID is sent only when the device has one and is never part of the hash.
        if (device.getSimICCID() != null) {
            params.add(new BasicNameValuePair(REQ_DEVICE_ICCID, device.getSimICCID()));
        }
		
		RequestItem request = new RequestItem();
		request.id = ID_DEVICE_ADD;
		request.url = URL_DEVICE_ADD;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}
	
	
	/**
	 * latestId goes out as position_id and is the last part of the hash input; for account 42,
	 * address string "1234" and latestId 100 the HMAC covers "421234100".
	 */
	public void getPositions(Account account, Device device, long latestId) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(4);
		
		String accountIdString = String.valueOf(account.getId());
		String deviceAddressString = StringManager.macToLongToString(device.getAddress());
		String latestIdString = String.valueOf(latestId);
		
		String hash = CryptoManager.hmac_sha256(accountIdString + deviceAddressString + latestIdString, account.getKey());
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_DEVICE_ADDRESS, deviceAddressString));
		params.add(new BasicNameValuePair(REQ_POSITION_ID, latestIdString));
		
		RequestItem request = new RequestItem();
		request.id = ID_GET_POSITIONS;
		request.url = URL_GET_POSITIONS;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}	
	
	/**
	 * The hash input is account id followed by the device address string, keyed with the account
	 * key.
	 */
	public void getRemote(Account account, Device device) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(3);
		
		String accountIdString = String.valueOf(account.getId());
		String deviceAddressString = StringManager.macToLongToString(device.getAddress());
		
		String hash = CryptoManager.hmac_sha256(accountIdString + deviceAddressString, account.getKey());
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_DEVICE_ADDRESS, deviceAddressString));
		
		RequestItem request = new RequestItem();
		request.id = ID_GET_REMOTE;
		request.url = URL_GET_REMOTE;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}	
	
	/**
	 * Builds the same hash and fields as getRemote; only the id and URL differ, and the reply is
	 * routed to removeDeviceFinished.
	 */
	public void removeDevice(Account account, Device device) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(3);
		
		String accountIdString = String.valueOf(account.getId());
		String deviceAddressString = StringManager.macToLongToString(device.getAddress());
		
		String hash = CryptoManager.hmac_sha256(accountIdString + deviceAddressString, account.getKey());
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_DEVICE_ADDRESS, deviceAddressString));
		
		RequestItem request = new RequestItem();
		request.id = ID_DEVICE_REMOVE;
		request.url = URL_DEVICE_REMOVE;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}	
	
    /**
     * Each boolean flag is sent as "1" or "0". The hash runs id, address, alarm, find, light,
     * sensitivity; for account 42, address "1234", alarm on, find off, light on and sensitivity 3
     * it covers "4212341013".
     */
    public void setRemote(Account account, Device device) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(7);

        String accountId = String.valueOf(account.getId());
        String deviceAddress = StringManager.macToLongToString(device.getAddress());
        String deviceAlarm;
        if (device.isAlarmActive()) {
        	deviceAlarm = "1";
        } else {
        	deviceAlarm = "0";
        }
        String deviceFind;
        if (device.isFindActive()) {
        	deviceFind = "1";
        } else {
        	deviceFind = "0";
        }
        String deviceLight;
        if (device.isLightActive()) {
        	deviceLight = "1";
        } else {
        	deviceLight = "0";
        }
        // The motion sensitivity is sent in its String.valueOf form and is the last part of the
        // hash input.
        String deviceMotionSens = String.valueOf(device.getMotionSensivity());

        String hash = CryptoManager.hmac_sha256(accountId + deviceAddress + deviceAlarm + deviceFind + deviceLight + deviceMotionSens, account.getKey());

        params.add(new BasicNameValuePair(REQ_HASH, hash));
        params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountId));
        params.add(new BasicNameValuePair(REQ_DEVICE_ADDRESS, deviceAddress));
        params.add(new BasicNameValuePair(REQ_DEVICE_ALARM, deviceAlarm));
        params.add(new BasicNameValuePair(REQ_DEVICE_FIND, deviceFind));
        params.add(new BasicNameValuePair(REQ_DEVICE_LIGHT, deviceLight));
        params.add(new BasicNameValuePair(REQ_DEVICE_MOTION_S, deviceMotionSens));

        RequestItem request = new RequestItem();
        request.id = ID_SET_REMOTE;
        request.url = URL_SET_REMOTE;
        request.params = params;

        HttpRequestTask httpRequest = new HttpRequestTask();
        httpRequest.execute(request);
    }       
	
	/**
	 * The hash covers only account id and device address; the new name is sent as a field but is
	 * not part of the hash.
	 */
	public void updateDevice(Account account, Device device) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(4);
		
		String accountIdString = String.valueOf(account.getId());		
		String deviceAddressString = StringManager.macToLongToString(device.getAddress());
		String deviceName = device.getName();
		
		String hash = CryptoManager.hmac_sha256(accountIdString + deviceAddressString, account.getKey());
		
		params.add(new BasicNameValuePair(REQ_HASH, hash));
		params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
		params.add(new BasicNameValuePair(REQ_DEVICE_ADDRESS, deviceAddressString));		
		params.add(new BasicNameValuePair(REQ_DEVICE_NAME, deviceName));
		
		RequestItem request = new RequestItem();
		request.id = ID_DEVICE_UPDATE;
		request.url = URL_DEVICE_UPDATE;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}	
	
	/**
	 * Builds exactly the same flags, fields and hash as setRemote but posts to the configuration
	 * script under its own id.
	 */
	public void updateDeviceConfiguration(Account account, Device device) {
		List<NameValuePair>	params = new ArrayList<NameValuePair>(7);
		
		String accountIdString = String.valueOf(account.getId());		
		String deviceAddressString = StringManager.macToLongToString(device.getAddress());
        String deviceAlarm;
        if (device.isAlarmActive()) {
        	deviceAlarm = "1";
        } else {
        	deviceAlarm = "0";
        }
        String deviceFind;
        if (device.isFindActive()) {
        	deviceFind = "1";
        } else {
        	deviceFind = "0";
        }
        String deviceLight;
        if (device.isLightActive()) {
        	deviceLight = "1";
        } else {
        	deviceLight = "0";
        }
        String deviceMotionSens = String.valueOf(device.getMotionSensivity());
		
        String hash = CryptoManager.hmac_sha256(accountIdString + deviceAddressString + deviceAlarm + deviceFind + deviceLight + deviceMotionSens, account.getKey());

        params.add(new BasicNameValuePair(REQ_HASH, hash));
        params.add(new BasicNameValuePair(REQ_ACCOUNT_ID, accountIdString));
        params.add(new BasicNameValuePair(REQ_DEVICE_ADDRESS, deviceAddressString));
        params.add(new BasicNameValuePair(REQ_DEVICE_ALARM, deviceAlarm));
        params.add(new BasicNameValuePair(REQ_DEVICE_FIND, deviceFind));
        params.add(new BasicNameValuePair(REQ_DEVICE_LIGHT, deviceLight));
        params.add(new BasicNameValuePair(REQ_DEVICE_MOTION_S, deviceMotionSens));

		
		RequestItem request = new RequestItem();
		request.id = ID_UPDATE_DEVICE_CONFIG;
		request.url = URL_UPDATE_DEVICE_CONFIG;
		request.params = params;

		HttpRequestTask httpRequest = new HttpRequestTask();
		httpRequest.execute(request);
	}	

	/**
	 * On success builds one Device per element of the devices array, in the order the server sends
	 * them; a missing array or element raises JSONException and is reported as a parse error.
	 */
	private void appStartFinished(ResponseItem response) {
		// -1 means nothing to report as a failure; any branch that stores a resource id here
		// triggers the failure callback after the try block, while the success branch has already
		// called the listener.
		int messageId = -1;
		
		try {
			int rc = response.json.getInt(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				JSONArray devices = response.json.getJSONArray(RES_DEVICES);
				ArrayList<Device> devicesToReturn = new ArrayList<Device>(devices.length());
				for(int i = 0; i < devices.length(); i++) {
					Device d = new Device(devices.getJSONObject(i));
					devicesToReturn.add(d);
				}
				this.listenerAppStart.onAppStartSuccess(devicesToReturn);
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		// The success callback runs inside the switch, so this guard keeps a success from also
		// being reported as a failure.
		if(messageId != -1) {
			this.listenerAppStart.onAppStartFailed(messageId);
		}			
	}	
	
	/**
	 * Success carries no data; authentication, database and unknown codes each map to their own
	 * message.
	 */
	private void deleteAccountFinished(ResponseItem response) {		
		int messageId = -1;
		
		try {
			int rc = response.json.getInt(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				this.listenerDeleteAccount.onDeleteAccountSuccess();
				break;	
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerDeleteAccount.onDeleteAccountFailed(messageId);
		}				
	}
	
	/**
	 * On success reads account_id and account_key; getInt also accepts a numeric string, and if
	 * either field is missing the JSONException fires before onLoginSuccess, so only the failure
	 * callback runs.
	 */
	private void loginAccountFinished(ResponseItem response) {
		int messageId = -1;
		
		try {
			int rc = response.json.getInt(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				int id = response.json.getInt(RES_ACCOUNT_ID);
				String key = response.json.getString(RES_ACCOUNT_KEY);
				this.listenerLogin.onLoginSuccess(id, key);
				break;
			// The two login-specific codes get their own messages ahead of the generic ones.
			case RC_ACCOUNT_NOT_ACTIVE:
				messageId = R.string.login_account_not_active;
				break;	
			case RC_ACCOUNT_NOT_FOUND:
				messageId = R.string.login_data_not_correct;
				break;		
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;					
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerLogin.onLoginFailed(messageId);
		}		
	}
	
	/**
	 * The code is read with a cast rather than getInt, so here response_code must arrive as a JSON
	 * integer; any other type raises ClassCastException, which the JSONException catch does not
	 * cover.
	 */
	private void registerAccountFinished(ResponseItem response) {
		int messageId = -1;
		
		try {
			int rc = (Integer) response.json.get(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				this.listenerRegistration.onRegistrationSuccess();
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
			// Only registration handles RC_EMAIL_EXISTS; any other method would report it as an
			// unexpected code.
			case RC_EMAIL_EXISTS:
				messageId = R.string.registration_email_exists;
				break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerRegistration.onRegistrationFailed(messageId);
		}
	}
 
    /**
     * Same mapping as the other account handlers; success carries no data.
     */
    private void signOutAccountFinished(ResponseItem response) {
        int messageId = -1;

        try {
            int rc = (Integer) response.json.get(RES_CODE);
            switch (rc) {
                case RC_SUCCESS:
                    signOutAccountListener.onSignOutSuccess();
                    break;
                case RC_AUTHENTICATION_ERROR:
                    messageId = R.string.server_auth_error;
                    break;
                case RC_DATABASE_ERROR:
                    messageId = R.string.server_database_error;
                    break;
                default:
                    messageId = R.string.server_unexpected_rc;
                    break;
            }
        } catch (JSONException e) {
            messageId = R.string.server_json_parse_error;
        }

        if (messageId != -1) {
            this.signOutAccountListener.onSignOutAccountFailed(messageId);
        }
    }	
	
	/**
	 * Success carries no data; the caller already holds the new email and password on its Account
	 * object.
	 */
	private void updateAccountFinished(ResponseItem response) {
		int messageId = -1;	
		
		try {
			int rc = (Integer) response.json.get(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				this.listenerUpdateAccount.onUpdateAccountSuccess();
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerUpdateAccount.onUpdateAccountFailed(messageId);
		}
	}
	
	/**
	 * Same mapping as the other account handlers; success carries no data.
	 */
	private void registerForPushNotificationFinished(ResponseItem response) {
		int messageId = -1;
		
		try {
			int rc = (Integer) response.json.get(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				this.listenerPushRegistration.onPushRegistrationSuccess();
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;	
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;		
			default:
				messageId = R.string.server_unexpected_rc;
				break;						
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerPushRegistration.onPushRegistrationFailed(messageId);
		}			
	}
	
	/**
	 * On success passes the device name from the reply. Only RC_DEVICE_EXISTS_IN_ACCOUNT has its
	 * own message; RC_DEVICE_ADDRESS_EXISTS is not listed and falls to the default unexpected-code
	 * message.
	 */
	private void addDeviceFinished(ResponseItem response) {
		int messageId = -1;
		
		try {
			int rc = (Integer) response.json.get(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				String name = response.json.getString(RES_DEVICE_NAME);
				this.listenerAddDevice.onAddDeviceSuccess(name);
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
			case RC_DEVICE_EXISTS_IN_ACCOUNT:
				messageId = R.string.device_scan_device_in_other_account;
				break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerAddDevice.onAddDeviceFailed(messageId);
		}			
	}	
			
	
	/**
	 * On success builds one Position per array element in server order, then adds the alarm
	 * fields, and hands all three to the listener in one call.
	 */
	private void getPositionsFinished(ResponseItem response) {
		int messageId = -1;		
		
		try {
			int rc = (Integer) response.json.get(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				JSONArray positions = response.json.getJSONArray(RES_POSITIONS);
				ArrayList<Position> positionsToReturn = new ArrayList<Position>(positions.length());
				for(int i = 0; i < positions.length(); i++) {
					Position p = new Position(positions.getJSONObject(i));
					positionsToReturn.add(p);
				}
				// These defaults stay when either alarm field is missing, so a reply with only one
				// of them reports time 0 and not triggered.
				long alarmTime = 0;
				boolean isAlarmTriggered = false;
				if (response.json.has(RES_ALARM_TIME) && response.json.has(RES_IS_ALARM_T)) {
                    alarmTime = response.json.getLong(RES_ALARM_TIME);
                    // The triggered flag is true only when the field's string form is exactly "1".
                    isAlarmTriggered = response.json.getString(RES_IS_ALARM_T).equals("1");
				}
				this.listenerGetPositions.onGetPositionsSuccess(positionsToReturn, alarmTime, isAlarmTriggered);
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerGetPositions.onGetPositionsFailed(messageId);
		}			
	}
	
	/**
	 * On success wraps the reply's device object in a new Device. RC_DEVICE_NOT_FOUND leaves
	 * messageId at -1 and calls nothing, so that case reaches neither callback.
	 */
	private void getRemoteFinished(ResponseItem response) {
        int messageId = -1;    
        
        try {
            int rc = (Integer) response.json.get(RES_CODE);
            switch(rc) {
            case RC_SUCCESS:
                Device device = new Device(response.json.getJSONObject(RES_DEVICE));
    			this.listenerGetRemote.onGetRemoteSuccess(device);
                break;
            case RC_AUTHENTICATION_ERROR:
                messageId = R.string.server_auth_error;
                break;
            case RC_DATABASE_ERROR:
                messageId = R.string.server_database_error;
                break;
            case RC_DEVICE_NOT_FOUND:
            	break;
            default:
                messageId = R.string.server_unexpected_rc;
                break;
            }            
        } catch (JSONException e) {
            messageId = R.string.server_json_parse_error;
        }
        
        if(messageId != -1) {
        	this.listenerGetRemote.onGetRemoteFailed(messageId);
        }            
    }
	
	/**
	 * Same mapping as getRemoteFinished: RC_DEVICE_NOT_FOUND ends with neither the success nor the
	 * failure callback.
	 */
	private void setRemoteFinished(ResponseItem response) {
        int messageId = -1;    
        
        try {
            int rc = (Integer) response.json.get(RES_CODE);
            switch(rc) {
            case RC_SUCCESS:
    			this.listenerSetRemote.onSetRemoteSuccess();
                break;
            case RC_AUTHENTICATION_ERROR:
                messageId = R.string.server_auth_error;
                break;
            case RC_DATABASE_ERROR:
                messageId = R.string.server_database_error;
                break;
            case RC_DEVICE_NOT_FOUND:
            	break;
            default:
                messageId = R.string.server_unexpected_rc;
                break;
            }            
        } catch (JSONException e) {
            messageId = R.string.server_json_parse_error;
        }
        
        if(messageId != -1) {
        	this.listenerSetRemote.onSetRemoteFailed(messageId);
        }            
    }	
	
	
	/**
	 * RC_DEVICE_NOT_FOUND is reported as success, so removing a device the server no longer has
	 * gives the same result as removing it now.
	 */
	private void removeDeviceFinished(ResponseItem response) {		
		int messageId = -1;
		
		try {
			int rc = (Integer) response.json.get(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				this.listenerRemoveDevice.onRemoveDeviceSuccess();
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
			case RC_DEVICE_NOT_FOUND:
				this.listenerRemoveDevice.onRemoveDeviceSuccess();
				break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerRemoveDevice.onRemoveDeviceFailed(messageId);
		}			
	}		
		
	
	/**
	 * Success carries no data; the caller already holds the new name on its Device.
	 */
	private void updateDeviceFinished(ResponseItem response) {		
		int messageId = -1;
		
		try {
			int rc = (Integer) response.json.get(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				this.listenerUpdateDevice.onUpdateDeviceSuccess();
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
			messageId = R.string.server_json_parse_error;
		}
		
		if(messageId != -1) {
			this.listenerUpdateDevice.onUpdateDeviceFailed(messageId);
		}			
	}
	
	private void updateDeviceConfigurationFinished(ResponseItem response) {		
		int messageId = R.string.server_json_parse_error;
		
		try {
			int rc = (Integer) response.json.get(RES_CODE);
			switch(rc) {
			case RC_SUCCESS:
				break;
			case RC_AUTHENTICATION_ERROR:
				messageId = R.string.server_auth_error;
				break;
			case RC_DATABASE_ERROR:
				messageId = R.string.server_database_error;
				break;
            case RC_DEVICE_NOT_FOUND:
            	break;
			default:
				messageId = R.string.server_unexpected_rc;
				break;
			}			
		} catch (JSONException e) {
		}
	}	
	
	/**
	 * doInBackground runs on a worker thread and does all network and parsing work; onPostExecute
	 * runs on the main thread, so every listener callback is delivered there.
	 */
	private class HttpRequestTask extends AsyncTask<RequestItem, Void, ResponseItem> {
		
		@Override
		protected ResponseItem doInBackground(RequestItem... params) {
			// Only the first item is used; every caller passes exactly one.
			RequestItem request = params[0];
			
			DefaultHttpClient httpClient;
			try{
				// load(null, null) initializes an empty store, which KeyStore requires before the
				// store can be handed on; the factory's sockets come from its own SSLContext.
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);	        
				// The factory's layered createSocket reads this verifier back through
				// getHostnameVerifier to check the host name against the server certificate.
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				HttpParams httpParams = new BasicHttpParams();
				// Uses HTTP/1.1, and UTF-8 as the content charset.
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
				// The URL's scheme picks the socket factory: http uses plain sockets on port 80,
				// https uses the custom factory on port 443.
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));
				// A thread-safe connection manager is built for every request, since each task
				// creates its own client.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
				httpClient = new DefaultHttpClient(ccm, httpParams);
			} catch(Exception e){
				httpClient = new DefaultHttpClient();
			}
			
			HttpPost httppost = new HttpPost(request.url);				
	
			// The id is copied before sending so that even a failed request reaches the right
			// listener; errorId stays -1 unless a catch below sets it, and json stays null
			// whenever it is set.
			ResponseItem response = new ResponseItem();
			response.id = request.id;

			try {				 
				// Parameters are sent as a URL-encoded form in UTF-8, matching the content charset
				// set above.
				httppost.setEntity(new UrlEncodedFormEntity(request.params, "UTF-8"));	
	            HttpResponse httpResponse = httpClient.execute(httppost);
	            // The whole body is read into a string and must parse as one JSON object; an empty
	            // or non-JSON body becomes server_json_parse_error, and any body that does parse
	            // reaches the handlers whatever the HTTP status.
	            String stringResponse = EntityUtils.toString(httpResponse.getEntity());
	            response.json = new JSONObject(stringResponse);
	        } catch (ClientProtocolException e) {
	        	response.errorId = R.string.server_no_connection;
	        } catch (IOException e) {
	        	response.errorId = R.string.server_no_connection;
			} catch (JSONException e) {
				response.errorId = R.string.server_json_parse_error;
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(ResponseItem response){
			// Dispatches by operation id. A response with errorId set goes straight to that
			// operation's failure callback with the transport or parse message and skips the
			// ...Finished method.
			switch(response.id) {
			case ID_ACCOUNT_DELETE:				
				if(response.errorId == -1){
					deleteAccountFinished(response);
				} else {
					ServerManager.this.listenerDeleteAccount.onDeleteAccountFailed(response.errorId);						
				}
				break;
			case ID_ACCOUNT_LOGIN:
				if(response.errorId == -1){
					loginAccountFinished(response);
				} else {
					ServerManager.this.listenerLogin.onLoginFailed(response.errorId);						
				}
				break;
			case ID_ACCOUNT_REGISTRATION:
				if(response.errorId == -1){
					registerAccountFinished(response);
				} else {
					ServerManager.this.listenerRegistration.onRegistrationFailed(response.errorId);						
				}
				break;
			case ID_ACCOUNT_UPDATE:				
				if(response.errorId == -1){
					updateAccountFinished(response);
				} else {
					ServerManager.this.listenerUpdateAccount.onUpdateAccountFailed(response.errorId);						
				}
				break;
			case ID_DEVICE_ADD:				
				if(response.errorId == -1){
					addDeviceFinished(response);
				} else {
					ServerManager.this.listenerAddDevice.onAddDeviceFailed(response.errorId);						
				}
				break;
			case ID_DEVICE_REMOVE:				
				if(response.errorId == -1){
					removeDeviceFinished(response);
				} else {
					ServerManager.this.listenerRemoveDevice.onRemoveDeviceFailed(response.errorId);						
				}
				break;
			case ID_DEVICE_UPDATE:				
				if(response.errorId == -1){
					updateDeviceFinished(response);
				} else {
					ServerManager.this.listenerUpdateDevice.onUpdateDeviceFailed(response.errorId);						
				}
				break;
			case ID_GET_POSITIONS:				
				if(response.errorId == -1){
					getPositionsFinished(response);
				} else {
					ServerManager.this.listenerGetPositions.onGetPositionsFailed(response.errorId);						
				}
				break;	
            case ID_GET_REMOTE:                
                if(response.errorId == -1){
                	getRemoteFinished(response);
                } else {
                	ServerManager.this.listenerGetRemote.onGetRemoteFailed(response.errorId);                        
                }
                break; 
            case ID_SET_REMOTE:                
                if(response.errorId == -1){
                	setRemoteFinished(response);
                } else {
                	ServerManager.this.listenerSetRemote.onSetRemoteFailed(response.errorId);                        
                }
                break; 				
			case ID_APP_START:				
				if(response.errorId == -1){
					appStartFinished(response);
				}
				break;	
			case ID_PUSH_REGISTRATION:				
				if(response.errorId == -1){
					registerForPushNotificationFinished(response);
				} 
				break;	
            case ID_ACCOUNT_SIGN_OUT:               
                if(response.errorId == -1){
                	signOutAccountFinished(response);
                } else {
                	ServerManager.this.signOutAccountListener.onSignOutAccountFailed(response.errorId);                      
                }
                break; 	                	
			case ID_UPDATE_DEVICE_CONFIG:
				if(response.errorId == -1){
					updateDeviceConfigurationFinished(response);
				}
				break;
			// Ids not listed here, such as -1 from postTestData, are only logged, and no listener
			// is called.
			default:
				Log.e(TAG, "onPostExecute - unhandled id: " + response.id);
				break;
			}							
		}
		
        /**
         * Subclass of the HttpClient SSLSocketFactory that creates its sockets from its own TLS
         * SSLContext instead of the keystore passed to the superclass.
         */
        private class MySSLSocketFactory extends SSLSocketFactory {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
                super(truststore);

                // With all three arguments null, the context uses the default key managers, the
                // default trust managers and the default source of randomness; init must run
                // before getSocketFactory is used.
                sslContext.init(null, null, null);
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
                SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
                getHostnameVerifier().verify(host, sslSocket);
                return sslSocket;
            }      

            @Override
            public Socket createSocket() throws IOException {
                return sslContext.getSocketFactory().createSocket();
            }

        }
				
	}
	
	/**
	 * One outgoing request: the operation id, the full endpoint URL and the form fields, including
	 * the hash.
	 */
	private class RequestItem {
		public int id;
		public String url;
		public List<NameValuePair> params;
	}
	
	/**
	 * The outcome of one request: the copied operation id, the parsed reply, and a string resource
	 * id for a transport or parse failure.
	 */
	private class ResponseItem {
		public int id;
		public JSONObject json;
		public int errorId;
		
		/**
		 * -1 means no transport or parse error; onPostExecute tests for exactly this value before
		 * it calls any ...Finished method.
		 */
		public ResponseItem() {
			errorId = -1;
		}
	}
	
	/**
	 * In every listener below, messageId is an Android string resource id that the caller can show
	 * directly.
	 */
	public interface AddDeviceListener {
		void onAddDeviceFailed(int messageId);
		void onAddDeviceSuccess(String deviceName);
	}
	
	public interface AppStartListener {
		void onAppStartFailed(int messageId);
		void onAppStartSuccess(ArrayList<Device> devices);
	}
	
	public interface DeleteAccountListener {
		void onDeleteAccountFailed(int messageId);
		void onDeleteAccountSuccess();		
	}
	
	/**
	 * alarmTime is 0 and isAlarmTriggered is false when the reply lacks either alarm field.
	 */
	public interface GetPositionsListener {
		void onGetPositionsFailed(int messageId);	
		void onGetPositionsSuccess(ArrayList<Position> position, long alarmTime, boolean isAlarmTriggered);
	}
	
	/**
	 * The id and key given here are what every later request needs in its Account, since the key
	 * signs their hashes.
	 */
	public interface LoginListener {
		void onLoginFailed(int messageId);
		void onLoginSuccess(int accountId, String accountKey);
	}
	
	public interface GetRemoteListener {
        void onGetRemoteFailed(int messageId);
        void onGetRemoteSuccess(Device device);
    }	
	
	public interface SetRemoteListener {
        void onSetRemoteFailed(int messageId);
        void onSetRemoteSuccess();
    }	
	
	public interface PushRegistrationListener {
		void onPushRegistrationFailed(int messageId);
		void onPushRegistrationSuccess();
	}
	
	public interface RegistrationListener {
		void onRegistrationFailed(int messageId);
		void onRegistrationSuccess();
	}
	
	public interface RemoveDeviceListener {
		void onRemoveDeviceFailed(int messageId);
		void onRemoveDeviceSuccess();			
	}
	
	public interface UpdateAccountListener {
		void onUpdateAccountFailed(int messageId);
		void onUpdateAccountSuccess();		
	}	
	
	public interface UpdateDeviceListener {
		void onUpdateDeviceFailed(int messageId);
		void onUpdateDeviceSuccess();		
	}
	
	public interface SignOutAccountListener {
        void onSignOutAccountFailed(int messageId);
        void onSignOutSuccess();        
    }

    /**
     * Posts a single fixed field, with no hash, to a fixed http URL under id -1, so the reply
     * falls to the default branch of onPostExecute and is only logged.
     */
    public void postTestData() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("test", "example"));

        RequestItem request = new RequestItem();
        request.id = -1;
        request.url = "http://test.portal.example/app.html";
        request.params = params;

        HttpRequestTask httpRequest = new HttpRequestTask();
        httpRequest.execute(request);
    }
}
