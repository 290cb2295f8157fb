package org.telegram.thecat.catnet.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatNetClientTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    static String list(int port, String mode, boolean enabled) {
        return "{\"servers\":[\"127.0.0.1:" + port + "\",\"127.0.0.1:1\"],\"payment_mode\":\"" + mode
                + "\",\"payments_enabled\":" + enabled + "}";
    }

    static Client client(File dir, String list) throws Exception {
        if (list != null) {
            Files.writeString(new File(dir, "servers-v2.json").toPath(), list);
        }
        return Mobile.newForFile(dir.getPath(), "203.0.113.10:30001,203.0.113.11:30001", 12_000L, "servers-v2.json");
    }

    @Test
    public void firstAddrReadsTheListThenItsCacheUntilTheCacheIsDropped() throws Exception {
        Client client = client(dir.getRoot(), list(40123, "bazaar", true));
        assertEquals("127.0.0.1:40123", client.firstAddr(12_000L));
        client(dir.getRoot(), list(40124, "bazaar", true));
        assertEquals("127.0.0.1:40123", client.firstAddr(12_000L));
        assertTrue(new File(dir.getRoot(), "catnet-servers-v2.json.cache").delete());
        assertEquals("127.0.0.1:40124", client.firstAddr(12_000L));
    }

    @Test
    public void withoutListTheSeedIsAnsweredAndPaymentsAreOff() throws Exception {
        Client client = client(dir.getRoot(), null);
        assertEquals("203.0.113.10:30001", client.firstAddr(12_000L));
        assertEquals("", client.paymentMode());
        assertFalse(client.paymentsEnabled(""));
    }

    @Test
    public void paymentsAreEnabledOnlyForTheListsModeWhenTheListEnablesThem() throws Exception {
        Client client = client(dir.getRoot(), list(40123, "bazaar", true));
        assertEquals("bazaar", client.paymentMode());
        assertTrue(client.paymentsEnabled("bazaar"));
        assertFalse(client.paymentsEnabled("myket"));
        Client off = client(dir.newFolder(), list(40123, "bazaar", false));
        assertFalse(off.paymentsEnabled("bazaar"));
    }
}
