/*
 * Builds matchers from the matcher package against a fixed request context and inspects the
 * Elasticsearch queries that assembly().buildBase() produces. context and config make the inputs,
 * and valuesOf renders a query to JSON and searches it so a test can find a key however deeply it
 * is nested. Matchers are made in one of two ways: through a constructor that takes the context,
 * or with the no-argument constructor, where the tests call setContext and then prepareByConfig
 * before assembling. Assertions look for query names, field keys, clause counts and regexp
 * patterns rather than comparing whole queries.
 */
package com.jalvonor.common.search.engine.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.SearchEngineConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.lucene.util.automaton.CharacterRunAutomaton;
import org.apache.lucene.util.automaton.RegExp;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.junit.jupiter.api.Test;

class MatcherQueryTest {

    /**
     * Only the query text varies between tests; the index name, field and remaining constructor
     * arguments stay the same every time.
     */
    private static RequestContext context(String q) {
        return new RequestContext(q, "search_engine_index", "title", null, 0, 10);
    }

    /**
     * Both boosts are fixed at 1.0, and matchType and extParams pass through as given, null
     * included. Tests that need more settings, such as the year flag or an analyzer, set them on
     * the returned object.
     */
    private static MatcherConfig config(String matchType, Map<String, Object> extParams) {
        MatcherParams params = new MatcherParams();
        params.setBoost(1.0f);
        params.setGlobalBoost(1.0f);
        params.setMatchType(matchType);
        params.setExtParams(extParams);
        MatcherConfig config = new MatcherConfig();
        config.setMatcherParams(params);
        return config;
    }

    /** Every value found under the key anywhere in the query's JSON. */
    private static List<Object> valuesOf(QueryBuilder query, String key) {
        List<Object> values = new ArrayList<>();
        // Strings.toString renders the builder as the JSON it sends, and fastjson parses it back
        // into JSONObject and JSONArray nodes for collect to walk.
        collect(JSON.parse(Strings.toString(query)), key, values);
        return values;
    }

