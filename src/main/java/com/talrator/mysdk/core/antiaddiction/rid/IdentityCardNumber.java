package com.talrator.mysdk.core.antiaddiction.rid;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An 18-character resident identity card number: 6 digits of region, the birth date as yyyyMMdd,
 * 3 digits of sequence and an ISO 7064 MOD 11-2 check character (0-9 or X).
 */
public class IdentityCardNumber {
    private static final String CHECK_CHARS = "10X98765432";

    private final String number;

    private IdentityCardNumber(String number) {
        this.number = number;
    }

    /**
     * @return the parsed number, or null when the text is not a valid number
     */
    public static IdentityCardNumber parse(String text) {
        if (text == null) {
            return null;
        }
        String number = text.trim().toUpperCase();
        if (number.length() != 18) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            // The weight of position i is 2^(17-i) mod 11.
            sum += (c - '0') * ((1 << (17 - i)) % 11);
        }
        if (number.charAt(17) != CHECK_CHARS.charAt(sum % 11)) {
            return null;
        }
        int year = Integer.parseInt(number.substring(6, 10));
        int month = Integer.parseInt(number.substring(10, 12));
        int day = Integer.parseInt(number.substring(12, 14));
        GregorianCalendar birth = new GregorianCalendar();
        birth.clear();
        birth.setLenient(false);
        birth.set(year, month - 1, day);
        try {
            birth.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (year < 1900 || birth.after(Calendar.getInstance())) {
            return null;
        }
        return new IdentityCardNumber(number);
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }
}
