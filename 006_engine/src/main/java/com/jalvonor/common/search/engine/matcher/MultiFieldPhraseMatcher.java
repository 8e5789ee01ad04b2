/*
 * Builds an exact-match Elasticsearch query for the request text over several weighted fields.
 * assembly lower-cases the query and makes either one Term per word or one Term for the whole
 * text, depending on the distance type. buildBase queries each field three ways, as is and through
 * its all_letters and word_letters sub-fields, and adds a prefix regexp on its cut_word sub-field,
 * combining them so any one variant can match. Constructors register the field names with the
 * context, and assembly must run before buildBase, which reads the terms it creates.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 精准匹配
 * 
 *
 */
public class MultiFieldPhraseMatcher extends AbstractFuzzyMatcher {
	public final static String DEFAULT_MATCH_NAME = "MultiFieldPhraseMatcher";
	
	/**
	 * Chooses whether assembly makes one term per word (BY_WORD) or one term for the whole query
	 * (BY_SENTENCE); the stored number is not read.
	 */
	public static enum DISTANCE_TYPE {

		BY_WORD(1),

		BY_SENTENCE(2);

		private DISTANCE_TYPE(int type) {
			this.type = type;
		}

		@SuppressWarnings("unused")
		private int type;
	}

	private List<Term> termList = new ArrayList<>();
	private DISTANCE_TYPE distanceType = DISTANCE_TYPE.BY_WORD;
	/**
	 * Copied onto each term as its fuzzy distance; the checking constructor accepts only 0 to 2.
	 */
	private int distance = 1;
	private Set<String> queryUsedFieldNameSet = new HashSet<String>();
	private final List<ImmutablePair<String, Float>> multiMatchFieldNames = new ArrayList<ImmutablePair<String, Float>>();

	/**
	 * Uses word mode and distance 1, the field defaults, and the context's fuzzy sub-index field
	 * as the term field name.
	 */
	public MultiFieldPhraseMatcher(RequestContext context,
			List<ImmutablePair<String, Float>> multiMatchFieldNames) {
		this.matchName = DEFAULT_MATCH_NAME;
		this.q = context.getQ().trim();
		this.context = context;
		this.multiMatchFieldNames.addAll(multiMatchFieldNames);
		this.matchFieldName = context.fuzzySubIndexFieldName;		
		init();
	}

	/**
	 * Rejects a distance outside 0 to 2 with a RuntimeException before touching the context; a
	 * null field list leaves the matcher with no fields.
	 */
	public MultiFieldPhraseMatcher(RequestContext context, int distance,
			DISTANCE_TYPE distanceType,
			List<ImmutablePair<String, Float>> multiMatchFieldNames) {
		this.matchName = DEFAULT_MATCH_NAME;
		if (distance >= 0 && distance <= 2) {
			this.q = context.getQ().trim();
			this.context = context;
			if (multiMatchFieldNames != null) {
				this.multiMatchFieldNames.addAll(multiMatchFieldNames);
			}
			this.matchFieldName = context.fuzzySubIndexFieldName;
			this.distance = distance;
			this.distanceType = distanceType;
			init();
		} else {
			throw new RuntimeException("Distance mut be 0,1,2");
		}
	}

	/**
	 * Records this matcher's field names in the context under its match name.
	 */
	private void init() {
		List<String> multiFieldNamesList = new ArrayList<String>();
		for (final ImmutablePair<String, Float> p : multiMatchFieldNames) {
			multiFieldNamesList.add(p.getLeft());
		}
		context.saveMultiMatcheNameandMatcheFieldNamePair(matchName,
				multiFieldNamesList);
	}

	@Override
	public MATCHER_TYPE getMatcherType() {
		return MATCHER_TYPE.GENERAL_FUZZY;
	}

	@Override
	public MultiFieldPhraseMatcher assembly() {
		termList.clear();
		// Terms are built from the trimmed, lower-cased query text.
		q = context.getQ().trim().toLowerCase();

		if (distanceType.equals(DISTANCE_TYPE.BY_WORD)) {
			String newQs[] = q.split("([\\s\\p{Zs}])+");
			for (String str : newQs) {
				assemblyInternal(str);
			}
		} else {
			assemblyInternal(q);
		}

		return this;
	}

