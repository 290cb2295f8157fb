package org.telegram.thecat.catnet.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Another sandbox than CatNetClientTest's: its class loader must load its own copy of the library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatNetClientOtherSandboxTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void resolvesInASecondSandbox() throws Exception {
        Client client = CatNetClientTest.client(dir.getRoot(), CatNetClientTest.list(40125, "bazaar", true));
        assertEquals("127.0.0.1:40125", client.firstAddr(12_000L));
    }
}
