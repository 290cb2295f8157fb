/*
 * Checks how NetworkProfile grades the active connection. Each case rewires the Robolectric shadow
 * ConnectivityManager and TelephonyManager through link, then reads NetworkProfile.current() and
 * passes the result to the isSlow and describe helpers. A Wi-Fi transport is graded fast even with
 * a slow radio, a cellular transport is graded by its radio type, and a missing active network
 * gives unknown.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkProfileTest {

    /**
     * Gives the active network only the given transport and makes the phone report the given radio
     * type. READ_PHONE_STATE is granted because Android needs it to read the radio type. Every
     * call writes over the same shadow services, so each call replaces the previous setup.
     */
    private static void link(int transport, int radio) {
        Context context = ApplicationLoader.applicationContext;
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(radio);
    }

    @Test
    public void wifiIsFastWhateverTheRadio() {
        // EDGE is paired with Wi-Fi to show that the radio type does not matter when the transport
        // is not cellular.
        link(NetworkCapabilities.TRANSPORT_WIFI, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(NetworkProfile.FAST, NetworkProfile.current());
        assertFalse(NetworkProfile.isSlow(NetworkProfile.current()));
    }

    @Test
    public void cellularIsClassifiedByItsRadio() {
        link(NetworkCapabilities.TRANSPORT_CELLULAR, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", NetworkProfile.describe(NetworkProfile.current()));
        link(NetworkCapabilities.TRANSPORT_CELLULAR, TelephonyManager.NETWORK_TYPE_HSPAP);
        assertTrue(NetworkProfile.isSlow(NetworkProfile.current()));
        link(NetworkCapabilities.TRANSPORT_CELLULAR, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("fast", NetworkProfile.describe(NetworkProfile.current()));
        // A raw radio type number that matches none of the constants used here is left
        // unclassified, so the profile is UNKNOWN rather than a cellular grade.
        link(NetworkCapabilities.TRANSPORT_CELLULAR, 19);
        assertEquals(NetworkProfile.UNKNOWN, NetworkProfile.current());
    }

    @Test
    public void noActiveNetworkIsUnknown() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationLoader.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the default-network flag and the legacy NetworkInfo are cleared, so no active
        // network is reported at all.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("unknown", NetworkProfile.describe(NetworkProfile.current()));
    }
}
