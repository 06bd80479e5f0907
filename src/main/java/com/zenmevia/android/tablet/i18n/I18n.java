package com.zenmevia.android.tablet.i18n;

import com.zenmevia.android.tablet.App;

import java.util.regex.Pattern;

/**
 * Phone numbers: the canonical string form "+<country code><number>", the numeric API form (the
 * same digits as a long), and whether a text is a phone number at all. National numbers take the
 * country code of the signed-in account.
 */
public class I18n {

    private static final Pattern SEPARATORS = Pattern.compile("[\\s/().\\-]");
    private static final Pattern NUMBER = Pattern.compile("\\+?[0-9]+");

    /**
     * A number typed with separators, e.g. "0660 / 123-456", or an international one; anything else,
     * like a group address, comes back unchanged.
     */
    public static String normalizeMsisdn(String msisdn) {
        if (msisdn == null) {
            return null;
        }
        String digits = SEPARATORS.matcher(msisdn).replaceAll("");
        if (!NUMBER.matcher(digits).matches()) {
            return msisdn;
        }
        if (digits.startsWith("+")) {
            return digits;
        }
        if (digits.startsWith("00")) {
            return "+" + digits.substring(2);
        }
        if (digits.startsWith("0")) {
            String countryCode = App.getCountryCode();
            return "+" + (countryCode == null ? "" : countryCode) + digits.substring(1);
        }
        return "+" + digits;
    }

    public static String normalizeMsisdn(long msisdn) {
        return "+" + msisdn;
    }

    /**
     * The digits of the canonical form, or 0 when the text is no number.
     */
    public static long normalizeMsisdnApi(String msisdn) {
        String normalized = normalizeMsisdn(msisdn);
        if (normalized == null || !normalized.startsWith("+")) {
            return 0;
        }
        try {
            return Long.parseLong(normalized.substring(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A phone number has 5 to 15 digits, or 3 with allowShort; with partial, a number still being
     * typed also counts, from its first digit.
     */
    public static boolean isMsisdnAllowed(String msisdn, boolean partial, boolean allowShort) {
        if (msisdn == null) {
            return false;
        }
        String digits = SEPARATORS.matcher(msisdn).replaceAll("");
        if (!NUMBER.matcher(digits).matches()) {
            return false;
        }
        int count = digits.startsWith("+") ? digits.length() - 1 : digits.length();
        int min = partial ? 1 : (allowShort ? 3 : 5);
        return count >= min && count <= 15;
    }
}
