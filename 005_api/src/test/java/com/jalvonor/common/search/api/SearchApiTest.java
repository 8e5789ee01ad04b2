/*
 * Starts one Elasticsearch node inside the test JVM on free ports and creates the index from the
 * schema resource that SearchSync ships. It saves seven documents through SearchSync, then drives
 * one shared SearchApi against them. The nested classes read the node's http.port from the static
 * runner, so they depend on the outer @BeforeAll having run first. Some add indices of their own
 * on that node, and the rest exercise config cloning, the ranker on a hand-built SearchResponse,
 * and scrolling against a small HTTP server. Outer tests rely on exactly these seven documents, so
 * extra data goes into other indices.
 */
package com.jalvonor.common.search.api;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvonor.common.search.api.model.IndexOutData;
import com.jalvonor.common.search.api.ranker.TurningAllMatchRanker;
import com.jalvonor.common.search.api.utils.EsScrollQuery;
import com.jalvonor.common.search.engine.DefaultSearcher;
import com.jalvonor.common.search.engine.HighlightFieldInfo;
import com.jalvonor.common.search.engine.MatchingTitle;
import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.SearchApiResponse;
import com.jalvonor.common.search.engine.SearchEngineConfig;
import com.jalvonor.common.search.engine.facade.BizContainerBuilder;
import com.jalvonor.common.search.engine.facade.Condition;
import com.jalvonor.common.search.engine.facade.FuzzinessQueryMode;
import com.jalvonor.common.search.engine.filter.FilterFuncEnum;
import com.jalvonor.common.search.engine.filter.GeneralFilter;
import com.jalvonor.common.search.engine.filter.TimeFilter;
import com.jalvonor.common.search.sync.SearchSync;
import com.jalvonor.common.search.sync.model.IndexInData;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** SearchApi against a real Elasticsearch 6.8 in this JVM, on documents saved through SearchSync into the index made from 007's schema. */
class SearchApiTest {

    /**
     * Also the mapping type name inside the schema: createIndex swaps this exact quoted string for
     * a new index name, and the bare bulk URL uses it as the type.
     */
    static final String INDEX = "search_engine_index";
    static ElasticsearchClusterRunner runner;
    /**
     * Built only after the documents are saved; nested tests reach other indices through the same
     * instance via SearchApiParams.setIndexName.
     */
    static SearchApi api;

    @BeforeAll
    static void startElasticsearchAndSaveDocuments() throws Exception {
        int port;
        int transportPort;
        // Binding port 0 lets the OS pick free ports; the sockets are closed at the end of the try
        // so Elasticsearch can bind them.
        try (ServerSocket socket = new ServerSocket(0); ServerSocket transport = new ServerSocket(0)) {
            port = socket.getLocalPort();
            transportPort = transport.getLocalPort();
        }
        runner = new ElasticsearchClusterRunner();
        // The node must listen on the chosen ports, because every client below is built from the
        // port variable, not from the runner.
        runner.onBuild((number, settings) -> settings.put("http.port", port).put("transport.tcp.port", transportPort))
                .build(newConfigs().numOfNode(1).clusterName("search-api-test")
                        .basePath(Files.createTempDirectory("es-api").toString()).disableESLogger());
        // Waits for yellow, which a single node can reach even when replica shards stay
        // unassigned.
        runner.ensureYellow();
        try (RestClient es = RestClient.builder(new HttpHost("localhost", port, "http")).build();
             InputStream schema = SearchSync.class.getResourceAsStream("/search-index-schema.json")) {
            Request request = new Request("PUT", "/" + INDEX);
            request.setEntity(new InputStreamEntity(schema, ContentType.APPLICATION_JSON));
            es.performRequest(request);
        }
        // save returns failures keyed by Long; an empty map means every document was written.
        // Marks: two movies, one series, one celebs, then article, video and user, with Meta only
        // on the first four.
        Map<Long, String> failures = new SearchSync("localhost", port, null, null, INDEX).save(Arrays.asList(
                doc("PP00000001", "movies", "Inception", 10, new Meta(2010, 90000, 0)),
                doc("PP00000002", "movies", "The Dark Knight", 9, new Meta(2008, 80000, 0)),
                doc("PP00000003", "series", "Breaking Bad", 9, new Meta(2008, 70000, 0)),
                doc("celeb-4", "celebs", "Christopher Nolan", 9, new Meta(0, 0, 900)),
                doc("00000005", "article", "Inception ending explained", 5, null),
                doc("00000006", "video", "Inception trailer", 5, null),
                doc("00000007", "user", "inception fan", 5, null)));
        assertTrue(failures.isEmpty(), failures.toString());
        api = new SearchApi("localhost", port, null, null);
    }

