/*
 * Static helpers that check user input (e-mail, a repeated password, non-alphanumeric characters)
 * and convert a six-byte Bluetooth address between its colon-separated hex form and a long.
 * macToLongToString gives the decimal form of that long.
 */
package com.pelmerio.pitrackbike.utility;

import java.util.regex.Pattern;

/**
 * Input checks and the conversions of a Bluetooth address ("AA:BB:CC:DD:EE:FF") to and from the
 * number the server stores.
 */
public class StringManager {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * find() reports any character outside ASCII letters and digits, such as a space or an
     * accented letter.
     */
    private static final Pattern SPECIAL_CHARACTERS = Pattern.compile("[^A-Za-z0-9]");

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * Both entries must be non-empty and equal.
     */
    public static boolean arePasswordsValid(String password, String passwordRepeat) {
        return password != null && password.length() > 0 && password.equals(passwordRepeat);
    }

    public static boolean doesContainSpecialCharacters(String text) {
        return SPECIAL_CHARACTERS.matcher(text).find();
    }

    public static String macToString(long mac) {
        StringBuilder address = new StringBuilder();
        // Shifts 40, 32, …, 0 pick the six bytes from high to low, with a colon after each byte
        // except the last, so 0xAABBCC000001 becomes "AA:BB:CC:00:00:01".
        for (int shift = 40; shift >= 0; shift -= 8) {
            address.append(String.format("%02X", (mac >> shift) & 0xFF));
            if (shift > 0) {
                address.append(':');
            }
        }
        return address.toString();
    }

    public static long macToLong(String mac) {
        // Strips the colons and parses the remaining 12 hex digits in base 16; the result is at
        // most 48 bits, which fits in a long.
        return Long.parseLong(mac.replace(":", ""), 16);
    }

    public static String macToLongToString(String mac) {
        // The decimal string of that number; the tests use it as the key of server.devices.
        return String.valueOf(macToLong(mac));
    }
}