	/**
	 * The analyzer is set only when one was configured; otherwise each clause uses the field's own
	 * search analyzer.
	 */
	private void assemblyInternal(String str) {
		Term term = new Term(str);
		term.setFuzzyDistance(distance);
		term.setMatchedFieldName(matchFieldName);
		if (!StringUtils.isEmpty(analyzerName)) {
			term.setAnalyzer(analyzerName);
		}
		termList.add(term);
	}

	@SuppressWarnings("unused")
	@Override
	public QueryBuilder buildBase() {
		QueryBuilder retVal = null;
		// Every configured field is queried three ways, as is and through its all_letters and
		// word_letters sub-fields, each with the field's own boost.
		Map<String, Float> fieldBoostMap = new HashMap<String, Float>();
		Map<String, Float> allLetterSubIndexFieldBoostMap = new HashMap<String, Float>();
		Map<String, Float> wordSubIndexFieldBoostMap = new HashMap<String, Float>();
		
		int nSlop = 20;
		for (final ImmutablePair<String, Float> p : multiMatchFieldNames) {
			fieldBoostMap.put(p.getLeft(), p.getRight());
			
			allLetterSubIndexFieldBoostMap.put(
					p.getLeft() + "." + "all_letters",
					p.getRight());
			
			wordSubIndexFieldBoostMap.put(
					p.getLeft() + "." + "word_letters",
					p.getRight());
		}
		queryUsedFieldNameSet.addAll(fieldBoostMap.keySet());
		queryUsedFieldNameSet.addAll(allLetterSubIndexFieldBoostMap.keySet());
		queryUsedFieldNameSet.addAll(wordSubIndexFieldBoostMap.keySet());

		// In word mode, every word must match within one field variant, and any single field
		// variant is enough.
		if (distanceType == DISTANCE_TYPE.BY_WORD) {
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
			
			for (Map.Entry<String, Float> entry : fieldBoostMap.entrySet()) {
				BoolQueryBuilder prefixQueryBuilderByFields = QueryBuilders.boolQuery();
				
				for (Term term : termList) {
					// Clause boost is field boost × 5 × matcher boost, e.g. 2.0 × 5 × 1.5 = 15.
					MatchPhraseQueryBuilder queryItem = QueryBuilders
							.matchPhraseQuery(entry.getKey(), term.getTermStr())
							.boost(fieldBoostMap.get(entry.getKey())
									* 5 * boost);
					if (!StringUtils.isEmpty(term.getAnalyzer())) {
						queryItem.analyzer(term.getAnalyzer());
					}
					prefixQueryBuilderByFields.must(queryItem);
				}
				
				boolQueryBuilder.should(prefixQueryBuilderByFields);
			}
			
			for (String fieldName : allLetterSubIndexFieldBoostMap.keySet()) {
				BoolQueryBuilder allLetterQueryBuilderByFields = QueryBuilders.boolQuery();
				
				for (Term term : termList) {
					MatchPhraseQueryBuilder queryItem = QueryBuilders
							.matchPhraseQuery(fieldName, term.getTermStr())
							.boost(allLetterSubIndexFieldBoostMap.get(fieldName)
									* 5 * boost);
					if (!StringUtils.isEmpty(term.getAnalyzer())) {
						queryItem.analyzer(term.getAnalyzer());
					}
					allLetterQueryBuilderByFields.must(queryItem);
				}
				
				boolQueryBuilder.should(allLetterQueryBuilderByFields);
			}
			
			for (String fieldName : wordSubIndexFieldBoostMap.keySet()) {
				BoolQueryBuilder wordQueryBuilderByFields = QueryBuilders.boolQuery();
				
				for (Term term : termList) {
					// word_letters uses a match query with AND rather than a phrase, so a word's
					// tokens must all appear but may be in any order.
					MatchQueryBuilder queryItem = QueryBuilders
							.matchQuery(fieldName, term.getTermStr())
							.boost(wordSubIndexFieldBoostMap.get(fieldName)
									* 5 * boost)
							.operator(Operator.AND);
					if (!StringUtils.isEmpty(term.getAnalyzer())) {
						queryItem.analyzer(term.getAnalyzer());
					}
					wordQueryBuilderByFields.must(queryItem);
				}
				
				boolQueryBuilder.should(wordQueryBuilderByFields);
			}
			// At least one should clause must match; the regexp clause added afterwards counts as
			// one of them.
			boolQueryBuilder.minimumShouldMatch(1);
			
			BoolQueryBuilder regExpQuery = QueryBuilders.boolQuery();
			
			for (Term term : termList) {
				// Every word must also be a prefix of a term in some field's cut_word sub-field.
				regExpQuery.must(buildPrefixQuery(fieldBoostMap, term.getTermStr()).boost(boost * 5));
			}
			boolQueryBuilder.should(regExpQuery);
			retVal = boolQueryBuilder;
		} else {
			// Sentence mode has one term, the whole query, so each field variant is a single
			// should clause; assembly must have run, or get(0) fails.
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
			for (String fieldName : fieldBoostMap.keySet()) {
				MatchPhraseQueryBuilder queryItem = QueryBuilders
						.matchPhraseQuery(fieldName, termList.get(0).getTermStr())
						.boost(fieldBoostMap.get(fieldName) * 5 * boost);
				if (!StringUtils.isEmpty(termList.get(0).getAnalyzer())) {
					queryItem.analyzer(termList.get(0).getAnalyzer());
				}
				boolQueryBuilder.should(queryItem);
			}
			
			for (String fieldName : allLetterSubIndexFieldBoostMap.keySet()) {
				MatchPhraseQueryBuilder queryItem = QueryBuilders
						.matchPhraseQuery(fieldName, termList.get(0).getTermStr())
						.boost(allLetterSubIndexFieldBoostMap.get(fieldName) * 5 * boost);
				if (!StringUtils.isEmpty(termList.get(0).getAnalyzer())) {
					queryItem.analyzer(termList.get(0).getAnalyzer());
				}
				boolQueryBuilder.should(queryItem);
			}
			
			for (String fieldName : wordSubIndexFieldBoostMap.keySet()) {
				MatchQueryBuilder queryItem = QueryBuilders
						.matchQuery(fieldName, termList.get(0).getTermStr())
						.boost(wordSubIndexFieldBoostMap.get(fieldName) * 5 * boost)
						.operator(Operator.AND);
				if (!StringUtils.isEmpty(termList.get(0).getAnalyzer())) {
					queryItem.analyzer(termList.get(0).getAnalyzer());
				}
				boolQueryBuilder.should(queryItem);
			}
			boolQueryBuilder.minimumShouldMatch(1);
			boolQueryBuilder.should(buildPrefixQuery(fieldBoostMap, termList.get(0).getTermStr()).boost(boost * 5));
			retVal = boolQueryBuilder;
		}
		// Publishes this matcher's used field names to the context under its match name.
		context.putQueryMatcherMatchedFieldNameMap(matchName, CollectionUtils
				.arrayToList(queryUsedFieldNameSet.toArray()));
		// The matcher boost is applied again to the whole query, on top of the per-clause factor.
		return retVal.boost(boost);
	}
	
