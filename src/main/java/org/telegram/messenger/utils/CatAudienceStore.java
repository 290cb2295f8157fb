/*
 * Keeps the audience classification in a private preferences file. A signed-in phone number, once
 * classified, is stored with a confirmed flag and from then on wins. Until then, refreshGuess()
 * combines SIM country, operator code and locale region through CatAudience.guess() and stores
 * that guess unconfirmed. A missing application context reads as no stored value.
 */
package org.telegram.messenger.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;

public abstract class CatAudienceStore {
	private static final String PREFS_NAME = "cat_audience";
	private static final String KEY_AUDIENCE = "audience";
	private static final String KEY_CONFIRMED = "confirmed";

	private static SharedPreferences prefs() {
		Context c = ApplicationLoader.applicationContext;
		return c == null ? null : c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int current() {
		SharedPreferences p = prefs();
		// Returns UNKNOWN when nothing is stored or no context exists yet.
		return p == null ? CatAudience.UNKNOWN : p.getInt(KEY_AUDIENCE, CatAudience.UNKNOWN);
	}

	public static boolean isConfirmed() {
		SharedPreferences p = prefs();
		return p != null && p.getBoolean(KEY_CONFIRMED, false);
	}

	/**
	 * The first classifiable number is stored and confirmed, and later numbers never overwrite it,
	 * even from the other audience; an unclassifiable number returns the stored value and leaves
	 * storage untouched.
	 */
	public static int forPhone(String internationalPhone) {
		int audience = CatAudience.fromPhoneCode(internationalPhone);
		if (audience == CatAudience.UNKNOWN) {
			return current();
		}
		SharedPreferences p = prefs();
		if (p == null) {
			return audience;
		}
		if (isConfirmed()) {
			return p.getInt(KEY_AUDIENCE, audience);
		}
		p.edit().putInt(KEY_AUDIENCE, audience).putBoolean(KEY_CONFIRMED, true).apply();
		return audience;
	}

	/**
	 * The order of preference is the first signed-in account's phone, then a confirmed value, then
	 * device signals. Among device signals any NATIONAL one wins, so SIM country IR with a GLOBAL
	 * operator code gives NATIONAL.
	 */
	public static int refreshGuess() {
		if (!isConfirmed()) {
			String phone = firstSignedInPhone();
			if (phone != null && forPhone(phone) != CatAudience.UNKNOWN) {
				return current();
			}
		}
		if (isConfirmed()) {
			return current();
		}
		int sim = CatAudience.fromSimCountry(simCountryIso());
		int op = CatAudience.fromOperatorCode(operatorCode());
		int locale = CatAudience.fromRegion(regionCode());
		int guessed = CatAudience.guess(sim, op, locale);
		SharedPreferences p = prefs();
		// The guess is saved without the confirmed flag, so a phone number seen later through
		// forPhone() can still replace it; an UNKNOWN guess keeps the previous stored value.
		if (p != null && guessed != CatAudience.UNKNOWN) {
			p.edit().putInt(KEY_AUDIENCE, guessed).apply();
		}
		return guessed == CatAudience.UNKNOWN ? current() : guessed;
	}

	/**
	 * Returns the phone of the lowest-index activated account that has one; a failure while
	 * reading accounts is logged and treated as no phone.
	 */
	private static String firstSignedInPhone() {
		try {
			for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) {
				UserConfig cfg = UserConfig.getInstance(i);
				if (cfg != null && cfg.isClientActivated()) {
					String phone = cfg.getClientPhone();
					if (!TextUtils.isEmpty(phone)) {
						return phone;
					}
				}
			}
		} catch (Throwable t) {
			FileLog.d("CatAudience: no signed-in account readable: " + t);
		}
		return null;
	}

	@SuppressLint("MissingPermission")
	private static TelephonyManager telephony() {
		Context c = ApplicationLoader.applicationContext;
		if (c == null) {
			return null;
		}
		try {
			return (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Throwable ignore) {
			return null;
		}
	}

	private static String simCountryIso() {
		TelephonyManager tm = telephony();
		if (tm == null) {
			return null;
		}
		try {
			String iso = tm.getSimCountryIso();
			return TextUtils.isEmpty(iso) ? null : iso;
		} catch (Throwable ignore) {
			return null;
		}
	}

	private static String operatorCode() {
		TelephonyManager tm = telephony();
		if (tm == null) {
			return null;
		}
		try {
			String sim = tm.getSimOperator();
			if (!TextUtils.isEmpty(sim)) {
				return sim;
			}
		} catch (Throwable t) {
			FileLog.d("CatAudience: getSimOperator unavailable: " + t);
		}
		// A separate try lets the network operator still be read when the SIM operator call throws
		// or returns empty.
		try {
			String net = tm.getNetworkOperator();
			return TextUtils.isEmpty(net) ? null : net;
		} catch (Throwable t) {
			FileLog.d("CatAudience: getNetworkOperator unavailable: " + t);
			return null;
		}
	}

	/**
	 * Errors, including a missing context, become null; an empty country is returned as is, and
	 * fromRegion() turns that into UNKNOWN.
	 */
	private static String regionCode() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Configuration config = ApplicationLoader.applicationContext.getResources().getConfiguration();
				if (config.getLocales().isEmpty()) {
					return null;
				}
				return config.getLocales().get(0).getCountry();
			}
			return Locale.getDefault().getCountry();
		} catch (Throwable ignore) {
			return null;
		}
	}
}
