/*
 * Finishes a search in three steps: it trims the hits to a wanted count, wraps each hit's
 * highlight fields with the request context, and saves a wrapped response back into the context.
 * Each step reads the response the previous one left, so trimming comes first and only kept hits
 * get their highlights wrapped.
 */
package com.jalvonor.common.search.engine.handler;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.WrappedHighlightField;
import com.jalvonor.common.search.engine.WrappedSearchResponse;
import com.jalvonor.common.search.engine.util.SearchUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TakeResultHandler implements GeneralHandler {
	private static Logger logger = LoggerFactory.getLogger(TakeResultHandler.class);

	/**
	 * Upper bound on hits kept, 200 unless setWantedSize changes it.
	 */
	private int wantedSize = 200;

	public void setWantedSize(int size) {
		this.wantedSize = size;
	}

	public void doExcute(RequestContext context) {
		// With 350 hits and a size of 200, the first 200 are copied and swapped in; when there are
		// no more hits than the size, nothing is replaced.
		if (this.wantedSize < context.getResponse().getHits().getHits().length) {
			SearchHit[] newHits = new SearchHit[this.wantedSize];
			int index = 0;
			while (true) {
				if (index >= this.wantedSize) {
					try {
						SearchUtils.replaceHits(context.getResponse().getHits(), newHits);
					} catch (Exception e) {
						logger.error("Error while repalce hits into response. Exception:", e);
						throw new RuntimeException(e);
					}
					break;
				}
				newHits[index] = context.getResponse().getHits().getHits()[index];
				++index;
			}
		}

		HighlightField highlightField = null;

		for (SearchHit hit : context.getResponse().getHits().getHits()) {

			Map<String, HighlightField> highlightFieldMap = hit.getHighlightFields();

			for (Map.Entry<String, HighlightField> entry : highlightFieldMap.entrySet()) {

				String key = entry.getKey();
				highlightField = highlightFieldMap.get(key);
				WrappedHighlightField wrappedHighlightField = WrappedHighlightField.wrap(highlightField ,context);
				// Replaces the value under an existing key, so the map gains no entries while it
				// is iterated.
				highlightFieldMap.put(key,wrappedHighlightField);

			}

		}

		try {
			WrappedSearchResponse resp = WrappedSearchResponse.wrap(context.getResponse());
			// Copies the context map so the response holds its own map rather than the context's.
			Map<String, List<String>> map = new HashMap();
			map.putAll(context.getQueryMatcherMatchedFieldNameMap());
			resp.setMatchedQueryHightFieldNameMap(map);
			resp.setAbandonedHitsCount(context.invalidDocCount);
			resp.rebuildLastIndex(context);
			context.saveResponse(resp);
		} catch (Exception e) {
			logger.error("Error while wrap reponse,Exception:", e);
			throw new RuntimeException(e);
		}
	}
}
