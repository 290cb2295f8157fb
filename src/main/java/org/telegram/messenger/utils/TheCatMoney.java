/*
 * Converts prices in various currencies to toman and formats them for display. toToman() handles
 * IRT and IRR directly and turns any other code into US dollars with a fixed per-unit table. It
 * then applies the dollar-to-toman rate from the selected account's config, or a fallback constant
 * when reading that rate throws.
 */
package org.telegram.messenger.utils;

import java.util.HashMap;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;

public abstract class TheCatMoney {
	private static final double DEFAULT_USD_TOMAN_RATE = 85000.0;

	private static final HashMap<String, Double> USD_PER_UNIT = new HashMap<>();

	static {
		USD_PER_UNIT.put("USD", 1.0);
		USD_PER_UNIT.put("EUR", 1.08);
		USD_PER_UNIT.put("GBP", 1.27);
		USD_PER_UNIT.put("CHF", 1.12);
		USD_PER_UNIT.put("CAD", 0.73);
		USD_PER_UNIT.put("AUD", 0.66);
		USD_PER_UNIT.put("JPY", 0.0067);
		USD_PER_UNIT.put("CNY", 0.14);
		USD_PER_UNIT.put("TRY", 0.028);

		Double gulfUsdPeg = 0.27;
		USD_PER_UNIT.put("AED", gulfUsdPeg);
		USD_PER_UNIT.put("QAR", gulfUsdPeg);
		USD_PER_UNIT.put("SAR", gulfUsdPeg);
		USD_PER_UNIT.put("OMR", 2.60);
		USD_PER_UNIT.put("KWD", 3.25);
		USD_PER_UNIT.put("BHD", 2.65);

		USD_PER_UNIT.put("RUB", 0.011);
		USD_PER_UNIT.put("INR", 0.012);
		USD_PER_UNIT.put("PKR", 0.0036);
		USD_PER_UNIT.put("AFN", 0.014);
	}

	public static double usdTomanRate() {
		try {
			return MessagesController.getInstance(UserConfig.selectedAccount).config.usdTomanRate.get();
		} catch (Throwable ignore) {
			return DEFAULT_USD_TOMAN_RATE;
		}
	}

	public static long toToman(double amount, String currencyCode) {
		if (currencyCode == null) {
			return Math.round(amount);
		}
		switch (currencyCode.toUpperCase()) {
			case "IRT":
				return Math.round(amount);
			case "IRR":
				// Ten rials make one toman, rounded half up: 12345 IRR becomes 1235.
				return Math.round(amount / 10.0);
			default: {
				Double perUsd = USD_PER_UNIT.get(currencyCode.toUpperCase());
				// A code missing from the table is treated as dollars. For example, 10 EUR gives
				// 10.8 USD, which at the fallback rate of 85000 becomes 918000 toman.
				double usd = amount * (perUsd != null ? perUsd : 1.0);
				return Math.round(usd * usdTomanRate());
			}
		}
	}

	/**
	 * The sign is written separately so that number grouping is applied to the magnitude only.
	 */
	public static String formatToman(long toman) {
		StringBuilder sb = new StringBuilder();
		if (toman < 0) {
			sb.append("-");
		}
		sb.append(LocaleController.formatNumber(Math.abs(toman), ','));
		sb.append(" ");
		sb.append(LocaleController.getString(R.string.Toman));
		return sb.toString();
	}

	public static int currencyExp(String currencyCode) {
		if (currencyCode == null) {
			return 0;
		}
		switch (currencyCode.toUpperCase()) {
			case "IRR":
			case "IRT":
				return 0;
			default:
				return -1;
		}
	}

	/**
	 * Works on the absolute amount and re-adds the sign afterwards, scaling minor units down by
	 * 10^exp before converting; exp 2 turns 1999 into 19.99.
	 */
	public static String formatFiat(long minorUnits, String currencyCode, int exp) {
		boolean negative = minorUnits < 0;
		double amount = Math.abs(minorUnits) / Math.pow(10.0, exp);
		long toman = toToman(amount, currencyCode);
		String s = formatToman(toman);
		return negative ? "-" + s : s;
	}
}
