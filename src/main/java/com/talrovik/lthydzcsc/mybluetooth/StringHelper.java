/*
 * A single null-safe length check; unlike InputValidator.isBlank it does not trim.
 */
package com.talrovik.lthydzcsc.mybluetooth;

public class StringHelper {
    /**
     * True for null or "". Blank text such as " " is not empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
