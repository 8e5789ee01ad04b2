package com.jalvonor.common.search.engine.util;

/**
 * The sync part's StringUtils under the engine's name (isEmpty, delPunct are inherited), plus the
 * engine's own member.
 */
public class StringUtils extends com.jalvonor.common.search.sync.utils.StringUtils {

    /** The text without punctuation and symbols; spaces stay (callers split on them). */
    public static String delPunctWithNoSpace(String str) {
        return str == null ? null : str.replaceAll("[\\p{P}\\p{S}]+", "");
    }
}
