/*
 * Checks that AllInOneComparator chooses an expression by the hit's mark and that values given to
 * appendSysParams override the defaults those expressions read. Three expressions are configured,
 * typed celebs, movieSeries and others. A movies hit and an article hit must resolve to the second
 * and third, as their expected scores show. Every hit scores 75, so the others expression's score
 * term comes to 1 when scoreScale is 75.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.Test;

class AllInOneComparatorTest {

    @Test
    void systemParamsOverrideTheModelParamsTheExpressionsRead() {
        AllInOneComparator comparator = new AllInOneComparator();
        // prepareByConfig must come before appendSysParams and computeScore, since the overrides
        // act on the parameters the expressions read.
        comparator.prepareByConfig(Arrays.asList(
                express("celebs", "hot / hotScale * hotRate + weight / weightScale * weightRate", "hot", "weight"),
                express("movieSeries", "popularity / popularityScale * popularityRate + weight / weightScale * weightRate", "popularity", "weight"),
                express("others", "score / scoreScale + weight * weightRate", "weight")));
        Map<String, Object> sysParams = new HashMap<>();
        // Each key comes from a different BizModelParams model, so one map can override values for
        // all three expressions at once.
        sysParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_RATE_PARAM_NAME, 0.5);
        sysParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_SCALE_PARAM_NAME, 1000);
        sysParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.WEIGHT_RATE_PARAM_NAME, 2);
        comparator.appendSysParams(sysParams);

        // defaults hotScale 1000, weightScale 3, weightRate 0.3; hotRate overridden to 0.5
        assertEquals(0.5f + 0.3f, comparator.computeScore(hit("celebs", "{\"hot\":1000,\"weight\":3}")), 1e-6);
        // popularityScale overridden to 1000; popularityRate 0.3, weightScale 12, weightRate 0.3
        assertEquals(0.3f + 0.3f, comparator.computeScore(hit("movies", "{\"popularity\":1000,\"weight\":12}")), 1e-6);
        // score 75 / scoreScale 75 + weight 1 * weightRate overridden to 2
        assertEquals(1f + 2f, comparator.computeScore(hit("article", "{\"weight\":1}")), 1e-6);
    }

    /**
     * Sets the type that a hit's mark is matched against, the expression, and the source fields
     * that expression reads.
     */
    private static ComputeExpressConfig express(String type, String scoreExpress, String... paramsName) {
        ComputeExpressConfig config = new ComputeExpressConfig();
        config.setType(type);
        config.setScoreExpress(scoreExpress);
        config.setParamsName(Arrays.asList(paramsName));
        return config;
    }

    private static SearchHit hit(String mark, String source) {
        SearchHit hit = new SearchHit(1, "1", new Text("doc"), Collections.emptyMap());
        // Every "{" gets the mark inserted after it, so sources must be flat objects; a nested
        // object would receive a mark too.
        hit.sourceRef(new BytesArray(source.replace("{", "{\"mark\":\"" + mark + "\",")));
        hit.score(75f);
        return hit;
    }
}
