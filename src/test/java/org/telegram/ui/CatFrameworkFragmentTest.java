/*
 * Opens CatFrameworkFragment on a 360×1600 dp screen and uses CatMediaTesting's text-based taps on
 * it. One test checks that two rows open the detail of The Last Ember and its player on S1 E4. The
 * other checks that the switch, check box and radio rows flip when tapped.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.CatMediaTesting.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CatFrameworkFragmentTest {

    @Before
    public void setUp() throws Exception {
        start();
        open(new CatFrameworkFragment());
    }

    @Test
    public void rowsOpenTheDetailOfLastEmberAndThePlayerOnItsNextEpisode() {
        tap("Title page");
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof CatMediaDetailFragment);
        assertNotNull(find("The Last Ember"));
        // Closes the detail screen and lets 1 s of looper time pass, so the framework screen is on
        // top again before the next tap.
        LaunchActivity.getSafeLastFragment().finishFragment();
        idle(1000);

        tap("Player");
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof CatMediaPlayerFragment);
        assertNotNull(find("S1 · E4 · Episode 4"));
    }

    @Test
    public void switchCheckBoxAndRadioRowsChangeWhenTapped() {
        // Starting states: switch and check box on, radio off; one tap on each row flips all
        // three.
        assertTrue(control("Switch").isChecked());
        assertTrue(control("Check box").isChecked());
        assertFalse(control("Radio button").isChecked());

        tap("Switch");
        tap("Check box");
        tap("Radio button");
        assertFalse(control("Switch").isChecked());
        assertFalse(control("Check box").isChecked());
        assertTrue(control("Radio button").isChecked());
    }
}
