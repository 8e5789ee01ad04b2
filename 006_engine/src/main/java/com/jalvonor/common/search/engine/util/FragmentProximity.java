package com.jalvonor.common.search.engine.util;

import java.util.HashSet;
import java.util.Set;

/**
 * How close a matched title is to the query: a similarity, higher is closer.
 */
public class FragmentProximity {

    /**
     * The longest run of consecutive query words found as consecutive words of the text, over the
     * word count of the longer of the two: 1 for the same words, 0 when no word of the query is in the text.
     */
    public static double distance(String q, String text) {
        String[] qWords = words(q);
        String[] textWords = words(text);
        int longestRun = 0;
        for (int i = 0; i < qWords.length; i++) {
            for (int j = 0; j < textWords.length; j++) {
                int run = 0;
                while (i + run < qWords.length && j + run < textWords.length && qWords[i + run].equals(textWords[j + run])) {
                    run++;
                }
                longestRun = Math.max(longestRun, run);
            }
        }
        return longestRun == 0 ? 0 : (double) longestRun / Math.max(qWords.length, textWords.length);
    }

    /** Jaccard similarity of the two texts' character bigrams (spaces and punctuation aside). */
    public static double jaccardScore(String q, String text) {
        Set<String> qGrams = bigrams(q);
        Set<String> textGrams = bigrams(text);
        Set<String> union = new HashSet<>(qGrams);
        union.addAll(textGrams);
        qGrams.retainAll(textGrams);
        return union.isEmpty() ? 0 : (double) qGrams.size() / union.size();
    }

    private static String[] words(String str) {
        String trimmed = str == null ? "" : str.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }

    private static Set<String> bigrams(String str) {
        Set<String> grams = new HashSet<>();
        for (String word : words(str)) {
            if (word.length() == 1) {
                grams.add(word);
            }
            for (int i = 0; i + 2 <= word.length(); i++) {
                grams.add(word.substring(i, i + 2));
            }
        }
        return grams;
    }
}
