/*
 * Builds an Elasticsearch query that still matches when a few words of the user's query are
 * missing. assembly splits the query into words, derives candidate word subsets by dropping a
 * bounded number of words and characters, and turns each subset into Terms, giving the longest
 * term of each subset a fuzzy analyzer. buildBase requires every term of a subset across the
 * configured fields and ORs the subsets, so a document matching any one subset qualifies. assembly
 * must run before buildBase, because buildBase reads the termList that assembly fills.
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
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 缺词匹配器
 * 
 *
 */
public class MultiFieldMissingWordMatcher extends AbstractFuzzyMatcher {

	/**
	 * Fraction of the query's word count that may be dropped; used when lostWordLimitRate is still
	 * 0 at assembly time, and capped at five words in tryCutWordToken.
	 */
	public static final float DEFAULT_LOST_WORD_LIMIT_RATE = 0.35F;
	/**
	 * Fraction of the query's total character count that the dropped words may add up to; used
	 * when lostCharLimitRate is still 0.
	 */
	public static final float DEFAULT_LOST_CHAR_LIMIT_RATE = 0.4F;
	public final static String DEFAULT_MATCH_NAME = "MissingWordMatcher";

	/**
	 * One inner list per accepted candidate subset, with terms in original query order; rebuilt on
	 * every assembly call.
	 */
	private List<List<Term>> termList = new ArrayList<>();
	// 缺词百分比，大于这个百分比的缺词不能缺失
	private float lostWordLimitRate;
	// 缺字符百分比
	private float lostCharLimitRate;

	// 不被拆解的词汇，比如on,the
	private String[] notSearchNormWord = { "on", "the", "a", "an", "in" };
	/**
	 * Expanded field names used by buildBase; it is never cleared, so it accumulates over repeated
	 * buildBase calls on the same instance.
	 */
	private Set<String> queryUsedFieldNameSet = new HashSet<String>();
	/**
	 * Field name and boost pairs; each name replaces the NONE placeholder in a term's field name
	 * when the multi_match clauses are built.
	 */
	private final List<ImmutablePair<String, Float>> multiMatchFieldNames = new ArrayList<ImmutablePair<String, Float>>();

	/**
	 * Keeps the trimmed query and a copy of the field list, then registers the field names with
	 * the context under the default matcher name.
	 */
	public MultiFieldMissingWordMatcher(RequestContext context,
			List<ImmutablePair<String, Float>> matchFieldNameList) {
		this.matchName = DEFAULT_MATCH_NAME;
		this.q = context.getQ().trim();
		this.context = context;
		multiMatchFieldNames.addAll(matchFieldNameList);
		init();
	}

	/**
	 * Same as the other constructor, but registers under the given matchName; the default assigned
	 * first is overwritten.
	 */
	public MultiFieldMissingWordMatcher(RequestContext context,
			String matchName, List<ImmutablePair<String, Float>> matchFieldNameList) {
		this.matchName = DEFAULT_MATCH_NAME;
		this.q = context.getQ().trim();
		this.context = context;
		this.matchName = matchName;
		multiMatchFieldNames.addAll(matchFieldNameList);
		init();
	}
	

	/**
	 * Records this matcher's field names in the context and sets the 0.8 overall boost that
	 * buildBase applies to the combined query.
	 */
	private void init() {
		List<String> multiFieldNamesList = new ArrayList<String>();
		for (final ImmutablePair<String, Float> p : multiMatchFieldNames) {
			multiFieldNamesList.add(p.getLeft());
		}
		context.saveMultiMatcheNameandMatcheFieldNamePair(matchName,
				multiFieldNamesList);
		globalBoost = 0.8F;
	}

	@Override
	public MATCHER_TYPE getMatcherType() {
		return MATCHER_TYPE.MISSING_WORD;
	}

