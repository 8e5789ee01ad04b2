package com.jalvonor.common.search.sync.utils;

public class StringUtils {

    public static boolean isEmpty(Object str) {
        return str == null || "".equals(str);
    }

    /** The text without punctuation, symbols and white space. */
    public static String delPunct(String str) {
        return str == null ? null : str.replaceAll("[\\p{P}\\p{S}\\s]+", "");
    }
}
