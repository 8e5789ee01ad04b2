/*
 * Sorts or scores hits with three comparators, using hits that carry only an id and a JSON source.
 * CelebsHotWeightComparator must put a celeb with hot data first even when its newScore is lower.
 * ScoreWeightDescComparator must sort a null weight as zero, behind weight 3.
 * MovieSeriesYearPopularityWeightComparator must score a null weight as adding nothing.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.Test;

class HitComparatorsTest {

    @Test
    void celebsWithHotDataComeBeforeCelebsWithout() {
        List<SearchHit> hits = new ArrayList<>(Arrays.asList(
                hit("1", "{\"newScore\":2.0}"),
                hit("2", "{\"hot\":500,\"newScore\":1.0}")));

        // List.sort orders by the comparator, so putting id 2 first means a hit with hot compares
        // as smaller than one without it.
        hits.sort(new CelebsHotWeightComparator());

        assertEquals(Arrays.asList("2", "1"), ids(hits));
    }

    @Test
    void aNullWeightSortsAsZeroWeight() {
        List<SearchHit> hits = new ArrayList<>(Arrays.asList(
                hit("1", "{\"weight\":null,\"newScore\":2.0}"),
                hit("2", "{\"weight\":3,\"newScore\":1.0}")));

        hits.sort(new ScoreWeightDescComparator());

        // newScore 2.0 loses to 1.0 here, so weight decides the order before newScore does.
        assertEquals(Arrays.asList("2", "1"), ids(hits));
    }

    @Test
    void aNullWeightScoresAsZeroWeightForMoviesAndSeries() {
        ComputeExpressConfig express = new ComputeExpressConfig();
        // Only the expression and its source fields are configured; the scale and rate values it
        // uses come from the comparator itself.
        express.setScoreExpress("publicationYear / publicationYearScale * publicationYearRate + popularity / popularityScale * popularityRate + weight / weightScale * weightRate");
        express.setParamsName(Arrays.asList("publicationYear", "popularity", "weight"));
        MovieSeriesYearPopularityWeightComparator comparator = new MovieSeriesYearPopularityWeightComparator();
        comparator.prepareByConfig(Collections.singletonList(express));

        // 2010 / 10 * 0.4; popularity 0 and weight null add nothing
        assertEquals(80.4f, comparator.computeScore(hit("1", "{\"publicationYear\":2010,\"popularity\":0,\"weight\":null}")), 1e-4);
    }

    /**
     * No score is set, so comparators can rely only on the source fields.
     */
    private static SearchHit hit(String id, String source) {
        SearchHit hit = new SearchHit(Integer.parseInt(id), id, new Text("doc"), Collections.emptyMap());
        hit.sourceRef(new BytesArray(source));
        return hit;
    }

    private static List<String> ids(List<SearchHit> hits) {
        return hits.stream().map(SearchHit::getId).collect(Collectors.toList());
    }
}