    @AfterAll
    static void stopElasticsearch() throws Exception {
        runner.close();
        runner.clean();
    }

    /**
     * Every document gets a single title and bType peliplat; meta may be null, and then no ext
     * object is attached.
     */
    static IndexInData doc(String docId, String mark, String title, float weight, Meta meta) {
        IndexInData data = new IndexInData();
        data.setDocId(docId);
        data.setMark(mark);
        data.setTitle(Collections.singletonList(title));
        data.setWeight(weight);
        data.setbType("peliplat");
        data.setExtIndexObject(meta);
        return data;
    }

    /** What the ext-field-to-index-map of search-sync.properties reads (#obj.publicationYear, ...). */
    public static class Meta {
        private final int publicationYear;
        private final double popularity;
        private final double hot;

        Meta(int publicationYear, double popularity, double hot) {
            this.publicationYear = publicationYear;
            this.popularity = popularity;
            this.hot = hot;
        }

        public int getPublicationYear() {
            return publicationYear;
        }

        public double getPopularity() {
            return popularity;
        }

        public double getHot() {
            return hot;
        }
    }

    /**
     * Keeps the response order, which the ranking assertions compare against.
     */
    static List<String> ids(SearchApiResponse<IndexOutData> response) {
        return response.getSource().stream().map(IndexOutData::getDocId).collect(Collectors.toList());
    }

    /**
     * Only the fuzziness mode is set; everything else keeps SearchApiParams defaults.
     */
    static SearchApiParams fuzziness(FuzzinessQueryMode mode) {
        SearchApiParams params = new SearchApiParams();
        params.setFuzzinessQueryMode(mode);
        return params;
    }

    @Test
    void instantSearchGivesUpToSizeSuggestionsBestFirst() {
        // Four documents contain Inception, so size 2 is what limits the list; the movie with
        // weight 10 comes first.
        SearchApiResponse<IndexOutData> response = api.instantSearch("Inception", 2);
        assertEquals(2, response.getSource().size());
        assertEquals("PP00000001", ids(response).get(0));

        // The strict variant finds only the document whose title holds both words.
        assertEquals(Arrays.asList("PP00000002"), ids(api.strictInstantSearch("Dark Knight", 5, null)));
    }

    @Test
    void blankKeywordGivesAnEmptyResponse() {
        // Whitespace-only and empty keywords give an empty source list, and matchCount gives an
        // empty map, not an exception.
        assertTrue(api.instantSearch("  ", 5).getSource().isEmpty());
        assertTrue(api.matchSearch("", null, 1, 10).getSource().isEmpty());
        assertTrue(api.matchCount(" ", null).isEmpty());
    }

    @Test
    void matchSearchGivesThePageOfTheMarksAndAppliesIncludeAndExcludeConditions() {
        // With the mark list meta, only the movie comes back, although the article, video and user
        // documents also contain Inception.
        SearchApiResponse<IndexOutData> meta = api.matchSearch("Inception", Collections.singletonList("meta"), 1, 10);
        assertEquals(Arrays.asList("PP00000001"), ids(meta));
        assertEquals(1, meta.getHitTotal());
        assertEquals(Arrays.asList("celeb-4"), ids(api.matchSearch("Nolan", Collections.singletonList("celebs"), 1, 10)));
        // Page 1 of size 1: one item returned, while getHitTotal still reports both matching marks
        // (2).
        SearchApiResponse<IndexOutData> ugc = api.matchSearch("Inception", Arrays.asList("article", "video"), 1, 1);
        assertEquals(1, ugc.getSource().size());
        assertEquals(2, ugc.getHitTotal());

        SearchApiParams params = new SearchApiParams();
        // Excluding mark video leaves the article; the include condition below narrows the same
        // search to the video alone.
        params.setExcludeConditions(Collections.singletonList(new Condition("mark", Collections.singletonList("video"))));
        assertEquals(Arrays.asList("00000005"), ids(api.matchSearch("Inception", Arrays.asList("article", "video"), 1, 10, params)));
        params = new SearchApiParams();
        params.setIncludeConditions(Collections.singletonList(new Condition("mark", Collections.singletonList("video"))));
        assertEquals(Arrays.asList("00000006"), ids(api.matchSearch("Inception", Arrays.asList("article", "video"), 1, 10, params)));

        assertEquals(Arrays.asList("PP00000002"), ids(api.strictMatchSearch("Dark Knight", Collections.singletonList("movies"), 1, 10, null)));
    }

