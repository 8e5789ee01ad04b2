/*
 * Keeps one process-wide SymSpell dictionary and serves suggestions from it for a list of query
 * terms. Callers can replace the dictionary with initSymSpell and fill it from a delimited file,
 * from batches of sentences or from weighted words. They then query it with getPredictions, which
 * normalizes each term through the same TermAnalyzerUtil tokenizer used to split added sentences.
 * Writers synchronize on the class object, while lookups and getStatus read the volatile field
 * directly, so a dictionary swapped in by initSymSpell is seen by later calls.
 */
package com.jalvonor.common.search.engine.zpredict;

import com.jalvonor.common.search.engine.matcher.Term;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.zsymspell.SymSpell;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

public class PredictionBuilder {
    /**
     * Fallback dictionary path that loadWords uses when the caller passes null or an empty path.
     */
    private static final String PATH = "peliplat_all_terms.csv";
    /**
     * These three defaults back the short getPredictions overload.
     */
    private final static int MAX_EDIT_DISTANCE_LOOKUP = 2;
    private final static int TOP_K = 5;
    private static final SymSpell.Verbosity VERBOSITY = SymSpell.Verbosity.All;

    /**
     * One shared analyzer both splits added sentences and normalizes looked-up terms, so stored
     * words and queries pass through the same tokenizer.
     */
    private static final TermAnalyzerUtil analyzerUtil = new TermAnalyzerUtil();

    private volatile static SymSpell symSpell = new SymSpell(-1, -1, -1, -1, (byte) 18);

    /**
     * Replaces the whole dictionary, so words added to the previous instance can no longer be
     * reached through this class; call it before loading words.
     */
    public static void initSymSpell(int prefixLength, int maxDictionaryEditDistance, int initialCapacity) {
        symSpell = new SymSpell(initialCapacity, maxDictionaryEditDistance, prefixLength, -1, (byte) 18
        );

    }

    /**
     * termIndex, countIndex and separatorChars go unchanged to SymSpell.loadDictionary, and a
     * false result from it becomes a RuntimeException naming the path.
     */
    public static void loadWords(String filepath, int termIndex, int countIndex, String separatorChars) {
        if (symSpell == null) {
            throw new RuntimeException("SymSpell not init yet");
        }

        if (filepath == null || filepath.isEmpty()) {
            filepath = PATH;
        }

        //load file
        if (!symSpell.loadDictionary(filepath, termIndex, countIndex, separatorChars)) {
            throw new RuntimeException("Read file ERROR: " + filepath);
        }
    }

    public static boolean batchAddSentence(List<String> sentenceList) {
        if (symSpell == null) {
            return false;
        }
        // The null check sits outside the lock. Inside it, a whole sentence is skipped when its
        // trimmed, lowercased form contains any digit; otherwise every analyzer token is added as
        // a word.
        synchronized (PredictionBuilder.class) {
            for (String s : sentenceList) {
                if (!TermAnalyzerUtil.isContentId(s.trim().toLowerCase())) {
                    analyzerUtil.getTerms(s).forEach(word -> symSpell.addWord(word));
                }
            }
        }
        return true;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class WordInfo {
        private String word;
        private long count;
    }

    /**
     * Adds each word with its own count under the same class lock as batchAddSentence, and returns
     * false only when there is no dictionary.
     */
    public static boolean batchAddWords(List<PredictionBuilder.WordInfo> wordInfoList) {
        if (symSpell == null) {
            return false;
        }

        synchronized (PredictionBuilder.class) {
            wordInfoList.forEach(wordInfo -> symSpell.addWord(wordInfo.word, wordInfo.count));
        }
        return true;
    }

    public static List<SymSpell.SuggestItem> getPredictions(List<Term> termList, int termNr, int minWordLength) {
        return getPredictions(termList, termNr, minWordLength, VERBOSITY, MAX_EDIT_DISTANCE_LOOKUP, TOP_K);
    }

    public static List<SymSpell.SuggestItem> getPredictions(List<Term> termList, PredictParams predictParams) {
        return getPredictions(termList, predictParams.getTermNr(), predictParams.getMinWordLength(), predictParams.getVerbosity(), predictParams.getMaxEditDistance(), predictParams.getTopK());
    }

    /**
     * Returns null, not an empty list, when the term list is empty, there is no dictionary or the
     * dictionary holds no words; otherwise it returns a list that may be empty. No lock is taken
     * here.
     */
    public static List<SymSpell.SuggestItem> getPredictions(List<Term> termList, int termNr, int minWordLength, SymSpell.Verbosity verbosity, int maxEditDistance, int topK) {


        if (CollectionUtils.isEmpty(termList) || symSpell == null || symSpell.getWordCount() == 0) {
            return null;
        }

        List<SymSpell.SuggestItem> predictions = new ArrayList<>();
        // Only the first termNr terms are tried; for example, termNr 3 with five terms and topK 5
        // gives at most 3 × 5 = 15 suggestions, joined in term order.
        for (int i = 0; i < Math.min(termNr, termList.size()); i++) {

            String term = termList.get(i).getTermStr().toLowerCase();
            // The length check runs on the raw lowercased term before normalization, and any term
            // containing a digit is skipped.
            if (term.length() < minWordLength || TermAnalyzerUtil.isContentId(term)) {
                continue;
            }

            // Reduces the term to its first analyzer token, or keeps the normalized text when the
            // analyzer yields none.
            term = analyzerUtil.getTerm(term);

            List<SymSpell.SuggestItem> suggestions = symSpell.lookup(term, verbosity, maxEditDistance, true);
            if (suggestions == null || suggestions.isEmpty()) {
                continue;
            }
            // Truncation is per term, so suggestions repeated across different terms are all kept.
            predictions.addAll(suggestions.subList(0, Math.min(topK, suggestions.size())));
        }

        return predictions;
    }

    /**
     * Builds a one-line summary of the dictionary's counters and settings for diagnostics.
     */
    public static String getStatus(){
        if (symSpell == null) {
            return "Not init yet";
        }

        return "wordCount: " + symSpell.getWordCount()
                + ", entryCount: " + symSpell.getEntryCount()
                + ", countThreshold: " + symSpell.getCountThreshold()
                + ", maxWordLength: " + symSpell.getMaxWordLength()
                + ", maxDictionaryEditDistance: " + symSpell.getMaxDictionaryEditDistance()
                + ", prefixLength: " + symSpell.getPrefixLength();
    }
}
