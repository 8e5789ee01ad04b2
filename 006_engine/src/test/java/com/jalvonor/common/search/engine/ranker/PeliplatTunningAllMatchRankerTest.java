/*
 * Runs PeliplatTunningAllMatchRanker through its main method and through the hit and ranked
 * fixtures of PeliplatTurningAllMatchRankerTest. Those fixtures supply the context, a movies
 * threshold of 3, the title sort field and two comparators. The tests check the number that main
 * prints, the final order of hits that lack mark, weight or the title field, and the matchType the
 * ranker writes into each hit's source.
 */
package com.jalvonor.common.search.engine.ranker;

import static com.jalvonor.common.search.engine.ranker.PeliplatTurningAllMatchRankerTest.hit;
import static com.jalvonor.common.search.engine.ranker.PeliplatTurningAllMatchRankerTest.ranked;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.Test;

class PeliplatTunningAllMatchRankerTest {

    @Test
    void mainPrintsTheFormulasValue() {
        // System.out is swapped so main's output can be read. It is restored in finally so that a
        // failure in main still leaves later tests printing to the console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            PeliplatTunningAllMatchRanker.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line-break style. Only the last printed line is compared.
        String[] lines = printed.toString().trim().split("\\R");
        // popularity 99000 is under its limit, hot 99990 is over its own: log(hot)/log(1.5)
        assertEquals(Math.log(99990.0) / Math.log(1.5), Double.parseDouble(lines[lines.length - 1]), 1e-9);
    }

    @Test
    void hitsWithoutTypeOrWeightAreRankedWithoutFailing() {
        // no mark: the type threshold does not apply; no weight: read as 0, under the movies threshold
        SearchHit noMark = hit("1", 2f, "{\"title\":[\"Memento\"],\"weight\":5}", "EntiretyMatcher_1");
        SearchHit noWeight = hit("2", 1f, "{\"title\":[\"Memento Mori\"],\"mark\":\"movies\"}", "EntiretyMatcher_1");
        // an exact match scoring under a tenth of the best one is cut off, its (missing) weight doubled
        SearchHit lowNoWeight = hit("3", 0.1f, "{\"title\":[\"Memento\"],\"mark\":\"article\"}", "EntiretyMatcher_1");
        // All three hits must survive and keep score order, even the one whose score is a
        // twentieth of the best.
        assertEquals(Arrays.asList("1", "2", "3"), ranked(new PeliplatTunningAllMatchRanker(), "Memento", noMark, noWeight, lowNoWeight));
        // The ranker records its decision in the hit's source map: an exact title match is
        // labelled extractSameWord, and "Memento Mori" is labelled other.
        assertEquals("extractSameWord", noMark.getSourceAsMap().get("matchType"));
        assertEquals("other", noWeight.getSourceAsMap().get("matchType"));
    }

    @Test
    void aFullMatchHitWithoutTheSortFieldStaysInTheResults() {
        SearchHit titled = hit("1", 2f, "{\"title\":[\"Memento\"],\"mark\":\"movies\",\"weight\":5}", "EntiretyMatcher_1");
        // This hit has no title, the configured sort field, and must still be returned after the
        // titled hit.
        SearchHit keywordsOnly = hit("2", 1f, "{\"keywords\":[\"memento\"],\"mark\":\"movies\",\"weight\":5}", "EntiretyMatcher_1");
        assertEquals(Arrays.asList("1", "2"), ranked(new PeliplatTunningAllMatchRanker(), "Memento", titled, keywordsOnly));
    }
}
