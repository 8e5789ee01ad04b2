/*
 * Exercises PredictionBuilder's static SymSpell dictionary. Each test writes a two-line word file
 * to a temporary directory, initialises SymSpell, loads the file and then asks for predictions for
 * Term lists. Words can also be added one by one or taken from whole sentences, and getStatus
 * reports the word count. The dictionary lives in PredictionBuilder's static state, so every test
 * loads it first.
 */
package com.jalvonor.common.search.engine.zpredict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvonor.common.search.engine.matcher.Term;
import com.jalvonor.common.search.engine.zsymspell.SymSpell;
import com.jalvonor.common.search.engine.zsymspell.SymSpell.Verbosity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PredictionBuilderTest {

    @TempDir
    Path dir;

    private void loadDictionary() throws Exception {
        Path words = dir.resolve("terms.csv");
        // Each row is a word and its count separated by ";", and loadWords reads them from columns
        // 0 and 1.
        Files.write(words, Arrays.asList("night;300", "knight;120"));
        PredictionBuilder.initSymSpell(7, 2, 16);
        PredictionBuilder.loadWords(words.toString(), 0, 1, ";");
    }

    private static List<String> predict(String word, Verbosity verbosity, int maxEditDistance) {
        // Reduces the suggestion items to their term strings, keeping their order.
        return PredictionBuilder.getPredictions(Collections.singletonList(new Term(word)), 1, 3, verbosity, maxEditDistance, 5)
                .stream().map(item -> item.term).collect(Collectors.toList());
    }

    @Test
    void misspeltTermsGetTheirDictionaryWords() throws Exception {
        loadDictionary();
        // flower is added with count 40; the sentences are broken into words before they join the
        // dictionary.
        PredictionBuilder.batchAddWords(Collections.singletonList(new PredictionBuilder.WordInfo("flower", 40)));
        PredictionBuilder.batchAddSentence(Arrays.asList("The Dark Café", "pp12345"));

        // night, knight, flower, dark, cafe: "the" is a stop word, pp12345 a content id
        assertTrue(PredictionBuilder.getStatus().startsWith("wordCount: 5,"), PredictionBuilder.getStatus());
        List<String> predictions = PredictionBuilder.getPredictions(Arrays.asList(new Term("Flowr"), new Term("cafe")), 5, 3)
                .stream().map(item -> item.term).collect(Collectors.toList());
        // "Flowr" is one edit from flower, and capital letters must not stop the match.
        assertTrue(predictions.contains("flower"), predictions.toString());
        assertTrue(predictions.contains("cafe"), predictions.toString());
    }

    @Test
    void symSpellKeepsToTheEditDistanceAndVerbosity() throws Exception {
        loadDictionary();
        // "nigt" is one edit from night (the missing h) and two from knight (the missing k and h).
        // Top and Closest therefore return night alone.
        assertEquals(Collections.singletonList("night"), predict("nigt", Verbosity.Top, 2));
        assertEquals(Collections.singletonList("night"), predict("nigt", Verbosity.Closest, 2));
        // All with a maximum distance of 2 returns both words, the nearer one first.
        assertEquals(Arrays.asList("night", "knight"), predict("nigt", Verbosity.All, 2));
        // Lowering the maximum distance to 1 leaves knight out.
        assertEquals(Collections.singletonList("night"), predict("nigt", Verbosity.All, 1));
    }

    @Test
    void anUnknownWordComesBackAsItselfWithNoCount() throws Exception {
        loadDictionary();
        // zzzzzz is far from every dictionary word, yet exactly one item comes back.
        List<SymSpell.SuggestItem> items = PredictionBuilder.getPredictions(Collections.singletonList(new Term("zzzzzz")), 1, 3, Verbosity.All, 2, 5);
        assertEquals(1, items.size());
        assertEquals("zzzzzz", items.get(0).term);
        // Count 0 marks the echoed input as not found in the dictionary.
        assertEquals(0, items.get(0).count);
    }
}
