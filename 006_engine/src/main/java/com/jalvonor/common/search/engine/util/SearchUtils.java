package com.jalvonor.common.search.engine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync part's SearchUtils under the engine's name (its static members are inherited), plus the
 * members only the engine calls.
 */
public class SearchUtils extends com.jalvonor.common.search.sync.utils.SearchUtils {

  /** True when every letter of the text is a Latin-script letter (digits, spaces, punctuation aside). */
  public static boolean isLatin(String str) {
    return str != null && str.codePoints().filter(Character::isLetter)
        .allMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN);
  }

  /** The first {@code limit} characters of the text (all of it when shorter). */
  public static String takeStrByPrefixLimit(String str, int limit) {
    return str == null || str.length() <= limit ? str : str.substring(0, limit);
  }

  /** The query without its words shorter than {@code minWordLen} characters; never null. */
  public static String takeAliasStr(String q, int minWordLen) {
    if (StringUtils.isEmpty(q)) {
      return "";
    }
    List<String> words = new ArrayList<>();
    for (String word : q.trim().split(REGEXP_SPACE_PATTERN)) {
      if (word.length() >= minWordLen) {
        words.add(word);
      }
    }
    return String.join(" ", words).trim();
  }

  /** The number of space-separated words of the text. */
  public static int keywordsTermCount(String q) {
    return StringUtils.isEmpty(q) || q.trim().isEmpty() ? 0 : q.trim().split(REGEXP_SPACE_PATTERN).length;
  }

  /** The text without punctuation characters. */
  public static String delPunctuationChars(String str) {
    return str == null ? null : str.replaceAll("\\p{P}+", "");
  }
}
