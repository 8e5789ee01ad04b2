package com.jalvonor.common.examples.search;

import com.jalvonor.common.search.api.SearchApi;
import com.jalvonor.common.search.api.SearchApiParams;
import com.jalvonor.common.search.api.model.IndexOutData;
import com.jalvonor.common.search.api.utils.EsScrollQuery;
import com.jalvonor.common.search.engine.HighlightFieldInfo;
import com.jalvonor.common.search.engine.MatchingTitle;
import com.jalvonor.common.search.engine.SearchApiResponse;
import com.jalvonor.common.search.engine.facade.FuzzinessQueryMode;

import java.util.Collections;
import java.util.stream.Collectors;

/**
 * PREDICT fuzziness: reads the indexed titles and keywords into the engine's predictor (EsScrollQuery), searches the
 * misspelt "Incepton" and prints its predictions, then each result with its highlights and all its matching titles.
 * Needs the launcher's Elasticsearch with the search example's documents (args: host port, default localhost 9200).
 */
public class PredictionExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9200;
        SearchApi api = new SearchApi(host, port, null, null);
        String index = api.getDefaultConfig().getIndexName();
        System.out.println("documents read into the predictor: " + EsScrollQuery.importWordsFromEs(host, port, index, 100, null));

        SearchApiParams params = new SearchApiParams();
        params.setFuzzinessQueryMode(FuzzinessQueryMode.PREDICT);
        params.setMatchingTitleVerbosity(MatchingTitle.Verbosity.All);
        SearchApiResponse<IndexOutData> response = api.matchSearch("Incepton", Collections.singletonList("movies"), 1, 10, params);
        System.out.println("predictions for \"Incepton\": " + response.getPredictions().stream().map(p -> p.term).collect(Collectors.toList()));
        for (IndexOutData item : response.getSource()) {
            System.out.println("  " + item.getDocId() + " " + item.getTitle() + " highlight "
                    + item.getHighlight().stream().map(HighlightFieldInfo::getHitText).collect(Collectors.toList())
                    + " matching titles " + item.getMatchingTitles());
        }
        // the API's Elasticsearch clients keep non-daemon I/O threads alive
        System.exit(0);
    }
}
