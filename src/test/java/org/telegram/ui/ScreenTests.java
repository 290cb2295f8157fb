package org.telegram.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.TestApplication;
import org.telegram.thecat.CatNetResolver;
import org.telegram.thecat.TheCatServers;

/** Shared steps of the screen tests: start the app's activity, read and tap what is on screen. */
public final class ScreenTests {

    /** Starts LaunchActivity with the selected account logged in or not. */
    public static LaunchActivity launch(boolean loggedIn) {
        ApplicationLoader.applicationContext.getSharedPreferences("userconfig0", Context.MODE_PRIVATE)
                .edit().putBoolean("activated", loggedIn).commit();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, 100 ms of its clock per 50 ms of real time for the network threads,
     * until the top fragment is of the given class (at most 15 s of the looper's clock).
     */
    public static void settle(Class<?> fragmentClass) throws InterruptedException {
        for (int i = 0; i < 150 && !fragmentClass.isInstance(LaunchActivity.getSafeLastFragment()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Points the built-in server at 127.0.0.1:port by a new server list and a CatNet refresh. */
    public static void pointBuiltInServerAt(int port) throws Exception {
        TestApplication.awaitResolved();
        Files.writeString(new File(ApplicationLoader.applicationContext.getCacheDir(), "servers-v2.json").toPath(),
                "{\"servers\":[\"127.0.0.1:" + port + "\"]}");
        for (int i = 0; i < 500 && CatNetResolver.getInstance().getResolvedPort() != port; i++) {
            // Past the refresh throttle.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
            TheCatServers.refreshCatNetResolution();
            Thread.sleep(20);
        }
    }

    /** Taps the text: the click goes to the nearest clickable view that holds it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every shown text under the view, in drawing order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
