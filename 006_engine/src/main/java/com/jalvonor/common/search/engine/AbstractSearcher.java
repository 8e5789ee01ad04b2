package com.jalvonor.common.search.engine;

import com.jalvonor.common.search.engine.aggs.Aggregation;
import com.jalvonor.common.search.engine.compensator.AbstractCompensator;
import com.jalvonor.common.search.engine.filter.Filter;
import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.filter.PostFilter;
import com.jalvonor.common.search.engine.handler.GeneralHandler;
import com.jalvonor.common.search.engine.matcher.Matcher;
import com.jalvonor.common.search.engine.ranker.AbstractInlineScoreRanker;
import com.jalvonor.common.search.engine.ranker.AbstractPostScoreRanker;
import com.jalvonor.common.search.engine.ranker.ScoreRanker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;

public abstract class AbstractSearcher {

	protected List<Matcher> matcherList = new ArrayList<>();
	protected List<AbstractCompensator> compensatorList = new ArrayList<>();
	protected List<InlineFilter> inLineFilterList = new ArrayList<>();
	protected List<AbstractInlineScoreRanker> inLineRankList = new ArrayList<>();
	protected List<PostFilter> postFilterList = new ArrayList<>();
	protected List<AbstractPostScoreRanker> postRankerList = new ArrayList<>();
	protected List<String> includeSourceFieldList = new ArrayList<>();
	protected List<String> excludeSourceFieldList = new ArrayList<>();
	protected boolean autoScanSourceField = false;

	/**
	 * add matcher<br>
	 *
	 */
	public AbstractSearcher matcher(Matcher matcher) {
		this.matcherList.add(matcher);
		return this;
	}

	/**
	 * add a compensator
	 *
	 * @param compensator a compensator
	 * @return searcher
	 */
	public AbstractSearcher compensator(AbstractCompensator compensator) {
		this.compensatorList.add(compensator);
		return this;
	}

	/**
	 * add filter<br>
	 *
	 */
	public AbstractSearcher filter(Filter filter) {
		if (filter instanceof InlineFilter) {
			this.inLineFilterList.add((InlineFilter) filter);
		} else if (filter instanceof PostFilter) {
			this.postFilterList.add((PostFilter) filter);
		}
		return this;
	}

	/**
	 * add ranker<br>
	 *
	 */
	public AbstractSearcher ranker(ScoreRanker ranker) {
		if (ranker instanceof AbstractInlineScoreRanker) {
			this.inLineRankList.add((AbstractInlineScoreRanker) ranker);
		} else if (ranker instanceof AbstractPostScoreRanker) {
			this.postRankerList.add((AbstractPostScoreRanker) ranker);
		}
		return this;
	}

	public void cleanPostRanker() {
		this.postRankerList = new ArrayList<>();
	}

	/**
	 * include source fields in the result
	 *
	 */
	public AbstractSearcher includeSourceField(String... sourceFieldName) {
		includeSourceFieldList.addAll(Arrays.asList(sourceFieldName));
		return this;
	}

	/**
	 * default false <br>
	 * for example:<br>
	 * if you add a ranker which has a sortField when a searcher running. then you call this method and set auto scan is true.the searcher will
	 * automatically add	the sort field to require field list.
	 *
	 */
	public AbstractSearcher autoScanSourceFieldName(boolean auto) {
		autoScanSourceField = auto;
		return this;
	}

	/**
	 * exclude source fields from the result
	 *
	 */
	public AbstractSearcher excludeSourceField(String... sourceFieldName) {
		excludeSourceFieldList.addAll(Arrays.asList(sourceFieldName));
		return this;
	}

	/**
	 * set search need highlight<br>
	 * it will return highlight fields by matched query
	 *
	 */
	public abstract void enableHighlight();

	/**
	 * open highlight can slow down your search , so disable it when not need
	 *
	 */
	public abstract void disableHighlight();

	/**
	 * if autoScanSourceField is true, it will check every postfilter and postranker
	 */
	protected void scanMustIncludeSourceFieldName() {
		if (autoScanSourceField) {
			for (PostFilter postFilter : postFilterList) {
				includeSourceFieldList.add(postFilter.getFilterFieldName());
			}
			for (AbstractPostScoreRanker ranker : postRankerList) {
				includeSourceFieldList.addAll(ranker.sortFieldNames());
			}
		}
	}

	/**
	 * prepare request context<br>
	 * and return it<br>
	 *
	 */
	protected abstract RequestContext prepareRequestContext(String q, String mainIndexFieldName, int from, int size);

	/**
	 * assembly basic match query
	 *
	 */
	protected abstract void assembly();

	/**
	 * build matcher query with filter and ranker
	 *
	 */
	protected abstract void build();

	/**
	 * add handler
	 *
	 */
	protected abstract void addHandler(GeneralHandler handler);

	/**
	 * execute the built query
	 *
	 */
	protected abstract void doExecuteQuery() throws IOException;

	/**
	 * run post filters, post rankers and compensator
	 *
	 */
	protected abstract void doPostProcess();

	/**
	 * take query result
	 *
	 */
	protected abstract SearchResponse takeResult();

	public SearchResponse execute() throws IOException {

		assembly();
		build();
		scanMustIncludeSourceFieldName();
		doExecuteQuery();
		doPostProcess();
		return takeResult();
	}

	/**
	 * do aggregation search on the query built from matchers, filters and rankers
	 */
	protected abstract Map<String, Number> doAggregation(Aggregation aggs);

	/**
	 * execute aggregation query
	 *
	 */
	public Map<String, Number> executeAggs(Aggregation aggs) throws Exception {
		return this.doAggregation(aggs);
	}

	/**
	 * return aggregation count map
	 *
	 */
	public Map<String, Long> executeCountAggs(Aggregation aggs) throws Exception {

		Map<String, Number> countMap = this.doAggregation(aggs);

		Map<String, Long> rMap = new HashMap<>();
		for(Map.Entry<String, Number> enrty : countMap.entrySet()) {
			rMap.put(enrty.getKey(), enrty.getValue().longValue());
		}

		return rMap;
	}
}
