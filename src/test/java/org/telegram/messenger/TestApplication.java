package org.telegram.messenger;

import java.io.File;
import java.nio.file.Files;

import org.telegram.stub.MessengerServer;
import org.telegram.thecat.CatNetResolver;

/**
 * The app as a run sets it up on this machine: the messenger server stand-in is up (one per test
 * sandbox, with stubs/server-settings.json) and the CatNet server list in the app's cache folder
 * points the built-in server at it before ApplicationLoader starts.
 */
public class TestApplication extends ApplicationLoader {

    public static MessengerServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = new MessengerServer(0, new File("stubs/server-settings.json"));
                server.start();
            }
            Files.writeString(new File(getCacheDir(), "servers-v2.json").toPath(),
                    "{\"servers\":[\"127.0.0.1:" + server.getPort() + "\"],\"payment_mode\":\"bazaar\",\"payments_enabled\":true}");
            // Each test is a fresh start of the app: CatNet resolves anew.
            java.lang.reflect.Field instance = CatNetResolver.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    /** Waits (at most 10 s) until CatNet has resolved the built-in server to the stand-in. */
    public static void awaitResolved() throws InterruptedException {
        for (int i = 0; i < 1000 && CatNetResolver.getInstance().getResolvedPort() != server.getPort(); i++) {
            Thread.sleep(10);
        }
    }
}
