/*
 * Checks the last-ember detail screen's header line. It also checks that its Liked and Seen
 * buttons persist in CatMediaLibrary: reloadLibrary drops the singleton, so the next get() reads
 * the stored state afresh.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.CatMediaTesting.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatMediaDetailFragmentTest {

    @Test
    public void headerCountsSeasonsAndLikeAndSeenAreKeptAcrossAReload() throws Exception {
        start();
        open(new CatMediaDetailFragment(CatMediaModels.title("last-ember")));
        assertNotNull(find("Series · 2024 · 8.4 · 1080p · Seasons: 2"));
        tap("Liked");
        tap("Seen");
        assertNotNull(find("✓ Liked"));
        assertNotNull(find("✓ Seen"));

        reloadLibrary();
        assertTrue(CatMediaLibrary.get().isLiked("last-ember"));
        assertTrue(CatMediaLibrary.get().isSeen("last-ember"));

        // Tapping the checked Seen button turns it off, while Liked stays on through the next
        // reload.
        tap("✓ Seen");
        assertNotNull(find("Seen"));
        reloadLibrary();
        assertTrue(CatMediaLibrary.get().isLiked("last-ember"));
        assertFalse(CatMediaLibrary.get().isSeen("last-ember"));
    }
}
