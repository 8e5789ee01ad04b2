/*
 * Runs the product's Elasticsearch searches through named query setups built by
 * BizContainerBuilder, and turns the hits into typed result pages and per-category counts. Every
 * public call builds a DefaultSearcher, adds the request's exclude and include filters and any
 * mark filters, sets fuzziness, and executes the search. In AUTO fuzziness mode, a second fuzzy
 * search replaces the first when no hit matched a query whose name starts with "entiretymatcher".
 * Hits are read by adding document id, score, matched query names, highlight details and ranked
 * matching titles to each source map, which fastjson then converts to the caller's class.
 * Match-search paging either fetches one fixed-size batch from offset 0 and slices the page out of
 * it, or asks Elasticsearch for exactly the page.
 */
package com.jalvonor.common.search.engine.facade;

import com.alibaba.fastjson.JSONObject;
import com.jalvonor.common.search.engine.DefaultSearcher;
import com.jalvonor.common.search.engine.HighlightFieldInfo;
import com.jalvonor.common.search.engine.MatchingTitle;
import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.RequestParams;
import com.jalvonor.common.search.engine.SearchApiException;
import com.jalvonor.common.search.engine.SearchApiResponse;
import com.jalvonor.common.search.engine.SearchEngineConfig;
import com.jalvonor.common.search.engine.WrappedSearchResponse;
import com.jalvonor.common.search.engine.aggs.TermsAggregation;
import com.jalvonor.common.search.engine.filter.CompositeFilter;
import com.jalvonor.common.search.engine.filter.FilterFuncEnum;
import com.jalvonor.common.search.engine.filter.GeneralFilter;
import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.FragmentProximity;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only instance state is the client, so concurrent calls share nothing here; each call builds
 * and discards its own searcher and request context.
 */
public class PeliplatBizFacade {
	private static final Logger logger = LoggerFactory.getLogger(PeliplatBizFacade.class);
	/**
	 * Debug level on this named logger adds diagnostic attachments to responses, such as raw
	 * highlight fields and matched query names; it does not change the returned data.
	 */
	private static final Logger highlightLogger = LoggerFactory.getLogger("HighlightLogger");// debug tool only
	private final RestHighLevelClient esClient;

	public PeliplatBizFacade(RestHighLevelClient esClient) {
		this.esClient = esClient;
	}

	//工具方法 帮助看es 打印查询条件的权重匹配
	private Map<Integer, List<String>> readMatcherQueries(SearchHit[] hits, int fromIndex, int length) {
		// Keys are positions relative to fromIndex, so fromIndex 20 and length 3 map hits 20, 21
		// and 22 to keys 0, 1 and 2. Callers keep fromIndex + length within hits.length, because
		// the array is indexed directly.
		Map<Integer, List<String>> matcherQueriesMap = new HashMap<>();
		for(int index = fromIndex; index < fromIndex + length; index++ ) {
			SearchHit hit = hits[index];
			matcherQueriesMap.put(index - fromIndex,  Arrays.asList(hit.getMatchedQueries()));
		}
		return matcherQueriesMap;
	}

	/**
	 * Collects the union of field names registered in the request context for each named query
	 * this hit matched, so that only highlight fields produced by a matched query go on to source
	 * lookup.
	 */
	private List<HighlightFieldInfo> covertHighlightInfo(SearchHit hit, String postTags, String preTags, RequestContext context, List<String> bizHighlightFieldNames) {
		Map<String, Set<String>> querySentenceMatchedFieldNamesMap = context.getQuerySentenceMatchedFieldNamesMap();
		Set<String> matchedFieldNameSet = new HashSet<>();
		for(String queriesName : hit.getMatchedQueries()) {
			// A matched query name with no entry in the context map gives null and adds no fields.
			Set<String> currentQueriesNameMatchedFieldNameSet = querySentenceMatchedFieldNamesMap.get(queriesName);
			if(currentQueriesNameMatchedFieldNameSet != null) {
				matchedFieldNameSet.addAll(currentQueriesNameMatchedFieldNameSet);
			}
		}

		return execFindHighlightSourceFieldInfo(hit,  matchedFieldNameSet,  preTags,  postTags, bizHighlightFieldNames);
	}

	/**
	 * Maps Elasticsearch highlight fragments back to values in the hit's _source. Each returned
	 * entry records the source field, the tagged text, the element index and the plain fragment.
	 * Entries go into a LinkedHashSet, which keeps first-insertion order and drops entries that
	 * HighlightFieldInfo's equals treats as the same.
	 */
	private List<HighlightFieldInfo> execFindHighlightSourceFieldInfo(SearchHit hit, Set<String> matchedFieldNameSet,String preTags, String postTags, List<String> bizHighlightFieldNames) {
		Set<HighlightFieldInfo> highlightList = new LinkedHashSet<>();
		for(Map.Entry<String, HighlightField> entry : hit.getHighlightFields().entrySet()){
			// Skips highlight fields that no matched query is mapped to, even if Elasticsearch
			// returned fragments for them.
			if(!matchedFieldNameSet.contains(entry.getKey())) continue;
			HighlightField item = entry.getValue();
			// The list check is case-sensitive, but the loop below pairs field names ignoring
			// case. A highlighted field whose name is exactly a configured field is therefore
			// looked up only in that source field.
			boolean hitBizField = bizHighlightFieldNames.contains(item.getName());
			if(hitBizField) {
				for(Text highlightText : item.getFragments()) {
					for(String fieldName: bizHighlightFieldNames) {
						if (item.getName().equalsIgnoreCase(fieldName)) {
							//先使用完整匹配搜索（去除开头和末尾的HTML标签（postTag或preTag）后相等）
							Set<HighlightFieldInfo> curHitHighlightFieldInfos = findHighlightSourceByHitItem(hit, fieldName, true, highlightText, postTags, preTags, entry.getKey());
							// The contains fallback is decided per fragment here: one fragment can
							// match exactly while another falls back to contains.
							if(CollectionUtils.isEmpty(curHitHighlightFieldInfos)) {
								//如果完整匹配没有搜索到结果，使用包含匹配
								curHitHighlightFieldInfos = findHighlightSourceByHitItem(hit, fieldName, false, highlightText, postTags, preTags, entry.getKey());
							}
							highlightList.addAll(curHitHighlightFieldInfos);
						}
					}
				}
			} else {
				//先用完整匹配看能否搜索到结果
				Set<HighlightFieldInfo> curHitHighlightFieldInfos = new LinkedHashSet<>();
				// For a highlight field that is not itself a configured field, each fragment is
				// tried against every configured source field, because the matching source field
				// is not known.
				for(Text highlightText : item.getFragments()) {
					for(String fieldName: bizHighlightFieldNames) {
						curHitHighlightFieldInfos.addAll(findHighlightSourceByHitItem(hit, fieldName, true, highlightText, postTags, preTags, entry.getKey()));
					}
				}
				//如果完整匹配没有搜索到结果，使用包含匹配
				if(CollectionUtils.isEmpty(curHitHighlightFieldInfos)) {
					// In this branch the contains fallback runs only when no fragment matched
					// exactly in any configured field, unlike the per-fragment fallback above.
					for(Text highlightText : item.getFragments()) {
						for(String fieldName: bizHighlightFieldNames) {
							curHitHighlightFieldInfos.addAll(findHighlightSourceByHitItem(hit, fieldName, false, highlightText, postTags, preTags, entry.getKey()));
						}
					}
				}
				highlightList.addAll(curHitHighlightFieldInfos);
			}
		}


		return new ArrayList<>(highlightList);
	}

