package com.garteto.notifyduino.com.garteto.validator;

import android.util.Patterns;

/**
 * Checks the values typed into the device screens before they are stored or sent to a device.
 */
public class Validator {

    static final String SERIAL_CHARS = "[0-9a-fA-F]";
    static final String NAME_CHARS = "[\\p{L}\\p{Nd} _-]";

    /**
     * A serial is one or more hex digits, as in the default "aa00".
     */
    public static boolean isSerialValid(String serial) {
        return serial.matches(SERIAL_CHARS + "+");
    }

    /**
     * A name is letters, digits, spaces, '_' and '-', with at least one that is not a space.
     */
    public static boolean isNameValid(String name) {
        return name.matches(NAME_CHARS + "+") && !name.trim().isEmpty();
    }

    /**
     * Four dot-separated decimal numbers from 0 to 255.
     */
    public static boolean isValidIp(String ip) {
        return ipToInt(ip) != null;
    }

    /**
     * A dotted mask whose one bits are contiguous from the left, 0.0.0.0 to 255.255.255.255.
     */
    public static boolean isSubnetMaskValid(String mask) {
        Long bits = ipToInt(mask);
        if (bits == null)
            return false;
        long inverted = ~bits & 0xFFFFFFFFL;
        // The zero bits of a valid mask form one run at the right: adding one to it gives a power of two.
        return ((inverted + 1) & inverted) == 0;
    }

    public static boolean isPortValid(String port) {
        if (!port.matches("\\d{1,5}"))
            return false;
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535;
    }

    /**
     * Six hex pairs, all separated by ':' or all by '-'.
     */
    public static boolean isMacValid(String mac) {
        return mac.matches("\\p{XDigit}{2}([:-])\\p{XDigit}{2}(\\1\\p{XDigit}{2}){4}");
    }

    public static boolean isValidEmailAddress(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The address as a 32-bit number, or null when it is not four numbers from 0 to 255.
     */
    static Long ipToInt(String ip) {
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
            return null;
        long result = 0;
        for (String part : ip.split("\\.")) {
            int value = Integer.parseInt(part);
            if (value > 255)
                return null;
            result = (result << 8) | value;
        }
        return result;
    }
}
