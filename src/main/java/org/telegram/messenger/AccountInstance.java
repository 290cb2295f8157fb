/*
 * Keeps one lazily made object per account slot, which hands out that account's ConnectionsManager
 * and MessagesController by account number.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;

public class AccountInstance {

    private static final AccountInstance[] instances = new AccountInstance[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    /**
     * Synchronized, so concurrent first calls for a slot share one instance. The account must lie
     * in 0..MAX_ACCOUNT_COUNT-1, or the array access throws.
     */
    public static synchronized AccountInstance getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new AccountInstance(account);
        }
        return instances[account];
    }

    private AccountInstance(int account) {
        currentAccount = account;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }
}