	/**
	 * preTags and postTags are used as regular expressions. highlightSourceText is the fragment
	 * with all tags removed. mergedHighlightTagText removes each postTag that directly precedes a
	 * preTag, which joins adjacent highlighted runs: with tags <em> and </em>,
	 * "<em>Star</em><em>Wars</em>" becomes "<em>StarWars</em>". Exact mode compares the trimmed
	 * source value ignoring case; contains mode is case-sensitive.
	 */
	private Set<HighlightFieldInfo> findHighlightSourceByHitItem(SearchHit hit, String sourceFieldName, boolean extractMatch, Text highlightText, String postTags, String preTags, String highlightedFieldName){
		// A source field that is absent gives null, and neither branch below runs, so an empty set
		// is returned.
		Object obj = hit.getSourceAsMap().get(sourceFieldName);
		String highlightSourceText = highlightText.toString().replaceAll(preTags, "").replaceAll(postTags, "");
		String mergedHighlightTagText = highlightText.toString().replaceAll(postTags + preTags, "");
		Set<HighlightFieldInfo> highlightList = new LinkedHashSet<>();
		// For a multi-valued field, each element is checked separately and its position becomes
		// the entry's index. readBizHighlightExtInfo later uses that index to pick the matching
		// element of the companion field.
		if(obj instanceof List) {
			List<String> targetFieldValues = (List<String>)obj;
			for(int index = 0; index <targetFieldValues.size(); index++) {
				if(extractMatch && targetFieldValues.get(index).trim().equalsIgnoreCase(highlightSourceText)) {
					//如果是完整匹配，直接将target field值整个都作为Highlight标记
					HighlightFieldInfo highLightFieldInfo = new HighlightFieldInfo(sourceFieldName, mergedHighlightTagText, index, highlightSourceText, highlightedFieldName);
					highlightList.add(highLightFieldInfo);
				} else if (!extractMatch && targetFieldValues.get(index).trim().contains(highlightSourceText)) {
					//如果不是完整匹配，只将搜索到的内容应用Highlight标记
					try {
						// replaceAll treats the fragment as a pattern and the tagged text as a
						// replacement. If either is not valid as such, the exception sends the
						// same value through the literal replace in the catch block.
						HighlightFieldInfo highLightFieldInfo = new HighlightFieldInfo(sourceFieldName, targetFieldValues.get(index).replaceAll(highlightSourceText,mergedHighlightTagText), index, highlightSourceText, highlightedFieldName);
						highlightList.add(highLightFieldInfo);
					}catch(Exception e) {//高亮文本不能作为正则表达式时，改用普通文本替换
						HighlightFieldInfo highLightFieldInfo = new HighlightFieldInfo(sourceFieldName, targetFieldValues.get(index).replace(highlightSourceText,mergedHighlightTagText), index, highlightSourceText, highlightedFieldName);
						highlightList.add(highLightFieldInfo);
					}
				}
			}
		} else if (obj != null) {
			// A single value always gets index 0. In contains mode it uses literal replace, so
			// regex characters in the fragment need no handling.
			String targetFieldValue = (String)obj;
			if(extractMatch && targetFieldValue.trim().equalsIgnoreCase(highlightSourceText)) {
				//如果是完整匹配，直接将target field值整个都作为Highlight标记
				HighlightFieldInfo highLightFieldInfo = new HighlightFieldInfo(sourceFieldName, mergedHighlightTagText,0, highlightSourceText, highlightedFieldName);
				highlightList.add(highLightFieldInfo);

			} else if(!extractMatch && targetFieldValue.trim().contains(highlightSourceText)) {
				//如果不是完整匹配，只将搜索到的内容应用Highlight标记
				HighlightFieldInfo highLightFieldInfo = new HighlightFieldInfo(sourceFieldName, targetFieldValue.replace(highlightSourceText,mergedHighlightTagText),0, highlightSourceText, highlightedFieldName);
				highlightList.add(highLightFieldInfo);
			}
		}

		return highlightList;
	}

