/*
 * Turns the request's query text into shortened fragments and searches for them across several
 * weighted index fields. The constructors register analyzer names by fragment length, copy the
 * field list and register its names with the RequestContext. assembly() rereads and normalises the
 * query, picks a branch by word count and fills mainTermList with candidate Terms, also changing
 * boost and globalBoost. buildBase() reads that set, so it must run after assembly(). It turns
 * each Term into a multi_match query inside one bool query that needs at least one match.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches minimal parts of the full query string against several fields.
 * The minimal parts are built from the leading, middle and tailing chars of
 * the query words and are queried with ngram analyzers.
 */
public class MultiFieldMininumStrMatcher extends AbstractFuzzyMatcher {

	/**
	 * the logger
	 */
	Logger logger = LoggerFactory.getLogger(MultiFieldMininumStrMatcher.class);

	/**
	 * Property specifies the Query length for calculate prefix. it is a
	 * fraction [0,1].it is a local config in this class.
	 */
	public static final String PREFIX_LENGTH_RATE = "mininumstrmatcher_prefix_length_rate";

	/**
	 * Property specifies the Query length for calculate suffix. it is a
	 * fraction [0,1].it is a local config in this class.
	 */
	public static final String SUF_LENGTH_RATE = "mininumstrmatcher_suf_length_rate";

	/**
	 * Property specifies the Query length for calculate the whole str. it is a
	 * fraction [0,1].it is a local config in this class.
	 */
	public static final String MININUM_STR_LENGTH_RATE = "mininumstrmatcher_mininum_str_rate";

	/**
	 * Property specifies the Query length for calculate prefix. it is a actual
	 * length of string.it is a global config of prefix length
	 */
	public static final String PREFIX_LENGTH = "mininumstrmatcher_prefix_length";

	/**
	 * Property specifies the Query length for calculate suffix. it is a actual
	 * length of string.it is a global config of suffix length
	 */
	public static final String SUF_LENGTH = "mininumstrmatcher_suf_length";

	/**
	 * Property specifies the Query length for calculate whole str. it is a
	 * actual length of string.it is a global config
	 */
	public static final String MININUM_STR_LENGTH = "mininumstrmatcher_total_str_length";

	/**
	 * the match type name
	 */
	public static final String DEFAULT_MATCH_NAME = "MininumStrMatcher";

	/**
	 * the default boost
	 */
	public static final float DEFAULT_BOOST = 0.8f;

	/**
	 * the default critical length of string size.
	 */
	public static final int MINIMUQ_MAX_LEN = 9; // >8

	/**
	 * the default prefix length of string.
	 */
	public static final int DEFAULT_PREFIX_LENGTH = 2;

	/**
	 * the default suffix length of string.
	 */
	public static final int DEFAULT_SUF_LENGTH = 2;

	/**
	 * the default max length of whole sub string for large query string.
	 */
	public static final int DEFAULT_MININUM_STR_MAX_LENGTH = 10;

	/**
	 * the default prefix fraction.
	 */
	public static final float DEFAULT_PREFIX_LENGTH_RATE = 0.5f;

	/**
	 * the default minimum subchar query string.
	 */
	public static final float DEFAULT_MININUM_STR_LENGTH_RATE = 0.666666666f;

	/**
	 * Candidate fragments produced by assembly() and consumed by buildBase(); being a HashSet,
	 * Terms that are equal under their equals method are kept only once.
	 */
	private Set<Term> mainTermList = new HashSet<>();

	private Set<Term> aliasTermList = new HashSet<>();

	private int prefixLength = DEFAULT_PREFIX_LENGTH;

	private int sufLength = DEFAULT_SUF_LENGTH;

	private float prefixRate = 0;

	private float mininumStrLengthRate = 0;

	/**
	 * Ordinal of the word-count type of the alias string, set only in the three-word branch of
	 * assembly() when the alias has one or two words.
	 */
	private int aliasQueryTermType = QUERY_TERM_TYPE.NONE.ordinal();

	/**
	 * Every concrete field name a built query searched; buildBase() adds to it and publishes it to
	 * the context under matchName.
	 */
	private Set<String> queryUsedFieldNameSet = new HashSet<>();

	/**
	 * Field names paired with their per-field boosts, in constructor order; each candidate is
	 * searched across all of them.
	 */
	private final List<ImmutablePair<String, Float>> multiMatchFieldNames = new ArrayList<>();

	/**
	 * Creates the matcher under the default match name; the analyzer map entries filled here are
	 * what getMinimalAnalyzerName later returns for each fragment length.
	 */
	public MultiFieldMininumStrMatcher(RequestContext context, List<ImmutablePair<String, Float>> matchFieldNameList) {
		matchName = DEFAULT_MATCH_NAME;
		boost = DEFAULT_BOOST;
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_TWO_CHARS, "clean_no_char_2_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_ONE_CHARS, "cutsomeword");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_THREE_CHARS, "clean_no_char_3_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FOUR_CHARS, "clean_no_char_4_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FIVE_CHARS, "clean_no_char_5_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SIX_CHARS, "clean_no_char_6_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SEVEN_CHARS, "clean_no_char_7_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_EIGHT_CHARS, "clean_no_char_8_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_MORE_CHARS, "clean_no_char_9_10_ngram");

		// Holds the trimmed raw query until assembly() replaces it with the normalised form.
		q = context.getQ().trim();
		this.context = context;
		multiMatchFieldNames.addAll(matchFieldNameList);
		// Runs last because it reads matchName and multiMatchFieldNames, which must already be
		// set.
		initial();

	}

