package com.jalvonor.common.search.engine.zsymspell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Symmetric delete spelling corrector.
 * <p>
 * Every dictionary word's prefix (at most {@code prefixLength} characters) is stored under all strings obtained from it
 * by deleting up to {@code maxDictionaryEditDistance} characters; a lookup generates the deletes of the input's prefix,
 * collects the words stored under them and keeps those whose Damerau-Levenshtein (optimal string alignment) distance
 * to the input is within the asked edit distance.
 * <p>
 * Words are added under a lock; lookups read the concurrent maps without one, so they may run while words are added.
 */
public class SymSpell {
    private static final int DEFAULT_INITIAL_CAPACITY = 16;
    private static final int DEFAULT_MAX_EDIT_DISTANCE = 2;
    private static final int DEFAULT_PREFIX_LENGTH = 7;
    private static final int DEFAULT_COUNT_THRESHOLD = 1;
    private static final byte MAX_COMPACT_LEVEL = 18;

    private final int maxDictionaryEditDistance;
    private final int prefixLength;
    private final int countThreshold;

    /** dictionary words (count reached countThreshold) with their counts */
    private final Map<String, Long> words;
    /** words seen fewer than countThreshold times; only touched under the lock */
    private final Map<String, Long> belowThresholdWords = new HashMap<>();
    /** delete string -> dictionary words whose prefix gives it; arrays are replaced, never changed */
    private final Map<String, String[]> deletes;
    private volatile int maxWordLength;

    /**
     * @param initialCapacity           expected number of words, -1 for the default (16)
     * @param maxDictionaryEditDistance largest edit distance a lookup may ask for, -1 for the default (2)
     * @param prefixLength              characters of each word that are indexed, -1 for the default (7)
     * @param countThreshold            count a word needs to become a dictionary word, -1 for the default (1)
     * @param compactLevel              0..18; words are held as strings, so it is only checked
     */
    public SymSpell(int initialCapacity, int maxDictionaryEditDistance, int prefixLength, int countThreshold,
                    byte compactLevel) {
        initialCapacity = initialCapacity == -1 ? DEFAULT_INITIAL_CAPACITY : initialCapacity;
        maxDictionaryEditDistance = maxDictionaryEditDistance == -1 ? DEFAULT_MAX_EDIT_DISTANCE : maxDictionaryEditDistance;
        prefixLength = prefixLength == -1 ? DEFAULT_PREFIX_LENGTH : prefixLength;
        countThreshold = countThreshold == -1 ? DEFAULT_COUNT_THRESHOLD : countThreshold;
        if (initialCapacity < 0 || maxDictionaryEditDistance < 0 || countThreshold < 0) {
            throw new IllegalArgumentException("initialCapacity, maxDictionaryEditDistance and countThreshold must not be negative");
        }
        if (prefixLength < 1 || prefixLength <= maxDictionaryEditDistance) {
            throw new IllegalArgumentException("prefixLength must be at least 1 and greater than maxDictionaryEditDistance");
        }
        if (compactLevel < 0 || compactLevel > MAX_COMPACT_LEVEL) {
            throw new IllegalArgumentException("compactLevel must be between 0 and " + MAX_COMPACT_LEVEL);
        }
        this.maxDictionaryEditDistance = maxDictionaryEditDistance;
        this.prefixLength = prefixLength;
        this.countThreshold = countThreshold;
        this.words = new ConcurrentHashMap<>(initialCapacity);
        this.deletes = new ConcurrentHashMap<>(initialCapacity);
    }