    /**
     * Depth-first walk: a matching entry's value is added and then also descended into, so a key
     * nested under the same key is collected too. Scalars end the recursion.
     */
    private static void collect(Object node, String key, List<Object> values) {
        if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                if (e.getKey().equals(key)) {
                    values.add(e.getValue());
                }
                collect(e.getValue(), key, values);
            }
        } else if (node instanceof JSONArray) {
            for (Object item : (JSONArray) node) {
                collect(item, key, values);
            }
        }
    }

    @Test
    void prepareByConfigKeepsTheConfigForMatchersWithoutTheirOwn() {
        GeneralQueryMatcher matcher = new GeneralQueryMatcher(context("inception"), "title", "inception");
        MatcherConfig config = config(null, Collections.singletonMap("originFieldName", "title.origin"));
        // matchType is null here, so the matcher must rely on its own defaults and still take the
        // extParams from this config.
        matcher.prepareByConfig(config);
        // assertSame requires that the very object passed in is kept, not a copy.
        assertSame(config, matcher.getMatcherConfig());
        assertEquals("title.origin", matcher.getExtParamsValue("originFieldName"));
    }

    @Test
    void matchersBuiltByTheirConstructorsAssembleWithoutConfig() {
        // Neither call receives a MatcherConfig, so the constructors alone must leave the matchers
        // ready to assemble.
        assertNotNull(new EntiretyMatcher(context("The Dark Knight"), EntiretyMatcher.MatchType.NORMAL_MATCH).assembly().buildBase());
        assertNotNull(new MininumStrMatcher(context("The Dark Knight")).assembly().buildBase());
    }

    @Test
    void generalTermMatcherMatchesOnTheFieldItIsGiven() {
        QueryBuilder query = new GeneralTermMatcher(context("PC10000003"), "docId", "PC10000003").buildBase();
        // docId must appear exactly once as a key in the rendered JSON, which shows the matcher
        // uses the field it is given rather than the context's field.
        assertEquals(1, valuesOf(query, "docId").size());
    }

    @Test
    void minimumStrMatcherQueriesAYearOnlyQuery() {
        RequestContext context = context("Inception 2010");
        MininumStrMatcher matcher = new MininumStrMatcher();
        matcher.setContext(context);
        MatcherConfig config = config(null, null);
        // With the year flag set, the trailing 2010 in the query text is expected to become a
        // publicationYear clause whose value is the string "2010".
        config.setYearFlag(true);
        matcher.prepareByConfig(config);
        QueryBuilder query = matcher.assembly().buildBase();
        assertNotNull(query);
        assertEquals("2010", ((JSONObject) valuesOf(query, "publicationYear").get(0)).getString("value"));
    }

    @Test
    void missingWordMatcherLeavesOutTheLeadingWordsOfLongTitles() {
        MissingWordMatcher matcher = new MissingWordMatcher(context("alpha bravo charlie delta echo foxtrot golf hotel"));
        List<QueryBuilder> clauses = ((BoolQueryBuilder) matcher.assembly().buildBase()).should();
        // Eight words are expected to yield 18 should clauses, some of which leave out the first
        // word and some the second.
        assertEquals(18, clauses.size());
        assertTrue(clauses.stream().anyMatch(c -> !Strings.toString(c).contains("alpha")));
        assertTrue(clauses.stream().anyMatch(c -> !Strings.toString(c).contains("bravo")));
    }

    @Test
    void multiFieldMinimumStrMatcherKeepsTheTwoWordTermsBesideTheAlias() {
        MultiFieldMininumStrMatcher matcher = new MultiFieldMininumStrMatcher(context("up heights"),
                Collections.singletonList(new ImmutablePair<>("NONE", 1.0f)));
        List<QueryBuilder> clauses = ((BoolQueryBuilder) matcher.assembly().buildBase()).should();
        // The clause list is passed as the failure message so a failing count shows what was
        // built.
        assertTrue(clauses.size() > 1, clauses.toString());
        // The quoted form matches "heights" only as a whole JSON string, so this finds a clause on
        // the single word rather than one on the two-word phrase.
        assertTrue(clauses.stream().anyMatch(c -> Strings.toString(c).contains("\"heights\"")));
    }

    @Test
    void entiretyMatcherSetsTheAliasAnalyzerOnTheAliasQuery() {
        EntiretyMatcher matcher = new EntiretyMatcher();
        matcher.setContext(context("The Lord of the Rings"));
        MatcherConfig config = config("NORMAL_MATCH", null);
        config.getMatcherParams().setAnalyzerName("whitespace");
        matcher.prepareByConfig(config);
        JSONObject json = JSON.parseObject(Strings.toString(matcher.assembly().buildBase()));
        int aliasQueries = 0;
        // Only match_phrase clauses are examined, and among them only those whose _name marks them
        // as alias queries.
        for (Object clause : json.getJSONObject("bool").getJSONArray("should")) {
            JSONObject phrase = ((JSONObject) clause).getJSONObject("match_phrase");
            if (phrase != null) {
                JSONObject body = (JSONObject) phrase.values().iterator().next();
                if (body.getString("_name").startsWith("check_entiretyMatch_alias_")) {
                    aliasQueries++;
                    assertEquals("whitespace", body.getString("analyzer"), body.toString());
                }
            }
        }
        // Without this count the loop could pass by finding no alias query at all.
        assertTrue(aliasQueries > 0, json.toString());
    }

    @Test
    void generalFuzzyMatcherPrefixRegexpMatchesTheWordWithMoreLetters() {
        // The lowercase and the capitalised prefix must both give a pattern that accepts the
        // lowercase title word.
        for (String q : new String[] {"incep", "Incep"}) {
            RequestContext context = context(q);
            // The fuzzy matcher is given a default SearchEngineConfig on the context.
            context.setBizSysConfig(new SearchEngineConfig());
            GeneralFuzzyMatcher matcher = new GeneralFuzzyMatcher();
            matcher.setContext(context);
            Map<String, Object> extParams = new HashMap<>();
            extParams.put("distanceType", "BY_WORD");
            extParams.put("distance", 1);
            extParams.put("prefixMatchFieldName", "title");
            matcher.prepareByConfig(config(null, extParams));
            List<Object> regexps = valuesOf(matcher.assembly().buildBase(), "regexp");
            assertEquals(1, regexps.size());
            String pattern = ((JSONObject) regexps.get(0)).getJSONObject("title").getString("value");
            // CharacterRunAutomaton.run matches the whole string, so the pattern must cover all of
            // "inception" and must reject "incoming", which shares only "inc".
            CharacterRunAutomaton automaton = new CharacterRunAutomaton(new RegExp(pattern).toAutomaton());
            assertTrue(automaton.run("inception"), pattern);
            assertFalse(automaton.run("incoming"), pattern);
        }
    }
}
