package com.jalvonor.common.examples.search;

import com.jalvonor.common.search.api.SearchApi;
import com.jalvonor.common.search.api.model.IndexOutData;
import com.jalvonor.common.search.engine.SearchApiResponse;
import com.jalvonor.common.search.sync.SearchSync;
import com.jalvonor.common.search.sync.model.IndexInData;

import java.util.Arrays;
import java.util.Collections;

/**
 * Saves a few documents through SearchSync, then searches them through SearchApi: an instant search,
 * a match search for an exact and a misspelt title, a per-mark count and a content-id search.
 * Needs the Elasticsearch of the stubs launcher (args: host port, default localhost 9200).
 */
public class SearchApiExample {

    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9200;

        new SearchSync(host, port, null, null).save(Arrays.asList(
                doc("PP10000001", "movies", "Inception", 10),
                doc("PP10000002", "movies", "The Dark Knight", 9),
                doc("PC10000003", "celebs", "Christopher Nolan", 9),
                doc("10000004", "article", "Inception ending explained", 5)));

        SearchApi api = new SearchApi(host, port, null, null);
        print("instantSearch(\"Incep\", 5)", api.instantSearch("Incep", 5));
        print("matchSearch(\"The Dark Knight\", [meta])", api.matchSearch("The Dark Knight", Collections.singletonList("meta"), 1, 10));
        print("matchSearch(\"Incepton\", [movies])", api.matchSearch("Incepton", Collections.singletonList("movies"), 1, 10));
        System.out.println("matchCount(\"Inception\") = " + api.matchCount("Inception", null));
        print("matchSearch(\"PC10000003\") by content id", api.matchSearch("PC10000003", null, 1, 10));
        System.exit(0); // the Elasticsearch client's threads would keep the JVM up
    }

    private static IndexInData doc(String docId, String mark, String title, float weight) {
        IndexInData data = new IndexInData();
        data.setDocId(docId);
        data.setMark(mark);
        data.setTitle(Collections.singletonList(title));
        data.setWeight(weight);
        data.setbType("peliplat");
        return data;
    }

    private static void print(String call, SearchApiResponse<IndexOutData> response) {
        System.out.println(call + ": hitTotal=" + response.getHitTotal());
        for (IndexOutData item : response.getSource()) {
            System.out.println("  " + item.getDocId() + " [" + item.getMark() + "] " + item.getTitle());
        }
    }
}
