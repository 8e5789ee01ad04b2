/*
 * Breaks the request's search string into short letter fragments and turns them into an
 * Elasticsearch bool query that looks for those fragments in one index field. Setup, through a
 * context constructor or prepareByConfig, fixes the field, analyzer, boosts and config. assembly()
 * then normalizes the context query, counts its words and fills mainTermList with Terms, or
 * yearTermList when year handling is on and a year is split out; each Term carries its own field,
 * analyzer, operator and boost. buildBase() turns both sets into should clauses, names each clause
 * from a counter and records in the context which fields each clause and the whole matcher used.
 * assembly() has to run before buildBase(), and the one-, two- and three-word paths as well as
 * buildBase() read matcherConfig, which prepareByConfig() sets.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.MatcherConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherParams;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本程序的核心功能是对检索字串进行拆解，组装成短串用于检索相关的资源
 *
 * 1,对检索串中的一到三个单词的情况分别进行组装
 * 2,对更多单词的情况，取首词后缀、中间词和尾词前缀组装成一个短串
 */
public class MininumStrMatcher extends AbstractFuzzyMatcher {
	
	/**
	* 查询的前缀长度比例
	* 即从检索串的左起字数的比例
	*/
	public static final String PREFIX_LENGTH_RATE = "mininumstrmatcher_prefix_length_rate";
	/**
	* 查询的字串后缀最大长度比例
    */
	public static final String SUF_LENGTH_RATE = "mininumstrmatcher_suf_length_rate";
	/**
	* 查询的字串的长度比例(与整个检索串的比例)
    */
	public static final String MININUM_STR_LENGTH_RATE = "mininumstrmatcher_mininum_str_rate";
	/**
	* 查询的前缀最大长度
	* 即从检索串的左起字数
	*/
	public static final String PREFIX_LENGTH = "mininumstrmatcher_prefix_length";
	/**
	* 查询的字串后缀最大长度
    */
	public static final String SUF_LENGTH = "mininumstrmatcher_suf_length";
	/**
	* 查询的字串的最大长度
    */
	public static final String MININUM_STR_LENGTH = "mininumstrmatcher_total_str_length";
	/**
	* 默认匹配名字
    */
	public static final String DEFAULT_MATCH_NAME = "MininumStrMatcher";
	/**
	* 默认关键词组boost
    */
	public static final float DEFAULT_BOOST = 0.8f;
    /**
	* 本 Matcher可接受的短串最大字母数
    */
    public static final int MINIMUQ_MAX_LEN = 9; 
    /**
	* 查询的前缀最大长度
	* 即从检索串的左起字数
	*/
	public static final int DEFAULT_PREFIX_LENGTH = 2;
    /**
	* 查询的后缀最大长度
	*/
	public static final int DEFAULT_SUF_LENGTH = 2;
	/**
	* 查询的短串最大长度
    */
	public static final int DEFAULT_MININUM_STR_MAX_LENGTH = 10;
	/**
	* 查询的前缀在整个查询串中的字母的长度比例
	* 即从检索串的左起字数的比例
	*/
	public static final float DEFAULT_PREFIX_LENGTH_RATE = 0.5f;
	/**
	* 查询串占全部已组装的串的最大比例
	*/
	public static final float DEFAULT_MININUM_STR_LENGTH_RATE = 2f / 3f;

	/**
	 * Used only to log the failing word and query before the exception is rethrown in
	 * parseMainStrForTwoWords.
	 */
	Logger logger = LoggerFactory.getLogger(MininumStrMatcher.class);

	/**
	 * Every field name that buildBase puts into a clause is added here; after the build the whole
	 * set is stored in the context under matchName.
	 */
	private Set<String> queryUsedFieldNameSet = new HashSet<>();
	
	/**
	 * Fragment terms for the plain search; assembly() clears it at the start of each run. Being a
	 * HashSet, how equal fragments collapse depends on the Term types' equals and hashCode.
	 */
	private Set<Term> mainTermList = new HashSet<>();
	/**
	 * Terms built when a year is split from the query; each carries its year list, and buildBase
	 * only reads them when the year flag is on. Unlike mainTermList, assembly() does not clear it.
	 */
	private Set<Term> yearTermList = new HashSet<>();

	/**
	 * init() resets these four tuning values to the matching DEFAULT_ constants each time it runs.
	 */
	private int prefixLength = DEFAULT_PREFIX_LENGTH;
	private int sufLength = DEFAULT_SUF_LENGTH;
	private float prefixRate;
	private float mininumStrLengthRate;
	/**
	 * Source of clause names; buildBase replaces it with a fresh counter so each build names its
	 * clauses from check_minimumStr_0 upward.
	 */
	private AtomicInteger matchsentenceCount = new AtomicInteger(0);

	/**
	 * Bare constructor: sets the name, boost and analyzer table only; q and context stay unset and
	 * init() is not called, so the two guarded setters still accept values until init() runs.
	 */
	public MininumStrMatcher() {
		super();
        this.matchName = DEFAULT_MATCH_NAME;
		this.boost = DEFAULT_BOOST;
		// Each constructor fills the same nine entries, mapping a minimum letter count category to
		// an analyzer name; getMinimalAnalyzerName reads them whenever a term has no fixed
		// analyzerName.
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_TWO_CHARS, "clean_no_char_2_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_ONE_CHARS, "cutsomeword");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_THREE_CHARS, "clean_no_char_3_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FOUR_CHARS, "clean_no_char_4_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FIVE_CHARS, "clean_no_char_5_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SIX_CHARS, "clean_no_char_6_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SEVEN_CHARS, "clean_no_char_7_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_EIGHT_CHARS, "clean_no_char_8_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_MORE_CHARS, "clean_no_char_9_10_ngram");
	}

	/**
	 * Takes the field from context.minimumSubIndexFieldName and then runs init(), which sets
	 * inited; from then on setMatchFieldName and setAnalyzerName return without change.
	 */
	public MininumStrMatcher(RequestContext context) {
		super();
        this.matchName = DEFAULT_MATCH_NAME;
		this.boost = DEFAULT_BOOST;
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_TWO_CHARS, "clean_no_char_2_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_ONE_CHARS, "cutsomeword");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_THREE_CHARS, "clean_no_char_3_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FOUR_CHARS, "clean_no_char_4_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FIVE_CHARS, "clean_no_char_5_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SIX_CHARS, "clean_no_char_6_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SEVEN_CHARS, "clean_no_char_7_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_EIGHT_CHARS, "clean_no_char_8_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_MORE_CHARS, "clean_no_char_9_10_ngram");
		// Only a starting value: assembly() recomputes q from the context with punctuation
		// removed.
		q = context.getQ().trim();
		this.context = context;
		matchFieldName = context.minimumSubIndexFieldName;
		init();
	}

	/**
	 * 
	 * @param context
	 * @param matchName
	 * @param matchFieldName
	 */
	public MininumStrMatcher(RequestContext context, String matchName, String matchFieldName) {
		super();
        this.matchName = DEFAULT_MATCH_NAME;
		this.boost = DEFAULT_BOOST;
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
		this.matchFieldName = matchFieldName;
		// The default name set above is overwritten here, before init(), so the name/field pair
		// registered in the context uses the caller's name.
		this.matchName = matchName;
		init();
	}

	/**
	 * A non-empty analyzerName here makes every term builder use it instead of choosing an
	 * analyzer by fragment length.
	 */
	public MininumStrMatcher(String analyzerName, RequestContext context) {
		super();
        this.matchName = DEFAULT_MATCH_NAME;
		this.boost = DEFAULT_BOOST;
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
		this.analyzerName = analyzerName;
		matchFieldName = context.minimumSubIndexFieldName;
		this.context = context;
		init();
	}

