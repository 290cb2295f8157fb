package org.telegram.thecat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;

/**
 * Registry of TheCat-owned servers. Each account stores its own chosen server.
 * Exposes helpers so the rest of the app cannot mistake which server an account is on,
 * and provides a single place to switch servers for a running account.
 */
public abstract class TheCatServers {

    private static final CopyOnWriteArrayList<Runnable> customServersChangedListeners = new CopyOnWriteArrayList<>();
    private static boolean refreshRunning = false;
    private static int refreshRemaining = 0;

    static boolean isDevFlavorBuild() {
        return ApplicationLoader.isDevServerBuildStatic();
    }

    /** Built-in TheCat default server (canonical address). */
    public static TheCatServer thecatServer() {
        // A fresh object is built on every call, so callers may modify it without affecting
        // others.
        TheCatServer server = new TheCatServer();
        server.id = "thecat";
        server.name = isDevFlavorBuild() ? "TheCat DEV" : "TheCat";
        server.description = isDevFlavorBuild() ? "Development server." : "TheCat default server.";
        server.host = "203.0.113.10";
        server.port = isDevFlavorBuild() ? 30098 : 30001;
        server.isOfficial = true;
        server.multiDc = false;
        server.mainDcId = 2;
        server.rsaPublicKey =
            "-----BEGIN RSA PUBLIC KEY-----\n" +
            "MIIBCgKCAQEA2LnOaBr+GoK84cDv4c0h3cLZ2EAJsnI+syy7L7VdFV9JkHQ3ODA8\n" +
            "ydSND5DfmDp7ZMG5AQWu+ca9jrRNqgiHtmTdLcZfLM/2XXEqYznNfikpmelv0qA3\n" +
            "UvNdDTD24PVwXpMwe86j+On45NgZcvS464DUGcM2wPDY0zOIFInVL+R3u+XmIJ8E\n" +
            "FxdZxR+4ktDx6Pb+OoxmpH4Y9KHbLNwQ7MmFSW9Luw7z02D2ySD3edQIrdeXI6pW\n" +
            "aNOZhRIKfL94qJbdG0+7fUp0M7d2WjKKoyZ2Vb1Yt6BDUqr+pG/6/lJOL4p4EKEg\n" +
            "MwitjfUc+a9fPtKx25osD33c0L5889yVkQIDAQAB\n" +
            "-----END RSA PUBLIC KEY-----";
        server.rsaKeyFingerprint = 0;
        // The stored identity override is applied after the defaults, and only its non-empty
        // fields replace them. It never touches host, port or key.
        applyBuiltinIdentity(server);
        // Dev builds: show DEV branding even if an identity override was saved.
        if (isDevFlavorBuild()) {
            server.name = "TheCat DEV";
            server.description = "Development server.";
        }
        return server;
    }

    /** The built-in TheCat server followed by the saved custom servers. */
    public static List<TheCatServer> listServers() {
        List<TheCatServer> out = new ArrayList<>();
        // The built-in server is always first, and custom servers are re-read from preferences on
        // every call.
        out.add(thecatServer());
        out.addAll(loadCustomServers());
        return out;
    }

    /** Get a server by id; null for a null or unknown id. */
    public static TheCatServer getServerById(String id) {
        if (id == null) {
            return null;
        }
        // Because the built-in server is listed first, a custom server saved with id "thecat" is
        // never returned here.
        for (TheCatServer s : listServers()) {
            if (id.equals(s.id)) {
                return s;
            }
        }
        return null;
    }