	/**
	 * the constructor, config match name and matched field names
	 * 
	 * @param context
	 *            the context of query.
	 * @param matchName
	 *            the custiomize match name.
	 * @param matchFieldNameList
	 *            the match field names with their boosts.
	 */
	public MultiFieldMininumStrMatcher(RequestContext context, String matchName, List<ImmutablePair<String, Float>> matchFieldNameList) {

		this.matchName = DEFAULT_MATCH_NAME;
		boost = DEFAULT_BOOST;
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_TWO_CHARS, "clean_no_char_2_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_ONE_CHARS, "cutsomeword");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_THREE_CHARS, "clean_no_char_3_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FOUR_CHARS, "clean_no_char_4_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FIVE_CHARS, "clean_no_char_5_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SIX_CHARS, "clean_no_char_6_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SEVEN_CHARS, "clean_no_char_7_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_EIGHT_CHARS, "clean_no_char_8_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_MORE_CHARS, "clean_no_char_9_10_ngram");
		q = context.getQ().trim();
		this.context = context;
		// Overrides the default name set at the top before initial() runs, so the context
		// registers the field names under the custom name.
		this.matchName = matchName;
		multiMatchFieldNames.addAll(matchFieldNameList);
		initial();

	}

	/**
	 * Resets the prefix, suffix and rate settings to their defaults and tells the context which
	 * field names this matcher's name covers, in the order given to the constructor.
	 */
	private void initial() {
		mininumStrLengthRate = DEFAULT_MININUM_STR_LENGTH_RATE;
		prefixRate = DEFAULT_PREFIX_LENGTH_RATE;
		prefixLength = DEFAULT_PREFIX_LENGTH;
		sufLength = DEFAULT_SUF_LENGTH;
		List<String> multiFieldNamesList = new ArrayList<>();
		for (ImmutablePair<String, Float> p : multiMatchFieldNames) {
			multiFieldNamesList.add(p.getLeft());
		}
		context.saveMultiMatcheNameandMatcheFieldNamePair(this.matchName, multiFieldNamesList);
	}

	@Override
	public MATCHER_TYPE getMatcherType() {

		return MATCHER_TYPE.MININUM_STR;
	}

	@Override
	public MultiFieldMininumStrMatcher assembly() {
		// Both sets are emptied so that calling assembly() again rebuilds the candidates instead
		// of adding to the old ones.
		mainTermList.clear();
		aliasTermList.clear();

		// The query is read again from the context on each call; hyphens become spaces before
		// punctuation is removed, so hyphen-joined parts end up as separate words.
		this.q = StringUtils.delPunctWithNoSpace(context.getQ().replaceAll("-", " ")).trim();
		// special case 1, only one word.
		QUERY_TERM_TYPE queryTermType = queryTermType();
		String minimalQ;
		// One, two and three words each have a dedicated builder; MORE_WORD and NONE both fall to
		// the default branch, which builds a single fragment.
		switch (queryTermType) {
		case ONE_WORD:
			assemblyForOneWord(q.trim());
			break;
		// special case 2, only two word. for simple case.
		case TWO_WORD:
			assemblyForTwoWord();
			// The alias from SearchUtils.takeAliasStr is added as a one-word candidate only when
			// it is non-empty and has fewer whitespace-separated words than the query.
			String aliasQ = SearchUtils.takeAliasStr(q, 3).trim();
			if (!(StringUtils.isEmpty(aliasQ)) && (aliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length)) {
				assemblyForOneWord(aliasQ);
			}
			boost = 1.0f;
			// Only a still-default globalBoost is raised. If the alias branch ran,
			// assemblyForOneWord has already set it to 0.8, so it stays at 0.8 here.
			if (globalBoost == DEFAULT_GLOBAL_BOOST) {
				globalBoost = 1.8f;
			}

			break;
		case EXTRA_THREE_WORD:
			assemblyForThreeWord();
			aliasQ = SearchUtils.takeAliasStr(q, 3).trim();
			if (!(StringUtils.isEmpty(aliasQ)) && (aliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length)) {
				// The alias is published on the context before its candidates are built; an alias
				// of three or more words gets no candidates here.
				context.queryExecutePartialWordAlias = aliasQ;
				int nLen = aliasQ.split("([\\s\\p{Zs}])+").length;
				// The alias word count picks the builder and is recorded in aliasQueryTermType.
				if (nLen == 1) {
					this.assemblyForOneWord(aliasQ);
					aliasQueryTermType = QUERY_TERM_TYPE.ONE_WORD.ordinal();
				} else if (nLen == 2) {
					this.assemblyForTwoWord(aliasQ);
					aliasQueryTermType = QUERY_TERM_TYPE.TWO_WORD.ordinal();
				}
			}
			boost = 1.0f;
			if (globalBoost == DEFAULT_GLOBAL_BOOST) {
				globalBoost = 1.8f;
			}
			break;
		// Builds one fragment from a tail of the first word, every middle word in full and a head
		// of the last word, sized to about 65% of the letters.
		default:
			// keep about 65% of the query chars
			String q = this.q.toLowerCase();
			q = q.replaceAll("-", " ").trim(); // remove all -
			String[] newQs = q.split("([\\s\\p{Zs}])+");

			// count char length.
			int charsCount = 0;
			for (String str : newQs) {
				charsCount += str.length();
			}

			// get all middle part characters
			StringBuilder sBuilder = new StringBuilder();
			// Only words between the first and the last are collected, each with punctuation
			// removed, and they are always kept whole.
			for (int i = 1; i < newQs.length - 1; i++) {
				sBuilder.append(StringUtils.delPunct(newQs[i]));
			}
			// get middle str chars length
			int midCharsCount = sBuilder.length();

			// Example with words abcd efgh ijkl mnop: 16 letters, 8 of them in the middle, wanted
			// round(10.4) = 10; the first word's share of the remaining 2 is round(2 * 4 / 8) = 1,
			// and the last word gets 10 - 8 - 1 = 1.
			float wantedCharsCount = Math.round(charsCount * 0.65f);
			// the wanted remaining chars count for the leading suffix
			int firstCharsLen = Math
					.round(((wantedCharsCount - midCharsCount) * newQs[0].length() / (charsCount - midCharsCount)) * 1.0f);
			// the wanted remaining chars count for the tailing prefix
			int tailCharsLen = (int) wantedCharsCount - midCharsCount - firstCharsLen;
			// Both ends keep at least two letters, so the example gives cd + efghijkl + mn =
			// cdefghijklmn, 12 letters rather than the 10 wanted, because both shares were raised
			// to two.
			String firstChars = getSuffix(StringUtils.delPunct(newQs[0]), Math.max(2, firstCharsLen));
			String tailChars = getPrefix(StringUtils.delPunct(newQs[newQs.length - 1]), Math.max(2, tailCharsLen));
			String midChars = sBuilder.toString();
			minimalQ = firstChars + midChars + tailChars;
			Term firstTerm = new Term(minimalQ);
			// Without a configured field the term targets the context's minimum sub-index field,
			// and without a configured analyzer it uses the context's word analyzer; no operator
			// is set on this term.
			if (StringUtils.isEmpty(matchFieldName)) {
				firstTerm.setMatchedFieldName(context.minimumSubIndexFieldName);
			} else {
				firstTerm.setMatchedFieldName(matchFieldName);
			}
			if (StringUtils.isEmpty(analyzerName)) {
				firstTerm.setAnalyzer(context.wordAnalyzerName);
			} else {
				firstTerm.setAnalyzer(analyzerName);
			}
			mainTermList.add(firstTerm);
			boost = 1.0f;
			if (globalBoost == DEFAULT_GLOBAL_BOOST) {
				globalBoost = 1.5f;
			}
			break;
		}

		return this;
	}

