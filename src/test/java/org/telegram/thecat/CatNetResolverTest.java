/*
 * Tests CatNetResolver on its own under a plain Application, so the app's startup never resolves
 * first. Each test resets the singleton and writes a server list into the cache folder. It then
 * runs start or refresh through resolve, which waits for the callback and for the thread that ran
 * it. Finally it reads the resolved host, port and payment settings back from the resolver.
 */
package org.telegram.thecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.telegram.messenger.ApplicationLoader;

/** The app's own start is left out: these drive the resolver alone, against a server list file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatNetResolverTest {

    private CatNetResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = freshResolver();
    }

    /**
     * Clears the private static instance by reflection so getInstance builds a new resolver.
     * applicationContext is set first because writeList takes the cache folder from it.
     */
    static CatNetResolver freshResolver() throws Exception {
        ApplicationLoader.applicationContext = RuntimeEnvironment.getApplication();
        Field instance = CatNetResolver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return CatNetResolver.getInstance();
    }

    /**
     * Writes a one-server list on loopback with the given port and Bazaar payments enabled.
     */
    static void writeList(int port) throws Exception {
        File list = new File(ApplicationLoader.applicationContext.getCacheDir(), "servers-v2.json");
        Files.writeString(list.toPath(), "{\"servers\":[\"127.0.0.1:" + port
                + "\"],\"payment_mode\":\"bazaar\",\"payments_enabled\":true}");
    }

    /** Runs start or refresh; true when the callback came, after the resolve thread has ended. */
    static boolean resolve(Consumer<Runnable> call, long waitMs) throws Exception {
        // The callback records its own thread, and join waits for that thread to end so no resolve
        // work is still running when the test reads the resolver. A false return means no callback
        // came in time, which is how a throttled refresh shows.
        CountDownLatch done = new CountDownLatch(1);
        Thread[] thread = new Thread[1];
        call.accept(() -> {
            thread[0] = Thread.currentThread();
            done.countDown();
        });
        if (!done.await(waitMs, TimeUnit.MILLISECONDS)) {
            return false;
        }
        thread[0].join();
        return true;
    }

    @Test
    public void startResolvesTheListAndRefreshRereadsItOnlyAfterTheThrottle() throws Exception {
        writeList(40123);
        assertTrue(resolve(cb -> resolver.start("203.0.113.10", 30001, cb), 10_000));
        assertEquals("127.0.0.1", resolver.getResolvedHost());
        assertEquals(40123, resolver.getResolvedPort());

        writeList(40124);
        // Ten seconds after start, a refresh brings no callback within 1 s and the old port stays.
        // After 5 s more, 15 s in all, refresh rereads the list.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertFalse(resolve(cb -> resolver.refresh("203.0.113.10", 30001, cb), 1_000));
        assertEquals(40123, resolver.getResolvedPort());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(resolve(cb -> resolver.refresh("203.0.113.10", 30001, cb), 10_000));
        assertEquals(40124, resolver.getResolvedPort());
    }

    @Test
    public void paymentQueriesAnswerTheListOnceAClientExists() throws Exception {
        // Before any start, both payment queries return null rather than false.
        assertNull(resolver.paymentMode());
        assertNull(resolver.paymentsEnabled("bazaar"));
        writeList(40123);
        assertTrue(resolve(cb -> resolver.start("203.0.113.10", 30001, cb), 10_000));
        assertEquals("bazaar", resolver.paymentMode());
        assertTrue(resolver.paymentsEnabled("bazaar"));
        assertFalse(resolver.paymentsEnabled("other"));
    }
}
