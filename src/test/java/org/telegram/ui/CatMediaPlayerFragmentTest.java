/*
 * Runs the player screen against Robolectric's ShadowMediaPlayer, where each stream URL is given a
 * duration and a load delay, plus SpeedShadow, which records the last speed set. Tests cover
 * resuming at a saved position, clearing it near the end, keeping a chosen quality and speed for
 * the next opening, and the error text for a stream that throws. setUp resets the library, keeps
 * each player created, and zeroes the recorded speed because it is static.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.CatMediaTesting.*;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp", shadows = CatMediaPlayerFragmentTest.SpeedShadow.class)
public class CatMediaPlayerFragmentTest {

    /** Keeps the speed the player was given: the platform's player has none to read back. */
    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
        /**
         * Static, so it is shared by every player and test; it is zeroed before each opening so a
         * stale value cannot pass an assertion.
         */
        static float speed;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }
    }

    private final CatMediaModels.Title lastEmber = CatMediaModels.title("last-ember");
    /**
     * Index 3 is the fourth episode, S1 E4.
     */
    private final CatMediaModels.Episode s1e4 = lastEmber.episodes.get(3);
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        start();
        // Keeps the latest MediaPlayer created, so after a reopening the test reads the new
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
        SpeedShadow.speed = 0;
    }

    private static void stream(CatMediaModels.Quality quality, int durationMs) {
        // Registers the stream's duration with no load delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(quality.url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @Test
    public void resumesAtTheSavedPosition() {
        stream(s1e4.best(), 100_000);
        // With a 100 s stream, the saved 0.5 and 50 put playback at half: within 1.5 s of 50 000
        // ms, shown as 0:50 of 1:40.
        CatMediaLibrary.get().savePosition("last-ember", s1e4, 0.5f, 50);
        open(new CatMediaPlayerFragment(lastEmber, s1e4));
        assertTrue(player.isPlaying());
        assertEquals(50_000, player.getCurrentPosition(), 1500);
        assertNotNull(find("Playing from 0:50 of 1:40"));
    }

    @Test
    public void leftAt98PercentClearsThePositionAndMarksTheTitleSeen() {
        CatMediaModels.Title film = CatMediaModels.title("copenhagen");
        CatMediaModels.Episode episode = film.episodes.get(0);
        stream(episode.best(), 100_000);
        CatMediaLibrary.get().savePosition("copenhagen", episode, 0.4f, 40);
        open(new CatMediaPlayerFragment(film, episode));
        // 98 000 of 100 000 ms is 98%, so leaving clears the saved position to -1 and marks the
        // film seen.
        player.seekTo(98_000);
        idle(100);
        LaunchActivity.getSafeLastFragment().finishFragment();
        assertEquals(-1f, CatMediaLibrary.get().position("copenhagen", episode), 0f);
        assertTrue(CatMediaLibrary.get().isSeen("copenhagen"));
    }

    @Test
    public void qualityAndSpeedChangedArePlayedTheNextTime() {
        CatMediaModels.Quality p480 = s1e4.qualities.get(2);
        stream(s1e4.best(), 100_000);
        // The 480p stream takes 5 s to load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p480.url), new ShadowMediaPlayer.MediaInfo(100_000, 5_000));
        open(new CatMediaPlayerFragment(lastEmber, s1e4));
        assertEquals(1f, SpeedShadow.speed, 0f);
        // Adds 25 s of playback at 1× before the speed is changed.
        idle(25_000);
        tap("1.5×");
        assertEquals(1.5f, SpeedShadow.speed, 0f);
        // Left while 480p is still loading: the time watched is kept all the same.
        tap("480p");
        LaunchActivity.getSafeLastFragment().finishFragment();

        SpeedShadow.speed = 0;
        open(new CatMediaPlayerFragment(lastEmber, s1e4));
        // The 480p stream needs its 5 s to load before the position and source can be read.
        idle(5_000);
        // Roughly 1 s after opening plus 25 s at 1×, then 1 s at 1.5× after the speed tap (each
        // open and tap idles 1 s), gives about 27.5 s. That is within the 1.5 s tolerance.
        assertEquals(27_000, player.getCurrentPosition(), 1500);
        assertEquals(DataSource.toDataSource(p480.url), Shadows.shadowOf(player).getDataSource());
        assertEquals(1.5f, SpeedShadow.speed, 0f);
        assertTrue(find("480p").isSelected());
    }

    @Test
    public void anUnreachableStreamShowsAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(s1e4.best().url), new IOException("Unable to resolve host"));
        open(new CatMediaPlayerFragment(lastEmber, s1e4));
        // The screen names the host it cannot reach instead of showing the exception's own
        // message.
        assertNotNull(find("Cannot play: sample.invalid cannot be reached."));
    }
}
