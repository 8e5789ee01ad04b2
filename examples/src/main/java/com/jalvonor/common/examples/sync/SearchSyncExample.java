package com.jalvonor.common.examples.sync;

import com.alibaba.fastjson.JSONObject;
import com.jalvonor.common.search.sync.SearchSync;
import com.jalvonor.common.search.sync.model.IndexInData;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * Index sync: creates the index from the schema search-sync ships (search-index-schema.json) if it is absent,
 * saves three documents (the first with ext fields, mapped by search-sync.properties from its Film object),
 * deletes one and prints the counts. Needs the Elasticsearch of the stubs launcher (args: host port, default
 * localhost 9200).
 */
public class SearchSyncExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9200;
        SearchSync sync = new SearchSync(host, port);
        String index = "/" + sync.getSearchSyncConfig().getIndexName();

        try (RestClient es = RestClient.builder(new HttpHost(host, port, "http")).build()) {
            if (es.performRequest(new Request("HEAD", index)).getStatusLine().getStatusCode() == 404) {
                Request create = new Request("PUT", index);
                try (InputStream schema = SearchSync.class.getResourceAsStream("/search-index-schema.json")) {
                    create.setJsonEntity(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
                }
                es.performRequest(create);
                System.out.println("created index " + index);
            }

            IndexInData inception = doc("EX1", "Inception", "dream heist");
            inception.setExtIndexObject(new Film(Collections.singletonList("movie (2010)"), 2010, 98000));
            List<IndexInData> docs = Arrays.asList(inception, doc("EX2", "The Prestige", null), doc("EX3", "Memento", null));
            Map<Long, String> failures = sync.save(docs);
            System.out.println("saved " + (docs.size() - failures.size()) + ", failed " + failures);
            System.out.println("deleted " + sync.deleteById("EX3"));
            String count = EntityUtils.toString(es.performRequest(new Request("GET", index + "/_count")).getEntity());
            System.out.println("documents in " + index + ": " + JSONObject.parseObject(count).getLong("count"));
        }
        // SearchSync keeps its Elasticsearch client (and its threads) open for the life of the JVM
        System.exit(0);
    }

    private static IndexInData doc(String docId, String title, String keyword) {
        IndexInData data = new IndexInData();
        data.setDocId(docId);
        data.setTitle(Collections.singletonList(title));
        data.setKeywords(keyword == null ? null : Collections.singletonList(keyword));
        data.setMark("movies");
        data.setWeight(8);
        data.setbType("peliplat");
        return data;
    }

    /** The ext object: search-sync.properties maps titleExt, publicationYear and popularity into the index. */
    public static class Film {
        private final List<String> titleExt;
        private final int publicationYear;
        private final double popularity;

        public Film(List<String> titleExt, int publicationYear, double popularity) {
            this.titleExt = titleExt;
            this.publicationYear = publicationYear;
            this.popularity = popularity;
        }

        public List<String> getTitleExt() {
            return titleExt;
        }

        public int getPublicationYear() {
            return publicationYear;
        }

        public double getPopularity() {
            return popularity;
        }
    }
}
