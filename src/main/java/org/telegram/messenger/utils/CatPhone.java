/*
 * Normalizes phone input: Persian and Arabic-Indic digits become ASCII, every non-digit is
 * dropped, and a country prefix is removed only when a plausible national number remains.
 */
package org.telegram.messenger.utils;

public abstract class CatPhone {

	public static String normalizeDigits(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder b = null;
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			char out = ch;
			if (ch >= '۰' && ch <= '۹') {
				out = (char) ('0' + (ch - '۰'));
			} else if (ch >= '٠' && ch <= '٩') {
				out = (char) ('0' + (ch - '٠'));
			}
			// The builder is created only at the first changed character, copying the unchanged
			// prefix first, so input with nothing to convert comes back as the same instance.
			if (b == null) {
				if (out == ch) {
					continue;
				}
				b = new StringBuilder(value.length());
				b.append(value, 0, i);
			}
			b.append(out);
		}
		return b == null ? value : b.toString();
	}

	public static String digitsOnly(String value) {
		if (value == null) {
			return "";
		}
		String normalized = normalizeDigits(value);
		StringBuilder out = new StringBuilder(normalized.length());
		for (int i = 0; i < normalized.length(); i++) {
			char ch = normalized.charAt(i);
			if (ch >= '0' && ch <= '9') {
				out.append(ch);
			}
		}
		return out.toString();
	}

	public static String normalizeNational(String countryDigits, String rawPhone) {
		String digits = digitsOnly(normalizeDigits(rawPhone));
		if (digits.isEmpty()) {
			return "";
		}
		String cc = digitsOnly(countryDigits == null ? "" : countryDigits);
		if (cc.isEmpty()) {
			return digits;
		}
		// The 00 form is checked before the bare prefix; with cc 98, "00989123456789" and
		// "989123456789" both reduce to "9123456789", while "98123" keeps all digits because too
		// few would remain.
		if (digits.startsWith("00" + cc) && leavesNational(digits.substring(cc.length() + 2))) {
			digits = digits.substring(cc.length() + 2);
		} else if (digits.startsWith(cc) && leavesNational(digits.substring(cc.length()))) {
			digits = digits.substring(cc.length());
		}
		// For cc 98 a leading zero is dropped only from 11-digit results, so "09123456789" becomes
		// "9123456789".
		if ("98".equals(cc) && digits.length() == 11 && digits.startsWith("0")) {
			return digits.substring(1);
		}
		return digits;
	}

	private static boolean leavesNational(String rest) {
		return rest.length() == 10 || (rest.length() == 11 && rest.startsWith("0"));
	}
}
