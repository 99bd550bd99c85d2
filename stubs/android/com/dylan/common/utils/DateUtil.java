/*
 * Stand-in for the dylan common library's DateUtil: parses and formats dates by pattern.
 */
package com.dylan.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** The date in s by pattern, or null when it does not parse. */
    public static Date toDate(String s, String pattern) {
        if (s == null || pattern == null)
            return null;
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The date only, as yyyy-MM-dd; "" for null. */
    public static String formatDateShort(Date d) {
        return formatDate(d, "yyyy-MM-dd");
    }

    /** The date by pattern; "" for null. */
    public static String formatDate(Date d, String pattern) {
        if (d == null || pattern == null)
            return "";
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }
}