	/**
	 * Reads hits [fromIndex, fromIndex + dataSize) from the response into typed items; callers
	 * keep this range inside the hits array. hitTotal and took come from the whole response, and
	 * hitCount starts as the full array length for callers to overwrite. Any failure, including
	 * conversion to indexDataClazz, is wrapped in a SearchApiException.
	 */
	private <T> SearchApiResponse<T> readRespData(WrappedSearchResponse wrappedResponse, int fromIndex, int dataSize, Class<T> indexDataClazz, RequestContext context, SearchEngineConfig config) throws SearchApiException {
		try {
			SearchApiResponse<T> apiResponse = new SearchApiResponse<>();
			apiResponse.setHitTotal(SearchUtils.getTotalHitsSize(wrappedResponse.getHits()));
			apiResponse.setTookTime(wrappedResponse.getTook().getMillis());
			apiResponse.setHitCount(wrappedResponse.getHits().getHits().length);
			String postTag = context.getHighlightPostTag();
			String preTag = context.getHighlightPreTag();
			Map<String, Object> originalHighlightMap =  new LinkedHashMap<String, Object>() ;
			for(int index = fromIndex; index < fromIndex + dataSize; index++ ) {
				SearchHit hit = wrappedResponse.getHits().getHits()[index];
				Map<String, Object> sourceMap = hit.getSourceAsMap();
				// These keys overwrite any source fields with the same names in the map that gets
				// serialized, so indexDataClazz can declare docId, score, matcherQueries,
				// highlight and matchingTitles as properties.
				sourceMap.put("docId", hit.getId());
				sourceMap.put("score", hit.getScore());
				sourceMap.put("matcherQueries", hit.getMatchedQueries());
				// The arguments are passed as post tag and then pre tag, matching this method's
				// declared order.
				List<HighlightFieldInfo> highlightList = covertHighlightInfo(hit, postTag, preTag, context, config.getHighlightFieldsName());
				// Must run before the serialization below, because it fills extInfo on the same
				// HighlightFieldInfo objects that the map refers to.
				readBizHighlightExtInfo(hit, highlightList, context);
				sourceMap.put("highlight", highlightList);

				List<MatchingTitle> matchingTitles = processMatchingTitle(context.getQ(), hit, config);
				sourceMap.put("matchingTitles", matchingTitles);

				// The round trip through a JSON string converts the mixed source map, with lists,
				// numbers and the added objects, into the caller's class by property name.
				T item = JSONObject.parseObject(JSONObject.toJSONString(sourceMap), indexDataClazz);
				apiResponse.getSource().add(item);
				// Builds a per-document list of raw highlight fields only when debug is enabled,
				// keyed by document id for the "highlightFields" attachment.
				if(highlightLogger.isDebugEnabled()) {
					List<Object> highlightFields = new ArrayList<>(hit.getHighlightFields().size());
					for(Map.Entry<String, HighlightField> highlightFieldEntry : hit.getHighlightFields().entrySet()) {
						Map<String, Object> itemMap = new HashMap<>();
						itemMap.put(highlightFieldEntry.getKey(), highlightFieldEntry.getValue());
						highlightFields.add(itemMap);
					}

					originalHighlightMap.put(hit.getId(), highlightFields);
				}

			}
			if(highlightLogger.isDebugEnabled()) {
				apiResponse.putAttachment("highlightFields", originalHighlightMap);
			}
			return apiResponse;
		}catch(Exception e) {
			throw new SearchApiException("Read elasticsearch data error.", e);
		}
	}

	/**
	 * Fills each highlight entry's extInfo from a companion source field named after the entry's
	 * hit field name plus the context's suffix. For list fields the element at the same index is
	 * used, and extInfo stays unset if the companion list is too short; for example, hitIndex 2
	 * needs at least 3 elements. For scalar fields the companion value's string form is used, or
	 * "" when it is absent.
	 */
	private void readBizHighlightExtInfo(SearchHit hit, List<HighlightFieldInfo> highlightList, RequestContext context) {
		for(HighlightFieldInfo highlightFieldInfo: highlightList) {
			if(hit.getSourceAsMap().get(highlightFieldInfo.getHitFieldName()) instanceof List) {
				String key = highlightFieldInfo.getHitFieldName() + context.getHighlightExtFieldNameSuffix();
				List<String> extFieldList = (List<String>)hit.getSourceAsMap().getOrDefault(key, new ArrayList<>());
				if(extFieldList.size() >= highlightFieldInfo.getHitIndex() + 1) {
					String extInfo = extFieldList.get(highlightFieldInfo.getHitIndex());
					highlightFieldInfo.setExtInfo(extInfo);
				}
			} else {
				highlightFieldInfo.setExtInfo(hit.getSourceAsMap().getOrDefault(highlightFieldInfo.getHitFieldName() + context.getHighlightExtFieldNameSuffix(), "").toString());
			}
		}
	}

	/**
	 * Normalizes a source value to a list. A missing or null value, or a type other than List or
	 * String, gives an immutable empty list. A List is returned as is without copying, and its
	 * elements are assumed to be strings. A String becomes a one-element list.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getListFromMap(Map<String, Object> sourceMap, String key) {
		Object value = sourceMap.getOrDefault(key, null);

		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof List) {
			return (List<String>) value;
		}
		if (value instanceof String) {
			List<String> listValue = new ArrayList<>();
			listValue.add(value.toString());
			return listValue;
		}
		return Collections.emptyList();
	}

	/**
	 * Ranks the hit's title and keywords values against the query. It pairs each value by position
	 * with its "_ext" counterpart, using "" when that counterpart list is shorter. Every candidate
	 * is scored with FragmentProximity.distance on lowercased text and sorted by MatchingTitle's
	 * natural order. If the candidate sorted first scores exactly 0.0, all candidates are rescored
	 * with jaccardScore and sorted again. The configured verbosity then decides which candidates
	 * are returned.
	 */
	private List<MatchingTitle> processMatchingTitle(String queryInput, SearchHit hit, SearchEngineConfig config) {
		List<MatchingTitle> listMatching = new ArrayList<>();
		List<String> titles = getListFromMap(hit.getSourceAsMap(), "title");
		List<String> titlesExt = getListFromMap(hit.getSourceAsMap(), "title_ext");

		for (int i = 0; i < titles.size(); i++) {
			String ext = (i < titlesExt.size()) ? titlesExt.get(i) : "";
			listMatching.add(new MatchingTitle("title", titles.get(i), i, ext, 0.0));
		}

		List<String> keywords = getListFromMap(hit.getSourceAsMap(), "keywords");
		List<String> keywordsExt = getListFromMap(hit.getSourceAsMap(), "keywords_ext");

		for (int i = 0; i < keywords.size(); i++) {
			String ext = (i < keywordsExt.size()) ? keywordsExt.get(i) : "";
			listMatching.add(new MatchingTitle("keywords", keywords.get(i), i, ext, 0.0));
		}

		// Returning early keeps get(0) and subList(0, 1) below from running on an empty list.
		if (listMatching.isEmpty()) {
			return listMatching;
		}

		String q = queryInput.toLowerCase();

		listMatching.forEach(matchingInfo -> matchingInfo.setScore(FragmentProximity
				.distance(q, matchingInfo.getHitText().toLowerCase())));

		Collections.sort(listMatching);

		// Exact comparison with 0.0; a small nonzero distance keeps the distance ranking.
		if (listMatching.get(0).getScore() == 0.00) {
			listMatching.forEach(
					matchingInfo -> matchingInfo.setScore(FragmentProximity.jaccardScore(q, matchingInfo.getHitText().toLowerCase())));

			Collections.sort(listMatching);
		}

		MatchingTitle.Verbosity verbosity = config.getMatchingTitleVerbosity();
		List<String> expectExts = config.getMatchingTitleExpectExts();

		if (verbosity == MatchingTitle.Verbosity.Top) {
			// Returns a one-element view of the sorted list, not a copy.
			return listMatching.subList(0, 1);
		}

		if (verbosity == MatchingTitle.Verbosity.Closest) {
			// Without expected exts, Closest behaves like the default and returns every candidate.
			if (expectExts == null) {
				return listMatching;
			}

			List<MatchingTitle> closestMatching = new ArrayList<>(expectExts.size());

			// Output follows the order of the configured exts. Each one takes the earliest-sorted
			// candidate with an equal extInfo, and an ext with no candidate is skipped. With exts
			// ["a", "b"] and only "b" present, one element is returned.
			for (String ext : expectExts) {
				for (MatchingTitle matchingTitle : listMatching) {
					if (ext.equals(matchingTitle.getExtInfo())) {
						closestMatching.add(matchingTitle);
						break;
					}
				}
			}
			return closestMatching;
		}

		return listMatching;
	}