    public static List<TheCatServer> loadCustomServers() {
        List<TheCatServer> out = new ArrayList<>();
        try {
            // Servers parsed before a bad entry are kept. An unparseable string yields an empty
            // list.
            String json = getPrefs().getString("custom_servers", "[]");
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                out.add(TheCatServer.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return out;
    }

    /** Which TheCat server an account is registered on. */
    public static String getServerIdForAccount(int account) {
        // For example, account 3 uses key "account_server_3". Returns null when the account has
        // never been tagged.
        return getPrefs().getString("account_server_" + account, null);
    }

    public static void setServerForAccount(String serverId, int account) {
        getPrefs().edit().putString("account_server_" + account, serverId).apply();
    }

    /** Resolved server object the account is on (or null if no known server id is stored). */
    public static TheCatServer getServerForAccount(int account) {
        return getServerById(getServerIdForAccount(account));
    }

    /** Whether a server id is stored for the given account. */
    public static boolean hasServerForAccount(int account) {
        return getServerIdForAccount(account) != null;
    }

    /** Forget which server this account is tagged with. Does NOT change the networking itself. */
    public static void clearServerForAccount(int account) {
        getPrefs().edit().remove("account_server_" + account).apply();
    }

    /** Capability: can this account buy Telegram Premium / Stars here? */
    public static boolean serverSupportsPremium(int account) {
        if (getServerForAccount(account) == null) {
            return false;
        }
        MessagesController mc = MessagesController.getInstance(account);
        // True when either Premium or Stars is unlocked for the account.
        return !mc.premiumLocked || !mc.starsLocked;
    }

    /** Capability: does this server advertise email sign-up? */
    public static boolean serverHasEmailSignup(int account) {
        return MessagesController.getInstance(account).emailSignupEnabled;
    }

    /**
     * Whether {@code accountA} and {@code accountB} are on the same server.
     * Compares the saved {@code account_server_*} ids first, then the servers' host:port.
     */
    public static boolean sameAccountServer(int accountA, int accountB) {
        String idA = getServerIdForAccount(accountA);
        String idB = getServerIdForAccount(accountB);
        // Two untagged accounts (both null) count as the same server, as do two accounts tagged
        // with the same unknown id.
        if (Objects.equals(idA, idB)) {
            return true;
        }
        // An untagged account is on the built-in server, as applyStoredServerToAccount applies it.
        TheCatServer a = idA == null ? thecatServer() : getServerById(idA);
        TheCatServer b = idB == null ? thecatServer() : getServerById(idB);
        // Different ids that point at the same host and port also count as the same server.
        return a != null && b != null && a.port == b.port && a.host != null && a.host.equals(b.host);
    }

    /** Apply a server to the NATIVE layer for a given account. */
    public static void applyServerToAccount(TheCatServer server, int account) {
        applyServerToAccount(server, account, true);
    }

    /**
     * @param restartConnection passed through to the native layer as its restart flag.
     */
    public static void applyServerToAccount(TheCatServer server, int account, boolean restartConnection) {
        if (server == null) {
            return;
        }
        String key = server.rsaPublicKey;
        long fp = server.rsaKeyFingerprint;
        // A server without a key falls back to the built-in key with fingerprint 0.
        if (key == null || key.isEmpty()) {
            key =
                "-----BEGIN RSA PUBLIC KEY-----\n" +
                "MIIBCgKCAQEA2LnOaBr+GoK84cDv4c0h3cLZ2EAJsnI+syy7L7VdFV9JkHQ3ODA8\n" +
                "ydSND5DfmDp7ZMG5AQWu+ca9jrRNqgiHtmTdLcZfLM/2XXEqYznNfikpmelv0qA3\n" +
                "UvNdDTD24PVwXpMwe86j+On45NgZcvS464DUGcM2wPDY0zOIFInVL+R3u+XmIJ8E\n" +
                "FxdZxR+4ktDx6Pb+OoxmpH4Y9KHbLNwQ7MmFSW9Luw7z02D2ySD3edQIrdeXI6pW\n" +
                "aNOZhRIKfL94qJbdG0+7fUp0M7d2WjKKoyZ2Vb1Yt6BDUqr+pG/6/lJOL4p4EKEg\n" +
                "MwitjfUc+a9fPtKx25osD33c0L5889yVkQIDAQAB\n" +
                "-----END RSA PUBLIC KEY-----";
            fp = 0;
        }

        // A mainDcId of 0 or below becomes 1.
        int mainDc = server.mainDcId > 0 ? server.mainDcId : 1;
        String host = server.host;
        int port = server.port;
        // Only the built-in production address is swapped for the resolved one; the dev port 30098
        // is not. Until resolution succeeds, the configured host and port are used.
        if ("203.0.113.10".equals(host) && server.port == 30001) {
            CatNetResolver resolver = CatNetResolver.getInstance();
            if (resolver.hasResolved()) {
                host = resolver.getResolvedHost();
                port = resolver.getResolvedPort();
            }
        }

        ConnectionsManager.native_applyServerConfig(
            account,
            host,
            port,
            false,
            mainDc,
            key,
            fp,
            restartConnection,
            !isDevFlavorBuild()
        );
    }

    /** Apply TheCat server stored for this account (for startup / account activation). */
    public static void applyStoredServerToAccount(int account) {
        String id = getServerIdForAccount(account);
        // The id "telegram" is removed, activated accounts are logged out, and nothing is applied.
        if ("telegram".equals(id)) {
            clearServerForAccount(account);
            if (UserConfig.getInstance(account).isClientActivated()) {
                MessagesController.getInstance(account).performLogout(0);
            }
            return;
        }
        TheCatServer server = null;
        if (id != null) {
            server = getServerById(id);
        }
        // With no stored id the built-in server is used. A stored but unknown id applies nothing,
        // leaving the native config untouched.
        if (server == null && id == null) {
            server = thecatServer();
        }
        if (server != null) {
            // The connection is not restarted here.
            applyServerToAccount(server, account, false);
        }
    }

    public static void startCatNetResolution() {
        TheCatServer cat = thecatServer();
        // This mirrors the check in applyServerToAccount, so dev builds (port 30098) never start
        // resolution.
        if (cat == null || !"203.0.113.10".equals(cat.host) || cat.port != 30001) {
            return;
        }
        CatNetResolver.getInstance().start(
            "203.0.113.10",
            30001,
            TheCatServers::reapplyAllAccounts);
    }

    /** Re-runs CatNet resolution (throttled). */
    public static void refreshCatNetResolution() {
        TheCatServer cat = thecatServer();
        if (cat == null || !"203.0.113.10".equals(cat.host) || cat.port != 30001) {
            return;
        }
        CatNetResolver.getInstance().refresh(
            "203.0.113.10",
            30001,
            TheCatServers::reapplyAllAccounts);
    }

    private static void reapplyAllAccounts() {
        // Covers account slots 0 to 49, the same range as the other loops here.
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            applyStoredServerToAccount(a);
        }
    }

    private static SharedPreferences getPrefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("thecat_servers", Context.MODE_PRIVATE);
    }

