/*
 * Stand-in for the dylan common library's StrUtil: blank checks on strings.
 */
package com.dylan.common.utils;

public class StrUtil {

    /** True for null, empty or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** True when any of the strings is blank. */
    public static boolean hasBlank(String... s) {
        if (s == null)
            return true;
        for (String one : s)
            if (isBlank(one))
                return true;
        return false;
    }
}
