/*
 * Opens AboutFragment on a logged-in LaunchActivity and taps two rows by their text. Robolectric's
 * record of started activities then shows a VIEW intent with a tel: URI for the phone row and the
 * https policy URL for the link row.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void phoneRowDialsAndLinkRowOpensItsUrl() {
        LaunchActivity activity = ScreenTests.launch(true);
        activity.presentFragment(new AboutFragment(), false);
        View screen = activity.getWindow().getDecorView();

        ScreenTests.tap(screen, "Support line");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:+98 21 0000 0000", intent.getDataString());

        ScreenTests.tap(screen, "Privacy Policy");
        // getNextStartedActivity takes intents off in start order, so this one is from the second
        // tap; the dial intent was already taken.
        assertEquals("https://thecat.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