	@Override
	public QueryBuilder buildBase() {
		List<QueryBuilder> queryList = new ArrayList<>();
		// Terms are grouped by their matched field name, and each group gets its own
		// field-to-boost map.
		Map<String, List<Term>> termSplitByFieldNameMap = splitTermIntoGroupByFieldName(
				mainTermList.stream().collect(Collectors.toList()));
		for (Map.Entry<String, List<Term>> entry : termSplitByFieldNameMap.entrySet()) {
			// make one multi match field map per term field name
			Map<String, Float> workTermFieldBoostMap = new HashMap<>();
			for (ImmutablePair<String, Float> p : multiMatchFieldNames) {
				// Each occurrence of NONE in the group's field name is replaced by a configured
				// field name, giving one concrete field per configured pair; if the name has no
				// NONE, all pairs map to the same key and the boost of the last pair is kept.
				String newFieldName = entry.getKey().replaceAll("NONE", p.getLeft());
				workTermFieldBoostMap.put(newFieldName, p.getRight());
			}
			// Every concrete field name built here is added to queryUsedFieldNameSet.
			queryUsedFieldNameSet.addAll(workTermFieldBoostMap.keySet());
			for (Term term : entry.getValue()) {
				// tieBreaker 1.0 makes the multi_match score add up the scores of all matching
				// fields instead of keeping only the best one.
				MultiMatchQueryBuilder query = QueryBuilders
						.multiMatchQuery(term.getTermStr(), workTermFieldBoostMap.keySet().stream().toArray(String[]::new))
						.boost(term.getBoost()).fields(workTermFieldBoostMap).tieBreaker(1.0f);
				if (!StringUtils.isEmpty(term.getAnalyzer())) {
					query.analyzer(term.getAnalyzer());
				}
				// Analyzer and operator are applied only when the Term carries them; makeTerm sets
				// Operator.AND only together with its length-based analyzer.
				if (term.getOperator() != null) {
					query.operator(term.getOperator());
				}
				queryList.add(query);
			}

		}

		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		for (QueryBuilder query : queryList) {
			boolQueryBuilder.should(query);
		}

		// At least one candidate must match, so the candidates act as alternatives; the result is
		// scaled by the boost that assembly() set.
		boolQueryBuilder.minimumShouldMatch(1);
		// The context learns which concrete fields this matcher's query touched, keyed by
		// matchName.
		context.putQueryMatcherMatchedFieldNameMap(matchName, CollectionUtils.arrayToList(queryUsedFieldNameSet.toArray()));
		return boolQueryBuilder.boost(boost);
	}

	private void assemblyForOneWord(String qStr) {
		// Lower-cases, trims and strips punctuation; the fragment is the whole word, and only the
		// analyzer choice depends on its length.
		String q = StringUtils.delPunct(qStr.toLowerCase().trim());
		// The minimum length is 75% of the word, or 66% from eight letters on: 6 letters give
		// round(4.5) = 5, 12 letters give round(7.92) = 8, and 14 letters give 9, the largest
		// entry in the analyzer map.
		int charMinLenth = Math.round(0.75f * q.length());
		if (q.length() >= 8) {
			charMinLenth = Math.round(0.66f * q.length());
		}
		// A plain Term is used here, while the two- and three-word builders use CompareableTerm.
		Term term = new Term(q);
		mainTermList.add(term);
		boost = 1.0f;
		if (globalBoost == DEFAULT_GLOBAL_BOOST) {
			// Takes effect only while globalBoost is still the default; in the three-word branch
			// assemblyForThreeWord has already moved it off the default, so an alias does not
			// change it.
			globalBoost = 0.8f;
		}
		String _matchFiedName = "";
		if (StringUtils.isEmpty(matchFieldName)) {
			_matchFiedName = context.minimumSubIndexFieldName;
		} else {
			_matchFiedName = matchFieldName;
		}
		term.setMatchedFieldName(_matchFiedName);
		if (StringUtils.isEmpty(analyzerName)) {
			term.setAnalyzer(getMinimalAnalyzerName(charMinLenth));
		} else {
			term.setAnalyzer(analyzerName);
		}

	}

	private void assemblyForTwoWord() {
		assemblyForTwoWord(q);
	}

	private void assemblyForTwoWord(String workQ) {
		String q = workQ.toLowerCase();
		q = q.replaceAll("-", " ").trim();
		String[] newQs = q.split("([\\s\\p{Zs}])+");
		assemblyForTwoWord(1.0f, newQs);
	}

