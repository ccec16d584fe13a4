package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelmerio.pitrackbike.model.Account;

import stubs.push.PushMessaging;

/**
 * Registers the app at the push-messaging service and sends the registration id to the account
 * server. The id is stored with the app's version code; after an update the app registers anew.
 */
public class PushNotificationManager implements ServerManager.PushRegistrationListener {
    private static final String TAG = PushNotificationManager.class.getSimpleName();
    private static final String SENDER_ID = "pitrackbike";
    private static final String SHARED_PREF_PUSH = "shared_pref_push";
    private static final String PUSH_TOKEN = "push_token";
    private static final String PUSH_VERSION = "push_version";
    private Context mContext;

    public PushNotificationManager(Context mContext) {
        this.mContext = mContext;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(SHARED_PREF_PUSH, Context.MODE_PRIVATE);
    }

    private int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The stored registration id, or null when there is none for this version of the app.
     */
    public String getPushToken() {
        SharedPreferences pref = getPreferences();
        if (pref.getInt(PUSH_VERSION, -1) != getVersionCode()) {
            return null;
        }
        return pref.getString(PUSH_TOKEN, null);
    }

    public void deleteStoredData() {
        getPreferences().edit().clear().commit();
    }

    /**
     * Takes the stored id, or a new one from the push service, and sends it with the version code.
     */
    public void registerForPushNotification(Account account) {
        String pushToken = getPushToken();
        if (pushToken == null) {
            pushToken = PushMessaging.register(SENDER_ID);
            getPreferences().edit().putString(PUSH_TOKEN, pushToken).putInt(PUSH_VERSION, getVersionCode()).commit();
        }
        new ServerManager(this).registerForPushNotification(account, pushToken, getVersionCode());
    }

    @Override
    public void onPushRegistrationFailed(int messageId) {
        Log.e(TAG, "push registration failed: " + mContext.getString(messageId));
    }

    @Override
    public void onPushRegistrationSuccess() {
        Log.d(TAG, "push registration sent");
    }
}