	/**
	 * Match search using the "peliplat-search" setup; the strict variant below differs only in
	 * setup name.
	 */
	public <T> SearchApiResponse<T> matchSearch(int pageId, int pageSize, String keyword, List<String> marks, Class<T> indexDataClazz, SearchEngineConfig config, RequestParams requestParams) {
		return matchSearchImpl(pageId, pageSize, keyword, marks, indexDataClazz, config, "peliplat-search", requestParams);
	}

	public <T> SearchApiResponse<T> strictMatchSearch(int pageId, int pageSize, String keyword, List<String> marks, Class<T> indexDataClazz, SearchEngineConfig config, RequestParams requestParams) {
		return matchSearchImpl(pageId, pageSize, keyword, marks, indexDataClazz, config, "peliplat-search-strict-match", requestParams);
	}

	/**
	 * Order matters: paging is resolved before the searcher is built because the searcher takes
	 * the Elasticsearch offset and size. Filters and marks are added before execute. An empty
	 * keyword, or an offset past 10000, returns an empty response without stage timings.
	 */
	private <T> SearchApiResponse<T> matchSearchImpl(int pageId, int pageSize, String keyword, List<String> marks, Class<T> indexDataClazz, SearchEngineConfig config, String bizName, RequestParams requestParams) {
		SearchApiResponse.StageInfo stageInfo = new SearchApiResponse.StageInfo();
		stageInfo.setTsRecvReq(System.currentTimeMillis());

		if(StringUtils.isEmpty(keyword)) {
			return new SearchApiResponse<>();
		}
		ESPageInfo esPageInfo = convertMatchSearchPagingToEsPaging(pageSize, pageId, config);
		if(esPageInfo == null) {
			return new SearchApiResponse<>();
		}

		// Filters, marks and fuzziness are stored on this searcher and its context. That is why
		// the AUTO retry below builds a new searcher and adds all of them again.
		DefaultSearcher searcher = BizContainerBuilder.newInstance(config, esClient).build(bizName, keyword, esPageInfo.esFromIndex, esPageInfo.esSize);

		//filter
		if(!CollectionUtils.isEmpty(requestParams.getExcludeConditions())){
			// Exclude conditions use NOTEQUAL joined with OR, and include conditions use EQUAL
			// joined with AND; both pass through prepareCondition.
			prepareCondition(searcher, requestParams.getExcludeConditions(), FilterFuncEnum.NOTEQUAL, CompositeFilter.Func.OR);
		}
		if(!CollectionUtils.isEmpty(requestParams.getIncludeConditions())){
			prepareCondition(searcher, requestParams.getIncludeConditions(), FilterFuncEnum.EQUAL, CompositeFilter.Func.AND);
		}
		prepareMarks(searcher, marks, config);

		try {
			FuzzinessQueryMode fuzzinessQueryMode = config.getFuzzinessQueryMode();
			//NO和AUTO模式先使用非模糊查询，其余模式使用模糊查询
			if(FuzzinessQueryMode.NO.equals(fuzzinessQueryMode) || FuzzinessQueryMode.AUTO.equals(fuzzinessQueryMode)) {
				// NO and AUTO both start without fuzziness, and AUTO may retry with it. Every
				// other mode searches fuzzily from the start.
				searcher.getRequestContext().disableFuzziness();
			} else {
				searcher.getRequestContext().enableFuzziness();
			}
			searcher.execute();
			stageInfo.firstQueryInfo(searcher.getRequestContext().getResponse().getTook().getMillis(), searcher.getStartQueryTime(), searcher.getEndQueryTime());

			if(FuzzinessQueryMode.AUTO.equals(fuzzinessQueryMode)) {
				Statistics.matchSearchInvoked1st();
				// Also true for an empty result, since checkHasAllMatchData returns false when
				// there are no hits, so zero hits in AUTO mode always cause a fuzzy retry.
				if(!checkHasAllMatchData(searcher.getRequestContext().getResponse().getHits().getHits())) {
					//非模糊模式获取不到所有关键词匹配的结果时，使用模糊模式查找
					searcher = BizContainerBuilder.newInstance(config, esClient).build(bizName, keyword, esPageInfo.esFromIndex, esPageInfo.esSize);
					searcher.getRequestContext().enableFuzziness();
					//filter
					if(!CollectionUtils.isEmpty(requestParams.getExcludeConditions())){
						prepareCondition(searcher, requestParams.getExcludeConditions(), FilterFuncEnum.NOTEQUAL, CompositeFilter.Func.OR);
					}
					if(!CollectionUtils.isEmpty(requestParams.getIncludeConditions())){
						prepareCondition(searcher, requestParams.getIncludeConditions(), FilterFuncEnum.EQUAL, CompositeFilter.Func.AND);
					}
					prepareMarks(searcher, marks, config);
					stageInfo.setQuery2nd(true);
					searcher.execute();
					// The first query's timing is already recorded, so stage info keeps both runs
					// while the response comes only from the second.
					stageInfo.secondQueryInfo(searcher.getRequestContext().getResponse().getTook().getMillis(), searcher.getStartQueryTime(), searcher.getEndQueryTime());
					Statistics.matchSearchInvoked2nd();
				}
			}
		}catch(Exception e) {
			// Any failure during execution, including failures from the retry, is rethrown wrapped
			// in SearchApiException.
			throw new SearchApiException(e);
		}
		// The page size is clamped as in convertMatchSearchPagingToEsPaging (below 1 gives 20, and
		// the maximum is 1000), so slicing uses the same size the offset was computed with.
		SearchApiResponse<T> apiResponse = buildSearchResponse(searcher, indexDataClazz, config, esPageInfo.esBatchLoad, esPageInfo.fromIndex, pageSize < 1 ? 20 : Math.min(pageSize, 1000));
		apiResponse.setPredictions(searcher.getRequestContext().getPredictions());
		stageInfo.setPredictTook(searcher.getRequestContext().getPredictTookMillis());
		stageInfo.setTsSendResp(System.currentTimeMillis());
		apiResponse.setStageInfo(stageInfo);
		return apiResponse;
	}

