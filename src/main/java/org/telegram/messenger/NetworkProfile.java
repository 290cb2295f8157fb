package org.telegram.messenger;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Rough classification of the current network link. No native dependency -
 * uses the platform's ConnectivityManager / TelephonyManager. Anything that
 * cannot be classified is reported as {@link #UNKNOWN}.
 */
public class NetworkProfile {

	public static final int UNKNOWN = 0;
	public static final int SLOW_2G = 1;
	public static final int MEDIUM_3G = 2;
	public static final int FAST = 3;

	/**
	 * Classifies the current link, or {@link #UNKNOWN} if it cannot be
	 * determined (no permission / no connectivity).
	 */
	public static int current() {
		// Any exception, including a SecurityException when the network-state permission is
		// missing, is reported as UNKNOWN rather than thrown.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return fromCapabilities();
			}
			return fromNetworkInfo();
		} catch (Throwable e) {
			return UNKNOWN;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static int fromCapabilities() {
		Context context = ApplicationLoader.applicationContext;
		if (context == null) {
			return UNKNOWN;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return UNKNOWN;
		}
		Network network = cm.getActiveNetwork();
		if (network == null) {
			return UNKNOWN;
		}
		NetworkCapabilities caps = cm.getNetworkCapabilities(network);
		if (caps == null) {
			return UNKNOWN;
		}
		// Cellular is tested before Wi-Fi, so a link that reports both transports is classified by
		// radio type instead of being treated as fast.
		if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
			return fromTelephony();
		}
		if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				|| caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
				|| caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
			return FAST;
		}
		// Other transports, such as VPN-only, fall back to the radio type, which need not describe
		// the active link.
		return fromTelephony();
	}

	@SuppressWarnings("deprecation")
	private static int fromNetworkInfo() {
		Context context = ApplicationLoader.applicationContext;
		if (context == null) {
			return UNKNOWN;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return UNKNOWN;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return UNKNOWN;
		}
		// On the pre-M path, anything that is not TYPE_MOBILE counts as fast, whatever its real
		// speed.
		if (ni.getType() != ConnectivityManager.TYPE_MOBILE) {
			// Wi-Fi, Ethernet, WiMAX, VPN, bluetooth tether, ...
			return FAST;
		}
		return classifySubtype(ni.getSubtype());
	}

	@SuppressWarnings("deprecation")
	private static int fromTelephony() {
		Context context = ApplicationLoader.applicationContext;
		if (context == null) {
			return UNKNOWN;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return UNKNOWN;
		}
		return classifySubtype(tm.getNetworkType());
	}

	/**
	 * Maps a cellular subtype (TelephonyManager.NETWORK_TYPE_*) to a bucket.
	 */
	private static int classifySubtype(int subtype) {
		// Values not listed here, such as 19, fall through to UNKNOWN.
		switch (subtype) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return UNKNOWN;
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return SLOW_2G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return MEDIUM_3G;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
			case TelephonyManager.NETWORK_TYPE_NR:
				return FAST;
			default:
				return UNKNOWN; // Unrecognized radio access technology.
		}
	}

	/**
	 * Whether the link should be treated as "slow": 2G and 3G count as slow.
	 */
	public static boolean isSlow(int profile) {
		// UNKNOWN and FAST are both reported as not slow, so an unclassified link is handled like
		// a fast one.
		return profile == SLOW_2G || profile == MEDIUM_3G;
	}

	public static String describe(int profile) {
		switch (profile) {
			case SLOW_2G: return "2G";
			case MEDIUM_3G: return "3G";
			case FAST: return "fast";
			case UNKNOWN:
			default: return "unknown";
		}
	}
}
