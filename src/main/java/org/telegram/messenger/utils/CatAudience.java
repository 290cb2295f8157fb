package org.telegram.messenger.utils;

import java.util.Locale;

/**
 * Audience classifier. Pure Java, no Android/Telegram dependencies -
 * callers feed in raw phone-code / country-code / operator-code signals.
 *
 * NATIONAL = Iranian; non-national otherwise.
 */
public abstract class CatAudience {

	/** No signal, or one that cannot be classified; CatAudienceStore compares results with it. */
	static final int UNKNOWN = 0;
	/** Iranian audience: paid surfaces are unlocked. */
	private static final int NATIONAL = 1;
	/** Global audience: no paid surfaces. */
	private static final int GLOBAL = 2;

	public static int fromPhoneCode(String internationalPhone) {
		if (internationalPhone == null) {
			return UNKNOWN;
		}
		String digits = CatPhone.digitsOnly(internationalPhone);
		if (digits.isEmpty()) {
			return UNKNOWN;
		}
		// The "00" international prefix is dropped, so "0098..." and "98..." are read alike.
		if (digits.startsWith("00")) {
			digits = digits.substring(2);
		}
		// A remaining leading 0 is read as a trunk prefix. For example, "0" plus ten digits
		// normalises to ten digits and counts as NATIONAL.
		if (digits.startsWith("0")) {
			return CatPhone.normalizeNational("98", digits).length() == 10
					? NATIONAL
					: UNKNOWN;
		}
		if (digits.startsWith("98")) {
			String rest = digits.substring(2);
			if (rest.startsWith("0")) {
				rest = rest.substring(1);
			}
			// "98" followed by exactly ten digits, optionally after a 0, is NATIONAL; any other
			// length stays UNKNOWN.
			return rest.length() == 10 ? NATIONAL : UNKNOWN;
		}

		// Any other prefix counts as GLOBAL only with at least eight digits.
		return digits.length() >= 8 ? GLOBAL : UNKNOWN;
	}

	public static int fromSimCountry(String isoCountry) {
		if (isoCountry == null) {
			return UNKNOWN;
		}
		String country = isoCountry.trim().toUpperCase(Locale.US);
		if (country.isEmpty()) {
			return UNKNOWN;
		}
		return "IR".equals(country) ? NATIONAL : GLOBAL;
	}

	public static int fromOperatorCode(String mccMnc) {
		if (mccMnc == null || mccMnc.length() < 3) {
			return UNKNOWN;
		}
		// Only the first three digits (the MCC) are compared; the rest is ignored.
		return "432".equals(mccMnc.substring(0, 3)) ? NATIONAL : GLOBAL;
	}

	public static int fromRegion(String countryCode) {
		if (countryCode == null) {
			return UNKNOWN;
		}
		String country = countryCode.trim().toUpperCase(Locale.US);
		if (country.isEmpty()) {
			return UNKNOWN;
		}
		return "IR".equals(country) ? NATIONAL : GLOBAL;
	}

	public static boolean canPay(int audience) {
		return audience == NATIONAL;
	}

	public static int guess(int simCountry, int op, int locale) {
		// A single NATIONAL signal wins over any number of GLOBAL ones.
		if (simCountry == NATIONAL || op == NATIONAL || locale == NATIONAL) {
			return NATIONAL;
		}
		if (simCountry == GLOBAL || op == GLOBAL || locale == GLOBAL) {
			return GLOBAL;
		}
		return UNKNOWN;
	}
}
