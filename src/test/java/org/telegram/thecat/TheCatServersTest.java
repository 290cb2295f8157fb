/*
 * Tests TheCatServers, which maps each account number to a server id and keeps its lists in the
 * "thecat_servers" preferences. The tests edit those preferences directly to add custom servers or
 * rename the built-in one, then assign servers to accounts. They check how accounts compare, how a
 * stored id reaches the connection layer, and which account a host name leads to.
 */
package org.telegram.thecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.TestApplication;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;

@RunWith(RobolectricTestRunner.class)
public class TheCatServersTest {

    private static SharedPreferences prefs(String name) {
        return ApplicationLoader.applicationContext.getSharedPreferences(name, 0);
    }

    /**
     * Marks an account as logged in by its "activated" preference alone, with no real sign-in.
     */
    static void login(int account) {
        prefs("userconfig" + account).edit().putBoolean("activated", true).commit();
    }

    /**
     * Polls up to 5 s for the native connection state to reach 3; the caller asserts afterwards.
     */
    static void awaitConnected(int account) throws InterruptedException {
        for (int i = 0; i < 500 && ConnectionsManager.native_getConnectionState(account) != 3; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void identityOverrideRenamesTheBuiltInServerButKeepsItsAddress() {
        // Only the name is overridden. An empty description keeps the default, and host and port
        // stay the built-in ones.
        prefs("thecat_servers").edit().putString("builtin_identity", "{\"thecat\":{\"name\":\"Kitten\",\"description\":\"\"}}").commit();
        TheCatServer server = TheCatServers.listServers().get(0);
        assertEquals("Kitten", server.name);
        assertEquals("TheCat default server.", server.description);
        assertEquals("203.0.113.10", server.host);
        assertEquals(30001, server.port);
    }

    @Test
    public void accountsAreOnTheSameServerBySameIdOrSameAddress() {
        prefs("thecat_servers").edit().putString("custom_servers", "[{\"id\":\"alt\",\"name\":\"Alt\",\"host\":\"127.0.0.2\",\"port\":30001},"
                + "{\"id\":\"mirror\",\"host\":\"203.0.113.10\",\"port\":30001}]").commit();
        // Accounts with no stored server count as on the same one. Matching also goes by address,
        // so "mirror", with the built-in host and port, matches "thecat".
        assertTrue(TheCatServers.sameAccountServer(1, 2));
        TheCatServers.setServerForAccount("thecat", 1);
        assertTrue(TheCatServers.sameAccountServer(1, 2));
        TheCatServers.setServerForAccount("alt", 2);
        assertFalse(TheCatServers.sameAccountServer(1, 2));
        assertEquals("Alt", TheCatServers.serverNameForAccount(2));
        TheCatServers.setServerForAccount("mirror", 2);
        assertTrue(TheCatServers.sameAccountServer(1, 2));
    }

    @Test
    public void storedTelegramIdLogsTheAccountOutAndAppliesNothing() {
        // Storing "telegram" is not applied: the stored id is cleared and the account is logged
        // out.
        login(3);
        TheCatServers.setServerForAccount("telegram", 3);
        TheCatServers.applyStoredServerToAccount(3);
        assertNull(TheCatServers.getServerIdForAccount(3));
        assertFalse(UserConfig.getInstance(3).isClientActivated());
    }

    @Test
    public void resolvedAddressReplacesOnlyTheBuiltInProductionServer() throws Exception {
        prefs("thecat_servers").edit().putString("custom_servers", "[{\"id\":\"dev\",\"host\":\"203.0.113.10\",\"port\":30098}]").commit();
        TheCatServers.setServerForAccount("thecat", 44);
        TheCatServers.setServerForAccount("dev", 45);
        TestApplication.awaitResolved();
        TheCatServers.applyStoredServerToAccount(44);
        TheCatServers.applyStoredServerToAccount(45);
        ConnectionsManager.getInstance(44).resumeNetworkMaybe();
        ConnectionsManager.getInstance(45).resumeNetworkMaybe();
        awaitConnected(44);
        assertEquals(3, ConnectionsManager.native_getConnectionState(44));
        assertNotEquals(3, ConnectionsManager.native_getConnectionState(45));
    }

    @Test
    public void hostLookupPrefersTheSelectedAccount() throws Exception {
        prefs("thecat_servers").edit().putString("custom_servers", "[{\"id\":\"alt\",\"host\":\"chat.example\",\"port\":443}]").commit();
        TheCatServers.setServerForAccount("alt", 0);
        TheCatServers.setServerForAccount("alt", 6);
        login(6);
        // Host matching ignores case. Account 0 is passed over while not logged in, and once
        // logged in it is returned ahead of 6.
        assertEquals(6, TheCatServers.findTheCatAccountForHost("Chat.Example"));
        login(0);
        assertEquals(0, TheCatServers.findTheCatAccountForHost("chat.example"));
        // The link prefix from the server's app config names the account's host too.
        TestApplication.awaitResolved();
        TheCatServers.setServerForAccount("thecat", 7);
        TheCatServers.applyStoredServerToAccount(7);
        MessagesController.getInstance(7).loadAppConfig();
        login(7);
        // Account 7's host comes from its app config, so the lookup is polled for up to 5 s until
        // that config has loaded.
        for (int i = 0; i < 500 && TheCatServers.findTheCatAccountForHost("cat.example") != 7; i++) {
            Thread.sleep(10);
        }
        assertEquals(7, TheCatServers.findTheCatAccountForHost("cat.example"));
        assertTrue(TheCatServers.serverSupportsPremium(7));
        assertFalse(TheCatServers.serverSupportsPremium(8));
        assertEquals(-1, TheCatServers.findTheCatAccountForHost("other.example"));
    }

    @Test
    public void channelNameComesFromTheAsset() {
        // The channel name is read from a bundled asset.
        assertEquals("thecat", TheCatChannel.read());
    }
}
