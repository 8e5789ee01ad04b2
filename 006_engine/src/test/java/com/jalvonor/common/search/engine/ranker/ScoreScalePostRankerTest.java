/*
 * Tests ScoreScalePostRanker with a scaleExpress of a*2 on hits built by the shared fixtures. A
 * hit that matched several queries must have its score scaled exactly once, and a hit whose
 * configured weight variable is null must keep its score unchanged.
 */
package com.jalvonor.common.search.engine.ranker;

import static com.jalvonor.common.search.engine.ranker.PeliplatTurningAllMatchRankerTest.context;
import static com.jalvonor.common.search.engine.ranker.PeliplatTurningAllMatchRankerTest.hit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvonor.common.search.engine.facade.config.PostRankerConfig;

import java.util.Collections;

import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.Test;

class ScoreScalePostRankerTest {

    @Test
    void scalesAHitOnceWhateverNumberOfTargetQueriesItMatched() {
        // Three matched queries, yet the expected score is 1.5 × 2 = 3 rather than 6 or 12, so the
        // scaling applies once per hit.
        SearchHit hit = hit("1", 1.5f, "{\"weight\":9}", "EntiretyMatcher_1", "EntiretyMatcher_2", "GeneralFuzzyMatcher_1");
        PostRankerConfig config = new PostRankerConfig();
        config.getParams().put("scaleExpress", "a*2");
        ScoreScalePostRanker ranker = new ScoreScalePostRanker();
        ranker.setContext(context("memento", hit));
        ranker.prepareByConfig(config);

        ranker.execute();

        assertEquals(3f, hit.getScore(), 1e-6);
    }

    @Test
    void aNullWeightIsReadAsZeroAndLeavesTheScore() {
        SearchHit hit = hit("1", 1.5f, "{\"weight\":null}", "EntiretyMatcher_1");
        PostRankerConfig config = new PostRankerConfig();
        config.getParams().put("scaleExpress", "a*2");
        // Naming weight as a variable makes the expression read the null weight, which the ranker
        // must treat as zero.
        config.getParams().put("variableNames", Collections.singletonList("weight"));
        ScoreScalePostRanker ranker = new ScoreScalePostRanker();
        ranker.setContext(context("memento", hit));
        ranker.prepareByConfig(config);

        ranker.execute();

        // The score stays at 1.5, so no multiplication took place.
        assertEquals(1.5f, hit.getScore(), 1e-6);
    }
}