	/**
	 * 检查当前命中的记录是否匹配到了所有的搜索关键词
	 */
	private boolean checkHasAllMatchData(SearchHit[] hits) {
		// Returns true as soon as any hit matched a query whose name starts with
		// "entiretymatcher", ignoring case. Only one such hit is needed, and an empty array gives
		// false.
		for(SearchHit hit : hits) {
			for (String matchedStr : hit.getMatchedQueries()) {
				if (matchedStr.toLowerCase().startsWith("entiretymatcher")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 检查当前命中的记录中是否有缺失关键词的匹配
	 */
	private boolean checkMissingWordMatchData(SearchHit[] hits) {
		// Same scan as above, but for query names starting with "missingwordmatcher"; the first
		// match returns true and an empty array gives false.
		for(SearchHit hit : hits) {
			for (String matchedStr : hit.getMatchedQueries()) {
				if (matchedStr.toLowerCase().startsWith("missingwordmatcher")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The inverse test over both prefixes: false as soon as a hit matched an entirety or
	 * missing-word query, and true otherwise, including for no hits.
	 */
	private boolean needQuery2nd(SearchHit[] hits) {
		for(SearchHit hit : hits) {
			for (String matchedStr : hit.getMatchedQueries()) {
				if (matchedStr.toLowerCase().startsWith("entiretymatcher") || matchedStr.toLowerCase().startsWith("missingwordmatcher")) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Turns the executed searcher's response into the requested page. With esBatchLoad the hits
	 * start at offset 0, and the page is sliced from fromIndex. Without it, Elasticsearch already
	 * returned only the page, so all hits are read.
	 */
	private <T> SearchApiResponse<T> buildSearchResponse(DefaultSearcher searcher, Class<T> indexDataClazz,
			SearchEngineConfig config, boolean esBatchLoad, int fromIndex, int pageSize) {
		SearchApiResponse<T> esDataResponse;
		WrappedSearchResponse wrappedResponse = (WrappedSearchResponse) searcher.getRequestContext().getResponse();
		SearchHit[] hits = wrappedResponse.getHits().getHits();

		if(esBatchLoad) {
			// Fewer hits than the page offset gives a fresh empty response with no hit total or
			// took time. Exactly fromIndex hits passes this check and reads zero items while
			// keeping the totals.
			if(hits.length < fromIndex) {
				esDataResponse = new SearchApiResponse<>();
				esDataResponse.getSource().clear();
				esDataResponse.setHitCount(0);
				if(highlightLogger.isDebugEnabled()) {
					esDataResponse.putAttachment("matchFieldName", searcher.getRequestContext().getQueryMatcherMatchedFieldNameMap());
				}
				return esDataResponse;
			}
			// Example: a fixed size of 100 and page 3 of 20 give fromIndex 40. With 55 hits,
			// dataSize is min(20, 15) = 15, so hits 40 to 54 are read.
			int dataSize = Math.min(pageSize, hits.length - fromIndex);
			esDataResponse = readRespData(wrappedResponse, fromIndex, dataSize, indexDataClazz, searcher.getRequestContext(), config);
			esDataResponse.setHitCount(dataSize);
			if(highlightLogger.isDebugEnabled()) {
				esDataResponse.putAttachment("matcherNames",readMatcherQueries(hits, fromIndex, dataSize));
				esDataResponse.putAttachment("querySentenceMatchedFieldNames", searcher.getRequestContext().getQueryMatcherMatchedFieldNameMap());
				// Both attachment keys use the same context map.
				esDataResponse.putAttachment("highlightFieldName", searcher.getRequestContext().getQueryMatcherMatchedFieldNameMap());
			}
			return esDataResponse;

		} else {
			esDataResponse = readRespData(wrappedResponse, 0, hits.length, indexDataClazz, searcher.getRequestContext(), config);
			esDataResponse.setHitCount(hits.length);
			if(highlightLogger.isDebugEnabled()) {
				esDataResponse.putAttachment("matcherNames",readMatcherQueries(hits, 0, hits.length));
				esDataResponse.putAttachment("querySentenceMatchedFieldNames", searcher.getRequestContext().getQueryMatcherMatchedFieldNameMap());
				esDataResponse.putAttachment("highlightFieldName", searcher.getRequestContext().getQueryMatcherMatchedFieldNameMap());
			}
			return esDataResponse;
		}
	}



	/**
	 * Instant search fetches the first 100 hits with highlighting turned off. pageSize is clamped
	 * to 1..100, with values of 0 or below becoming 10. The first pageSize hits are returned, or
	 * all hits if there are fewer. Fuzziness and the AUTO retry follow matchSearchImpl, but no
	 * stage timings or predictions are attached.
	 */
	private <T> SearchApiResponse<T> instanceSearchImpl(int pageSize, String keyword, List<String> marks, Class<T> indexDataClazz, SearchEngineConfig config, String bizName, RequestParams requestParams) {
		if(StringUtils.isEmpty(keyword)) {
			return new SearchApiResponse<>();
		}
		if(pageSize > 100) {
			pageSize = 100;
		}
		if(pageSize <= 0) {
			pageSize = 10;
		}
		int esSize = 100;
		// The Elasticsearch window is always offset 0 and size 100; it does not depend on
		// pageSize.
		DefaultSearcher searcher = BizContainerBuilder.newInstance(config, esClient).build(bizName, keyword, 0, esSize);


		if(!CollectionUtils.isEmpty(requestParams.getExcludeConditions())){
			prepareCondition(searcher, requestParams.getExcludeConditions(), FilterFuncEnum.NOTEQUAL, CompositeFilter.Func.OR);
		}
		if(!CollectionUtils.isEmpty(requestParams.getIncludeConditions())){
			prepareCondition(searcher, requestParams.getIncludeConditions(), FilterFuncEnum.EQUAL, CompositeFilter.Func.AND);
		}
		searcher.disableHighlight();
		prepareMarksForInstanceSearch(marks, searcher, config);

		try{

			FuzzinessQueryMode fuzzinessQueryMode = config.getFuzzinessQueryMode();
			if(FuzzinessQueryMode.AUTO.equals(fuzzinessQueryMode) || FuzzinessQueryMode.NO.equals(fuzzinessQueryMode)) {
				searcher.getRequestContext().disableFuzziness();
			} else {
				searcher.getRequestContext().enableFuzziness();
			}
			searcher.execute();

			if(FuzzinessQueryMode.AUTO.equals(fuzzinessQueryMode)) {
				Statistics.instantSearchInvoked1st();
				if(!checkHasAllMatchData(searcher.getRequestContext().getResponse().getHits().getHits())) {
					//非模糊模式获取不到所有关键词匹配的结果时，使用模糊模式查找
					searcher = BizContainerBuilder.newInstance(config, esClient).build(bizName, keyword,0, esSize);

					//filter
					if(!CollectionUtils.isEmpty(requestParams.getExcludeConditions())){
						prepareCondition(searcher, requestParams.getExcludeConditions(), FilterFuncEnum.NOTEQUAL, CompositeFilter.Func.OR);
					}
					if(!CollectionUtils.isEmpty(requestParams.getIncludeConditions())){
						prepareCondition(searcher, requestParams.getIncludeConditions(), FilterFuncEnum.EQUAL, CompositeFilter.Func.AND);
					}
					searcher.disableHighlight();
					prepareMarksForInstanceSearch(marks, searcher, config);
					// Fuzziness is turned on after the filters here, while the match-search retry
					// turns it on before them; in both cases this happens before execute.
					searcher.getRequestContext().enableFuzziness();//强制使用模糊模式

					searcher.execute();
					Statistics.instantSearchInvoked2nd();
				}
			}
		}catch(Exception e) {
			throw new SearchApiException(e);
		}

		WrappedSearchResponse wrappedResponse = (WrappedSearchResponse) searcher.getRequestContext().getResponse();
		SearchHit[] searchHits = wrappedResponse.getHits().getHits();

		SearchApiResponse<T> esDataResponse = new SearchApiResponse<>();
		// Exactly pageSize hits takes this branch and reads all of them.
		if(searchHits.length >= pageSize) {
			esDataResponse = readRespData(wrappedResponse, 0, pageSize, indexDataClazz, searcher.getRequestContext(), config);

			esDataResponse.setHitCount(pageSize);
		} else if(searchHits.length == 0) {
			// Zero hits keep the bare response created above, so the hit total and took time are
			// not set.
			esDataResponse.getSource().clear();
			esDataResponse.setHitCount(0);
		}else {
			esDataResponse = readRespData(wrappedResponse, 0, searchHits.length, indexDataClazz, searcher.getRequestContext(), config);
			esDataResponse.setHitCount(searchHits.length);
		}

		return esDataResponse;
	}

	/**
	 * Records the caller's marks in the context, then builds one EQUAL filter on the classify
	 * field per distinct non-empty mark. "meta" expands into movies, series and celebs and is
	 * itself removed. The filters are joined with OR and added as one filter. If every mark is
	 * empty, no filter is added, but the marks are still recorded.
	 */
	private void prepareMarksForInstanceSearch(List<String> marks, DefaultSearcher searcher, SearchEngineConfig config) {
		if(!CollectionUtils.isEmpty(marks)) {
			searcher.getRequestContext().putMarks(marks);
			List<InlineFilter> filters = new ArrayList<>();
			//modify mark list
			Set<String> workMarks = new HashSet<>();
			workMarks.addAll(marks);
			if(marks.contains("meta")) {
				workMarks.add("movies");
				workMarks.add("series");
				workMarks.add("celebs");
				workMarks.remove("meta");
			}
			//创建条件

			for(String m : workMarks) {
				if(!StringUtils.isEmpty(m)) {
					filters.add(new GeneralFilter(config.getClassifyFieldName(), m, FilterFuncEnum.EQUAL, searcher.getRequestContext()));
				}
			}

			if(!CollectionUtils.isEmpty(filters)) {
				//mark之间用OR关系
				searcher.filter(new CompositeFilter(CompositeFilter.Func.OR, filters));
			}
		}
	}

	/**
	 * Instant search using the "peliplat-search" setup; the strict variant below differs only in
	 * setup name.
	 */
	public <T> SearchApiResponse<T> instanceSearch(int pageSize, String keyword, List<String> marks, Class<T> indexDataClazz, SearchEngineConfig config, RequestParams requestParams) {
		return instanceSearchImpl(pageSize, keyword, marks, indexDataClazz, config, "peliplat-search", requestParams);
	}

	public <T> SearchApiResponse<T> strictInstanceSearch(int pageSize, String keyword, List<String> marks, Class<T> indexDataClazz, SearchEngineConfig config, RequestParams requestParams) {
		return instanceSearchImpl(pageSize, keyword, marks, indexDataClazz, config, "peliplat-search-strict-match", requestParams);
	}

	/**
	 * Single search with the "peliplat-search-by-content-id" setup, at most 20 hits from offset 0.
	 * There is no fuzziness switch and no retry, "meta" is not expanded, and duplicate marks each
	 * add a filter. All returned hits are read, so hitCount is the number returned.
	 */
	public <T> SearchApiResponse<T> matchSearchForContentId(String keyword, List<String> marks, Class<T> indexDataClazz, SearchEngineConfig config, RequestParams requestParams) throws SearchApiException {
		if(StringUtils.isEmpty(keyword)) {
			return new SearchApiResponse<>();
		}

		DefaultSearcher searcher = BizContainerBuilder.newInstance(config, esClient).build("peliplat-search-by-content-id", keyword, 0, 20);

		//filter
		if(!CollectionUtils.isEmpty(requestParams.getExcludeConditions())){
			prepareCondition(searcher, requestParams.getExcludeConditions(), FilterFuncEnum.NOTEQUAL, CompositeFilter.Func.OR);
		}
		if(!CollectionUtils.isEmpty(requestParams.getIncludeConditions())){
			prepareCondition(searcher, requestParams.getIncludeConditions(), FilterFuncEnum.EQUAL, CompositeFilter.Func.AND);
		}
		searcher.disableHighlight();
		if(!CollectionUtils.isEmpty(marks)) {
			searcher.getRequestContext().putMarks(marks);
			List<InlineFilter> filters = new ArrayList<>();

			//创建条件
			for(String m : marks) {
				if(!StringUtils.isEmpty(m)) {
					filters.add(new GeneralFilter(config.getClassifyFieldName(), m, FilterFuncEnum.EQUAL, searcher.getRequestContext()));
				}
			}

			if(!CollectionUtils.isEmpty(filters)) {
				//mark之间用OR关系
				searcher.filter(new CompositeFilter(CompositeFilter.Func.OR, filters));
			}
		}

		try {
			searcher.execute();
		}catch(Exception e) {
			throw new SearchApiException(e);
		}

		WrappedSearchResponse wrappedResponse = (WrappedSearchResponse) searcher.getRequestContext().getResponse();

		return readRespData(wrappedResponse, 0, wrappedResponse.getHits().getHits().length, indexDataClazz, searcher.getRequestContext(), config);
	}

	/**
	 * Uses the configured mode with no mark restriction. An AUTO mode reaching here counts without
	 * fuzziness, because the overload below sends any mode other than YES to the non-fuzzy branch.
	 */
	private Map<String, Long> matchCountImpl(String keyword, SearchEngineConfig config, String bizName, RequestParams requestParams) throws SearchApiException{
		return matchCountImpl(keyword, config, bizName, config.getFuzzinessQueryMode(), null, requestParams);
	}

	/**
	 * Count-only search with size 0. A terms aggregation on the classify field, with up to 1000
	 * buckets, produces the returned map. Marks become an EQUAL condition on the field "mark"
	 * joined with OR, and the request's exclude and include conditions are applied as in search.
	 * An empty keyword returns an empty map without searching.
	 */
	private Map<String, Long> matchCountImpl(String keyword, SearchEngineConfig config, String bizName, FuzzinessQueryMode fuzzinessQueryMode, List<String> marks, RequestParams requestParams) throws SearchApiException{
		if(StringUtils.isEmpty(keyword)) {
			return new HashMap<>();
		}
		DefaultSearcher searcher = BizContainerBuilder.newInstance(config, esClient).build(bizName, keyword, 0, 0);

		if(!CollectionUtils.isEmpty(marks)){
			List<Condition> marksConditions = new ArrayList<>();
			marksConditions.add(new Condition("mark", marks));
			prepareCondition(searcher, marksConditions,FilterFuncEnum.EQUAL, CompositeFilter.Func.OR);
		}
		if(!CollectionUtils.isEmpty(requestParams.getExcludeConditions())){
			prepareCondition(searcher, requestParams.getExcludeConditions(), FilterFuncEnum.NOTEQUAL, CompositeFilter.Func.OR);
		}
		if(!CollectionUtils.isEmpty(requestParams.getIncludeConditions())){
			prepareCondition(searcher, requestParams.getIncludeConditions(), FilterFuncEnum.EQUAL, CompositeFilter.Func.AND);
		}
		if(fuzzinessQueryMode == FuzzinessQueryMode.NO) {
			searcher.getRequestContext().disableFuzziness();
		} else if(fuzzinessQueryMode == FuzzinessQueryMode.YES){
			searcher.getRequestContext().enableFuzziness();
		} else {
			searcher.getRequestContext().disableFuzziness();
		}
		searcher.disableHighlight();

		TermsAggregation aggregation = new TermsAggregation(config.getClassifyFieldName(), 1000);
		try {
			return searcher.executeCountAggs(aggregation);
		}catch(Exception e) {
			throw new SearchApiException(e);
		}
	}

	/**
	 * In AUTO mode, counts are combined per category. A non-fuzzy count using only entirety
	 * matchers splits categories into those with a positive count and the rest. Positive ones are
	 * recounted without fuzziness under "peliplat-search", the rest are counted with fuzziness,
	 * and each category takes the value from its own pass. Example: a first pass of {movies: 5,
	 * series: 0} gives movies from the non-fuzzy count and series from the fuzzy count. Other
	 * modes use one count in the configured mode.
	 */
	public Map<String, Long> matchCount(String keyword, SearchEngineConfig config, RequestParams requestParams) throws SearchApiException{
		Map<String, Long> finalCountResult = new HashMap<>();
		FuzzinessQueryMode fuzzinessQueryMode = config.getFuzzinessQueryMode();
		if(FuzzinessQueryMode.AUTO == fuzzinessQueryMode) {
			//先使用非模糊模式查询，获取关键词完整匹配的结果
			Map<String, Long> entiretyMatcherCountResult = matchCountImpl(keyword, config, "peliplat-count-entirety-matcher-only", FuzzinessQueryMode.NO, null, requestParams);

			List<String> hasDataMarks = new ArrayList<>();
			List<String> noneDataMarks = new ArrayList<>();
			for(Map.Entry<String, Long> countItem : entiretyMatcherCountResult.entrySet()) {
				if(countItem.getValue() > 0){
					hasDataMarks.add(countItem.getKey());
				} else {
					noneDataMarks.add(countItem.getKey());
				}
			}

			Map<String, Long> noFuzzinessCountResult = null,fuzzinessCountResult = null;

			// No categories at all in the first pass means nothing matched entirely, so one
			// unrestricted fuzzy count supplies the whole result.
			if(CollectionUtils.isEmpty(hasDataMarks) && CollectionUtils.isEmpty(noneDataMarks)) {//没有任何分类结果
				//使用模糊模式获取分类数据
				fuzzinessCountResult = matchCountImpl(keyword, config, "peliplat-search", FuzzinessQueryMode.YES, null, requestParams);
				if(!CollectionUtils.isEmpty(fuzzinessCountResult)) {
					finalCountResult.putAll(fuzzinessCountResult);
				}

			} else {
				if(!CollectionUtils.isEmpty(hasDataMarks)) { //当前分类命中的个数不为0，需要再次使用非模糊模式再查找
					noFuzzinessCountResult = matchCountImpl(keyword, config, "peliplat-search", FuzzinessQueryMode.NO, hasDataMarks, requestParams);
					if(!CollectionUtils.isEmpty(noFuzzinessCountResult)) {
						for( String hasDataMark : hasDataMarks) {
							// Only categories from the first pass are copied. One missing from
							// this count is stored with a null value, and categories found only in
							// this count are left out.
							finalCountResult.put(hasDataMark, noFuzzinessCountResult.get(hasDataMark));
						}
					}
				}

				if(!CollectionUtils.isEmpty(noneDataMarks)) {
					fuzzinessCountResult = matchCountImpl(keyword, config, "peliplat-search", FuzzinessQueryMode.YES, noneDataMarks, requestParams);
					if(!CollectionUtils.isEmpty(fuzzinessCountResult)) {
						for (String noneDataMark : noneDataMarks){
							finalCountResult.put(noneDataMark, fuzzinessCountResult.get(noneDataMark));
						}
					}
				}
			}

			Statistics.matchCountByFuzzyAutoModeInvoked();

		} else {
			// Returns the map from matchCountImpl itself, replacing the empty map created above.
			finalCountResult = matchCountImpl(keyword, config, "peliplat-search", fuzzinessQueryMode, null, requestParams);
		}

		return finalCountResult;
	}

	/**
	 * Counts with the strict setup in the configured mode, without the AUTO category merging that
	 * matchCount does.
	 */
	public Map<String, Long> strictMatchCount(String keyword, SearchEngineConfig config, RequestParams requestParams) throws SearchApiException{
		return matchCountImpl(keyword, config, "peliplat-search-strict-match", requestParams);
	}

	/**
	 * Same mark handling as prepareMarksForInstanceSearch: marks are recorded in the context,
	 * "meta" expands into movies, series and celebs, and the non-empty marks become EQUAL filters
	 * on the classify field joined with OR.
	 */
	private void prepareMarks(DefaultSearcher searcher , List<String> marks, SearchEngineConfig config) {
		if(!CollectionUtils.isEmpty(marks)) {
			searcher.getRequestContext().putMarks(marks);
			Set<String> workMarks = new HashSet<>();
			workMarks.addAll(marks);
			if(marks.contains("meta")) {
				workMarks.add("movies");
				workMarks.add("series");
				workMarks.add("celebs");
				workMarks.remove("meta");
			}
			List<InlineFilter> filters = new ArrayList<>();
			for(String m : workMarks) {
				if(!StringUtils.isEmpty(m)) {
					filters.add(new GeneralFilter(config.getClassifyFieldName(), m, FilterFuncEnum.EQUAL, searcher.getRequestContext()));
				}
			}

			if(!CollectionUtils.isEmpty(filters)) {
				//mark之间用OR关系
				searcher.filter(new CompositeFilter(CompositeFilter.Func.OR, filters));
			}
		}
	}

	/**
	 * Clamps pageSize to 1..1000 (below 1 gives 20) and pageId to at least 1, then computes the
	 * page's absolute offset. Returns null when the offset is past 10000. A page ending within the
	 * configured fixed page size is served by one batch fetch from 0; any other page is fetched as
	 * is.
	 */
	private ESPageInfo convertMatchSearchPagingToEsPaging(int pageSize, int pageId, SearchEngineConfig config) {
		int fixPageSize = config.getFixPageSize();
		if(pageSize < 1) {
			pageSize = 20;
		} else if(pageSize > 1000) {
			pageSize = 1000;
		}
		if(pageId < 1) {
			pageId = 1;
		}

		int fromIndex = (pageId - 1) * pageSize;

		if(fromIndex > 10000) return null;
		// Checked before the batch case, so a window never extends past 10000. Example: page 501
		// of size 20 gives fromIndex 10000, which passes the check above, and an Elasticsearch
		// size of 0.
		if(fromIndex + pageSize > 10000) {
			//如果所有单页面数据量接近10000（Elasticsearch返回的每次搜索最大结果为10000，超出则抛出异常），直接如实返回不足单页大小的数据
			return new ESPageInfo(fromIndex, 10000 - fromIndex, false, fromIndex);
		}
		// Example: a fixed size of 100 and page 2 of 20 give fromIndex 20, and 20 + 20 <= 100.
		// Elasticsearch fetches hits 0 to 99, and buildSearchResponse slices from 20.
		if(fromIndex + pageSize <= fixPageSize) {
			//在固定页大小之内的请求，从第一条一次取出fixPageSize条数据，再按fromIndex截取
			return new ESPageInfo(0, fixPageSize, true, fromIndex);
		}
		return new ESPageInfo(fromIndex, pageSize, false, fromIndex);
	}

	/**
	 * Builds one GeneralFilter per condition holding all of that condition's values. The given
	 * func is used both inside each filter, mapped by enum constant name, and to join the filters.
	 * Several filters are wrapped in one CompositeFilter seeded with the first; a single filter is
	 * added directly, and an empty list adds nothing.
	 */
	private void prepareCondition(DefaultSearcher searcher, List<Condition> conditions, FilterFuncEnum op, CompositeFilter.Func func) {
		if(!CollectionUtils.isEmpty(conditions)){
			List<GeneralFilter> filters = new ArrayList<>();
			for(Condition condition : conditions){
				filters.add(new GeneralFilter(condition.getFieldName(), condition.getValues().toArray(new String[0]), op, GeneralFilter.Func.valueOf(func.name())));
			}
			if(filters.size() > 1){
				CompositeFilter compositeFilter = new CompositeFilter(filters.get(0), func);
				for(int index = 1; index < filters.size(); index++){
					compositeFilter.append(filters.get(index));
				}
				searcher.filter(compositeFilter);
			} else {
				searcher.filter(filters.get(0));
			}
		}
	}

	/**
	 * Paging plan passed from convertMatchSearchPagingToEsPaging to matchSearchImpl and
	 * buildSearchResponse.
	 */
	public static class ESPageInfo{
		/**
		 * esFromIndex and esSize are the window sent to Elasticsearch. fromIndex is the requested
		 * page's absolute offset, and differs from esFromIndex only when esBatchLoad is true.
		 */
		int esFromIndex;
		int esSize;
		/**
		 * True when the window starts at 0 and covers the fixed page size, so the page must be
		 * sliced from the hits at fromIndex.
		 */
		boolean esBatchLoad;
		int fromIndex;

		public ESPageInfo(int esFromIndex, int esSize, boolean esBatchLoad, int fromIndex){
			this.esFromIndex = esFromIndex;
			this.esSize = esSize;
			this.esBatchLoad = esBatchLoad;
			this.fromIndex = fromIndex;
		}

	}
}
