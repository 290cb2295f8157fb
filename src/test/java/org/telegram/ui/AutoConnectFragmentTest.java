/*
 * Drives the screen shown at startup when no account is logged in. It restarts the connection,
 * then replaces itself with LoginActivity, whose text says whether e-mail sign-up is offered. The
 * first test reaches the server. The second points the built-in server at a loopback port nobody
 * listens on, runs the main looper's clock past the twenty-second limit, and leaves the failure
 * dialog through Continue.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.tgnet.ConnectionsManager;

/** The server stand-in's app config (stubs/server-settings.json) offers e-mail sign-up. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectFragmentTest {

    @Test
    public void connectsAndOpensLoginWithEmailSignupAsTheServerSays() throws Exception {
        LaunchActivity activity = ScreenTests.launch(false);
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof AutoConnectFragment);
        // The spinner dialog is showing while connecting and must be gone once login opens.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());

        ScreenTests.settle(LoginActivity.class);
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof LoginActivity);
        // Login replaces the connecting fragment rather than stacking on it, so the stack holds
        // one entry.
        assertEquals(1, activity.getFragmentsStack().size());
        assertFalse(spinner.isShowing());
        assertNotNull(ScreenTests.find(activity.getWindow().getDecorView(), "Sign-up with an e-mail address is offered on this server."));
    }

    @Test
    public void withNoServerAnsweringContinueAfterTwentySecondsOpensLogin() throws Exception {
        int deadPort;
        // Port 0 picks a free loopback port; closing the socket right away leaves a port that
        // nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = socket.getLocalPort();
        }
        ScreenTests.pointBuiltInServerAt(deadPort);
        LaunchActivity activity = ScreenTests.launch(false);
        // The fragment restarts the account's connection, now on the dead address.
        for (int i = 0; i < 500 && ConnectionsManager.native_getConnectionState(0) == 3; i++) {
            Thread.sleep(10);
        }
        // 19 s of looper time stays under the 20 s limit, so no failure text yet; the next 1.5 s
        // crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof AutoConnectFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(ScreenTests.find(dialog.getWindow().getDecorView(), "Connection failed"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(ScreenTests.find(dialog.getWindow().getDecorView(), "Connection failed"));
        ScreenTests.tap(dialog.getWindow().getDecorView(), "Continue");
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof LoginActivity);
        // With no server answering, login says e-mail sign-up is not offered.
        assertNotNull(ScreenTests.find(activity.getWindow().getDecorView(), "Sign-up with an e-mail address is not offered on this server."));
    }
}
