/*
 * Builds SearchResponses by hand and checks which hits MissingMatchFilter and
 * PartialWordMatchFilter keep. The helpers make a hit with a title source, one matched query name
 * and optional highlight fragments, save a response with a chosen total in a RequestContext, and
 * read back the kept ids in order from the context's response, which the filters change.
 */
package com.jalvonor.common.search.engine.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvonor.common.search.engine.RequestContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchResponseSections;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.junit.jupiter.api.Test;

/** MissingMatchFilter and PartialWordMatchFilter on a response made by hand. */
class SimilarityFiltersTest {

    /**
     * Each hit has score 1 and a single matched query name; a null highlightField gives a hit with
     * an empty highlight map.
     */
    static SearchHit hit(String id, String matchedQuery, String title, String highlightField, String... fragments) {
        SearchHit hit = new SearchHit(0, id, new Text("_doc"), new HashMap<>());
        hit.sourceRef(new BytesArray("{\"title\":[\"" + title + "\"]}"));
        hit.matchedQueries(new String[]{matchedQuery});
        Map<String, HighlightField> highlights = new HashMap<>();
        if (highlightField != null) {
            highlights.put(highlightField, new HighlightField(highlightField, Arrays.stream(fragments).map(Text::new).toArray(Text[]::new)));
        }
        hit.highlightFields(highlights);
        hit.score(1F);
        return hit;
    }

    static RequestContext context(String q, long total, SearchHit... hits) {
        RequestContext context = new RequestContext(q, "idx", "title", null, 0, 10);
        // The total is given apart from the hits, so a test can check how a filter changes it; the
        // response reports one shard, all successful.
        context.saveResponse(new SearchResponse(new SearchResponseSections(new SearchHits(hits, total, 1F), null, null, false, null, null, 1),
                null, 1, 1, 0, 1, ShardSearchFailure.EMPTY_ARRAY, SearchResponse.Clusters.EMPTY));
        return context;
    }

    static List<String> ids(RequestContext context) {
        return Arrays.stream(context.getResponse().getHits().getHits()).map(SearchHit::getId).collect(Collectors.toList());
    }

    @Test
    void bothFiltersCheckHitsOfEveryTargetNameWhateverTheirOrder() {
        RequestContext context = context("the dark knight", 2,
                hit("short", "GeneralFuzzyMatcher", "dark knight", null),
                hit("full", "MissingWordMatcher", "the dark knight", null));
        // Target names are passed in reverse order; the GeneralFuzzyMatcher hit whose title lacks
        // "the" is dropped and the full-title hit stays.
        new MissingMatchFilter(context, new String[]{"MissingWordMatcher", "GeneralFuzzyMatcher"}).doFilter();
        assertEquals(Arrays.asList("full"), ids(context));

        context = context("dark knight", 1, hit("no-highlight", "GeneralFuzzyMatcher", "", null));
        // A GeneralFuzzyMatcher hit with no highlight is dropped, leaving no hits.
        new PartialWordMatchFilter(context, new String[]{"PartialWordMatcher", "GeneralFuzzyMatcher"}).doFilter();
        assertEquals(Arrays.asList(), ids(context));
    }

    @Test
    void partialWordMatchFilterLowersTheTotalByTheDroppedHitsOnly() {
        RequestContext context = context("dark knight", 10,
                hit("later-fragment", "PartialWordMatcher", "", "title.word_letters", "<em>dark</em> rises", "<em>knight</em> falls"),
                hit("no-highlight-1", "PartialWordMatcher", "", null),
                hit("no-highlight-2", "PartialWordMatcher", "", null),
                hit("other", "EntiretyMatcher", "", null));
        // With the default targets, the PartialWordMatcher hits without highlights go, the one
        // whose query words are highlighted across two fragments stays, and the EntiretyMatcher
        // hit is left alone.
        new PartialWordMatchFilter(context).doFilter();
        assertEquals(Arrays.asList("later-fragment", "other"), ids(context));
        // 10 minus the 2 dropped hits gives 8; the total is not reset to the 2 hits that remain.
        assertEquals(8, context.getResponse().getHits().getTotalHits());
        assertEquals(2, context.invalidDocCount);
    }

    @Test
    void partialWordMatchFilterKeepsAHitCoveredThroughTheAlias() {
        RequestContext context = context("a dark knight", 1,
                hit("alias", "PartialWordMatcher", "", "title.word_letters", "<em>dark</em> <em>knight</em>"));
        // The highlight covers dark and knight but not a; with this alias set the hit stays.
        context.queryExecutePartialWordAlias = "dark knight";
        new PartialWordMatchFilter(context).doFilter();
        assertEquals(Arrays.asList("alias"), ids(context));
    }
}