	/**
	 * Builds a candidate term for the given minimal string. Without a custom
	 * analyzer the ngram analyzer is chosen by the string length and the term
	 * is queried with Operator.AND.
	 */	
	private Term makeTerm(String str,float boost) {
		// CompareableTerm is used for every two-word candidate built here.
		Term term = new CompareableTerm(str);
		if (StringUtils.isEmpty(matchFieldName)) {
			term.setMatchedFieldName(context.minimumSubIndexFieldName);
		} else {
			term.setMatchedFieldName(matchFieldName);
		}
		if (StringUtils.isEmpty(analyzerName)) {
			int len = str.trim().length();
			// Length for the analyzer is the fragment length minus two, with a floor of 4: an
			// 8-letter fragment uses the analyzer registered for 6, and any fragment of up to 6
			// letters uses the one for 4.
			int analyzerLen = 4;
			if (len >= 6) {
				analyzerLen = len - 2;
			}
			term.setAnalyzer(getMinimalAnalyzerName(analyzerLen));
			// AND is set only together with the length-based analyzer; a custom analyzerName gets
			// no operator.
			term.setOperator(Operator.AND);
		} else {
			term.setAnalyzer(analyzerName);
		}
		term.setBoost(boost);
		return term;
	}
	private void assemblyForTwoWord(float boost, String[] newQs) {
		// Punctuation is removed in place, so both parse steps see the same cleaned words; newQs
		// needs at least two entries, and only the first two are used.
		newQs[0] = StringUtils.delPunct(newQs[0]);
		newQs[1] = StringUtils.delPunct(newQs[1]);
		parseMainStrForTwoWords(newQs);
		// The main fragment is added first, then several joined fragments with their own boosts.
		parseLeaderTailerStr4TwoWord(newQs);
	}