    @Test
    void matchSearchForAllInterleavesMetaArticleAndUgcAndStopsPastTheFirst100() {
        SearchApiResponse<IndexOutData> all = api.matchSearch("Inception", null, 1, 10);
        List<String> ids = ids(all);
        // The movie leads and the article follows; video and user are compared sorted because
        // their relative order is not fixed.
        assertEquals(Arrays.asList("PP00000001", "00000005"), ids.subList(0, 2));
        assertEquals(new ArrayList<>(Arrays.asList("00000006", "00000007")), ids.subList(2, 4).stream().sorted().collect(Collectors.toList()));
        assertEquals(4, all.getHitTotal());
        // A null mark list and the single mark all give the same list, order included.
        assertEquals(ids, ids(api.matchSearch("Inception", Collections.singletonList("all"), 1, 10)));

        // Page 11 of size 10 starts at offset 100, past the first 100 results, so nothing comes
        // back even though hits exist.
        assertTrue(api.matchSearch("Inception", null, 11, 10).getSource().isEmpty());
    }

    @Test
    void contentIdSearchReturnsThatDocumentAndCountsPerMark() {
        // A keyword equal to a docId returns only that document, not a title match.
        assertEquals(Arrays.asList("PP00000001"), ids(api.matchSearch("PP00000001", null, 1, 10)));
        // The extra true argument goes to the matchSearch overload taking a boolean; with it, the
        // celebs id is found inside the celebs mark.
        assertEquals(Arrays.asList("celeb-4"), ids(api.matchSearch("celeb-4", Collections.singletonList("celebs"), 1, 10, true)));

        // A lower-case docId still finds the document.
        assertEquals(Arrays.asList("PP00000001"), ids(api.matchSearch("pp00000001", null, 1, 10)));

        Map<String, Long> expected = new HashMap<>();
        expected.put("movies", 1L);
        // For a content id, a requested mark without the document is present with count 0, so the
        // whole map can be compared.
        expected.put("series", 0L);
        assertEquals(expected, api.matchCount("PP00000001", Arrays.asList("movies", "series")));
        assertEquals(expected, api.matchCount("pp00000001", Arrays.asList("movies", "series")));
    }

    @Test
    void matchCountCountsTheMatchesPerMark() {
        Map<String, Long> counts = api.matchCount("Inception", null);
        assertEquals(Long.valueOf(1), counts.get("movies"));
        assertEquals(Long.valueOf(1), counts.get("article"));
        assertEquals(Long.valueOf(1), counts.get("video"));
        assertEquals(Long.valueOf(1), counts.get("user"));
        // getOrDefault, since a mark without matches may be absent from this map rather than
        // present with 0.
        assertEquals(Long.valueOf(0), counts.getOrDefault("series", 0L));

        assertEquals(Long.valueOf(1), api.strictMatchCount("Dark Knight", null, null).get("movies"));
    }