	/**
	 * Fixes both the analyzer and the field; init() runs last because it registers matchName with
	 * the field set just above.
	 */
	public MininumStrMatcher(String analyzerName, String matchFieldName, RequestContext context) {
		super();
        this.matchName = DEFAULT_MATCH_NAME;
		this.boost = DEFAULT_BOOST;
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
		this.analyzerName = analyzerName;
		this.matchFieldName = matchFieldName;
		this.context = context;
		init();
	}
	
	/**
	 * 取检索串的前面wantedOength个字母组成检索词串
	 * @param item
	 * @param wantedOength
	 */
	private static String getPrefix(String item, int wantedOength) {
		// Returns the first wantedOength letters, or the whole item when it is not longer; ("cat",
		// 2) gives "ca" and ("at", 2) gives "at".
		if (item.length() <= wantedOength) {
			return item;
		} else {
			return item.substring(0, wantedOength);
		}
	}

	/**
	 * 取检索串的后面wantedLength个字母组成检索词串
	 * @param item
	 * @param wantedLength
	 */
	private static String getSuffix(String item, int wantedLength) {
		// Returns the last wantedLength letters, or the whole item when it is not longer;
		// ("happy", 2) gives "py".
		if (item.length() <= wantedLength) {
			return item;
		} else {
			return item.substring(item.length() - wantedLength, item.length());
		}
	}

	/**
	 * 根据指定的比例取检索串相应比例字数的前缀
	 * @param item
	 * @param rate
	 */
	private static String getPrefix(String item, float rate) {
		// The count is item.length() * rate rounded half up, so rate has to lie between 0 and 1
		// for substring to stay in range. Example: "empire" at 0.65 gives 3.9, rounded to 4, so
		// the result is "empi".
		int wantedCharsLen = Math.round(item.length() * rate);
		return item.substring(0, wantedCharsLen);
	}

	/**
	 * Resets the tuning values, registers the current matchName with matchFieldName in the context
	 * and sets inited. prepareByConfig calls it again after changing matchName, so the context
	 * also gets the configured pair; context must already be set.
	 */
	private void init() {
        this.mininumStrLengthRate = DEFAULT_MININUM_STR_LENGTH_RATE;
        this.prefixRate = DEFAULT_PREFIX_LENGTH_RATE;
		this.prefixLength = DEFAULT_PREFIX_LENGTH;
        this.sufLength = DEFAULT_SUF_LENGTH;
        this.context.saveMatcheNameandMatcheFieldNamePair(matchName, matchFieldName);
		inited = true;
    }
	
	/**
	 * Once inited is true, for example after a context constructor, this returns without change,
	 * so a field from prepareByConfig only takes effect if init() has not yet run.
	 */
	public void setMatchFieldName(String matchFieldName) {
		if (inited) {
			return;
		} else {
			this.matchFieldName = matchFieldName;
		}
	}

	/**
	 * Same guard as setMatchFieldName: ignored once init() has run.
	 */
	void setAnalyzerName(String analyzerName) {
		if (inited) {
			return;
		} else {
			this.analyzerName = analyzerName;
		}
	}

	@Override
	public MATCHER_TYPE getMatcherType() {
		return MATCHER_TYPE.MININUM_STR;
	}
	
	@Override
	public MininumStrMatcher assembly() {
		// Must run before buildBase. Only mainTermList is cleared; terms already in yearTermList
		// stay. q is rebuilt with hyphens turned into spaces, so "happily-childhood" counts as two
		// words; one-, two- and three-word queries get their own assembly, and every other kind,
		// including NONE, goes to the many-word path.
		mainTermList.clear();
		q = StringUtils.delPunctWithNoSpace(context.getQ().replace("-", " ")).trim();
		QUERY_TERM_TYPE termType = queryTermType();
		switch (termType) {
		case ONE_WORD:
			assembly4CaseOneWord();
			break;
		case TWO_WORD:
			assembly4CaseTwoWord();
			break;
		case EXTRA_THREE_WORD:
			assembly4CaseThreeWord();
			break;
		default:
			assembly4CaseMoreWord();
			break;
		}
		return this;
	}

	@Override
	public QueryBuilder buildBase() {
		// Returns null when assembly left both term sets empty. Otherwise each main term becomes a
		// named match clause, the year terms form one more named clause when the year flag is on,
		// and the outer bool needs at least one of them.
		if (CollectionUtils.isEmpty(mainTermList) && CollectionUtils.isEmpty(yearTermList)) {
			return null;
		}
		// Fresh counter here, so clause names restart at check_minimumStr_0 for every build.
		matchsentenceCount = new AtomicInteger(0);
		List<MatchQueryBuilder> queryList = new ArrayList<>();
		List<MatchQueryBuilder> queryList4Years = new ArrayList<>();
		List<QueryBuilder> yearFilterQueryBuilderList = new ArrayList<>();
		Set<String> yearSet = new HashSet<>();
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		MatchQueryBuilder query;
		String sentenceQueryName = "";
		for (Term term : mainTermList) {
            // One non-Latin fragment makes the whole matcher return null, dropping the other
            // fragments and any year clauses with it.
            if (!SearchUtils.isLatin(term.getTermStr())) {
                return null;
            }
			sentenceQueryName = getSentenceQueryName();
			// The fragment text goes through takeStrByPrefixLimit with
			// MATCHER_FUZZY_TERM_LETTER_LIMIT, and the clause name is recorded against the term's
			// field. Main-term boosts are not applied to these clauses; only year clauses below
			// use term.getBoost().
			query = QueryBuilders.matchQuery(term.getMatchedFieldName(), SearchUtils.takeStrByPrefixLimit(term.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT)).operator(term.getOperator()).queryName(sentenceQueryName);
			queryUsedFieldNameSet.add(term.getMatchedFieldName());
            saveSentenceMatchFieldName(sentenceQueryName, term.getMatchedFieldName());
			if (term.getOperator() != null) {
				query.operator(term.getOperator());
				// An explicit analyzer is applied only to non-AND terms, such as the OR term from
				// the one-word path; AND terms from the two-word paths search with the field's own
				// search analyzer even though makeTerm gave them one.
				if (term.getOperator().ordinal() != Operator.AND.ordinal() &&  !StringUtils.isEmpty(term.getAnalyzer())) {
					query.analyzer(term.getAnalyzer());
				}
			}
			queryList.add(query);
		}

		for (MatchQueryBuilder mainTermQuery : queryList) {
			boolQueryBuilder.should(mainTermQuery);
		}

		/**
		 * 如果有从检索串中提取出来的年份的话,对该年份进行检索
		 */
		if (matcherConfig.getYearFlag()) {
			// Collects the fields of all year clauses so the wrapping clause can be recorded
			// against each of them.
			Set<String> querySentenceMatchedFieldNameSet = new HashSet<>();
			for (Term term : yearTermList) {
				// These inner clauses carry the name last produced by the main loop; the wrapping
				// bool built below gets its own fresh name, and that is the name recorded for the
				// year fields.
				query = QueryBuilders.matchQuery(term.getMatchedFieldName(), 
						SearchUtils.takeStrByPrefixLimit(term.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT)).queryName(sentenceQueryName).boost(term.getBoost());
				queryUsedFieldNameSet.add(term.getMatchedFieldName());
				querySentenceMatchedFieldNameSet.add(term.getMatchedFieldName());
				if (!StringUtils.isEmpty(term.getAnalyzer())) {
					query.analyzer(term.getAnalyzer());
				}
				if (term.getOperator() != null) {
					query.operator(term.getOperator());
				}
				// Years from all year terms are merged into one set, so a year shared by several
				// terms yields a single filter.
				yearSet.addAll(term.getYearList());
				queryList4Years.add(query);
			}
			// Each distinct year becomes an exact term query on the configured year field.
			for (String year : yearSet) {
				TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery(matcherConfig.getYearFieldName(), year);
				yearFilterQueryBuilderList.add(termQueryBuilder);
			}
			if (queryList4Years.size() > 0) {
				// Keyword clauses are should clauses with minimum 1; the years go into the filter,
				// which restricts hits without adding to the score.
				BoolQueryBuilder finalYearsQueryBuilder = QueryBuilders.boolQuery();
				for (QueryBuilder q : queryList4Years) {
					finalYearsQueryBuilder.should(q);
				}
				finalYearsQueryBuilder.minimumShouldMatch(1);

				QueryBuilder finalYearsFilterQuery = null;
				if (yearFilterQueryBuilderList.size() > 0) {
					// One year is used as the filter directly; several are wrapped in a should
					// bool with minimum 1, so a document may match any of them. Example: terms
					// with years [2019] and [2019, 2020] give the set {2019, 2020} and a
					// two-clause filter.
					if (yearFilterQueryBuilderList.size() == 1) {
						finalYearsFilterQuery = yearFilterQueryBuilderList.get(0);
					} else {
						BoolQueryBuilder filtersQueryBuilder = QueryBuilders.boolQuery();
						for (QueryBuilder queryBuilder : yearFilterQueryBuilderList) {
							filtersQueryBuilder.should(queryBuilder);
						}
						filtersQueryBuilder.minimumShouldMatch(1);
						finalYearsFilterQuery = filtersQueryBuilder;
					}
					finalYearsQueryBuilder.filter(finalYearsFilterQuery);
				}
				sentenceQueryName = getSentenceQueryName();
				finalYearsQueryBuilder.queryName(sentenceQueryName);
                saveSentenceMatchFieldName(sentenceQueryName, new ArrayList<>(querySentenceMatchedFieldNameSet));
				boolQueryBuilder.should(finalYearsQueryBuilder);
			}
		}
		// The matcher's boost goes on the outer bool, on top of the per-term boosts inside the
		// year block.
		boolQueryBuilder.minimumShouldMatch(1);
		// Hands the clause-name-to-field map to the context, then stores under matchName the list
		// of all fields used.
		saveQuerySentenceMatchedFieldNameMapToContext();
		context.putQueryMatcherMatchedFieldNameMap(matchName, CollectionUtils.arrayToList(queryUsedFieldNameSet.toArray()));
		return boolQueryBuilder.boost(boost);
	}


