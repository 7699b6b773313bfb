/*
 * Thin wrappers that parse and format dates with a pattern passed on each call, using the default
 * locale and time zone.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
    /**
     * Creates a new SimpleDateFormat on every call, since instances are not thread-safe. Throws
     * ParseException when the start of dateStr does not match the pattern.
     */
    public static Date parseDate(String dateStr, String dateFormatPattern) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
        return sdf.parse(dateStr);
    }
    public static String formatDate(Date date, String dateFormatPattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
        return sdf.format(date);
    }
}