    @Test
    void misspeltKeywordsFindTheirDocumentUnlessFuzzinessIsOff() {
        SearchApiResponse<IndexOutData> fuzzy = api.matchSearch("Inecption", Collections.singletonList("movies"), 1, 10);
        assertEquals(Arrays.asList("PP00000001"), ids(fuzzy));
        // The misspelt keyword reached the document through the fuzzy matcher's named query.
        assertTrue(fuzzy.getSource().iterator().next().getMatcherQueries().contains("GeneralFuzzyMatcher"));
        // The joined darkknight finds The Dark Knight.
        assertEquals(Arrays.asList("PP00000002"), ids(api.matchSearch("darkknight", Collections.singletonList("movies"), 1, 10)));
        assertEquals(Long.valueOf(1), api.matchCount("Inecption", null).get("movies"));

        // NO: the fuzzy matcher stays out; only the compensator's own re-query (run when nothing matched) recovers the document
        assertEquals(Long.valueOf(0), api.matchCount("Inecption", null, fuzziness(FuzzinessQueryMode.NO)).getOrDefault("movies", 0L));
        // Same misspelling with NO: the document still comes back, and its matcher names prove the
        // compensator brought it.
        List<String> matched = api.matchSearch("Inecption", Collections.singletonList("movies"), 1, 10, fuzziness(FuzzinessQueryMode.NO))
                .getSource().iterator().next().getMatcherQueries();
        assertTrue(matched.contains("DefaultCompensator") && !matched.contains("GeneralFuzzyMatcher"), matched.toString());

        SearchApiResponse<IndexOutData> exact = api.matchSearch("Inception", Collections.singletonList("movies"), 1, 10, fuzziness(FuzzinessQueryMode.AUTO));
        assertEquals("PP00000001", ids(exact).get(0));
        // AUTO with an exact keyword finds results in the first pass, so no second query runs.
        assertFalse(exact.getStageInfo().isQuery2nd());
        SearchApiResponse<IndexOutData> typo = api.matchSearch("Inecption", Collections.singletonList("movies"), 1, 10, fuzziness(FuzzinessQueryMode.AUTO));
        assertEquals("PP00000001", ids(typo).get(0));
        // AUTO with a typo runs the second query to find the document.
        assertTrue(typo.getStageInfo().isQuery2nd());
        assertEquals(Long.valueOf(1), api.matchCount("Inecption", null, fuzziness(FuzzinessQueryMode.AUTO)).get("movies"));
    }

