/*
 * Builds an Elasticsearch filter on one date field from a comparison type and a value, and adds it
 * to an existing query. A caller first sets the value through one of the params overloads. It can
 * pass the value directly, or let the filter take the search text from the request context when
 * that text is exactly four digits. build(QueryBuilder) then wraps the target query in a bool
 * query, with the filter as a non-scoring clause. Until params succeeds, filterType stays null and
 * the target query passes through unchanged.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class TimeFilter implements InlineFilter {

	private FilterFuncEnum filterType = null;

	private DateTimeFormat filterValueFormat = DateTimeFormat.YEAR;

	private String filterValue;

	private String filterFieldName;

	private RequestContext context;

	/**
	 * matches() below requires the whole query text to be four digits, so "1999" is taken but
	 * "films 1999" is not.
	 */
	private static Pattern yearPattern = Pattern.compile("[0-9]{4}");

	public TimeFilter(RequestContext context, String filterFieldName) {
		this.context = context;
		this.filterFieldName = filterFieldName;
	}

	public TimeFilter(String filterFieldName) {
		this.filterFieldName = filterFieldName;
	}

	@Override
	public String getFilterName() {
		return null;
	}

	@Override
	public QueryBuilder build(QueryBuilder targetQuery) {

		// No comparison was set, for example because the query text held no year, so nothing is
		// added.
		if (filterType == null) {
			return targetQuery;
		}

		QueryBuilder filter = build();

		if (filter != null) {
			return QueryBuilders.boolQuery().must(targetQuery).filter(filter);
		}

		return targetQuery;
	}

	@Override
	public QueryBuilder build() {

		QueryBuilder result = null;

		// EQUAL is a range with both ends inclusive on the same value, parsed with the chosen
		// format.
		if (filterType == FilterFuncEnum.EQUAL) {
			result = QueryBuilders.rangeQuery(filterFieldName)
					.from(this.filterValue,true).to(this.filterValue,true).format(this.filterValueFormat.value);
		}else if(filterType == FilterFuncEnum.LT){
			result = QueryBuilders.rangeQuery(filterFieldName)
					.lt(this.filterValue).format(this.filterValueFormat.value);
		}else if(filterType == FilterFuncEnum.GT){
			result = QueryBuilders.rangeQuery(filterFieldName)
					.gt(this.filterValue).format(this.filterValueFormat.value);
		}else if(filterType == FilterFuncEnum.GTE){
			result = QueryBuilders.rangeQuery(filterFieldName)
					.gte(this.filterValue).format(this.filterValueFormat.value);
		}else if(filterType == FilterFuncEnum.LTE){
			result = QueryBuilders.rangeQuery(filterFieldName)
					.lte(this.filterValue).format(this.filterValueFormat.value);
		}else if(filterType == FilterFuncEnum.NOTEQUAL){
			// NOTEQUAL excludes what EQUAL keeps: the same range, parsed with the chosen format.
			result = QueryBuilders.boolQuery()
					.mustNot(QueryBuilders.rangeQuery(filterFieldName)
							.from(this.filterValue,true).to(this.filterValue,true).format(this.filterValueFormat.value));
		}

		// Stays null for any other comparison type, which build(QueryBuilder) then treats as no
		// filter.
		return result;
	}

	@Override
	public void prepareByConfig(InlineFilterConfig config) {
	}

	public void params(FilterFuncEnum filterType) {
		// This overload reads the query text from the context given to the constructor, so it
		// fails when the single-argument constructor was used.
		if(this.context == null){
			throw new RuntimeException("Search engine context must not null.");
		}

		String timeStr = parseYear(context.getQ());

		// Query text that is not a bare year leaves the filter unset.
		if(StringUtils.isEmpty(timeStr)){
			return;
		}

		this.params(timeStr,filterType,DateTimeFormat.YEAR);

	}

	public void params(RequestContext context,FilterFuncEnum filterType) {
		if(context == null){
			throw new RuntimeException("Search engine context must not null.");
		}

		String timeStr = parseYear(context.getQ());

		if(StringUtils.isEmpty(timeStr)){
			return;
		}

		this.params(timeStr,filterType,DateTimeFormat.YEAR);

	}

	public void params(String timeStr, FilterFuncEnum filterType) {
		this.params(timeStr,filterType,DateTimeFormat.YEAR);
	}

	public void params(String timeStr, FilterFuncEnum filterType, DateTimeFormat dateTimeFormat) {
		this.filterValue = timeStr;
		this.filterType = filterType;
		this.filterValueFormat = dateTimeFormat;
	}

	private String parseYear(String q) {
		Matcher matcher = yearPattern.matcher(q);

		if(matcher.matches()){
			// the pattern has no capture group, so take the whole match
			this.filterValue = matcher.group();
			return this.filterValue;
		}

		return null;
	}
}
