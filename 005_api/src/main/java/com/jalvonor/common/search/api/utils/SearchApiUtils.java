/*
 * Decides whether a search keyword is a single content id rather than free text, by trimming it
 * and testing it against fixed patterns.
 */
package com.jalvonor.common.search.api.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提供一些通用方法
 *
 */
public class SearchApiUtils {

    /**
     * 判断搜索语句是否可以作为一个artId直接进行搜索
     * "PP88888888"、"pp88888888"
     * "PC88888888"、"pc88888888"
     * "PL88888888"、"pl88888888"
     * "88888888"
     */
    public static boolean isSearchByContentId(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return false;
        }
        keyword = keyword.trim();
        // A space, '|' or ',' between tokens splits the keyword into several pieces, e.g.
        // "PP12345678,PC12345678" gives two, so it returns false.
        if (keyword.split("[ |,]").length > 1) {
            return false;
        }
        // (?i) makes the prefix case-insensitive, so "pp12345678" and "PP12345678" both match; ^
        // and $ require exactly eight digits.
        Matcher regexMatcher = Pattern.compile("(?i)(^pp\\d{8}$)").matcher(keyword);
        if (regexMatcher.find()) {
            return true;
        }
        regexMatcher = Pattern.compile("(?i)(^pc\\d{8}$)").matcher(keyword);
        if (regexMatcher.find()) {
            return true;
        }
        regexMatcher = Pattern.compile("^\\d{8}$").matcher(keyword);
        if (regexMatcher.find()) {
            if (keyword.trim().length() == 8) {
                return true;
            }
        }
        regexMatcher = Pattern.compile("(?i)(^pl\\d{8}$)").matcher(keyword);
        if (regexMatcher.find()) {
            return true;
        }
        // Anything else, such as nine digits or another prefix, is not an id.
        return false;
    }

}