    /** Predictions, highlights and matching titles, and the engine's BizsBuilderExample path, on the same Elasticsearch. */
    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class PredictionsHighlightsAndBizsBuilder {

        /**
         * A separate index, so a document with several titles and a keyword leaves the outer
         * counts and rankings unchanged.
         */
        final String titlesIndex = "search_engine_index_titles";
        int port;

        @BeforeAll
        void saveADocumentWithSeveralTitles() throws Exception {
            // Read from the running node, because the free port picked in the outer setup is a
            // local variable there.
            port = Integer.parseInt(runner.node().settings().get("http.port"));
            createIndex(titlesIndex);
            IndexInData inception = doc("PP00000010", "movies", "Inception", 10, null);
            // Title order matters: position 0 pairs with ext en and position 1 with es through
            // TitleExts, as the highlight and Closest assertions show.
            inception.setTitle(Arrays.asList("Inception", "El origen"));
            inception.setKeywords(Collections.singletonList("dream heist"));
            inception.setExtIndexObject(new TitleExts(Arrays.asList("en", "es")));
            Map<Long, String> failures = new SearchSync("localhost", port, null, null, titlesIndex).save(Collections.singletonList(inception));
            assertTrue(failures.isEmpty(), failures.toString());
        }

        /** The shipped schema, its mapping type named as the index: SearchSync given an index name writes that type. */
        void createIndex(String index) throws Exception {
            try (RestClient es = RestClient.builder(new HttpHost("localhost", port, "http")).build()) {
                Request request = new Request("PUT", "/" + index);
                // Read into a String, not streamed, so the mapping type name can be rewritten
                // before the index is created.
                String schema = new String(SearchSync.class.getResourceAsStream("/search-index-schema.json").readAllBytes(), StandardCharsets.UTF_8);
                request.setJsonEntity(schema.replace("\"" + INDEX + "\"", "\"" + index + "\""));
                es.performRequest(request);
            }
        }

        SearchApiParams titles(MatchingTitle.Verbosity verbosity, List<String> expectExts) {
            SearchApiParams params = new SearchApiParams();
            params.setIndexName(titlesIndex);
            params.setMatchingTitleVerbosity(verbosity);
            params.setMatchingTitleExpectExts(expectExts);
            return params;
        }

        /**
         * Hit texts of the first result's matching titles, in the order returned.
         */
        List<String> matchingTitles(SearchApiParams params) {
            IndexOutData item = api.matchSearch("Inception", Collections.singletonList("movies"), 1, 10, params).getSource().iterator().next();
            return item.getMatchingTitles().stream().map(MatchingTitle::getHitText).collect(Collectors.toList());
        }

        @Test
        void predictFuzzinessPredictsAMisspeltKeywordFromTheWordsImportedFromTheIndex() throws Exception {
            List<Integer> pages = new ArrayList<>();
            // Page size 3 over the seven outer documents: the callback sees 3, 3 and 1 hits, and 7
            // is the total returned.
            assertEquals(7, EsScrollQuery.scrollQuery("localhost", port, INDEX, new String[]{"title"}, 3, hits -> pages.add(hits.size())));
            assertEquals(Arrays.asList(3, 3, 1), pages);
            // The import runs before the PREDICT search, which builds its predictions from the
            // words imported here.
            assertEquals(7, EsScrollQuery.importWordsFromEs("localhost", port, INDEX, 3, null));

            SearchApiResponse<IndexOutData> response = api.matchSearch("Incepton", Collections.singletonList("movies"), 1, 10, fuzziness(FuzzinessQueryMode.PREDICT));
            // The prediction comes back lower-cased, and the search still ranks the movie first.
            assertEquals("inception", response.getPredictions().get(0).term);
            assertEquals("PP00000001", ids(response).get(0));
        }

        @Test
        void eachResultCarriesItsHighlightedFieldsAndItsMatchingTitlesScoredByProximity() {
            IndexOutData item = api.matchSearch("Inception", Collections.singletonList("movies"), 1, 10, titles(MatchingTitle.Verbosity.Top, null)).getSource().iterator().next();
            HighlightFieldInfo highlight = item.getHighlight().get(0);
            // The title field at index 0 was highlighted, and its ext info en is the entry at the
            // same position in titleExt.
            assertEquals(Arrays.asList("title", "<em>Inception</em>", 0, "en"),
                    Arrays.asList(highlight.getHitFieldName(), highlight.getHitText(), highlight.getHitIndex(), highlight.getExtInfo()));
            MatchingTitle top = item.getMatchingTitles().get(0);
            // Top keeps a single matching title, scored above zero.
            assertEquals(Arrays.asList(1, "title", "Inception", "en"), Arrays.asList(item.getMatchingTitles().size(), top.getName(), top.getHitText(), top.getExtInfo()));
            assertTrue(top.getScore() > 0);

            // All gives both titles and then the keyword, in document order.
            assertEquals(Arrays.asList("Inception", "El origen", "dream heist"), matchingTitles(titles(MatchingTitle.Verbosity.All, null)));
        }

        @Test
        void closestVerbosityGivesTheTitlesOfTheExpectedExtsOrAllWithoutThem() {
            // Closest with expected ext es keeps only the Spanish title; without expected exts it
            // keeps all three texts.
            assertEquals(Collections.singletonList("El origen"), matchingTitles(titles(MatchingTitle.Verbosity.Closest, Collections.singletonList("es"))));
            assertEquals(3, matchingTitles(titles(MatchingTitle.Verbosity.Closest, null)).size());
        }

        @Test
        void bizsBuilderSearcherFromTheShippedBizConfigurationKeepsOnlyTheFilteredMark() throws Exception {
            String devIndex = "search_engine_index_dev_01";
            // Built with the shipped schema and filled with its own documents; the config below
            // points the searcher at this index.
            createIndex(devIndex);
            assertTrue(new SearchSync("localhost", port, null, null, devIndex).save(Arrays.asList(
                    doc("PP1", "movies", "El Camino: A Breaking Bad Movie", 9, null),
                    doc("PP2", "movies", "El Camino Christmas", 6, null),
                    doc("A3", "article", "El Camino explained", 5, null))).isEmpty());
            String bizConfig = new String(getClass().getResourceAsStream("/search-engine-app-config.json").readAllBytes(), StandardCharsets.UTF_8);
            SearchEngineConfig config = new SearchEngineConfig();
            config.setIndexName(devIndex);
            config.setMatchMainIndexFieldName("mainTitle");
            try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(new HttpHost("localhost", port, "http")))) {
                // The keyword's mixed case differs from the titles; arguments 0 and 100 go to
                // build with the business name from the JSON config.
                DefaultSearcher searcher = BizContainerBuilder.newInstance(bizConfig, config, client).build("peliplat-search", "EL camino", 0, 100);
                // Without this filter the article would also match El Camino.
                searcher.filter(new GeneralFilter("mark", new String[]{"movies"}));
                // Sorted, because only membership is checked, not the searcher's order.
                List<String> found = Arrays.stream(searcher.execute().getHits().getHits()).map(SearchHit::getId).sorted().collect(Collectors.toList());
                assertEquals(Arrays.asList("PP1", "PP2"), found);
            }
        }
    }

    /** SearchApiConfig's copy, TurningAllMatchRanker and EsScrollQuery on plain input. */
    @Nested
    class ConfigCopyRankerAndScroll {

        @Test
        void cloneOfADefaultConfigGetsItsOwnHighlightFieldsAndBizParams() throws Exception {
            SearchApiConfig config = new SearchApiConfig();
            // clone is declared on Object to return Object, hence the cast.
            SearchApiConfig copy = (SearchApiConfig) config.clone();
            copy.getHighlightFieldsName().add("title");
            copy.getBizParams().put("weight", 2);

            // The original's collections stay empty after the copy was changed, so clone gives the
            // copy its own list and map.
            assertTrue(config.getHighlightFieldsName().isEmpty());
            assertTrue(config.getBizParams().isEmpty());
        }

        /**
         * Hand-made hit whose only named query is EntiretyMatcher, which the ranker tests treat as
         * a full match; source supplies mark, weight, title, keywords or hot.
         */
        SearchHit fullMatch(String id, float score, String source) {
            SearchHit hit = new SearchHit(0, id, new Text(INDEX), Collections.emptyMap());
            hit.sourceRef(new BytesArray(source));
            hit.score(score);
            hit.matchedQueries(new String[]{"EntiretyMatcher"});
            return hit;
        }

        List<String> turningRanked(String q, List<String> marks, SearchHit... hits) {
            // Starts at offset 0 with size 10; the ranker reads its hits and marks from this
            // context.
            RequestContext context = new RequestContext(q, INDEX, "title", null, 0, 10);
            context.setBizSysConfig(new SearchEngineConfig());
            context.putMarks(marks);
            // Total equals the number of hits and max score is 2, the highest score any test
            // passes in.
            context.saveResponse(new SearchResponse(new InternalSearchResponse(new SearchHits(hits, hits.length, 2f), null, null, null, false, null, 1),
                    null, 1, 1, 0, 1, ShardSearchFailure.EMPTY_ARRAY, SearchResponse.Clusters.EMPTY));

            // Sets a threshold of 3 for movies, then reads the order the ranker wrote back into
            // the context's response.
            new TurningAllMatchRanker(context).appendThresholdTypeValueMap("movies", 3).execute();
            return Arrays.stream(context.getResponse().getHits().getHits()).map(SearchHit::getId).collect(Collectors.toList());
        }

        @Test
        void turningAllMatchRankerKeepsAFullMatchHitWithoutTheSortField() {
            // B matches only through keywords, not title, and is still kept, after A on score.
            assertEquals(Arrays.asList("A", "B"), turningRanked("Inception", Collections.emptyList(),
                    fullMatch("A", 2f, "{\"title\":[\"Inception\"],\"mark\":\"movies\",\"weight\":5}"),
                    fullMatch("B", 1f, "{\"keywords\":[\"inception\"],\"mark\":\"movies\",\"weight\":5}")));
        }

        @Test
        void turningAllMatchRankerRanksHitsWithoutTypeOrWeightAndCelebsWithHotDataFirst() {
            // no mark: no type threshold; no weight: read as 0, under the movies threshold
            assertEquals(Arrays.asList("A", "B"), turningRanked("Inception", Collections.emptyList(),
                    fullMatch("A", 2f, "{\"title\":[\"Inception\"],\"weight\":5}"),
                    fullMatch("B", 1f, "{\"title\":[\"Inception\"],\"mark\":\"movies\"}")));

            // With the celebs mark, B carries hot data and moves ahead of A despite its lower
            // score (1 against 2).
            assertEquals(Arrays.asList("B", "A"), turningRanked("Nolan", Collections.singletonList("celebs"),
                    fullMatch("A", 2f, "{\"title\":[\"Nolan\"],\"mark\":\"celebs\",\"weight\":5}"),
                    fullMatch("B", 1f, "{\"title\":[\"Nolan\"],\"mark\":\"celebs\",\"weight\":5,\"hot\":100}")));
        }

        @Test
        void scrollQueryFollowsTheScrollIdOfEachResponseAndClearsTheLast() throws Exception {
            // a server that gives every page a new scroll id and, as Elasticsearch may, knows only the latest
            AtomicReference<String> latest = new AtomicReference<>();
            List<String> cleared = new ArrayList<>();
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                // Both the initial search and the scroll and delete calls carry JSON bodies; only
                // scroll and delete include scroll_id, so the first search reads null.
                JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String id = request.getString("scroll_id");
                int status = 200;
                String body = "{}";
                if ("DELETE".equals(exchange.getRequestMethod())) {
                    cleared.add(id);
                } else if (id != null && !id.equals(latest.get())) {
                    status = 404;
                } else {
                    // Worked case: id s2 gives substring 2, so the next page is 3; a null id
                    // starts at page 1.
                    int page = id == null ? 1 : Integer.parseInt(id.substring(1)) + 1;
                    latest.set("s" + page);
                    // Pages 1 and 2 carry one hit each and page 3 has none, which ends the scroll
                    // after two hits.
                    body = "{\"_scroll_id\":\"s" + page + "\",\"hits\":{\"hits\":[" + (page < 3 ? "{\"_source\":{\"title\":[\"t" + page + "\"]}}" : "") + "]}}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The body length is sent up front with the headers, before the bytes are written.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            try {
                // Page size 1; the return value counts the two hits seen.
                assertEquals(2, EsScrollQuery.scrollQuery("localhost", server.getAddress().getPort(), INDEX, new String[]{"title"}, 1, hits -> { }));
            } finally {
                server.stop(0);
            }
            // Only the last id, s3, is cleared, so no stale id was sent to the delete.
            assertEquals(Collections.singletonList("s3"), cleared);
        }
    }

    /** Results read from documents written without SearchSync, whose source may lack title or keywords. */
    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class ResultsOfDocumentsLackingTitleOrKeywords {

        /**
         * Filled by a raw bulk request, so documents carry only the fields written there.
         */
        final String bareIndex = "search_engine_index_bare";

        @BeforeAll
        void bulkTwoDocumentsAsTheReadmeDoes() throws Exception {
            int port = Integer.parseInt(runner.node().settings().get("http.port"));
            try (RestClient es = RestClient.builder(new HttpHost("localhost", port, "http")).build();
                 InputStream schema = SearchSync.class.getResourceAsStream("/search-index-schema.json")) {
                Request create = new Request("PUT", "/" + bareIndex);
                create.setEntity(new InputStreamEntity(schema, ContentType.APPLICATION_JSON));
                es.performRequest(create);
                // The mapping type in the URL is INDEX, the type name in the schema; refresh=true
                // makes both documents searchable before any test runs.
                Request bulk = new Request("POST", "/" + bareIndex + "/" + INDEX + "/_bulk?refresh=true");
                bulk.setJsonEntity("{\"index\":{\"_id\":\"PP00000021\"}}\n"
                        + "{\"docId\":\"PP00000021\",\"mark\":\"movies\",\"bType\":\"peliplat\",\"weight\":9,\"title\":[\"Memento\"],\"mainTitle\":[\"Memento\"]}\n"
                        + "{\"index\":{\"_id\":\"PP00000022\"}}\n"
                        + "{\"docId\":\"PP00000022\",\"mark\":\"movies\",\"bType\":\"peliplat\",\"weight\":5,\"data\":\"untitled\"}\n");
                es.performRequest(bulk);
            }
        }

        SearchApiParams bare() {
            SearchApiParams params = new SearchApiParams();
            params.setIndexName(bareIndex);
            return params;
        }

        @Test
        void aDocumentWithoutKeywordsGetsItsTitleHighlighted() {
            IndexOutData item = api.matchSearch("Memento", Collections.singletonList("movies"), 1, 10, bare()).getSource().iterator().next();
            assertEquals("PP00000021", item.getDocId());
            // With no keywords in the source, the highlight still comes from title.
            assertEquals(Arrays.asList("title", "<em>Memento</em>"), Arrays.asList(item.getHighlight().get(0).getHitFieldName(), item.getHighlight().get(0).getHitText()));
        }

        @Test
        void aDocumentWithoutTitlesIsFoundByContentIdWithNoMatchingTitles() {
            IndexOutData item = api.matchSearch("PP00000022", null, 1, 10, bare()).getSource().iterator().next();
            assertEquals("PP00000022", item.getDocId());
            // A document without titles yields an empty matching-title list, not null.
            assertTrue(item.getMatchingTitles().isEmpty());
        }
    }

    /** The engine's TimeFilter on the same Elasticsearch, on an index with a date field of its own. */
    @Nested
    class TimeFilterOnADateField {

        @Test
        void notEqualTimeFilterExcludesWhatEqualKeepsOnADateFieldOfItsOwnFormat() throws Exception {
            int port = Integer.parseInt(runner.node().settings().get("http.port"));
            try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(new HttpHost("localhost", port, "http")))) {
                Request index = new Request("PUT", "/released");
                // The date format holds date and time, unlike the year string passed to the
                // filter.
                index.setJsonEntity("{\"mappings\":{\"_doc\":{\"properties\":{\"released\":{\"type\":\"date\",\"format\":\"yyyy-MM-dd HH:mm:ss\"}}}}}");
                client.getLowLevelClient().performRequest(index);
                Request docs = new Request("POST", "/released/_doc/_bulk?refresh=true");
                // Document ids equal the release years, so the expected lists read directly.
                docs.setJsonEntity("{\"index\":{\"_id\":\"1999\"}}\n{\"released\":\"1999-01-01 00:00:00\"}\n"
                        + "{\"index\":{\"_id\":\"2005\"}}\n{\"released\":\"2005-03-03 00:00:00\"}\n");
                client.getLowLevelClient().performRequest(docs);
                Map<FilterFuncEnum, List<String>> found = new HashMap<>();
                for (FilterFuncEnum func : Arrays.asList(FilterFuncEnum.EQUAL, FilterFuncEnum.NOTEQUAL)) {
                    // A new filter per function, so params from the EQUAL run do not carry into
                    // NOTEQUAL.
                    TimeFilter filter = new TimeFilter("released");
                    filter.params("1999", func);
                    SearchResponse response = client.search(new SearchRequest("released").source(new SearchSourceBuilder().query(filter.build(QueryBuilders.matchAllQuery()))), RequestOptions.DEFAULT);
                    found.put(func, Arrays.stream(response.getHits().getHits()).map(SearchHit::getId).collect(Collectors.toList()));
                }
                assertEquals(Arrays.asList("1999"), found.get(FilterFuncEnum.EQUAL));
                // NOTEQUAL with 1999 keeps only the 2005 document, the reverse of EQUAL.
                assertEquals(Arrays.asList("2005"), found.get(FilterFuncEnum.NOTEQUAL));
            }
        }
    }

    /** The ext object whose titleExt search-sync.properties maps into title_ext. */
    public static class TitleExts {
        /**
         * Entries line up by position with the document's titles: en for Inception, es for El
         * origen.
         */
        private final List<String> titleExt;

        TitleExts(List<String> titleExt) {
            this.titleExt = titleExt;
        }

        public List<String> getTitleExt() {
            return titleExt;
        }
    }
}
