/*
 * Tests PeliplatTurningAllMatchRanker and holds the shared fixtures that the other ranker tests
 * import statically. hit makes a SearchHit from an id, score, JSON source and matched query names.
 * context wraps hits in a SearchResponse saved on a RequestContext, and config describes a
 * post-ranker with one type threshold and two comparators. ranked ties these together: it sets the
 * context, prepares the ranker from the config, executes it and reads the ids back from the same
 * context. Any change to these helpers affects every test that imports them.
 */
package com.jalvonor.common.search.engine.ranker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig;
import com.jalvonor.common.search.engine.facade.config.PostRankerConfig;
import com.jalvonor.common.search.engine.facade.config.RankerComparatorConfig;
import com.jalvonor.common.search.engine.ranker.comparator.ScoreDescComparator;
import com.jalvonor.common.search.engine.ranker.comparator.ScoreWeightDescComparator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.junit.jupiter.api.Test;

class PeliplatTurningAllMatchRankerTest {

    @Test
    void hitsWithoutTypeOrWeightAreRankedWithoutFailing() {
        // no mark: the type threshold does not apply; no weight: read as 0, under the movies threshold
        SearchHit noMark = hit("1", 2f, "{\"title\":[\"Memento\"],\"weight\":5}", "EntiretyMatcher_1");
        SearchHit noWeight = hit("2", 1f, "{\"title\":[\"Memento Mori\"],\"mark\":\"movies\"}", "EntiretyMatcher_1");
        // Both hits must come back in score order without an exception, although one lacks mark
        // and the other lacks weight.
        assertEquals(Arrays.asList("1", "2"), ranked(new PeliplatTurningAllMatchRanker(), "Memento", noMark, noWeight));
        assertEquals("extractSameWord", noMark.getSourceAsMap().get("matchType"));
        assertEquals("other", noWeight.getSourceAsMap().get("matchType"));
    }

    /** Ranks the hits for q with the ranker under {@link #config} (movies threshold 3) and gives their ids in order. */
    static List<String> ranked(AbstractPostScoreRanker ranker, String q, SearchHit... hits) {
        // The ranker works on the response saved in this context, so ids reads back whatever order
        // execute leaves there.
        RequestContext context = context(q, hits);
        ranker.setContext(context);
        // The config names the ranker's own class and always uses the movies type with threshold
        // 3.
        ranker.prepareByConfig(config(ranker.getClass(), "movies", 3));
        ranker.execute();
        return ids(context);
    }

    static SearchHit hit(String id, float score, String source, String... matchedQueries) {
        // The id is also parsed as the int doc id, so ids must be numeric strings; "a" would throw
        // NumberFormatException.
        SearchHit hit = new SearchHit(Integer.parseInt(id), id, new Text("doc"), Collections.emptyMap());
        // The source is stored as raw bytes and must be valid JSON for getSourceAsMap to read it
        // later.
        hit.sourceRef(new BytesArray(source));
        hit.score(score);
        // These names stand in for the queries Elasticsearch reports as matched, such as
        // EntiretyMatcher_1.
        hit.matchedQueries(matchedQueries);
        return hit;
    }

    static RequestContext context(String q, SearchHit... hits) {
        // Every context gets the same index, field and window; only q and the hits differ.
        RequestContext context = new RequestContext(q, "index", "title", null, 0, 10);
        context.putMarks(Collections.singletonList("meta"));
        // The total equals the number of hits and the max score is fixed at 2f whatever the hits
        // score. The response reports one shard, all successful, with no failures.
        context.saveResponse(new SearchResponse(new InternalSearchResponse(new SearchHits(hits, hits.length, 2f),
                null, null, null, false, null, 1), null, 1, 1, 0, 1L, ShardSearchFailure.EMPTY_ARRAY, SearchResponse.Clusters.EMPTY));
        return context;
    }

    static List<String> ids(RequestContext context) {
        // The ids come back in the order the hits currently sit in the response array.
        return Arrays.stream(context.getResponse().getHits().getHits()).map(SearchHit::getId).collect(Collectors.toList());
    }

    /** The shipped biz configuration's NormalComparator and ScoreDescComparator, one type threshold. */
    static PostRankerConfig config(Class<?> ranker, String thresholdType, float threshold) {
        PostRankerConfig config = new PostRankerConfig();
        config.setFullClassName(ranker.getName());
        // Ranking sorts on title, and thresholdTypeValue holds one name and value pair.
        config.getParams().put("sortFieldNames", Collections.singletonList("title"));
        Map<String, Object> typeValue = new HashMap<>();
        typeValue.put("name", thresholdType);
        typeValue.put("value", threshold);
        config.getParams().put("thresholdTypeValue", Collections.singletonList(typeValue));
        // Comparators are added in list order: first NormalComparator, whose expression reads
        // weight from the source, then ScoreDescComparator on score alone.
        config.getComparators().add(comparator("NormalComparator", ScoreWeightDescComparator.class, "score / scoreScale + weight * weightRate", "weight"));
        config.getComparators().add(comparator("ScoreDescComparator", ScoreDescComparator.class, "score"));
        return config;
    }

    /**
     * Each comparator gets one expression with no type set, plus the source field names that the
     * expression reads.
     */
    private static RankerComparatorConfig comparator(String idName, Class<?> clz, String scoreExpress, String... paramsName) {
        ComputeExpressConfig express = new ComputeExpressConfig();
        express.setScoreExpress(scoreExpress);
        express.setParamsName(Arrays.asList(paramsName));
        RankerComparatorConfig config = new RankerComparatorConfig();
        config.setIdName(idName);
        config.setFullClassName(clz.getName());
        config.setComputeExpress(Collections.singletonList(express));
        return config;
    }
}
