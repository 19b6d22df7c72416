package com.eos.b2c.util;

/**
 * Stand-in for the maker's string helper.
 */
public class StringUtility {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