	/**
	 * ORs one regexp per field against its cut_word sub-field, using the escaped text followed by
	 * .* so any indexed term starting with it matches; each clause keeps the field's boost.
	 */
	private QueryBuilder buildPrefixQuery(Map<String, Float> mainFieldBoostMap, String qStr) {		
		BoolQueryBuilder regexpQueryBuilder = QueryBuilders.boolQuery();		
		
		for (Map.Entry<String, Float> entry : mainFieldBoostMap.entrySet()) {
			regexpQueryBuilder.should(QueryBuilders.regexpQuery(
					entry.getKey() + "." + "cut_word",
					escapeRegexp(qStr.trim()) + ".*").boost(mainFieldBoostMap.get(entry.getKey())));
			queryUsedFieldNameSet.add(entry.getKey() + "." + "cut_word");
		}
		
		regexpQueryBuilder.minimumShouldMatch(1);
		
		return regexpQueryBuilder;
	}

	/**
	 * Backslash-escapes the characters Lucene regexp syntax treats as operators, e.g. 'c++'
	 * becomes 'c\+\+', so the query text is matched literally.
	 */
	private static String escapeRegexp(String s) {
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (char c : s.toCharArray()) {
			if (".?+*|{}[]()\"\\#@&<>~".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Returns this for chaining; the value feeds both the clause boosts and the outer boost in
	 * buildBase.
	 */
	@Override
	public MultiFieldPhraseMatcher boost(float boost) {
		this.boost = boost;
		return this;
	}

	/**
	 * Must be set before assembly, which copies it onto each term.
	 */
	public MultiFieldPhraseMatcher analyzer(String analyzerName) {
		this.analyzerName = analyzerName;
		return this;
	}
}
