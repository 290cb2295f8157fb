/*
 * Holds one lazily made controller per account, which keeps settings taken from the server's app
 * config. loadAppConfig sends help.getAppConfig, and the reply callback copies the recognized keys
 * into volatile fields and the Config holder. processUpdates calls loadAppConfig again whenever a
 * config-change update arrives. Values stay at their defaults until a reply is applied.
 */
package org.telegram.messenger;

import java.util.concurrent.atomic.AtomicReference;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/** Per-account state that comes from the server's app config (help.getAppConfig). */
public class MessagesController {

    /**
     * Indexed by account number, so MAX_ACCOUNT_COUNT sets how many controllers can exist.
     */
    private static final MessagesController[] instances = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    /** Locked until the server's app config says otherwise. */
    public volatile boolean premiumLocked = true;
    /**
     * Also locked by default until the app config sets stars_purchase_blocked.
     */
    public volatile boolean starsLocked = true;
    public volatile boolean emailSignupEnabled;
    public volatile String linkPrefix;
    public volatile String freezeAppealUrl;
    public volatile int freezeUntilDate;
    /**
     * Final, so the holder stays the same across config reloads while its contents change.
     */
    public final Config config = new Config();

    /** Values of the app config that have no field of their own; null until the config arrives. */
    public static class Config {
        /**
         * Null until a usd_toman_rate number arrives. An AtomicReference lets other threads read
         * it safely.
         */
        public final AtomicReference<Double> usdTomanRate = new AtomicReference<>();
    }

    /**
     * Synchronized, so concurrent first calls for an account share one controller.
     */
    public static synchronized MessagesController getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessagesController(account);
        }
        return instances[account];
    }

    private MessagesController(int account) {
        currentAccount = account;
    }

    /** Asks the server for its app config and applies the answer. */
    public void loadAppConfig() {
        TLRPC.TL_help_getAppConfig req = new TLRPC.TL_help_getAppConfig();
        // The flags let the request go out before any login, which is why ApplicationLoader can
        // load it at startup.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            // A reply that is neither an app config nor an error does nothing.
            if (response instanceof TLRPC.TL_help_appConfig) {
                applyAppConfig((TLRPC.TL_help_appConfig) response);
            } else if (error != null) {
                FileLog.e("getAppConfig failed: " + error.text);
            }
        }, ConnectionsManager.RequestFlagEnableUnauthorized | ConnectionsManager.RequestFlagWithoutLogin);
    }

    private void applyAppConfig(TLRPC.TL_help_appConfig appConfig) {
        // A config that is not a JSON object leaves every value as it was.
        if (!(appConfig.config instanceof TLRPC.TL_jsonObject)) {
            return;
        }
        // Keys not listed are ignored, and keys absent from this reply keep their earlier values.
        for (TLRPC.TL_jsonObjectValue kv : ((TLRPC.TL_jsonObject) appConfig.config).value) {
            switch (kv.key) {
                case "premium_purchase_blocked":
                    // A value of the wrong JSON type keeps the current setting and does not reset
                    // it.
                    premiumLocked = bool(kv.value, premiumLocked);
                    break;
                case "stars_purchase_blocked":
                    starsLocked = bool(kv.value, starsLocked);
                    break;
                case "email_signup_enabled":
                    emailSignupEnabled = bool(kv.value, emailSignupEnabled);
                    break;
                case "link_prefix":
                    linkPrefix = string(kv.value, linkPrefix);
                    break;
                case "freeze_appeal_url":
                    freezeAppealUrl = string(kv.value, freezeAppealUrl);
                    break;
                case "freeze_until_date":
                    if (kv.value instanceof TLRPC.TL_jsonNumber) {
                        // The number is cast to int, so any fraction is dropped, e.g. 1700000000.9
                        // becomes 1700000000.
                        freezeUntilDate = (int) ((TLRPC.TL_jsonNumber) kv.value).value;
                    }
                    break;
                case "usd_toman_rate":
                    if (kv.value instanceof TLRPC.TL_jsonNumber) {
                        config.usdTomanRate.set(((TLRPC.TL_jsonNumber) kv.value).value);
                    }
                    break;
            }
        }
    }

    /**
     * The fallback is returned when the value is not a JSON bool.
     */
    private static boolean bool(TLRPC.JSONValue value, boolean fallback) {
        return value instanceof TLRPC.TL_jsonBool ? ((TLRPC.TL_jsonBool) value).value : fallback;
    }

    /**
     * The fallback is returned when the value is not a JSON string.
     */
    private static String string(TLRPC.JSONValue value, String fallback) {
        return value instanceof TLRPC.TL_jsonString ? ((TLRPC.TL_jsonString) value).value : fallback;
    }

    /** Applies updates pushed by the server: a changed config is loaded again. */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        // Only the TL_updates shape is examined. Other update containers are ignored.
        if (updates instanceof TLRPC.TL_updates) {
            for (TLRPC.Update update : ((TLRPC.TL_updates) updates).updates) {
                if (update instanceof TLRPC.TL_updateConfig) {
                    // Each config update in the batch sends its own request, so two of them load
                    // the config twice.
                    loadAppConfig();
                }
            }
        }
    }

    /** Logs this account out: its login state is cleared. */
    public void performLogout(int type) {
        // Clears the account's stored preferences, after which isClientActivated returns false.
        UserConfig.getInstance(currentAccount).clearConfig();
    }
}