	private List<Term> assemblyForOneWordImpl(String qStr) {
		// Builds a single OR term from the whole word, lowercased and stripped of punctuation. The
		// analyzer is picked from a minimum length of about three quarters of the word, or two
		// thirds from 8 letters on: "summer" (6) gives round(4.5) = 5 and "childhood" (9) gives
		// round(5.94) = 6.
		String q = SearchUtils.takeStrByPrefixLimit(StringUtils.delPunct(qStr.toLowerCase().trim()), MATCHER_FUZZY_TERM_LETTER_LIMIT);
		List<Term> workTermList = new ArrayList<>();
		int charMinLenth = Math.round((float) 0.75 * q.length());
		if (q.length() >= 8) {
			charMinLenth = Math.round((float) (0.66) * q.length());
		}
		Term term = new Term(q);
		term.setOperator(Operator.OR);
		workTermList.add(term);
		// Changes globalBoost only while it still equals DEFAULT_GLOBAL_BOOST, so a different
		// value set by prepareByConfig is kept.
		if (globalBoost == DEFAULT_GLOBAL_BOOST) {
			globalBoost = DEFAULT_BOOST;
		}
		/**
		 * 设置新添加的fieldName和分析器 
		 */
		String innerMatchFiedName = "";
		// An empty matchFieldName falls back to the context's minimumSubIndexFieldName; the same
		// fallback appears in every term builder.
		if (StringUtils.isEmpty(matchFieldName)) {
			innerMatchFiedName = context.minimumSubIndexFieldName;
		} else {
			innerMatchFiedName = matchFieldName;
		}
		term.setMatchedFieldName(innerMatchFiedName);
		if (StringUtils.isEmpty(analyzerName)) {
			term.setAnalyzer(getMinimalAnalyzerName(charMinLenth));
		} else {
			term.setAnalyzer(analyzerName);
		}
		return workTermList;
	}
	
	/**
	 * 组装两个单词的情况，
	 * 如 happily-childhood 这种检索串会被拆分成 happily childhood 两个单词后再组装
	 */
	private List<Term> assemblyForTwoWordImpl(String workQ) {
        // Works on a lowercased copy with hyphens as spaces; the split uses runs of whitespace or
        // Unicode space separators. At least two words must come out, since indexes 0 and 1 are
        // read, and any further words are ignored.
        workQ = workQ.toLowerCase();
        workQ = workQ.replaceAll("-", " ").trim();
        String[] newQs = workQ.split("([\\s\\p{Zs}])+");
        newQs[0] = SearchUtils.takeStrByPrefixLimit(StringUtils.delPunct(newQs[0]), MATCHER_FUZZY_TERM_LETTER_LIMIT);
        newQs[1] = SearchUtils.takeStrByPrefixLimit(StringUtils.delPunct(newQs[1]), MATCHER_FUZZY_TERM_LETTER_LIMIT);

        // Result order: the main middle fragment first, then the head/tail combinations, all set
        // to AND.
        List<Term> workTermList = new ArrayList<>();
        List<Term> workTermList4ParseMain = parseMainStrForTwoWords(newQs);
        for (Term term : workTermList4ParseMain) {
            term.setOperator(Operator.AND);
        }
        workTermList.addAll(workTermList4ParseMain);

        List<Term> workTermList4ParseLeader = parseLeaderTailerStr4TwoWord(newQs);
        for (Term term : workTermList4ParseLeader) {
            term.setOperator(Operator.AND);
        }
        workTermList.addAll(workTermList4ParseLeader);
        return workTermList;
    }



    /**
     * Builds a CompareableTerm with the given boost. Without a fixed analyzer the letter count
     * picks the n-gram analyzer: under 4 letters uses 4, 4 or 5 letters use their own length, and
     * 6 or more use length minus 2, so "ilempire" (8) gets 6.
     */
    private Term makeTerm(String str, float boost) {
        Term term = new CompareableTerm(str);
        if (StringUtils.isEmpty(matchFieldName)) {
            term.setMatchedFieldName(context.minimumSubIndexFieldName);
        } else {
            term.setMatchedFieldName(matchFieldName);
        }

        if (StringUtils.isEmpty(analyzerName)) {
            int len = str.trim().length();
            //这个4是配置文本中clean_no_char_4_10_ngram,如果修改配置文本,请具体这个地方
            int analyzerLen = 4;
            if (len >= 6) {
                analyzerLen = len - 2;
            } else if (len >= 4) {
                analyzerLen = len;
            }
            term.setAnalyzer(getMinimalAnalyzerName(analyzerLen));
        } else {
            term.setAnalyzer(analyzerName);
        }
        term.setBoost(boost);
        return term;
    }

