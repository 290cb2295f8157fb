/*
 * Per-account login state, read from and written to the SharedPreferences file of that account.
 * One object per account slot is made lazily, and every read goes to the preferences afresh.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

/** Per-account login state, kept in the account's own preferences. */
public class UserConfig {

    /**
     * Upper bound for account numbers. It also sizes the per-account arrays in the other classes.
     */
    public static final int MAX_ACCOUNT_COUNT = 50;
    public static int selectedAccount;

    private static final UserConfig[] instances = new UserConfig[MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    /**
     * Synchronized, so concurrent first calls share one object. The account must be below
     * MAX_ACCOUNT_COUNT.
     */
    public static synchronized UserConfig getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new UserConfig(account);
        }
        return instances[account];
    }

    private UserConfig(int account) {
        currentAccount = account;
    }

    private SharedPreferences getPreferences() {
        // Each account has its own file, e.g. "userconfig0" for account 0.
        return ApplicationLoader.applicationContext.getSharedPreferences("userconfig" + currentAccount, Context.MODE_PRIVATE);
    }

    public boolean isClientActivated() {
        // Gives false for an account that was never activated or whose file was cleared.
        return getPreferences().getBoolean("activated", false);
    }

    public String getClientPhone() {
        return getPreferences().getString("phone", null);
    }

    public void clearConfig() {
        // apply() writes asynchronously, but later reads through the same preferences already see
        // the cleared values.
        getPreferences().edit().clear().apply();
    }
}
