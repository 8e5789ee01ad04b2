/*
 * Integration tests for SearchSync and DefaultSearchSync. One in-JVM Elasticsearch node starts
 * once for the class on a free port, and the index is created from the bundled schema. Each test
 * then gets a fresh SearchSync bound to that index. Results are read back through a raw
 * RestClient, so the tests check what actually reached the index, not only the return values. The
 * tests share the index but use distinct ids (s*, d*, u*, o1), and the last one points SearchSync
 * at a small local HTTP server to capture the request headers.
 */
package com.jalvonor.common.search.sync;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.jalvonor.common.search.sync.impl.DefaultSearchSync;
import com.jalvonor.common.search.sync.model.IndexInData;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SearchSync against a real Elasticsearch 6.8 started in this JVM, with the index created from the shipped schema. */
class SearchSyncTest {

    /**
     * Serves as the index name and, in get(), also as the document type in the path
     * /index/index/id.
     */
    static final String INDEX = "search_engine_index";
    static ElasticsearchClusterRunner runner;
    static RestClient es;
    static int port;
    SearchSync sync;

    @BeforeAll
    static void startElasticsearch() throws Exception {
        // The socket only borrows port 0 to learn a free port number; closing it right away leaves
        // that port for the node's http.port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        runner = new ElasticsearchClusterRunner();
        // onBuild gives the node the chosen http.port, so RestClient and SearchSync know where to
        // connect; basePath is a fresh temp directory, so runs don't share data.
        runner.onBuild((number, settings) -> settings.put("http.port", port))
                .build(newConfigs().numOfNode(1).clusterName("sync-test")
                        .basePath(Files.createTempDirectory("es-sync").toString()).disableESLogger());
        // Blocks until the cluster is at least yellow, so the index PUT below doesn't hit a node
        // that is still starting.
        runner.ensureYellow();
        es = RestClient.builder(new HttpHost("localhost", port, "http")).build();
        createIndexFromSchema(INDEX);
    }

    /** Creates the index from the schema 007 ships (search-index-schema.json). */
    static void createIndexFromSchema(String index) throws Exception {
        Request request = new Request("PUT", "/" + index);
        // The schema comes from the sync module's classpath, so the tests run against the mapping
        // the library ships.
        try (InputStream schema = SearchSync.class.getResourceAsStream("/search-index-schema.json")) {
            request.setEntity(new InputStreamEntity(schema, ContentType.APPLICATION_JSON));
            es.performRequest(request);
        }
    }

    @AfterAll
    static void stopElasticsearch() throws Exception {
        // The client is closed before the node, and clean() then removes the node's files under
        // the temp base path.
        es.close();
        runner.close();
        runner.clean();
    }

    @BeforeEach
    void connect() {
        // No credentials here; the last test shows that a user name and password make requests
        // carry an AWS4 signature.
        sync = new SearchSync("localhost", port, null, null, INDEX);
    }

    /**
     * Returns the body even for a missing document: performRequest throws ResponseException on a
     * 404, and that response's body still holds "found":false for callers to test.
     */
    static JSONObject get(String index, String id) throws Exception {
        try {
            return JSONObject.parseObject(EntityUtils.toString(
                    es.performRequest(new Request("GET", "/" + index + "/" + index + "/" + id)).getEntity()));
        } catch (ResponseException e) {
            return JSONObject.parseObject(EntityUtils.toString(e.getResponse().getEntity()));
        }
    }

    static IndexInData doc(String docId, String title, String keyword) {
        IndexInData data = new IndexInData();
        data.setDocId(docId);
        data.setTitle(Collections.singletonList(title));
        // A null keyword leaves keywords null, not an empty list; the s2 document covers saving
        // with no keywords.
        data.setKeywords(keyword == null ? null : Collections.singletonList(keyword));
        data.setMark("movie");
        data.setWeight(5f);
        data.setbType("peliplat");
        return data;
    }

    /** The object the ext-field-to-index-map SpEL paths read (#obj.titleExt, #obj.year). */
    public static class Film {
        public List<String> getTitleExt() {
            return Arrays.asList("Director's CUT");
        }

        public int getYear() {
            return 2008;
        }
    }

    @Test
    void saveIndexesDocumentsWithMainTitleAndExtFieldsAndReportsItemsWithoutDocId() throws Exception {
        IndexInData withExt = doc("s1", "The Dark Knight", "batman");
        withExt.setExtIndexObject(new Film());
        // The third document has a null docId, and failures are keyed by list position, so it
        // shows up as 2L while s1 and s2 are stored.
        Map<Long, String> failures = sync.save(Arrays.asList(withExt, doc("s2", "Heat", null), doc(null, "No Id", null)));

        assertEquals(Collections.singletonMap(2L, "docId is empty"), failures);
        JSONObject source = get(INDEX, "s1").getJSONObject("_source");
        // mainTitle holds title first, then keywords, in the order of mainIndicSourceFieldsName
        // [title, keywords] that a later test checks.
        assertEquals(Arrays.asList("The Dark Knight", "batman"), source.getJSONArray("mainTitle"));
        // "Director's CUT" comes back as "director's cut" because the title_ext mapping ends in
        // :lowercase.
        assertEquals(Arrays.asList("director's cut"), source.getJSONArray("title_ext"));
        assertEquals(2008, source.getIntValue("publicationYear"));
        assertEquals("peliplat", source.getString("bType"));
        // refreshed by the bulk request: searchable at once, through the schema's ngram sub-field
        String hits = EntityUtils.toString(es.performRequest(new Request("GET",
                "/" + INDEX + "/_search?q=mainTitle.word_letters:knig")).getEntity());
        assertTrue(hits.contains("\"_id\":\"s1\""), hits);
    }

