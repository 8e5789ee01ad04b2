/*
 * Runs an Elasticsearch search on one index. It joins the matcher queries, inline filters and
 * inline rankers into a single query and sends it through the high-level REST client. It then runs
 * post filters, post rankers and the first compensator. The inherited execute() fixes the order:
 * assembly, build (which sets allInlineQuery), the source-field scan, doExecuteQuery,
 * doPostProcess, takeResult. prepareRequestContext must run first, because doExecuteQuery reads
 * paging and highlight settings from the context and saves the response there. takeResult reads
 * the response back from that context after an optional TakeResultHandler has run on it.
 * doAggregation rebuilds the same query and returns document counts per term.
 */
package com.jalvonor.common.search.engine;

import com.jalvonor.common.search.engine.aggs.Aggregation;
import com.jalvonor.common.search.engine.compensator.AbstractCompensator;
import com.jalvonor.common.search.engine.facade.config.HighlightConfig;
import com.jalvonor.common.search.engine.filter.Filter;
import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.filter.PostFilter;
import com.jalvonor.common.search.engine.handler.GeneralHandler;
import com.jalvonor.common.search.engine.handler.TakeResultHandler;
import com.jalvonor.common.search.engine.matcher.Matcher;
import com.jalvonor.common.search.engine.ranker.AbstractInlineScoreRanker;
import com.jalvonor.common.search.engine.ranker.AbstractPostScoreRanker;
import com.jalvonor.common.search.engine.ranker.ScoreRanker;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSearcher extends AbstractSearcher {
	/**
	 * Receives errors rethrown from assembly and slow-query messages.
	 */
	Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * A logger named "Searcher" that prints the full query JSON at debug level.
	 */
	Logger searcherLogger = LoggerFactory.getLogger("Searcher");
	private final RestHighLevelClient restHighLevelClient;
	private final String indexName;
	//需要尝试获取多少倍要查询的数量
	private float tryToPageSizeScaleRate = 1f;
	//所有的query
	private QueryBuilder allInlineQuery = null;
	/**
	 * Set only by addHandler, and only to a TakeResultHandler; a later one replaces an earlier
	 * one.
	 */
	private GeneralHandler takeResultHandler;
	private SearchResponse result = null;
	/**
	 * Set by prepareRequestContext; it supplies paging and highlight settings and holds the
	 * response that takeResult returns.
	 */
	private RequestContext context;

	private boolean openHighlight = false;

	/**
	 * Each sub-context is given the same response as the main context once the query finishes.
	 */
	private List<RequestContext> subContextList = new ArrayList<>();

	/**
	 * Wall-clock milliseconds taken just before and after the search call; both stay zero until a
	 * query has run.
	 */
	private long startQueryTime;

	private long endQueryTime;

	public long getStartQueryTime() {
		return startQueryTime;
	}

	public long getEndQueryTime() {
		return endQueryTime;
	}

	public DefaultSearcher(RestHighLevelClient restHighLevelClient, String indexName) {
		this.restHighLevelClient = restHighLevelClient;
		this.indexName = indexName;
	}

	@Override
	public RequestContext prepareRequestContext(String q, String mainIndexFieldName, int from, int size) {
		// Replaces any earlier context, so a reused searcher picks up the new query text and
		// paging.
		context = new RequestContext(q, indexName, mainIndexFieldName, restHighLevelClient, from, size);
		return context;
	}

	@Override
	public void enableHighlight() {
		openHighlight = true;
	}

	@Override
	public void disableHighlight() {
		openHighlight = false;
	}

	public RequestContext getRequestContext() {
		return context;
	}

	@Override
	public void addHandler(GeneralHandler handler) {
		// Handlers of any other type are ignored.
		if (handler instanceof TakeResultHandler) {
			takeResultHandler = handler;
		}
	}

	@Override
	protected void assembly() {
		// Matchers are assembled in list order; a failure is logged at debug and rethrown, which
		// stops execute before build.
		for (Matcher matcher : matcherList) {

			try {
				matcher.assembly();
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("assembly matcher error: ", e);
				}
				throw e;
			}

		}
	}

	@Override
	protected void build() {
		// Each non-null matcher query becomes a should clause of this bool query; if every matcher
		// returns null, mainQuery stays null unless filters apply.
		BoolQueryBuilder matcherQuery = QueryBuilders.boolQuery();
		QueryBuilder mainQuery = null;
		QueryBuilder tempQuery = null;

		for (Matcher matcher : matcherList) {
			tempQuery = matcher.buildAll();

			if (tempQuery != null) {

				matcherQuery.should(tempQuery);
				mainQuery = matcherQuery;
			}
		}

		if (!CollectionUtils.isEmpty(inLineFilterList)) {
			// 只有在有filter 的情况下才会生效
			BoolQueryBuilder filterQuery = QueryBuilders.boolQuery();

			for (InlineFilter filter : inLineFilterList) {
				QueryBuilder query = filter.build();
				if (query != null) {
					filterQuery = filterQuery.filter(query);
				}

			}

			// The filters wrap the matcher query only when at least one filter produced a query;
			// otherwise the matcher query stands alone.
			if (filterQuery.filter().size() > 0) {
				mainQuery = filterQuery.must(matcherQuery).minimumShouldMatch(0);
			}
		}

		if (!CollectionUtils.isEmpty(inLineRankList)) {

			for (AbstractInlineScoreRanker ranker : inLineRankList) {

				// Each ranker wraps the result of the one before, so rankers A then B give
				// B(A(query)); rankers are skipped while mainQuery is null.
				if (mainQuery != null) {
					mainQuery = ranker.build(mainQuery);
				}

			}
		}

		// May be null, in which case doAggregation throws.
		this.allInlineQuery = mainQuery;

	}

	@Override
	protected void doExecuteQuery() throws IOException {

		SearchRequest request = new SearchRequest(new String[] { this.indexName });
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		// The page size is context.size() times the scale rate, truncated to int; with rate 1 and
		// size 20 it fetches 20 hits from fromIndex.
		sourceBuilder.query(this.allInlineQuery).size((int) (context.size() * tryToPageSizeScaleRate)).from(context.fromIndex());

		if (openHighlight) {
			HighlightBuilder allHighLightBuilder = new HighlightBuilder();

			List<String> fieldList = new ArrayList<String>();
			List<HighlightConfig.HighlightItemConfig> highLightItemConfigList = this.getRequestContext().getHighlightItemConfigList();

			// Configured highlight fields come first, deduplicated by exact name, so the first
			// config for a field wins.
			for (HighlightConfig.HighlightItemConfig highLightItemConfig : highLightItemConfigList) {
				if (fieldList.contains(highLightItemConfig.getField())) {
					continue;
				}
				fieldList.add(highLightItemConfig.getField());
				buildHighLightField(allHighLightBuilder, highLightItemConfig, true);

			}

			//查询用到的索引字段
			List<String> fieldsFromQuery = new ArrayList<>();
			// Next come the main index field, its .raw subfield and three sub-index fields, using
			// the context's default highlighter type, unless they are already configured.
			fieldsFromQuery.add(this.getRequestContext().KEY_MAIN_INDEX_FIELD);
			fieldsFromQuery.add(this.getRequestContext().KEY_MAIN_INDEX_FIELD + ".raw");
			fieldsFromQuery.add(this.getRequestContext().fuzzySubIndexFieldName);
			fieldsFromQuery.add(this.getRequestContext().minimumSubIndexFieldName);
			fieldsFromQuery.add(this.getRequestContext().wordSubIndexFieldName);

			for (String fieldName : fieldsFromQuery) {
				if (!fieldList.contains(fieldName)) {
					fieldList.add(fieldName);
					buildHighLightField(allHighLightBuilder, new HighlightConfig.HighlightItemConfig(fieldName, context.getDefaultHighlightType()),
							true);

				}
			}

			sourceBuilder.highlighter(allHighLightBuilder).collapse();
		}

		// The include list can hold names added by scanMustIncludeSourceFieldName, which execute
		// runs before this step.
		sourceBuilder.fetchSource(toStringArray(this.includeSourceFieldList), toStringArray(excludeSourceFieldList));

		if (searcherLogger.isDebugEnabled()) {
			searcherLogger.debug(sourceBuilder.toString());
		}

		request.source(sourceBuilder);

		try {

			this.startQueryTime = System.currentTimeMillis();

			this.result = SearchUtils.search(this.restHighLevelClient, request);

			this.endQueryTime = System.currentTimeMillis();

			// Queries taking 200 ms or more are logged at debug together with the query.
			if (this.endQueryTime - this.startQueryTime >= 200) {
				if (logger.isDebugEnabled()) {
					logger.debug("spend time is {}  query {}", this.endQueryTime - this.startQueryTime, sourceBuilder.toString());

				}
			}
			// The response is stored in the main context and in every sub-context.
			context.saveResponse(this.result);

			for (RequestContext subContext : subContextList) {
				subContext.saveResponse(this.result);
			}

		} catch (Exception e) {
			// Every failure, including IOException, is wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}

	}

	private void buildHighLightField(HighlightBuilder allHighLightBuilder, HighlightConfig.HighlightItemConfig highLightItemConfig,
			boolean requireFieldMatch) {
		// The field name and highlighter type are trimmed and the type is lowercased, so " Plain "
		// becomes "plain"; fragments are ordered by score and use the context's tags.
		allHighLightBuilder.field(new HighlightBuilder.Field(highLightItemConfig.getField().trim()).postTags(context.getHighlightPostTag())
				.preTags(context.getHighlightPreTag()).order(HighlightBuilder.Order.SCORE)
				.highlighterType(highLightItemConfig.getType().trim().toLowerCase()).requireFieldMatch(requireFieldMatch));
	}

	@Override
	protected void doPostProcess() {
		// Post filters run in insertion order, and only those whose type is FILTER_TYPE_POST; post
		// rankers follow and run only if their type equals the POST_SCORERANKER ordinal.
		for (Filter filter : postFilterList) {
			// 2 为post filter 类型
			if (filter.getFilterType() == Filter.FILTER_TYPE_POST) {

				if (filter instanceof PostFilter) {
					((PostFilter) filter).doFilter();
				}
			}
		}

		for (ScoreRanker ranker : postRankerList) {
			if (ranker.getType() == ScoreRanker.RANKER_TYPE.POST_SCORERANKER.ordinal()) {
				if (ranker instanceof AbstractPostScoreRanker) {

					((AbstractPostScoreRanker) ranker).execute();

				}

			}
		}

		// 进行矫正-filter
		if (!CollectionUtils.isEmpty(this.compensatorList)) {
			// Only the first compensator is used; it is given every inline filter, inline ranker
			// and post ranker before it executes.
			AbstractCompensator compensater = this.compensatorList.get(0);

			for (InlineFilter filter : this.inLineFilterList) {
				compensater.filter(filter);
			}

			for (AbstractInlineScoreRanker ranker : this.inLineRankList) {
				compensater.ranker(ranker);
			}

			for (AbstractPostScoreRanker abstractPostScoreRanker : this.postRankerList) {
				compensater.ranker(abstractPostScoreRanker);
			}

			compensater.execute();
		}
	}

	@Override
	protected SearchResponse takeResult() {
		// The response returned is whatever the context holds after the handler has run.
		if (this.takeResultHandler != null) {
			takeResultHandler.doExcute(context);
		}

		this.result = context.getResponse();

		return this.result;

	}

	@Override
	protected Map<String, Number> doAggregation(Aggregation aggs) {
		// Runs assembly and build again, so the matchers are reassembled; size(0) asks only for
		// aggregation results.
		if (aggs == null) {
			throw new RuntimeException("Aggregation must not null");
		}

		this.assembly();
		this.build();
		this.scanMustIncludeSourceFieldName();

		if (this.allInlineQuery == null) {
			throw new RuntimeException("Must call  method 'execute()' first.");
		}

		SearchRequest request = new SearchRequest(new String[] { this.indexName });
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		sourceBuilder.query(this.allInlineQuery).size(0).aggregation(aggs.build());

		request.source(sourceBuilder);

		if (searcherLogger.isDebugEnabled()) {
			searcherLogger.debug(sourceBuilder.toString());
		}

		try {
			SearchResponse response = this.restHighLevelClient.search(request, new Header[0]);

			Map<String, Number> result = new HashMap<>();

			// The result is cast to string terms under aggs.getAggName(); each bucket key maps to
			// its document count.
			ParsedStringTerms aggResult = (ParsedStringTerms) response.getAggregations().getAsMap().get(aggs.getAggName());
			for (Terms.Bucket bucket : aggResult.getBuckets()) {
				result.put(bucket.getKeyAsString(), bucket.getDocCount());
			}

			if (searcherLogger.isDebugEnabled()) {
				searcherLogger.debug("matchCount speed time:{}", response.getTook().getMillis());

			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Copies the list in order; an empty list gives an empty array.
	 */
	private String[] toStringArray(List<String> m) {
		String[] newArrays = new String[m.size()];
		for (int index = 0; index < newArrays.length; index++) {
			newArrays[index] = m.get(index);
		}
		return newArrays;
	}

}