	/**
	 * handle two words parse for leader and end string. make candidate entities.
	 * @param newQs
	 */
	private void parseLeaderTailerStr4TwoWord(String[] newQs) {
		String minimalQ = "";
		String tempQ = newQs[0] + newQs[1];
		// With MINIMUQ_MAX_LEN at 9 this block takes pairs where each word has at most 6 letters,
		// split by combined length into 10 to 12, 8 or 9, and 7 or fewer; otherwise at least one
		// word has 7 or more letters and the code after the block runs.
		if (newQs[0].length() < MINIMUQ_MAX_LEN - 2 && newQs[1].length() < MINIMUQ_MAX_LEN - 2) {
			// A combined length of 10 or more, with each word at most 6, means each word has at
			// least 4 letters, so the fixed two- and three-letter cuts below stay inside the
			// words.
			if (tempQ.length() >= MINIMUQ_MAX_LEN + 1) {
				if (newQs[0].length() >= newQs[1].length()) {
					// Example abcdef with ghij: abcdefgh at 1.0 and ijabcdef at 0.5; the gap ratio
					// (6 - 4) / 4 = 0.5 fails the 0.33 test but passes the 0.5 one, adding ghijabc
					// and defghij at 0.5.
					minimalQ = newQs[0] + newQs[1].substring(0, 2);
					mainTermList.add(makeTerm(minimalQ,1.0f));

					minimalQ = newQs[1].substring(newQs[1].length() - 2) + newQs[0];
					mainTermList.add(makeTerm(minimalQ,0.5f));
					
					// The gap is measured relative to the shorter word; close lengths get
					// two-letter joins in reverse order and a gap of up to one half gets
					// three-letter ones, and with 4 to 6 letters per word a larger gap cannot
					// occur here.
					if (((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length()) < 0.33) {
						minimalQ = newQs[1] + newQs[0].substring(0, 2);
						mainTermList.add(makeTerm(minimalQ,0.5f));
						
						minimalQ = newQs[0].substring(newQs[0].length() - 2) + newQs[1];
						mainTermList.add(makeTerm(minimalQ,0.5f));
						
					} else if (((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length()) <= 0.5) {
						minimalQ = newQs[1] + newQs[0].substring(0, 3);
						mainTermList.add(makeTerm(minimalQ,0.5f));
						
						minimalQ = newQs[0].substring(newQs[0].length() - 3) + newQs[1];
						mainTermList.add(makeTerm(minimalQ,0.5f));
					}
				} else if (newQs[1].length() > newQs[0].length()) {
					minimalQ = newQs[0].substring(newQs[0].length() - 2) + newQs[1];
					mainTermList.add(makeTerm(minimalQ,1.0f));
					minimalQ = newQs[1] + newQs[0].substring(0, 2);
					mainTermList.add(makeTerm(minimalQ,0.8f));
					
					if (((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length()) < 0.33) {
						minimalQ = newQs[1].substring(newQs[1].length() - 2) + newQs[0];
						mainTermList.add(makeTerm(minimalQ,0.8f));
						
						minimalQ = newQs[0] + newQs[1].substring(0, 2);
						mainTermList.add(makeTerm(minimalQ,0.8f));
					} else if ((((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length())) <= 0.5) {
						minimalQ = newQs[1].substring(newQs[1].length() - 3) + newQs[0];
						mainTermList.add(makeTerm(minimalQ,0.8f));
						
						minimalQ = newQs[0] + newQs[1].substring(0, 3);
						mainTermList.add(makeTerm(minimalQ,0.8f));
					}
				}
			} else if (tempQ.length() < MINIMUQ_MAX_LEN + 1 && tempQ.length() > MINIMUQ_MAX_LEN - 2) {
				// the words total count is 8 or 9
				if (newQs[0].length() >= newQs[1].length()) {
					// A combined length of 8 or 9 leaves each word at least 2 letters, so
					// single-letter joins are used for the main pair, and two-letter ones for the
					// swapped pair when the lengths are close.
					minimalQ = newQs[0] + newQs[1].substring(0, 1);
					mainTermList.add(makeTerm(minimalQ,1.0f));
					
					minimalQ = newQs[1].substring(newQs[1].length() - 1) + newQs[0];
					mainTermList.add(makeTerm(minimalQ,0.8f));
					
					if (((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length()) < 0.33) {
						minimalQ = newQs[1] + newQs[0].substring(0, 2);
						mainTermList.add(makeTerm(minimalQ,0.5f));
						
						minimalQ = newQs[0].substring(newQs[0].length() - 2) + newQs[1];
						mainTermList.add(makeTerm(minimalQ,0.5f));
					}
				} else if (newQs[1].length() > newQs[0].length()) {

					minimalQ = newQs[0].substring(newQs[0].length() - 1) + newQs[1];
					mainTermList.add(makeTerm(minimalQ,0.8f));
					
					minimalQ = newQs[1] + newQs[0].substring(0, 2);
					mainTermList.add(makeTerm(minimalQ,1.0f));
					
					if (((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length()) < 0.33) {
						minimalQ = newQs[1].substring(newQs[1].length() - 2) + newQs[0];
						
						mainTermList.add(makeTerm(minimalQ,0.8f));
						
						minimalQ = newQs[0] + newQs[1].substring(0, 2);
						mainTermList.add(makeTerm(minimalQ,0.8f));
						
					}
				}
			} else {

				// Pairs of 7 letters or fewer: every cut is capped with Math.min because a word
				// here can be shorter than two letters, and the swapped joins get only 0.2.
				if (newQs[0].length() >= newQs[1].length()) {
					minimalQ = newQs[0] + newQs[1].substring(0, Math.min(newQs[1].length(), 2));
					mainTermList.add(makeTerm(minimalQ,1.0f));
					
					minimalQ = newQs[1].substring(newQs[1].length() - Math.min(newQs[1].length(), 2)) + newQs[0];
					mainTermList.add(makeTerm(minimalQ,0.8f));
					
					if (((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length()) <= 0.5) {
						minimalQ = newQs[1] + newQs[0].substring(0, Math.min(newQs[0].length(), 2));
						mainTermList.add(makeTerm(minimalQ,0.2f));
						minimalQ = newQs[0].substring(newQs[0].length() - Math.min(newQs[0].length(), 2)) + newQs[1];
						mainTermList.add(makeTerm(minimalQ,0.2f));

					}
				} else if (newQs[1].length() > newQs[0].length()) {
					minimalQ = newQs[0].substring(newQs[0].length() - Math.min(newQs[0].length(), 2)) + newQs[1];
					mainTermList.add(makeTerm(minimalQ,0.8f));
					
					minimalQ = newQs[1] + newQs[0].substring(0, Math.min(newQs[0].length(), 2));
					mainTermList.add(makeTerm(minimalQ,1.0f));
					
					if (((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length()) <= 0.5) {
						minimalQ = newQs[1].substring(newQs[1].length() - Math.min(newQs[1].length(), 2)) + newQs[0];
						mainTermList.add(makeTerm(minimalQ,0.2f));
						
						minimalQ = newQs[0] + newQs[1].substring(0, Math.min(newQs[1].length(), 2));
						mainTermList.add(makeTerm(minimalQ,0.2f));                                
					}
				}
			}
			return;
		}

		// Reached when a word has 7 or more letters. Example abcdefgh with ijklmn: abcdefghij and
		// abcdefghi at 1.0, mnabcdefgh and nabcdefgh at 0.5; the gap (8 - 6) / 6 = 0.33 is under
		// 0.45, so ijklmnabcd at 1.0 and efghijklmn at 0.5 are added too.
		if (newQs[0].length() >= newQs[1].length()) {
			minimalQ = newQs[0] + newQs[1].substring(0, Math.min(2, newQs[1].length()));
			mainTermList.add(makeTerm(minimalQ,1.0f));
			
			minimalQ = newQs[0] + newQs[1].substring(0, 1);
			mainTermList.add(makeTerm(minimalQ,1.0f));

			minimalQ = newQs[1].substring(newQs[1].length() - Math.min(2, newQs[1].length())) + newQs[0];
			mainTermList.add(makeTerm(minimalQ,0.5f));

			minimalQ = newQs[1].substring(newQs[1].length() - 1) + newQs[0];
			mainTermList.add(makeTerm(minimalQ,0.5f));
			
			if ((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length() < 0.45) {
				minimalQ = newQs[1] + newQs[0].substring(0, Math.round((newQs[0].length()) * 0.5f));
				mainTermList.add(makeTerm(minimalQ,1.0f));
				
				minimalQ = newQs[0].substring(newQs[0].length() - Math.round((newQs[0].length()) * 0.45f)) + newQs[1];
				mainTermList.add(makeTerm(minimalQ,0.5f));
				
			}
		} else if (newQs[1].length() > newQs[0].length()) {
			minimalQ = newQs[0].substring(newQs[0].length() - Math.min(2, newQs[0].length())) + newQs[1];
			mainTermList.add(makeTerm(minimalQ,1.0f));
			
			minimalQ = newQs[0].substring(newQs[0].length() - 1) + newQs[1];
			mainTermList.add(makeTerm(minimalQ,1.0f));

			minimalQ = newQs[1] + newQs[0].substring(0, 1);
			mainTermList.add(makeTerm(minimalQ,0.5f));
			
			minimalQ = newQs[1] + newQs[0].substring(0, Math.min(2, newQs[0].length()));
			mainTermList.add(makeTerm(minimalQ,0.5f));
			
			if ((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length() < 0.45) {
				minimalQ = newQs[1].substring(newQs[1].length() - Math.round(newQs[1].length() * 0.5f)) + newQs[0];
				mainTermList.add(makeTerm(minimalQ,0.5f));
				
				minimalQ = newQs[0] + newQs[1].substring(0, Math.round((newQs[1].length()) * 0.45f));
				mainTermList.add(makeTerm(minimalQ,0.5f));
				
			}
		}
	}

	@SuppressWarnings("unused")
	private String normMinialStr(String token, String mainword, String prefixSubf, boolean mainAtLeft, int tokenMaxLength) {
		StringBuilder builder = new StringBuilder().append(token);
		int mainwordRemianChars = mainword.length();
		int prefixSubfRemainChars = prefixSubf.length();
		int mainwordCutChars = 0;
		int prefixSubfCutChars = 0;
		while (builder.length() > tokenMaxLength) {
			if (mainAtLeft) {
				if (prefixSubfRemainChars > 3 && mainwordCutChars > prefixSubfCutChars) {
					builder.deleteCharAt(builder.length() - 1);
					prefixSubfCutChars++;
					prefixSubfRemainChars--;
				} else {
					builder.deleteCharAt(0);
					mainwordCutChars++;
					mainwordRemianChars--;
				}
			} else {
				if (prefixSubfRemainChars > 3 && mainwordCutChars > prefixSubfCutChars) {
					builder.deleteCharAt(0);
					prefixSubfCutChars++;
					prefixSubfRemainChars--;
				} else {
					builder.deleteCharAt(builder.length() - 1);
					mainwordCutChars++;
					mainwordRemianChars--;
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Returns the first wantedOength characters, or the whole item when it is that long or
	 * shorter.
	 */
	private static String getPrefix(String item, int wantedOength) {
		if (item.length() <= wantedOength) {
			return item;
		}
		return item.substring(0, wantedOength);

	}
	/**
	 * Returns the last wantedLength characters, or the whole item when it is that long or shorter.
	 */
	private static String getSuffix(String item, int wantedLength) {
		if (item.length() <= wantedLength) {
			return item;
		}
		return item.substring(item.length() - wantedLength, item.length());
	}
	
	/**
	 * Keeps the last round(length * rate) characters; with rate 0.5f, abcdefgh gives efgh. Java
	 * picks this overload over the int one only for float arguments.
	 */
	private String getSuffix(String item, float rate) {
		int wantedCharsLen = Math.round(item.length() * rate);
		return item.substring(item.length() - wantedCharsLen);

	}

	/**
	 * Keeps the first round(length * rate) characters, so an 8-letter word with rate 0.6f keeps
	 * round(4.8) = 5.
	 */
	private static String getPrefix(String item, float rate) {
		int wantedCharsLen = Math.round(item.length() * rate);
		return item.substring(0, wantedCharsLen);
	}

	/**
	 * the query term type by the number of words in the query.
	 */
	@Override
	public QUERY_TERM_TYPE queryTermType() {
		// Classifies the query from getQ() by its word count after hyphens become spaces; an empty
		// query is NONE and more than three words is MORE_WORD.
		String q = getQ();
		if (q.isEmpty()) {
			return QUERY_TERM_TYPE.NONE;
		}
		q = q.replaceAll("-", " ").trim(); // remove all -
		// Splitting on runs of whitespace or Unicode space separators after trim means repeated
		// spaces never create empty words.
		String[] newQs = q.split("([\\s\\p{Zs}])+");
		if (newQs.length == 1) {
			return QUERY_TERM_TYPE.ONE_WORD;
		}
		if (newQs.length == 2) {
			return QUERY_TERM_TYPE.TWO_WORD;
		}
		// three words
		if (newQs.length == 3) {
			return QUERY_TERM_TYPE.EXTRA_THREE_WORD;
		}
		if (newQs.length > 3) {
			return QUERY_TERM_TYPE.MORE_WORD;
		}
		// backup plan.
		return QUERY_TERM_TYPE.NONE;
	}

	private void assemblyForThreeWord() {

		// Works on a lowercased, hyphen-free, punctuation-stripped copy; later steps read newQs[0]
		// to newQs[2], so the query must split into at least three words.
		String q = this.q.toLowerCase();
		q = q.replaceAll("-", " ").trim(); // remove all -
		String[] newQs = q.split("([\\s\\p{Zs}])+");
		for (int i = 0; i < newQs.length; i++) {
			newQs[i] = StringUtils.delPunct(newQs[i]);
		}

		// count char length.
		int charsCount = 0;
		for (String str : newQs) {
			charsCount += str.length();
		}

		// get all middle part characters
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 1; i < newQs.length - 1; i++) {
			sBuilder.append(newQs[i]);
		}
		// get middle str chars length
		int midCharsCount = sBuilder.length();

		// Same 65% sizing as the default branch of assembly(). Example abcd efg hijkl: 12 letters,
		// 3 in the middle, wanted round(7.8) = 8, first share round(5 * 4 / 9) = 2, last share 3,
		// giving cd + efg + hij = cdefghij.
		float wantedCharsCount = Math.round(charsCount * 0.65f);
		// the wanted remaining chars count for the leading suffix
		int firstCharsLen = Math
				.round(((wantedCharsCount - midCharsCount) * newQs[0].length() / (charsCount - midCharsCount)) * 1.0f);
		// the wanted remaining chars count for the tailing prefix
		int tailCharsLen = (int) wantedCharsCount - midCharsCount - firstCharsLen;

		String firstChars = getSuffix(StringUtils.delPunct(newQs[0]), Math.max(2, firstCharsLen));
		String tailChars = getPrefix(StringUtils.delPunct(newQs[newQs.length - 1]), Math.max(2, tailCharsLen));
		String midChars = sBuilder.toString();
		String minimalQ = firstChars + midChars + tailChars;
		Term workTerm = createWorkTerm(minimalQ);
		mainTermList.add(workTerm);
		// SearchUtils.tryToMissWord returns a reworked query; a change in its length turns on the
		// two extra candidates built from its words.
		String newNorms = SearchUtils.tryToMissWord(q).trim();
		boolean hasInvalidWord = false;
		String[] newNormList = null;
		if (newNorms.length() != q.length()) {
			// invalid wordList
			newNormList = newNorms.split("([\\s\\p{Zs}])+");
			hasInvalidWord = true;
		}
		if (hasInvalidWord) {
			// The first remaining word is grown at its tail toward 70% of the letter count from
			// the start of the next remaining word; if its length is unchanged, that word's first
			// letter is appended so the fragment always reaches into it.
			minimalQ = finalMinimalQStr(newNormList[0], Math.round(charsCount * 0.7f), newNormList, 1, true);
			if (minimalQ.length() == newNormList[0].length()) {
				minimalQ = minimalQ + newNormList[1].substring(0, 1);
			}
			workTerm = createWorkTerm(minimalQ);
			mainTermList.add(workTerm);
		}
		// The first two words are joined and sized to the wanted count from the head of the third
		// word; in the example abcdefg gains h to give abcdefgh. If the result is no longer than
		// the two words, they are kept whole with one letter of the third appended.
		minimalQ = finalMinimalQStr(newQs[0] + newQs[1], Math.round(wantedCharsCount), newQs, 2, true);
		if (minimalQ.length() <= newQs[0].length() + newQs[1].length()) {
			minimalQ = newQs[0] + newQs[1] + newQs[2].substring(0, 1);
		}
		workTerm = createWorkTerm(minimalQ);
		mainTermList.add(workTerm);

		if (hasInvalidWord) {
			// Mirror of the earlier extra candidate: the second remaining word is grown at its
			// head from the tail of the first, falling back to the first word's last letter.
			minimalQ = finalMinimalQStr(newNormList[1], Math.round((charsCount * 0.7f)), newNormList, 0, false);
			if (minimalQ.length() == newNormList[1].length()) {
				minimalQ = newNormList[0].substring(newNormList[0].length() - 1) + minimalQ;
			}
			workTerm = createWorkTerm(minimalQ);
			mainTermList.add(workTerm);
		}
		// The last two words are sized to the wanted count at the head; in the example efghijkl
		// already has 8 letters and nothing is added, so the fallback prefixes d to give
		// defghijkl.
		minimalQ = finalMinimalQStr(newQs[1] + newQs[2], Math.round(wantedCharsCount), newQs, 0, false);
		if (minimalQ.length() <= newQs[1].length() + newQs[2].length()) {
			minimalQ = newQs[0].substring(newQs[0].length() - 1) + newQs[1] + newQs[2];
		}
		workTerm = createWorkTerm(minimalQ);
		mainTermList.add(workTerm);
		
		boost = 1.0f;
		if (globalBoost == DEFAULT_GLOBAL_BOOST) {
			globalBoost = 1.5f;
		}

	}
	/**
	 * Sizes mainStr to wantedCharsCount: too long cuts letters from its end whatever the
	 * direction, too short adds up to the missing count from newQs[appendWordIndex], its head
	 * after mainStr when appendTotail is true or its tail before mainStr otherwise, and an exact
	 * length returns mainStr unchanged.
	 */
	private String finalMinimalQStr(String mainStr, int wantedCharsCount, String[] newQs, int appendWordIndex,
			boolean appendTotail) {
		int appendCharsLen = wantedCharsCount - mainStr.length();
		if (appendCharsLen < 0) {
			// cut
			mainStr = mainStr.substring(0, mainStr.length() + appendCharsLen);
		} else if (appendCharsLen > 0) {// have space,append words to main.
			if (appendTotail) {
				mainStr = mainStr
						+ newQs[appendWordIndex].substring(0, Math.min(appendCharsLen, newQs[appendWordIndex].length()));
			} else {
				mainStr = newQs[appendWordIndex]
						.substring(Math.max(0, newQs[appendWordIndex].length() - appendCharsLen)) + mainStr;
			}
		}
		return mainStr;
	}
	/**
	 * Like makeTerm but with no boost or operator, and defaulting to the context's word analyzer
	 * rather than a length-based one.
	 */
	private Term createWorkTerm(String minimalQ) {
		CompareableTerm workTerm = new CompareableTerm(minimalQ);

		if (StringUtils.isEmpty(matchFieldName)) {
			workTerm.setMatchedFieldName(context.minimumSubIndexFieldName);
		} else {
			workTerm.setMatchedFieldName(matchFieldName);
		}
		if (!StringUtils.isEmpty(analyzerName)) {
			workTerm.setAnalyzer(analyzerName);
		} else {
			workTerm.setAnalyzer(context.wordAnalyzerName);
		}
		return workTerm;
	}

	/**
	 * handle 2 words main chars parse,final result is one candidate string.
	 * @param newQs the query words list
	 */
	private void parseMainStrForTwoWords(String[] newQs) {
		String minimalQ = "";
		String firstItem = "";
		String secondItem = "";

		// Both words longer than two letters: the second word's length band (9 and up, 7 to 8, 5
		// to 6, 3 to 4) and then the first word's band pick how much tail of the first and head of
		// the second are kept.
		if (newQs[0].length() > 2 && newQs[1].length() > 2) {
			if (newQs[1].length() >= MINIMUQ_MAX_LEN) {
				if (newQs[0].length() <= MINIMUQ_MAX_LEN - 3 && newQs[0].length() > MINIMUQ_MAX_LEN - 5) {
					firstItem = newQs[0].substring(newQs[0].length() - Math.min(2, newQs[0].length()));
					secondItem = getPrefix(newQs[1], 0.65f);
				} else if (newQs[0].length() > MINIMUQ_MAX_LEN - 3 && newQs[0].length() < MINIMUQ_MAX_LEN) {
					// 7-8
					firstItem = getSuffix(newQs[0], 0.5f);
					secondItem = getPrefix(newQs[1], 0.9f);
				} else if (newQs[0].length() >= MINIMUQ_MAX_LEN) {
					firstItem = getSuffix(newQs[0], 0.65f);
					secondItem = getPrefix(newQs[1], 0.65f);
				} else {
					firstItem = getSuffix(newQs[0], 0.33f);
					secondItem = newQs[1];
				}
			} else if (newQs[1].length() > MINIMUQ_MAX_LEN - 3 && newQs[1].length() < MINIMUQ_MAX_LEN) {
				if (newQs[0].length() <= MINIMUQ_MAX_LEN - 3 && newQs[0].length() > MINIMUQ_MAX_LEN - 5) {
					firstItem = getSuffix(newQs[0], 0.45f);
					secondItem = getPrefix(newQs[1], 0.7f);
				} else if (newQs[0].length() > MINIMUQ_MAX_LEN - 3 && newQs[0].length() < MINIMUQ_MAX_LEN) {
					firstItem = getSuffix(newQs[0], 0.65f);
					secondItem = getPrefix(newQs[1], 0.65f);
				} else if (newQs[0].length() >= MINIMUQ_MAX_LEN) {
					firstItem = getSuffix(newQs[0], 0.90f);
					secondItem = getPrefix(newQs[1], 0.55f);
				} else if (newQs[0].length() == 4) {
					// Example abcd with efghijkl: half of the first gives cd, and round(4.8) = 5
					// letters of the second give efghi, so the fragment is cdefghi.
					firstItem = getSuffix(newQs[0], 0.5f);
					secondItem = getPrefix(newQs[1], 0.6f);
				} else {
					firstItem = newQs[0];
					secondItem = getPrefix(newQs[1], 0.6f);
				}
			} else if (newQs[1].length() > MINIMUQ_MAX_LEN - 5 && newQs[1].length() <= MINIMUQ_MAX_LEN - 3) {
				if (newQs[0].length() <= MINIMUQ_MAX_LEN - 3 && newQs[0].length() > MINIMUQ_MAX_LEN - 5) {
					firstItem = getSuffix(newQs[0], 0.65f);
					secondItem = getPrefix(newQs[1], 0.65f);
				} else if (newQs[0].length() > MINIMUQ_MAX_LEN - 3 && newQs[0].length() < MINIMUQ_MAX_LEN) {
					firstItem = getSuffix(newQs[0], 0.7f);
					secondItem = getPrefix(newQs[1], 0.45f);
				} else if (newQs[0].length() >= MINIMUQ_MAX_LEN) {
					firstItem = getSuffix(newQs[0], 0.65f);
					secondItem = newQs[1].substring(0, Math.min(2, newQs[1].length()));
				} else {
					// <=4
					firstItem = getSuffix(newQs[0], 0.75f);
					secondItem = getPrefix(newQs[1], 0.65f);
				}
			} else if (newQs[1].length() <= MINIMUQ_MAX_LEN - 5) {
				if (newQs[0].length() <= MINIMUQ_MAX_LEN - 3 && newQs[0].length() > MINIMUQ_MAX_LEN - 5) {
					firstItem = getSuffix(newQs[0], 0.65f);
					secondItem = getPrefix(newQs[1], 0.65f);
				} else if (newQs[0].length() > MINIMUQ_MAX_LEN - 3 && newQs[0].length() < MINIMUQ_MAX_LEN) {
					firstItem = getSuffix(newQs[0], 0.6f);
					secondItem = getPrefix(newQs[1], 0.5f);
				} else if (newQs[0].length() >= MINIMUQ_MAX_LEN) {
					firstItem = newQs[0];
					secondItem = getPrefix(newQs[1], 0.33f);
				} else {
					// <=4
					if (newQs[0].length() < newQs[1].length()) {
						// For two short words the shorter side is halved: the first word keeps its
						// later half, or the second keeps a head as long as half the first.
						firstItem = newQs[0].substring(Math.round((newQs[0].length()) * 1.0f / 2));
						secondItem = newQs[1];
					} else {
						firstItem = newQs[0];
						secondItem = newQs[1].substring(0, Math.round((newQs[0].length()) * 1.0f / 2));
					}
				}
			}
			minimalQ = firstItem + secondItem;
		}

		else if (newQs[0].length() <= 2) {// <=2
			// A first word of at most two letters, paired with a 3-to-5-letter second word, drops
			// its first letter when it has two.
			if (newQs[1].length() <= 5 && newQs[1].length() > 2) {
				try {
					// With a one-letter first word min(1, 0) is 0 and the word is kept whole; any
					// exception is logged with the words and rethrown.
					minimalQ = newQs[0].substring(Math.min(1, newQs[0].length() - 1)) + newQs[1];

				} catch (Exception e) {
					logger.error("error :newQs[0]:" + newQs[0] + "q:" + q);
					throw e;
				}
			} else if (newQs[1].length() > 5) {
				// A second word of more than 5 letters is used alone.
				minimalQ = newQs[1];
			} else {
				// <=2
				minimalQ = newQs[0] + newQs[1];
			}
		} else if (newQs[0].length() > 2 && newQs[0].length() <= 5) {
			// second words len<=2,
			minimalQ = newQs[0] + newQs[1].substring(0, 1);
		} else {
			// These last cases have a second word of at most two letters: a first word of 3 to 5
			// letters gets the second word's first letter appended above, and a longer first word
			// is kept alone.
			minimalQ = newQs[0];
		}
		// An empty result adds no candidate; otherwise it joins mainTermList at full boost through
		// makeTerm.
		if (!StringUtils.isEmpty(minimalQ)) {
			mainTermList.add(makeTerm(minimalQ,1.0f));
		}
	}
	/**
	 * Maps a minimum length to the analyzer name registered by the constructor; 9 and any value
	 * outside 1 to 8, including zero or negatives, use the MORE entry.
	 */
	private String getMinimalAnalyzerName(int minCharLen) {
		String _analyzerName = "";
		switch (minCharLen) {
		case 1:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_ONE_CHARS);
			break;
		case 2:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_TWO_CHARS);
			break;
		case 3:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_THREE_CHARS);
			break;
		case 4:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FOUR_CHARS);
			break;
		case 5:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FIVE_CHARS);
			break;
		case 6:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SIX_CHARS);
			break;
		case 7:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SEVEN_CHARS);
			break;
		case 8:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_EIGHT_CHARS);
			break;
		case 9:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_MORE_CHARS);
			break;
		default:
			_analyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_MORE_CHARS);
			break;
		}
		return _analyzerName;
	}

}