    // ── Host-to-account lookup ─────────────────────────────────────────────

    /**
     * Find an activated account whose link prefix or server host matches {@code host},
     * preferring the selected account. Returns -1 if none matches.
     */
    public static int findTheCatAccountForHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return -1;
        }
        host = host.toLowerCase();
        // The selected account is checked first, so it wins when several accounts match.
        int current = UserConfig.selectedAccount;
        if (accountOwnsHost(current, host)) {
            return current;
        }
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (a == current) {
                continue;
            }
            if (accountOwnsHost(a, host)) {
                return a;
            }
        }
        return -1;
    }

    /** Check if an activated account matches the given link host. */
    private static boolean accountOwnsHost(int account, String host) {
        if (!UserConfig.getInstance(account).isClientActivated()) {
            return false;
        }

        // Check the link prefix from MessagesController
        MessagesController mc = MessagesController.getInstance(account);
        String prefix = mc.linkPrefix;
        // The host must equal the whole link prefix; partial matches do not count.
        if (prefix != null && host.equalsIgnoreCase(prefix)) {
            return true;
        }

        // Also check the stored server host for this account
        TheCatServer server = getServerForAccount(account);
        return server != null && server.host != null && host.equalsIgnoreCase(server.host);
    }

    /** Best-effort readable name of the server the specified account is on, for UI labels. */
    public static String serverNameForAccount(int account) {
        TheCatServer s = getServerForAccount(account);
        return s != null ? s.name : null;
    }

    /** First non-activated account slot, or -1 if all are in use. */
    public static int firstFreeAccountSlot() {
        for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) {
            if (!UserConfig.getInstance(i).isClientActivated()) {
                return i;
            }
        }
        return -1;
    }

    // ── Builtin override (identity / logo) ─────────────────────────────────

    private static JSONObject readBuiltinIdentityRoot() {
        try {
            // Missing or corrupt stored JSON becomes an empty object, meaning no override.
            return new JSONObject(getPrefs().getString("builtin_identity", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static void applyBuiltinIdentity(TheCatServer builtin) {
        JSONObject root = readBuiltinIdentityRoot();
        // Overrides are keyed by server id, for example {"thecat": {"name": ...}}.
        JSONObject identity = root.optJSONObject(builtin.id);
        if (identity == null) {
            return;
        }
        String name = identity.optString("name", "");
        String description = identity.optString("description", "");
        String logoPath = identity.optString("logoPath", "");
        if (!TextUtils.isEmpty(name)) {
            builtin.name = name;
        }
        if (!TextUtils.isEmpty(description)) {
            builtin.description = description;
        }
        if (!TextUtils.isEmpty(logoPath)) {
            builtin.logoPath = logoPath;
        }
    }

}