    /**
     * Adds the term/count columns of each line of a file, or of a classpath resource of that name when no such file
     * exists; columns are split on any of separatorChars (null: whitespace). Returns false when it cannot be read.
     */
    public boolean loadDictionary(String corpus, int termIndex, int countIndex, String separatorChars) {
        try {
            Path path = Paths.get(corpus);
            InputStream in = Files.isRegularFile(path) ? Files.newInputStream(path)
                    : SymSpell.class.getClassLoader().getResourceAsStream(corpus);
            if (in == null) {
                return false;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = StringUtils.split(line, separatorChars);
                    if (parts.length > Math.max(termIndex, countIndex)) {
                        try {
                            addWord(parts[termIndex], Long.parseLong(parts[countIndex].trim()));
                        } catch (NumberFormatException ignored) {
                            // header or malformed line
                        }
                    }
                }
            }
            return true;
        } catch (IOException | InvalidPathException e) {
            return false;
        }
    }

    public boolean addWord(String word) {
        return addWord(word, 1);
    }

    /** Adds count occurrences of a word; returns true when it became a new dictionary word. */
    public synchronized boolean addWord(String word, long count) {
        if (count <= 0) {
            if (countThreshold > 0) {
                return false;
            }
            count = 0;
        }
        Long known = words.get(word);
        if (known != null) {
            words.put(word, saturatedAdd(known, count));
            return false;
        }
        Long pending = belowThresholdWords.get(word);
        if (pending != null) {
            count = saturatedAdd(pending, count);
        }
        if (count < countThreshold) {
            belowThresholdWords.put(word, count);
            return false;
        }
        belowThresholdWords.remove(word);
        words.put(word, count);
        maxWordLength = Math.max(maxWordLength, word.length());
        String key = word.length() > prefixLength ? word.substring(0, prefixLength) : word;
        for (String delete : edits(key, maxDictionaryEditDistance)) {
            deletes.merge(delete, new String[]{word}, (old, add) -> {
                String[] merged = Arrays.copyOf(old, old.length + 1);
                merged[old.length] = word;
                return merged;
            });
        }
        return true;
    }

    private static long saturatedAdd(long a, long b) {
        return Long.MAX_VALUE - a > b ? a + b : Long.MAX_VALUE;
    }

    /** The word itself and all strings made from it by deleting up to maxDistance characters. */
    private static Set<String> edits(String word, int maxDistance) {
        Set<String> result = new HashSet<>();
        result.add(word);
        List<String> level = Collections.singletonList(word);
        for (int d = 0; d < maxDistance; d++) {
            List<String> next = new ArrayList<>();
            for (String s : level) {
                for (int i = 0; i < s.length(); i++) {
                    String delete = s.substring(0, i) + s.substring(i + 1);
                    if (result.add(delete)) {
                        next.add(delete);
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /**
     * Dictionary words within maxEditDistance (at most maxDictionaryEditDistance) of the input, sorted by distance then
     * count descending. Top: the single best; Closest: all of the smallest distance; All: all within reach.
     * includeUnknown: when nothing is found, the input itself (distance maxEditDistance + 1, count 0).
     */
    public List<SuggestItem> lookup(String input, Verbosity verbosity, int maxEditDistance, boolean includeUnknown) {
        if (maxEditDistance < 0 || maxEditDistance > maxDictionaryEditDistance) {
            throw new IllegalArgumentException("maxEditDistance must be between 0 and " + maxDictionaryEditDistance);
        }
        List<SuggestItem> suggestions = new ArrayList<>();
        int inputLen = input.length();
        if (inputLen - maxEditDistance <= maxWordLength) {
            search(input, verbosity, maxEditDistance, suggestions);
        }
        Collections.sort(suggestions);
        if (includeUnknown && suggestions.isEmpty()) {
            suggestions.add(new SuggestItem(input, maxEditDistance + 1, 0));
        }
        return suggestions;
    }

    private void search(String input, Verbosity verbosity, int maxEditDistance, List<SuggestItem> suggestions) {
        Long exact = words.get(input);
        if (exact != null) {
            suggestions.add(new SuggestItem(input, 0, exact));
            if (verbosity != Verbosity.All) {
                return;
            }
        }
        if (maxEditDistance == 0) {
            return;
        }
        int inputLen = input.length();
        int inputPrefixLen = Math.min(inputLen, prefixLength);
        int maxDistance = maxEditDistance;
        Set<String> consideredDeletes = new HashSet<>();
        Set<String> consideredWords = new HashSet<>();
        consideredWords.add(input);
        Deque<String> candidates = new ArrayDeque<>();
        candidates.add(input.substring(0, inputPrefixLen));
        while (!candidates.isEmpty()) {
            String candidate = candidates.poll();
            int lengthDiff = inputPrefixLen - candidate.length();
            if (lengthDiff > maxDistance) {
                // candidates come by growing lengthDiff: none of the rest can do better
                if (verbosity == Verbosity.All) {
                    continue;
                }
                break;
            }
            String[] stored = deletes.get(candidate);
            if (stored != null) {
                for (String word : stored) {
                    if (Math.abs(word.length() - inputLen) > maxDistance || !consideredWords.add(word)) {
                        continue;
                    }
                    int distance = distance(input, word, maxDistance);
                    if (distance < 0) {
                        continue;
                    }
                    SuggestItem item = new SuggestItem(word, distance, words.getOrDefault(word, 0L));
                    if (!suggestions.isEmpty()) {
                        if (verbosity == Verbosity.Top) {
                            if (distance < maxDistance || item.count > suggestions.get(0).count) {
                                maxDistance = distance;
                                suggestions.set(0, item);
                            }
                            continue;
                        }
                        if (verbosity == Verbosity.Closest && distance < maxDistance) {
                            suggestions.clear();
                        }
                    }
                    if (verbosity != Verbosity.All) {
                        maxDistance = distance;
                    }
                    suggestions.add(item);
                }
            }
            if (lengthDiff < maxEditDistance) {
                if (verbosity != Verbosity.All && lengthDiff >= maxDistance) {
                    continue;
                }
                for (int i = 0; i < candidate.length(); i++) {
                    String delete = candidate.substring(0, i) + candidate.substring(i + 1);
                    if (consideredDeletes.add(delete)) {
                        candidates.add(delete);
                    }
                }
            }
        }
    }

    /** Optimal string alignment distance (an adjacent transposition is one edit), or -1 when it exceeds max. */
    static int distance(String a, String b, int max) {
        int n = a.length();
        int m = b.length();
        if (Math.abs(n - m) > max) {
            return -1;
        }
        int[] before = new int[m + 1];
        int[] prev = new int[m + 1];
        int[] cur = new int[m + 1];
        for (int j = 0; j <= m; j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= n; i++) {
            cur[0] = i;
            int rowMin = i;
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int d = Math.min(Math.min(prev[j] + 1, cur[j - 1] + 1), prev[j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d = Math.min(d, before[j - 2] + 1);
                }
                cur[j] = d;
                rowMin = Math.min(rowMin, d);
            }
            if (rowMin > max) {
                return -1;
            }
            int[] t = before;
            before = prev;
            prev = cur;
            cur = t;
        }
        return prev[m] <= max ? prev[m] : -1;
    }

    public int getWordCount() {
        return words.size();
    }

    public int getEntryCount() {
        return deletes.size();
    }

    public int getCountThreshold() {
        return countThreshold;
    }

    public int getMaxWordLength() {
        return maxWordLength;
    }

    public int getMaxDictionaryEditDistance() {
        return maxDictionaryEditDistance;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public enum Verbosity {
        Top, Closest, All
    }

    /** A suggested word: its distance to the input and its count in the dictionary. */
    public static class SuggestItem implements Comparable<SuggestItem>, Serializable {
        private static final long serialVersionUID = 1L;

        public String term;
        public int distance;
        public long count;

        public SuggestItem(String term, int distance, long count) {
            this.term = term;
            this.distance = distance;
            this.count = count;
        }

        /** smaller distance first, then larger count */
        @Override
        public int compareTo(SuggestItem o) {
            return distance != o.distance ? Integer.compare(distance, o.distance) : Long.compare(o.count, count);
        }

        @Override
        public String toString() {
            return "{term:" + term + ",distance:" + distance + ",count:" + count + "}";
        }
    }
}