    @Test
    void deleteByIdAndDeleteByIdsReturnTheCountDeleted() throws Exception {
        // d1 alone gives 1; then d2, d3 and an absent id give 2, so ids that are not found are not
        // counted.
        sync.save(Arrays.asList(doc("d1", "One", null), doc("d2", "Two", null), doc("d3", "Three", null)));

        assertEquals(1, sync.deleteById("d1"));
        assertEquals(2, sync.deleteByIds(Arrays.asList("d2", "d3", "missing")));
        // found false confirms d2 is really gone from the index, not just reported as deleted.
        assertFalse(get(INDEX, "d2").getBooleanValue("found"));
    }

    @Test
    void updateByIdAndUpdateByIdsPartiallyUpdateStoredDocuments() throws Exception {
        sync.save(Arrays.asList(doc("u1", "Old", null), doc("u2", "Other", null)));

        // The update JSON uses IndexInData property names; the assertions show title lands in
        // mainTitle, while fields left out, like mark, keep their stored values.
        assertEquals(1, DefaultSearchSync.updateById("{\"docId\":\"u1\",\"title\":[\"New\"]}"));
        // The absent id updates nothing and is not counted, so the result is 1, not 2.
        assertEquals(1, DefaultSearchSync.updateByIds(Arrays.asList("{\"docId\":\"u2\",\"weight\":9}", "{\"docId\":\"absent\",\"weight\":1}")));
        JSONObject u1 = get(INDEX, "u1").getJSONObject("_source");
        assertEquals(Arrays.asList("New"), u1.getJSONArray("mainTitle"));
        assertEquals("movie", u1.getString("mark"));
        assertEquals(9, get(INDEX, "u2").getJSONObject("_source").getIntValue("weight"));
    }

    @Test
    void emptyInputsThrowSearchSyncException() {
        // An empty list, an empty id and an empty id list all throw rather than return 0; compare
        // deleteById("nothing-here") below, which returns 0.
        assertThrows(SearchSyncException.class, () -> sync.save(Collections.emptyList()));
        assertThrows(SearchSyncException.class, () -> sync.deleteById(""));
        assertThrows(SearchSyncException.class, () -> sync.deleteByIds(Collections.emptyList()));
    }

    @Test
    void noArgumentConstructorUsesSearchSyncPropertiesAndTheSettingsInForce() {
        // Configuration comes from the properties file and the settings in force; the port
        // assertion holds only if those settings point at the node started in this class, whose
        // port is random.
        SearchSync fromFile = new SearchSync();

        SearchSyncConfig config = fromFile.getSearchSyncConfig();
        assertEquals("titleExt:lowercase", config.getExtFieldToIndexProps().getProperty("title_ext"));
        assertEquals(Arrays.asList("title", "keywords"), config.getMainIndicSourceFieldsName());
        assertEquals(port, config.getPort());
        // An id that doesn't exist deletes nothing and returns 0 instead of throwing.
        assertEquals(0, fromFile.deleteById("nothing-here"));
    }

    @Test
    void indexNameConstructorSyncsIntoThatIndex() throws Exception {
        // other_index is not created from the schema, so Elasticsearch auto-creates it on the
        // first write with a dynamic mapping.
        SearchSync other = new SearchSync("localhost", port, null, null, "other_index");

        assertEquals("other_index", other.getSearchSyncConfig().getIndexName());
        assertTrue(other.save(Collections.singletonList(doc("o1", "Elsewhere", null))).isEmpty());
        assertTrue(get("other_index", "o1").getBooleanValue("found"));
    }

    @Test
    void usernameAndPasswordSignRequestsWithAws4() throws Exception {
        // The header is written on the server's handler thread and read on the test thread, hence
        // the AtomicReference.
        AtomicReference<String> authorization = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            // A canned bulk response with one delete item, result "deleted" and status 200, which
            // the client counts as one deletion.
            byte[] body = ("{\"took\":1,\"errors\":false,\"items\":[{\"delete\":{\"_index\":\"" + INDEX + "\",\"_type\":\"" + INDEX
                    + "\",\"_id\":\"x1\",\"_version\":2,\"result\":\"deleted\",\"status\":200}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The four-argument constructor takes no index name; the count of 1 comes from the
            // canned response, not from a stored document.
            assertEquals(1, new SearchSync("localhost", server.getAddress().getPort(), "AKIDUSER", "secret").deleteById("x1"));
        } finally {
            server.stop(0);
        }
        // Only the prefix is checked, because the rest of the header carries a date and a
        // signature that change on every run.
        assertTrue(authorization.get().startsWith("AWS4-HMAC-SHA256 Credential=AKIDUSER/"), authorization.get());
        // and signed requests are accepted by the real Elasticsearch
        assertEquals(0, new SearchSync("localhost", port, "AKIDUSER", "secret").deleteById("x1"));
    }
}
