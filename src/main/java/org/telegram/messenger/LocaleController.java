/*
 * Locale helpers for resource strings, digit grouping and date text, all based on the default
 * locale and the app context.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocaleController {

    /**
     * Computed once when the class loads, so a later locale change does not update it.
     */
    public static boolean isRTL = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == android.view.View.LAYOUT_DIRECTION_RTL;

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String formatString(int res, Object... args) {
        return String.format(getString(res), args);
    }

    /** Digits in groups of three, e.g. 1234567 with ',' gives "1,234,567". */
    public static String formatNumber(long number, char separator) {
        String digits = Long.toString(Math.abs(number));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A separator goes before each digit that has a multiple of three digits left. For
            // "1234567" that is at i=1 (six left) and i=4 (three left).
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(separator);
            }
            out.append(digits.charAt(i));
        }
        return number < 0 ? "-" + out : out.toString();
    }

    /** A unix date (seconds) as day, month and, when asked, year. */
    public static String formatYearMonthDay(int date, boolean withYear) {
        // Multiplying by 1000L does the arithmetic in long, so seconds past the int range of
        // milliseconds do not overflow.
        return new SimpleDateFormat(withYear ? "d MMMM yyyy" : "d MMMM", Locale.getDefault()).format(new Date(date * 1000L));
    }
}
