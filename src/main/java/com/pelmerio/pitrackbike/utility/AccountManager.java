/*
 * Keeps the signed-in Account as four entries, plus an expert flag, in one private preferences
 * file. Each call reopens the file through getPreferences, so different instances share state only
 * through that file. Every write uses commit, which finishes before the method returns. signOut
 * and deleteAllData differ only in whether the expert flag survives.
 */
package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmerio.pitrackbike.model.Account;

/**
 * Stores the one signed-in account and the expert-mode flag in a preferences file.
 */
public class AccountManager {
    /**
     * The single file that holds both the account and the expert flag; deleteAllData clears all of
     * it.
     */
    private static final String SHARED_PREF_ACCOUNT = "shared_pref_account";
    private static final String ACCOUNT_ID = "account_id";
    private static final String ACCOUNT_EMAIL = "account_email";
    private static final String ACCOUNT_KEY = "account_key";
    private static final String ACCOUNT_PASSWORD = "account_password";
    private static final String ACCOUNT_EXPERT = "account_expert";
    private Context mContext;

    public AccountManager(Context mContext) {
        this.mContext = mContext;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no account is stored.
     */
    public Account getAccount() {
        SharedPreferences pref = getPreferences();
        // The presence of ACCOUNT_ID alone marks a stored account; missing string entries come
        // back as null.
        if (!pref.contains(ACCOUNT_ID)) {
            return null;
        }
        return new Account(pref.getInt(ACCOUNT_ID, 0), pref.getString(ACCOUNT_EMAIL, null), pref.getString(ACCOUNT_KEY, null), pref.getString(ACCOUNT_PASSWORD, null));
    }

    public void saveAccount(Account account) {
        // Because commit is synchronous, a getAccount call right after saveAccount sees the new
        // values.
        getPreferences().edit()
                .putInt(ACCOUNT_ID, account.getId())
                .putString(ACCOUNT_EMAIL, account.getEmail())
                .putString(ACCOUNT_KEY, account.getKey())
                .putString(ACCOUNT_PASSWORD, account.getPassword())
                .commit();
    }

    /**
     * Clears the whole file, the expert flag included.
     */
    public void deleteAllData() {
        getPreferences().edit().clear().commit();
    }

    /**
     * Drops the account; the expert flag stays for the next sign-in.
     */
    public void signOut() {
        // Removing ACCOUNT_ID is what makes getAccount return null afterwards; ACCOUNT_EXPERT is
        // left untouched.
        getPreferences().edit().remove(ACCOUNT_ID).remove(ACCOUNT_EMAIL).remove(ACCOUNT_KEY).remove(ACCOUNT_PASSWORD).commit();
    }

    public boolean isExpert() {
        // Returns false when the flag was never set, or after deleteAllData.
        return getPreferences().getBoolean(ACCOUNT_EXPERT, false);
    }

    public void setExpert(boolean isExpert) {
        getPreferences().edit().putBoolean(ACCOUNT_EXPERT, isExpert).commit();
    }
}