    /**
     * 该函数用来组装两个单词的头尾字串
     * @param newQs
     */
    private List<Term> parseLeaderTailerStr4TwoWord(String[] newQs) {
        // Pairs one whole word with a short head or tail slice of the other, in both orders, with
        // boosts between 0.2 and 1.0. Worked case "evil" and "empire": both under 7 letters and 10
        // together, the second longer, so it yields "ilempire" (1.0) and "empireev" (0.8); the gap
        // 2/4 = 0.5 is not under 0.33 but at most 0.5, adding "ireevil" and "evilemp" (0.8).
        List<Term> workTermList = new ArrayList<>();
        String minimalQ = "";
        String tempQ = newQs[0] + newQs[1];

        // First split: both words under 7 letters or not; within the first case the combined
        // length (10 or more, 8 or 9, at most 7) decides the slice sizes.
        if (newQs[0].length() < 7 && newQs[1].length() < 7) {
            /**
             * 以下是两个单词都短于7个字母的情况
             */
            if (tempQ.length() >= 10) {
                // With both words under 7 letters and 10 or more together, each word has at least
                // 4 letters, so the fixed 2- and 3-letter slices below stay in range.
                if (newQs[0].length() >= newQs[1].length()) {
                    minimalQ = newQs[0] + newQs[1].substring(0, 2);
                    workTermList.add(makeTerm(minimalQ, 1.0f));

                    minimalQ = newQs[1].substring(newQs[1].length() - 2) + newQs[0];
                    workTermList.add(makeTerm(minimalQ, 0.5f));

                    // Relative length gap, longer minus shorter over shorter: under 0.33 adds
                    // 2-letter crossings, up to 0.5 adds 3-letter ones, larger gaps add nothing
                    // more. Equal-length words give 0 and take the first case.
                    if ((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length() < 0.33) {
                        minimalQ = newQs[1] + newQs[0].substring(0, 2);
                        workTermList.add(makeTerm(minimalQ, 0.5f));

                        minimalQ = newQs[0].substring(newQs[0].length() - 2) + newQs[1];
                        workTermList.add(makeTerm(minimalQ, 0.5f));
                    } else if ((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length() <= 0.5) {
                        minimalQ = newQs[1] + newQs[0].substring(0, 3);
                        workTermList.add(makeTerm(minimalQ, 0.5f));

                        minimalQ = newQs[0].substring(newQs[0].length() - 3) + newQs[1];
                        workTermList.add(makeTerm(minimalQ, 0.5f));
                    }

                } else {
                    // Always true here, since this is the branch where the second word is longer.
                    if (newQs[1].length() > newQs[0].length()) {

                        minimalQ = newQs[0].substring(newQs[0].length() - 2) + newQs[1];
                        workTermList.add(makeTerm(minimalQ, 1.0f));

                        minimalQ = newQs[1] + newQs[0].substring(0, 2);
                        workTermList.add(makeTerm(minimalQ, 0.8f));

                        if ((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length() < 0.33) {
                            minimalQ = newQs[1].substring(newQs[1].length() - 2) + newQs[0];
                            workTermList.add(makeTerm(minimalQ, 0.8f));

                            minimalQ = newQs[0] + newQs[1].substring(0, 2);
                            workTermList.add(makeTerm(minimalQ, 0.8f));
                        } else if ((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length() <= 0.5) {
                            minimalQ = newQs[1].substring(newQs[1].length() - 3) + newQs[0];
                            workTermList.add(makeTerm(minimalQ, 0.8f));

                            minimalQ = newQs[0] + newQs[1].substring(0, 3);
                            workTermList.add(makeTerm(minimalQ, 0.8f));
                        }

                    }
                }
            } else if (tempQ.length() < 10 && tempQ.length() > 7) {
                if (newQs[0].length() >= newQs[1].length()) {
                    minimalQ = newQs[0] + newQs[1].substring(0, 1);
                    workTermList.add(makeTerm(minimalQ, 1.0f));

                    minimalQ = newQs[1].substring(newQs[1].length() - 1) + newQs[0];
                    workTermList.add(makeTerm(minimalQ, 0.8f));

                    if ((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length() < 0.33) {
                        minimalQ = newQs[1] + newQs[0].substring(0, 2);
                        workTermList.add(makeTerm(minimalQ, 0.5f));

                        minimalQ = newQs[0].substring(newQs[0].length() - 2) + newQs[1];
                        workTermList.add(makeTerm(minimalQ, 0.5f));
                    }

                } else {
                    if (newQs[1].length() > newQs[0].length()) {

                        minimalQ = newQs[0].substring(newQs[0].length() - 1) + newQs[1];
                        workTermList.add(makeTerm(minimalQ, 0.8f));

                        minimalQ = newQs[1] + newQs[0].substring(0, 2);
                        workTermList.add(makeTerm(minimalQ, 1.0f));

                        if ((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length() < 0.33) {
                            minimalQ = newQs[1].substring(newQs[1].length() - 2) + newQs[0];
                            workTermList.add(makeTerm(minimalQ, 0.8f));

                            minimalQ = newQs[0] + newQs[1].substring(0, 2);
                            workTermList.add(makeTerm(minimalQ, 0.8f));
                        }

                    }
                }
            } else {
                // At most 7 letters in total: every slice is capped with Math.min so very short
                // words do not overrun, and the extra pair gets only 0.2.
                if (newQs[0].length() >= newQs[1].length()) {
                    minimalQ = newQs[0] + newQs[1].substring(0, Math.min(newQs[1].length(), 2));
                    workTermList.add(makeTerm(minimalQ, 1.0f));

                    minimalQ = newQs[1].substring(newQs[1].length() - Math.min(newQs[1].length(), 2)) + newQs[0];
                    workTermList.add(makeTerm(minimalQ, 0.8f));

                    if ((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length() <= 0.5) {
                        minimalQ = newQs[1] + newQs[0].substring(0, Math.min(newQs[0].length(), 2));
                        workTermList.add(makeTerm(minimalQ, 0.2f));

                        minimalQ = newQs[0].substring(newQs[0].length() - Math.min(newQs[0].length(), 2)) + newQs[1];
                        workTermList.add(makeTerm(minimalQ, 0.2f));
                    }

                } else {
                    if (newQs[1].length() > newQs[0].length()) {

                        minimalQ = newQs[0].substring(newQs[0].length() - Math.min(newQs[0].length(), 2)) + newQs[1];
                        workTermList.add(makeTerm(minimalQ, 0.8f));

                        minimalQ = newQs[1] + newQs[0].substring(0, Math.min(newQs[0].length(), 2));
                        workTermList.add(makeTerm(minimalQ, 1.0f));

                        if ((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length() <= 0.5) {
                            minimalQ = newQs[1].substring(newQs[1].length() - Math.min(newQs[1].length(), 2)) + newQs[0];
                            workTermList.add(makeTerm(minimalQ, 0.2f));

                            minimalQ = newQs[0] + newQs[1].substring(0, Math.min(newQs[1].length(), 2));
                            workTermList.add(makeTerm(minimalQ, 0.2f));
                        }

                    }
                }
            }
        } else {
            /**
             * 以下是至少有一个单词不短于7个字母的情况
             */
            if (newQs[0].length() >= newQs[1].length()) {
                // The first word is at least as long and has 7 or more letters: it is kept whole
                // with 2 or 1 leading letters of the second appended, or 2 or 1 trailing letters
                // prepended.
                minimalQ = newQs[0] + newQs[1].substring(0, Math.min(2, newQs[1].length()));
                workTermList.add(makeTerm(minimalQ, 1.0f));

                // The 1-letter slices here and below need a non-empty shorter word.
                minimalQ = newQs[0] + newQs[1].substring(0, 1);
                workTermList.add(makeTerm(minimalQ, 1.0f));

                minimalQ = newQs[1].substring(newQs[1].length() - Math.min(2, newQs[1].length())) + newQs[0];
                workTermList.add(makeTerm(minimalQ, 0.5f));

                minimalQ = newQs[1].substring(newQs[1].length() - 1) + newQs[0];
                workTermList.add(makeTerm(minimalQ, 0.5f));

                if ((newQs[0].length() - newQs[1].length()) * 1.0f / newQs[1].length() < 0.45) {
                    minimalQ = newQs[1] + newQs[0].substring(0, Math.round((float) 0.50 * newQs[0].length()));
                    workTermList.add(makeTerm(minimalQ, 1.0f));

                    minimalQ = newQs[0].substring(newQs[0].length() - Math.round((float) 0.45 * newQs[0].length())) + newQs[1];
                    workTermList.add(makeTerm(minimalQ, 0.5f));
                }

            } else {
                // Second word longer and at least 7 letters: mirror image of the branch above,
                // with the higher boosts on the tail-of-first plus second order.
                if (newQs[1].length() > newQs[0].length()) {

                    minimalQ = newQs[0].substring(newQs[0].length() - Math.min(2, newQs[0].length())) + newQs[1];
                    workTermList.add(makeTerm(minimalQ, 1.0f));

                    minimalQ = newQs[0].substring(newQs[0].length() - 1) + newQs[1];
                    workTermList.add(makeTerm(minimalQ, 1.0f));

                    minimalQ = newQs[1] + newQs[0].substring(0, 1);
                    workTermList.add(makeTerm(minimalQ, 0.5f));

                    minimalQ = newQs[1] + newQs[0].substring(0, Math.min(2, newQs[0].length()));
                    workTermList.add(makeTerm(minimalQ, 0.5f));

                    // Gap under 0.45 adds crossings of about half the longer word. Example
                    // "happily" (7) and "childhood" (9), gap 2/7 ≈ 0.29: the last round(4.5) = 5
                    // letters give "dhood" + "happily", and the first round(4.05) = 4 give
                    // "happily" + "chil".
                    if ((newQs[1].length() - newQs[0].length()) * 1.0f / newQs[0].length() < 0.45) {
                        minimalQ = newQs[1].substring(newQs[1].length() - Math.round((float) 0.50 * newQs[1].length())) + newQs[0];
                        workTermList.add(makeTerm(minimalQ, 0.5f));

                        minimalQ = newQs[0] + newQs[1].substring(0, Math.round((float) 0.45 * newQs[1].length()));
                        workTermList.add(makeTerm(minimalQ, 0.5f));
                    }

                }
            }
        }
        return workTermList;
    }

    /**
     * 根据指定的比例取检索串相应比例字数的后缀
     * @param item
     * @param rate
     */
    private String getSuffix(String item, float rate) {
        // Counterpart of getPrefix(String, float): keeps the last round(length * rate) letters, so
        // "evil" at 0.75 gives "vil" and "happy" at 0.5 gives round(2.5) = 3 letters, "ppy".
        int wantedCharsLen = Math.round(item.length() * rate);
        return item.substring(item.length() - wantedCharsLen);
    }

    @Override
	public QUERY_TERM_TYPE queryTermType() {
        // Word count of getQ() after hyphens become spaces and the ends are trimmed; an empty
        // string gives NONE before splitting, and four or more words give MORE_WORD.
        String q = getQ();
        if (q.isEmpty()) {
            return QUERY_TERM_TYPE.NONE;
        }
        q = q.replace("-", " ").trim();
        String[] newQs = q.split("([\\s\\p{Zs}])+");
        if (newQs.length == 1) {
            return QUERY_TERM_TYPE.ONE_WORD;
        } else if (newQs.length == 2) {
            return QUERY_TERM_TYPE.TWO_WORD;
        } else if (newQs.length == 3) {
            return QUERY_TERM_TYPE.EXTRA_THREE_WORD;
        } else if (newQs.length > 3) {
            return QUERY_TERM_TYPE.MORE_WORD;
        }
        return QUERY_TERM_TYPE.NONE;
    }
    
	
	/**
     * 组装三个单词的情况:
     * 取首词后缀、中间词和尾词前缀组成短串，
     * 再分别以前两个单词和后两个单词为主干组装短串
     */
    private List<Term> assemblyForThreeWordImpl(String qStr) {
        // Needs at least three words, since newQs[2] is read. First fragment: about 65% of all
        // letters, taken as the tail of the first word, every middle word whole and the head of
        // the last word, each end at least DEFAULT_PREFIX_LENGTH letters. Then one fragment built
        // on the first two words and one on the last two, plus two more when the loose-rule string
        // differs in length.
        List<Term> workTermList = new ArrayList<>();
        String q = qStr.toLowerCase();
        q = q.replace("-", " ").trim();
        String[] newQs = q.split("([\\s\\p{Zs}])+");

        for (int i = 0; i < newQs.length; i++) {
            newQs[i] = SearchUtils.takeStrByPrefixLimit(StringUtils.delPunct(newQs[i]), MATCHER_FUZZY_TERM_LETTER_LIMIT);
        }
        int charsCount = 0;
        for (String str : newQs) {
            charsCount += str.length();
        }
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 1; i < newQs.length - 1; i++) {
            sBuilder.append(newQs[i]);
        }
        int midCharsCount = sBuilder.length();
        // Worked case "happy little cat": 14 letters, middle 6, wanted round(9.1) = 9; the first
        // word's share is round(3 * 5 / 8) = round(1.875) = 2, and the tail gets 9 - 6 - 2 = 1,
        // raised to 2, giving "py" + "little" + "ca".
        float wantedCharsCount = Math.round(charsCount * 0.65f);
        int firstCharsLen = Math.round(
                (wantedCharsCount - midCharsCount) * newQs[0].length() / (float)(charsCount - midCharsCount));
        int tailCharsLen = (int) wantedCharsCount - midCharsCount - firstCharsLen;

        String firstChars = getSuffix(StringUtils.delPunct(newQs[0]), Math.max(DEFAULT_PREFIX_LENGTH, firstCharsLen));
        String tailChars = getPrefix(StringUtils.delPunct(newQs[newQs.length - 1]), Math.max(DEFAULT_PREFIX_LENGTH, tailCharsLen));
        String midChars = sBuilder.toString();
        String minimalQ = firstChars + midChars + tailChars;
        Term workTerm = createWorkTerm(minimalQ);
        workTermList.add(workTerm);

        //按宽松规则处理检索串，若结果与原串不同，则按处理后的单词另行组装
		String newNorms = SearchUtils.tryToMissWordByLooseRule(q).trim();
        // A loose-rule result whose length differs from q switches on two extra terms built from
        // its first and second words, so it must hold at least two words.
        boolean hasInvalidWord = false;
        String [] newNormList = null;
        if (!StringUtils.isEmpty(newNorms) && newNorms.length() != q.length()) {
            newNormList = newNorms.split("([\\s\\p{Zs}])+");
            hasInvalidWord = true;
        }

        if (hasInvalidWord) {
            // Extends the first loose-rule word toward 70% of all letters with the head of the
            // second word; if nothing was added, the second word's first letter is appended. In
            // this method only this term is set to AND.
            minimalQ = finalMinimalQStr(newNormList[0], Math.round(charsCount * 0.70f), newNormList, 1, true);
            if (minimalQ.length() == newNormList[0].length()) {
                minimalQ += newNormList[1].substring(0, 1);
            }
            workTerm = createWorkTerm(minimalQ);
            workTerm.setOperator(Operator.AND);
            workTermList.add(workTerm);
        }
        //以下取一个相同的比例来组装不同的组装成分
        minimalQ = finalMinimalQStr(newQs[0] + newQs[1], Math.round(wantedCharsCount), newQs, 2, true);
        if (minimalQ.length() <= newQs[0].length() + newQs[1].length()) {
            minimalQ = newQs[0] + newQs[1] + newQs[2].substring(0, 1);
        }
        workTerm = createWorkTerm(minimalQ);
        workTermList.add(workTerm);

        // Mirror of the AND term above: the second loose-rule word is extended with the tail of
        // the first, or given the first word's last letter if nothing was added.
        if (hasInvalidWord) {
            minimalQ = finalMinimalQStr(newNormList[1], Math.round(charsCount * 0.70f), newNormList, 0, false);
            if (minimalQ.length() == newNormList[1].length()) {
                minimalQ = newNormList[0].substring(newNormList[0].length() - 1) + minimalQ;
            }
            workTerm = createWorkTerm(minimalQ);
            workTermList.add(workTerm);
        }

        // Back pair: "littlecat" is already 9 letters, so nothing changes, and since it is not
        // longer than the pair the first word's last letter is put in front, "ylittlecat".
        minimalQ = finalMinimalQStr(newQs[1] + newQs[2], Math.round(wantedCharsCount), newQs, 0, false);
        if (minimalQ.length() <= newQs[1].length() + newQs[2].length()) {
            minimalQ = newQs[0].substring(newQs[0].length() - 1) + newQs[1] + newQs[2];
        }
        workTerm = createWorkTerm(minimalQ);
        workTermList.add(workTerm);
        // Sets 1.5 only while globalBoost still holds the default, which also keeps the later 1.8
        // in assembly4CaseThreeWord from applying.
        if (globalBoost == DEFAULT_GLOBAL_BOOST) {
            globalBoost = 1.5f;
        }
        return workTermList;
    }


    /**
     * Grows or cuts mainStr to wantedCharsCount. Too long: the end is cut off. Too short: letters
     * from the head of newQs[appendWordIndex] are appended, or from its tail put in front, never
     * more than that word has, so the result can stay short. Example: "littlecat", target 11,
     * "happy" in front gives "pylittlecat".
     */
    private String finalMinimalQStr(String mainStr, int wantedCharsCount, String[] newQs, int appendWordIndex, boolean appendTotail) {
        int appendCharsLen = wantedCharsCount - mainStr.length();
        if (appendCharsLen < 0) {
            mainStr = mainStr.substring(0, mainStr.length() + appendCharsLen);
        } else if (appendCharsLen > 0) {
            if (appendTotail) {
                mainStr = mainStr + newQs[appendWordIndex].substring(0, Math.min(appendCharsLen, newQs[appendWordIndex].length()));
            } else {
                mainStr = newQs[appendWordIndex].substring(Math.max(0, newQs[appendWordIndex].length() - appendCharsLen)) + mainStr;
            }
        }
        return mainStr;
    }

    /**
     * Unlike makeTerm, sets no boost or operator, and without a fixed analyzerName falls back to
     * context.wordAnalyzerName instead of a length-picked n-gram analyzer.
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
	 * 把 evil empire 这种两个单词的检索串组装成主干短串:
	 * 按两个单词各自的长度，取第一个单词的后缀和第二个单词的前缀拼接
	 * @param newQs 仅由两个单词组成的字串数组对象
	 */
    private List<Term> parseMainStrForTwoWords(String[] newQs) {
        // Returns at most one term, boosted 1.0, joining a tail slice of the first word with a
        // head slice of the second; rates come from a table keyed on the second word's length band
        // (9+, 7–8, 5–6, up to 4), then the first word's. Example "evil" and "empire": band 5–6
        // with a 4-letter first word gives suffix 0.75 ("vil") and prefix 0.65 ("empi"), so
        // "vilempi".
        List<Term> workTermList = new ArrayList<>();
        String minimalQ = "";
        String firstItem = "", secondItem = "";
        // The table needs both words longer than 2 letters; otherwise the short-word rules in the
        // else branch apply.
        if (newQs[0].length() > 2 && newQs[1].length() > 2) {
            if (newQs[1].length() >= 9) {
                if (newQs[0].length() <= 6 && newQs[0].length() > 4) {
                    firstItem = newQs[0].substring(newQs[0].length() - Math.min(2, newQs[0].length()));
                    secondItem = getPrefix(newQs[1], (float) (0.65));
                } else if (newQs[0].length() > 6 && newQs[0].length() < 9) {
                    firstItem = getSuffix(newQs[0], (float)0.50);
                    secondItem = getPrefix(newQs[1], (float) (0.9));
                } else if (newQs[0].length() >= 9) {
                    firstItem = getSuffix(newQs[0], (float)0.65);
                    secondItem = getPrefix(newQs[1], (float) (0.65));
                } else {
                    firstItem = getSuffix(newQs[0], (float)(0.33));
                    secondItem = newQs[1];
                }
            } else if (newQs[1].length() > 6 && newQs[1].length() < 9) {
                if (newQs[0].length() <= 6 && newQs[0].length() > 4) {
                    firstItem = getSuffix(newQs[0], (float)0.45);
                    secondItem = getPrefix(newQs[1], (float) 0.7);
                } else if (newQs[0].length() > 6 && newQs[0].length() < 9) {
                    firstItem = getSuffix(newQs[0], (float)0.65);
                    secondItem = getPrefix(newQs[1], (float) 0.65);
                } else if (newQs[0].length() >= 9) {
                    firstItem = getSuffix(newQs[0], (float)0.90);
                    secondItem = getPrefix(newQs[1], (float) 0.55);
                } else if (newQs[0].length() == 4) {
                    firstItem = getSuffix(newQs[0], 0.5f);
                    secondItem = getPrefix(newQs[1], (float) 0.6);
                } else {
                    firstItem = newQs[0];
                    secondItem = getPrefix(newQs[1], (float) 0.6);
                }
            } else if (newQs[1].length() > 4 && newQs[1].length() <= 6) {
                if (newQs[0].length() <= 6 && newQs[0].length() > 4) {
                    firstItem = getSuffix(newQs[0], (float)0.65);
                    secondItem = getPrefix(newQs[1], (float) 0.65);
                } else if (newQs[0].length() > 6 && newQs[0].length() < 9) {
                    firstItem = getSuffix(newQs[0], (float)0.70);
                    secondItem = getPrefix(newQs[1], (float)0.45);
                } else if (newQs[0].length() >= 9) {
                    firstItem = getSuffix(newQs[0], (float)0.65);
                    secondItem = newQs[1].substring(0, Math.min(2, newQs[1].length()));
                } else {
                    firstItem = getSuffix(newQs[0], (float)0.75);
                    secondItem = getPrefix(newQs[1], (float) 0.65);
                }
            } else if (newQs[1].length() <= 4) {
                if (newQs[0].length() <= 6 && newQs[0].length() > 4) {
                    firstItem = getSuffix(newQs[0], (float)0.65);
                    secondItem = getPrefix(newQs[1], (float) 0.65);
                } else if (newQs[0].length() > 6 && newQs[0].length() < 9) {
                    firstItem = getSuffix(newQs[0], (float)0.60);
                    secondItem = getPrefix(newQs[1], (float) 0.5);
                } else if (newQs[0].length() >= 9) {
                    firstItem = newQs[0];
                    secondItem = getPrefix(newQs[1], (float)0.33);
                } else {
                    // Both words 3 or 4 letters: a shorter first word gives up its front half, so
                    // "cat" and "tree" give "t" + "tree"; otherwise the first word stays whole and
                    // the second keeps half the first word's length, so "tree" and "cat" give
                    // "tree" + "ca".
                    if (newQs[0].length() < newQs[1].length()) {
                        firstItem = newQs[0].substring(Math.round(newQs[0].length() / (float)2));
                        secondItem = newQs[1];
                    } else {
                        firstItem = newQs[0];
                        secondItem = newQs[1].substring(0, Math.round(newQs[0].length() / (float)2));
                    }
                }
                // Falls back to the whole second word when its slice comes out empty.
                if (StringUtils.isEmpty(secondItem)) {
                    secondItem = newQs[1];
                }
            }
            minimalQ = firstItem + secondItem;
        } else {
            // First word of 1 or 2 letters: with a 3–5 letter second word only the first word's
            // last letter is kept, so "at" and "home" give "thome"; a longer second word is used
            // alone; a second word of 1 or 2 letters is joined to the first whole.
            if (newQs[0].length() <= 2) {
                if (newQs[1].length() <= 5 && newQs[1].length() > 2) {
                    // A first word with no letters makes the start index negative; the exception
                    // is logged with that word and q, then rethrown unchanged.
                    try {
						minimalQ = newQs[0].substring(Math.min(1, newQs[0].length() - 1)) + newQs[1];
					} catch (Exception e) {
						logger.error("error :newQs[0]: {} q: {}", newQs[0], q);
						throw e;
					}
                } else if (newQs[1].length() > 5) {
                    minimalQ = newQs[1];
                } else {
                    minimalQ = newQs[0] + newQs[1];
                }
            } else if (newQs[0].length() > 2 && newQs[0].length() <= 6) {
                minimalQ = newQs[0] + newQs[1].substring(0, 1);
            } else {
                minimalQ = newQs[0];
            }
        }

        if (!StringUtils.isEmpty(minimalQ)) {
            workTermList.add(makeTerm(minimalQ, 1.0f));
        }
        return workTermList;
    }

    /**
     * Maps a minimum letter count to an analyzer name from analyzerNameMap: 1 to 8 pick their own
     * category, while 9 and every other value, including 0 and negatives, fall to the MORE
     * category.
     */
    private String getMinimalAnalyzerName(int minCharLen) {
        String innerAnalyzerName;
        switch (minCharLen) {
            case 1:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_ONE_CHARS);
                break;
            case 2:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_TWO_CHARS);
                break;
            case 3:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_THREE_CHARS);
                break;
            case 4:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FOUR_CHARS);
                break;
            case 5:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_FIVE_CHARS);
                break;
            case 6:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SIX_CHARS);
                break;
            case 7:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_SEVEN_CHARS);
                break;
            case 8:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_EIGHT_CHARS);
                break;
            case 9:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_MORE_CHARS);
                break;
            default:
                innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ALL_LETTER_MORE_CHARS);
                break;
        }
        return innerAnalyzerName;
	}

	/**
	 * 根据构建的配置信息设置匹配字段、分析器及BOOST相关信息
	 */
	@Override
	public void prepareByConfig(MatcherConfig config) {
		// Copies field, analyzer, name and both boosts from the config, lets the parent apply it,
		// then re-runs init() so the context gets the final name/field pair. The field and
		// analyzer only change if init() has not already run, and globalBoost set here is what the
		// later still-default checks compare against.
		matcherConfig = config;
		MatcherParams matcherParams = matcherConfig.getMatcherParams();
		if (!StringUtils.isEmpty(matcherParams.getMatchFieldName())) {
			setMatchFieldName(matcherParams.getMatchFieldName());
		} else {
			setMatchFieldName(context.minimumSubIndexFieldName);
		}
		if (!StringUtils.isEmpty(matcherParams.getAnalyzerName())) {
			setAnalyzerName(matcherParams.getAnalyzerName());
		}
		if (!StringUtils.isEmpty(matcherConfig.getIdName())) {
			matchName = matcherConfig.getIdName();
		}
		boost = matcherConfig.getMatcherParams().getBoost();
		globalBoost = matcherConfig.getMatcherParams().getGlobalBoost();
		super.prepareByConfig(matcherConfig);
		init();
	}

	/**
	 * 对年份进行组装
	 * @param strQ
	 */
	private List<Term> assembly4Year(String strQ) {
		// Splits the query with SearchUtils.splitByYear and only goes on when the map has both
		// "keywords" and "years"; just the first keywords entry is used. Keywords of one or two
		// words get year terms; any other count, or a failed split, gives an empty list, which
		// makes the caller fall back to the plain assembly.
		List<Term> workTermList = new ArrayList<>(); 
		Map<String,List<String>> yearSplitMap = SearchUtils.splitByYear(strQ);
		if (CollectionUtils.isEmpty(yearSplitMap) || CollectionUtils.isEmpty(yearSplitMap.get("keywords")) || CollectionUtils.isEmpty(yearSplitMap.get("years"))) {
			return workTermList;
		}
		String keywords = yearSplitMap.get("keywords").get(0);
		/**
		 * 只处理一个或两个关键词的情况
		 */
		String [] splitKeywords = keywords.split("([\\s\\p{Zs}])+");
		List<Term> workTermList4Year = null;
		if (splitKeywords.length == 2) {
			workTermList4Year = assemblyForTwoWordImpl4Year(keywords, yearSplitMap.get("years"));
		} else if(splitKeywords.length == 1) {
			workTermList4Year = assemblyForOneWordImpl4Year(keywords, yearSplitMap.get("years"));
		}
		if (!CollectionUtils.isEmpty(workTermList4Year)) {
			workTermList.addAll(workTermList4Year);
		}
		return workTermList;
	}
	
	/**
	 * 组装只有一个单词的情况
	 */
	private void assembly4CaseOneWord() {
		// With the year flag on and year terms found, these replace the plain one-word term;
		// otherwise the plain term is built from q.
		boolean isOk = false;
		if (matcherConfig.getYearFlag()) {
			List<Term> workTermList4Year = assembly4Year(q);
			if (!CollectionUtils.isEmpty(workTermList4Year)) {
				yearTermList.addAll(workTermList4Year);
				isOk = true;
			}
		}
		List<Term> workTermList;
		if (!isOk) {
			workTermList = assemblyForOneWordImpl(q.trim());
			if (!CollectionUtils.isEmpty(workTermList)) {
				mainTermList.addAll(workTermList);
			}
		}
	}

	/**
	 * 组装只有三个单词的情况
	 */
	private void assembly4CaseThreeWord() {
		// Runs the three-word assembly, or its year version, on q, then also assembles the alias
		// when it has fewer words, adding its terms to the same lists.
		boolean isOk = false;
		if (matcherConfig.getYearFlag()) {
			List<Term> workTermList4Year = assembly4Year(q);
			if (!CollectionUtils.isEmpty(workTermList4Year)) {
				yearTermList.addAll(workTermList4Year);
				isOk = true;
			}
		}
		List<Term> workTermList;
		if (!isOk) {
			workTermList = assemblyForThreeWordImpl(q);
			if (!CollectionUtils.isEmpty(workTermList)) {
				mainTermList.addAll(workTermList);
			}
		}
		// The takeAliasStr(q, 3) result is only used when it has fewer words than q; it is then
		// kept on context.queryExecutePartialWordAlias, which happens only in this three-word
		// case.
		String aliasQ = SearchUtils.takeAliasStr(q, 3).trim();
		if (!StringUtils.isEmpty(aliasQ) && aliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length) {
			context.queryExecutePartialWordAlias = aliasQ;
			/**
			 * 别名串的单词数少于原串时，按别名串的单词数另行组装
			 */
			int nLen = aliasQ.split("([\\s\\p{Zs}])+").length;
			// The alias word count picks the extra assembly: one or two words are assembled from
			// the alias itself; any other count repeats the three-word path on q, not on the
			// alias.
			if (nLen == 1) {
				isOk = false;
				if (matcherConfig.getYearFlag()) {
					List<Term> workTermList4Year = assembly4Year(aliasQ);
					if (!CollectionUtils.isEmpty(workTermList4Year)) {
						yearTermList.addAll(workTermList4Year);
						isOk = true;
					}
				}
				if (!isOk) {
					workTermList = assemblyForOneWordImpl(aliasQ);
					if (!CollectionUtils.isEmpty(workTermList)) {
						mainTermList.addAll(workTermList);
					}
				}
			} else if (nLen == 2) {
				isOk = false;
				if (matcherConfig.getYearFlag()) {
					List<Term> workTermList4Year = assembly4Year(aliasQ);
					if (!CollectionUtils.isEmpty(workTermList4Year)) {
						yearTermList.addAll(workTermList4Year);
						isOk = true;
					}
				}
				if (!isOk) {
					workTermList = assemblyForTwoWordImpl(aliasQ);
					if (!CollectionUtils.isEmpty(workTermList)) {
						mainTermList.addAll(workTermList);
					}
				}
			} else {
				isOk = false;
				if (matcherConfig.getYearFlag()) {
					List<Term> workTermList4Year = assembly4Year(q);
					if (!CollectionUtils.isEmpty(workTermList4Year)) {
						yearTermList.addAll(workTermList4Year);
						isOk = true;
					}
				}
				if (!isOk) {
					workTermList = assemblyForThreeWordImpl(q);
					if (!CollectionUtils.isEmpty(workTermList)) {
						mainTermList.addAll(workTermList);
					}
				}
			}
		}
		// Only applies if no builder called here has moved globalBoost off DEFAULT_GLOBAL_BOOST;
		// the three-word builder sets 1.5 and the one-word builders set DEFAULT_BOOST first.
		if (globalBoost == DEFAULT_GLOBAL_BOOST) {
			globalBoost = 1.8f;
		}

	}
	
	
	/**
	 * 组装有两个单词的
	 */
	private void assembly4CaseTwoWord() {
		// When the alias has fewer words than q it replaces q and is assembled as one word, or its
		// year version; otherwise q is assembled as two words. Unlike the three-word case, alias
		// and original are never both assembled, and the alias is not stored on the context.
		String aliasQ = SearchUtils.takeAliasStr(q, 3).trim();

		if (!StringUtils.isEmpty(aliasQ) && aliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length) {
			boolean isOk = false;
			if (matcherConfig.getYearFlag()) {
				List<Term> workTermList4Year = assembly4Year(aliasQ);
				if (!CollectionUtils.isEmpty(workTermList4Year)) {
					yearTermList.addAll(workTermList4Year);
					isOk = true;
				}
			}
			List<Term> workTermList;
			if (!isOk) {
				workTermList = assemblyForOneWordImpl(aliasQ);
				if (!CollectionUtils.isEmpty(workTermList)) {
					mainTermList.addAll(workTermList);
				}
			}
		} else {
			boolean isOk = false;
			if (matcherConfig.getYearFlag()) {
				List<Term> workTermList4Year = assembly4Year(q);
				if (!CollectionUtils.isEmpty(workTermList4Year)) {
					yearTermList.addAll(workTermList4Year);
					isOk = true;
				}
			}
			List<Term> workTermList;
			if (!isOk) {
				workTermList = assemblyForTwoWordImpl(q);
				if (!CollectionUtils.isEmpty(workTermList)) {
					mainTermList.addAll(workTermList);
				}
			}
		}
	}

	/**
	 * 组装有大于三个单词的情况
	 */
	private void assembly4CaseMoreWord() {
		// Builds one fragment like the first term of the three-word path, but letter counts
		// include punctuation while middle words are joined without it. Example "the lord of the
		// rings": 17 letters, middle "lordofthe" 9, wanted round(11.05) = 11, first share round(2
		// * 3 / 8) = 1 raised to 2, tail 1 raised to 2, giving "he" + "lordofthe" + "ri".
		String q = this.q.toLowerCase();
		q = q.replaceAll("-", " ").trim();
		String[] newQs = q.split("([\\s\\p{Zs}])+");
		int charsCount = 0;
		for (String str : newQs) {
			charsCount += str.length();
		}
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 1; i < newQs.length - 1; i++) {
			sBuilder.append(StringUtils.delPunct(newQs[i]).trim());
		}
		int midCharsCount = sBuilder.length();
		float wantedCharsCount = Math.round(charsCount * 0.65f);
		int firstCharsLen = Math.round(
				(wantedCharsCount - midCharsCount) * newQs[0].length() / (float)(charsCount - midCharsCount));
		int tailCharsLen = (int) wantedCharsCount - midCharsCount - firstCharsLen;

		String firstChars = getSuffix(StringUtils.delPunct(newQs[0]), Math.max(DEFAULT_PREFIX_LENGTH, firstCharsLen));
		String tailChars = getPrefix(StringUtils.delPunct(newQs[newQs.length - 1]),
                Math.max(DEFAULT_PREFIX_LENGTH, tailCharsLen));
		String midChars = sBuilder.toString();
		String minimalQ = firstChars + midChars + tailChars;

		// A fragment longer than MATCHER_FUZZY_TERM_LETTER_LIMIT adds nothing, leaving
		// mainTermList empty, so buildBase returns null unless yearTermList holds terms.
		if (minimalQ.length() > MATCHER_FUZZY_TERM_LETTER_LIMIT) {
			return;
		}
		// A plain Term with no operator or boost set, and the context's word analyzer unless
		// analyzerName is fixed.
		Term firstTerm = new Term(minimalQ);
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
		if (globalBoost == DEFAULT_GLOBAL_BOOST) {
			globalBoost = 1.5f;
		}
	}



	/**
	 * 对只有一个短串的情况新生成Term
	 * @param keyword
	 * @param years
	 */
    private List<Term> assemblyForOneWordImpl4Year(String keyword, List<String> years) {
		// Year version of assemblyForOneWordImpl: same length rule for the analyzer and the same
		// OR operator, but the keyword is not lowercased or stripped of punctuation here, and the
		// year list is attached for the year filter in buildBase.
		List<Term> workTermList = new ArrayList<>();
        keyword = SearchUtils.takeStrByPrefixLimit(keyword, MATCHER_FUZZY_TERM_LETTER_LIMIT);
		int charMinLenth = Math.round((float) 0.75 * keyword.length());
		if (keyword.length() >= 8) {
			charMinLenth = Math.round((float) (0.66) * keyword.length());
		}
        Term term = new Term(keyword);
		term.setYearList(years);
		term.setOperator(Operator.OR);
		workTermList.add(term);
		if (globalBoost == DEFAULT_GLOBAL_BOOST) {
			globalBoost = DEFAULT_BOOST;
		}
		/**
		 * 设置新添加的fieldName和分析器 
		 */
		String innerMatchfieldName = "";
		if (StringUtils.isEmpty(matchFieldName)) {
			innerMatchfieldName = context.minimumSubIndexFieldName;
		} else {
			innerMatchfieldName = matchFieldName;
		}
		term.setMatchedFieldName(innerMatchfieldName);
		if (StringUtils.isEmpty(analyzerName)) {
			term.setAnalyzer(getMinimalAnalyzerName(charMinLenth));
		} else {
			term.setAnalyzer(analyzerName);
		}
		return workTermList;
	}

	/**
	 * 这个函数来实现对有两个关键词组成并且带有年份的检索串的组装
	 * @param keywords
	 * @param yearsList
	 */
    private List<Term> assemblyForTwoWordImpl4Year(String keywords, List<String> yearsList) {
        // Year version of assemblyForTwoWordImpl: the keywords are split as given, without
        // lowercasing or hyphen replacement, produce the same main and head/tail fragments as AND
        // terms, and every term gets the same year list.
        List<Term> workTermList = new ArrayList<>();
        String[] newQs = keywords.split("([\\s\\p{Zs}])+");
        newQs[0] = SearchUtils.takeStrByPrefixLimit(StringUtils.delPunct(newQs[0]),
                MATCHER_FUZZY_TERM_LETTER_LIMIT);
        newQs[1] = SearchUtils.takeStrByPrefixLimit(StringUtils.delPunct(newQs[1]),
                MATCHER_FUZZY_TERM_LETTER_LIMIT);

        List<Term> workTermList4ParseMain = parseMainStrForTwoWords(newQs);
        for (Term term : workTermList4ParseMain) {
            term.setOperator(Operator.AND);
        }
        workTermList.addAll(workTermList4ParseMain);

        List<Term> workTermList4ParseLeader = parseLeaderTailerStr4TwoWord(newQs);
        for (Term term : workTermList4ParseLeader) {
            term.setOperator(Operator.AND);
        }
        workTermList.addAll(workTermList4ParseLeader);

		for (Term term : workTermList) {
			term.setYearList(yearsList);
		}
		return workTermList;
	}

	/**
	 * Each call consumes one counter value, so names run check_minimumStr_0, check_minimumStr_1
	 * and so on within a build, and the reset in buildBase starts them over.
	 */
	private String getSentenceQueryName() {
		return  "check_minimumStr_" + matchsentenceCount.getAndIncrement();
	}
}