	@SuppressWarnings("unused")
	@Override
	public MultiFieldMissingWordMatcher assembly() {
		// Clearing first keeps repeated assembly calls from stacking old candidates.
		termList.clear();
		q = context.getQ();
		// A rate of 0 is treated as unset and replaced by the default.
		if (lostWordLimitRate == 0.0F) {
			lostWordLimitRate = DEFAULT_LOST_WORD_LIMIT_RATE;
		}

		if (lostCharLimitRate == 0.0F) {
			lostCharLimitRate = DEFAULT_LOST_CHAR_LIMIT_RATE;
		}

		List<List<WordToken>> lists = cutSomeWords(q);

		StringBuilder sb = new StringBuilder();

		int index = 0;
		int maxCharsLen = 0;
		int maxCharsLenTermIndex = 0;

		for (List<WordToken> list : lists) {
			List<Term> terms = new ArrayList<>();
			index = 0;
			maxCharsLen = 0;
			maxCharsLenTermIndex = 0;

			for (WordToken t : list) {
				Term term = new Term(t.getToken().trim());
				// Each term carries the configured field name, or the context's word sub-index
				// field when none is set; the analyzer below uses the same fallback.
				if (StringUtils.isEmpty(matchFieldName)) {
					term.setMatchedFieldName(context.wordSubIndexFieldName);
				} else {
					term.setMatchedFieldName(matchFieldName);
				}
				if (!StringUtils.isEmpty(analyzerName)) {
					term.setAnalyzer(analyzerName);
				} else {
					term.setAnalyzer(context.wordAnalyzerName);
				}
				// The strict comparison keeps the first of several equally long words, e.g. in
				// 'days gone' the word days at index 0 wins.
				if (maxCharsLen < term.getTermStr().length()) {
					maxCharsLen = term.getTermStr().length();
					maxCharsLenTermIndex = index;
				}
				index++;
				terms.add(term);
			}
			termList.add(terms);
			// Only the longest word of each subset gets the fuzzy analyzer chosen by its length;
			// the rest keep the plain analyzer.
			terms.get(maxCharsLenTermIndex).setAnalyzer(
					getFuzzyAnalyzerName(maxCharsLen));
		}
		return this;
	}

	@Override
	public QueryBuilder buildBase() {
		BoolQueryBuilder mainQuery = null;
		// With no candidates mainQuery stays null, the loop does not run, and buildBase returns
		// null.
		if (termList.size() > 0) {
			mainQuery = QueryBuilders.boolQuery();
		}

		for (List<Term> terms : termList) {
			BoolQueryBuilder subBoolQuery = QueryBuilders.boolQuery();

			Map<String, List<Term>> termSplitByFieldNameMap = splitTermIntoGroupByFieldName(terms);

			for (Map.Entry<String, List<Term>> entry : termSplitByFieldNameMap
					.entrySet()) {
				Map<String, Float> workTermFieldBoostMap = new HashMap<String, Float>();
				for (final ImmutablePair<String, Float> p : multiMatchFieldNames) {
					// Each field-group key has NONE replaced by every configured field, giving the
					// field-to-boost map for one multi_match.
					String newFieldName = entry.getKey().replaceAll("NONE",
							p.getLeft());
					workTermFieldBoostMap.put(newFieldName, p.getRight());
				}

				queryUsedFieldNameSet.addAll(workTermFieldBoostMap.keySet());

				for (Term term : entry.getValue()) {
					// Each term must match across the mapped fields; tie breaker 1.0 adds the
					// scores of all matching fields instead of keeping only the best, and operator
					// AND requires every analyzed token of the term.
					MultiMatchQueryBuilder queryBuilder = QueryBuilders
							.multiMatchQuery(term.getTermStr(),
									workTermFieldBoostMap.keySet().stream()
											.toArray(String[]::new)).tieBreaker(1.0f)
							.fields(workTermFieldBoostMap);
					if (!StringUtils.isEmpty(term.getAnalyzer())) {
						queryBuilder.analyzer(term.getAnalyzer());
					}
					subBoolQuery.must(queryBuilder.operator(Operator.AND));
				}
			}

			// Subsets are alternatives: one fully matching subset is enough because of
			// minimumShouldMatch(1).
			mainQuery.should(subBoolQuery);
		}

		if (mainQuery != null) {
			mainQuery.minimumShouldMatch(1).boost(globalBoost);
		}
		// Publishes the expanded field names under this matcher's name so the context knows which
		// fields it queried.
		context.putQueryMatcherMatchedFieldNameMap(matchName, CollectionUtils
				.arrayToList(queryUsedFieldNameSet.toArray()));
		return mainQuery;
	}

