/*
 * Resolves the server list again under its own Robolectric configuration, a plain Application with
 * native graphics, so it runs in a separate sandbox. It borrows CatNetResolverTest's helpers to
 * reset the resolver, write a list naming port 40125, and wait for start's callback.
 */
package org.telegram.thecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Another sandbox than CatNetResolverTest's: its class loader loads its own copy of the CatNet library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatNetResolverOtherSandboxTest {

    @Test
    public void resolvesInASecondSandbox() throws Exception {
        CatNetResolver resolver = CatNetResolverTest.freshResolver();
        CatNetResolverTest.writeList(40125);
        assertTrue(CatNetResolverTest.resolve(cb -> resolver.start("203.0.113.10", 30001, cb), 10_000));
        assertEquals(40125, resolver.getResolvedPort());
    }
}
