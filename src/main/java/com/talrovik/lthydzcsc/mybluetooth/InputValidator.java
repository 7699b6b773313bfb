/*
 * Static checks that take raw text and return false, never throwing, for null or malformed input.
 */
package com.talrovik.lthydzcsc.mybluetooth;

/**
 * Checks for user input: blank text, a dotted IPv4 address and a port from 1 to 65535.
 */
public class InputValidator {

    public static boolean isBlank(String text) {
        // trim drops spaces and control characters such as a tab, so a tab alone is blank but " a
        // " is not.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Four dot-separated numbers of one to three digits, each from 0 to 255, e.g. 192.168.1.10.
     */
    public static boolean isValidIp(String text) {
        // matches must cover the whole string, so a leading space fails; the one-to-three digit
        // limit also keeps parseInt from throwing.
        if (text == null || !text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        for (String part : text.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidPort(String text) {
        if (text == null || !text.matches("\\d{1,5}")) {
            return false;
        }
        // At most five digits, so parseInt cannot overflow; "0" and "65536" then fail the range,
        // while leading zeros pass, e.g. "00080" is 80.
        int port = Integer.parseInt(text);
        return port >= 1 && port <= 65535;
    }
}