	private List<List<WordToken>> cutSomeWords(String q) {
		// Hyphens become spaces, so 'days-gone-by' yields three words; runs of whitespace,
		// including Unicode space separators, split the words.
		String qs[] = q.replaceAll("-", " ").trim()
				.split("([\\s\\p{Zs}])+");
		int totalCharLength = 0;
		List<WordToken> list = new ArrayList<>();
		int index = 0;
		boolean searchNorm = false;

		for (String s : qs) {
			// 长度只有1的不作为候选，比如该，秋
			totalCharLength += s.length();
			index++;

			// A word counts as searchNorm only if it keeps more than one character without
			// punctuation and is not a notSearchNormWord; words that fail are always dropped in
			// tryCutWordToken.
			if ((StringUtils.delPunct(s)).length() > 1 && isValidSearchNorm(s)) {
				searchNorm = true;
			} else {
				searchNorm = false;
			}

			// The index is the word's 1-based position, used later to restore the original order.
			list.add(new WordToken(s, index, searchNorm));
		}

		// 从大到小排序，一般长的词更有特点
		list.sort(new WordTokenLengthComparator());

		// Example: 'days gone by the' has 13 characters, so with rate 0.4 the limit is floor(5.2)
		// = 5; both branches truncate to an integer.
		int maxCutCharsCount = (int) Math.ceil(totalCharLength * 0.35F);
		if (totalCharLength == 5 || totalCharLength == 10) {
			maxCutCharsCount = (int) (totalCharLength * lostCharLimitRate * 10.0F) / 10;
		} else {
			maxCutCharsCount = (int) Math.floor(totalCharLength
					* lostCharLimitRate);
		}

		return tryCutWordToken(list, maxCutCharsCount, totalCharLength,
				qs.length);
	}

	/**
	 * 
	 * @param list
	 *            需要处理的token，已经按照降序排列，应该尽量最后剩下这些词汇
	 * @param maxCutCharsCount
	 *            在拆解后，最多许可缺失的字符数
	 * @param totalWord
	 *            查询中的词数
	 */
	private List<List<WordToken>> tryCutWordToken(List<WordToken> list,
			int maxCutCharsCount, int totalLength, int totalWord) {
		// Slides a window of cutWordMax words over the length-sorted list; each pass drops the
		// window plus every non-searchNorm word and keeps the rest as one candidate if the drops
		// stay within both budgets.
		List<List<WordToken>> tokenList = new ArrayList<>();

		int currentWordLength = 0;
		for (WordToken t : list) {
			currentWordLength += t.getToken().length();
		}

		// At most round(words × rate) words may be dropped, never more than five; 4 words at 0.35
		// give round(1.4) = 1.
		int cutWordMax = Math.min(5,
				Math.round(totalWord * lostWordLimitRate));
		int cuttedWordCount = 0;
		int cuttedCharsCount = 0;
		WordTokenIndexComparator comparator = new WordTokenIndexComparator();
		// One pass per window start; the bound keeps the whole window inside the list.
		for (int index = 0; index < list.size() - cutWordMax + 1; index++) {
			boolean isOk = true;
			List<WordToken> candidateToken = new ArrayList<>();
			cuttedCharsCount = 0;
			cuttedWordCount = 0;

			for (int i = 0; i < list.size(); i++) {
				// 某一些不用缺的，必须有比如days-gone-by,必须要有days和gone
				if (i >= index && i < index + cutWordMax
						|| !list.get(i).isSearchNorm()) {
					cuttedCharsCount += list.get(i).getToken().length();
					cuttedWordCount++;
					if (cuttedCharsCount > maxCutCharsCount) {
						isOk = false;
						break;
					}

				} else {
					candidateToken.add(list.get(i));
				}
			}

			// Rejects passes whose forced stop-word drops push the word count past the limit.
			// Trace for 'days gone by the' (sorted days, gone, the, by; budget 5 chars, 1 word):
			// windows at days or gone also drop 'the' and reach 7 chars; the window at 'the' keeps
			// days gone by; the window at 'by' drops 2 words and fails.
			if (isOk && cuttedWordCount <= cutWordMax) {
				// 按原始位置恢复词序
				candidateToken.sort(comparator);
				tokenList.add(candidateToken);
			}
		}

		return tokenList;
	}

	/**
	 * True unless the trimmed, lower-cased word is one of notSearchNormWord.
	 */
	private boolean isValidSearchNorm(String t) {
		boolean retVal = CollectionUtils.arrayToList(notSearchNormWord)
				.contains(t.trim().toLowerCase());

		return !retVal;
	}

}
