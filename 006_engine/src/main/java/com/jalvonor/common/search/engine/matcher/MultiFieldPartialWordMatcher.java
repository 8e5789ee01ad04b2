/*
 * Builds an Elasticsearch bool query that matches the request text partially across several
 * weighted fields, choosing a strategy by how many words the text has. assembly() reads and
 * normalises the text from the RequestContext and splits it into Term objects. The inner analyzer
 * classes then give each term a match rate, analyzer, boost and target field, and buildBase()
 * turns those terms into multi-match clauses, so it must run after assembly(). One word gives a
 * single fuzzy multi-match. Two words give three alternative word pairs, and three or more words
 * require every word, with an optional shorter alias query as an alternative.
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

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on inherited state (q, context, boost, globalBoost, matchName, analyzerNameMap,
 * matchFieldName) and on getFuzzyAnalyzerName, whose int argument here is always a character count
 * derived from a term's length.
 */
public class MultiFieldPartialWordMatcher extends AbstractFuzzyMatcher {
	/**
	 * Used as matchName unless a constructor receives its own matchName, which then replaces it.
	 */
	public static final String DEFAULT_MATCH_NAME = "PartialWordMatcher-multimatch";
	/**
	 * Field name and boost pairs given at construction. Every multi-match built here targets these
	 * names, either directly or by putting them in place of "NONE" inside a term's matched field
	 * name.
	 */
	private final List<ImmutablePair<String, Float>> multiMatchFieldNames = new ArrayList<>();
	Logger logger = LoggerFactory.getLogger(MultiFieldPartialWordMatcher.class);
	/**
	 * -1 means no rate was given. The per-type defaults then apply: 0.75 for one word, 0.7 for
	 * more words, and the length table in TwoWordAnalyzer.mainTerm for two words.
	 */
	private float rate = -1.0f;
	private List<Term> mainTermList = new ArrayList<>();
	/**
	 * Filled only by TwoWordAnalyzer.leaderTailTerm. Index 0 holds the first word with the
	 * whole-word analyzer and index 1 the second word with a length-based fuzzy analyzer; the
	 * tailer list holds the same pair with the words swapped.
	 */
	private List<Term> leaderTermList = new ArrayList<>();
	private List<Term> tailerTermList = new ArrayList<>();
	/**
	 * Terms of the shorter alias query, which is used only when it has fewer words than the main
	 * query.
	 */
	private List<Term> aliasTermList = new ArrayList<>();
	/**
	 * Ordinal of the query type, set by assembly() and read by buildBase(). Both switches treat 1
	 * as one word, 2 as two words and 3 as three or more.
	 */
	private int queryTermWorkType = 0;
	/**
	 * Set only when an alias was assembled. The build methods compare it with the ONE_WORD and
	 * TWO_WORD ordinals to decide whether to add the alias as an alternative.
	 */
	private int aliasQueryTermType = 0;
	/**
	 * Collects every field name put into a built query, so buildBase() can report them to the
	 * context under matchName.
	 */
	private Set<String> queryUsedFieldNameSet = new HashSet<>();

	private String normalFullTextFieldName;
	private OneWordAnalyzer oneWordAnalyzer = new OneWordAnalyzer();
	private TwoWordAnalyzer twoWordAnalyzer = new TwoWordAnalyzer();

	private MoreWordAnalyzer moreWordAnalyzer = new MoreWordAnalyzer();

	/**
	 * Each constructor first sets the default name and boost, then overwrites them with any given
	 * arguments, and finally registers its field names with the context through init().
	 */
	public MultiFieldPartialWordMatcher(RequestContext context, float rate, String matchName, List<ImmutablePair<String, Float>> matchFieldNameList) {
		this.matchName = DEFAULT_MATCH_NAME;
		this.globalBoost = DEFAULT_GLOBAL_BOOST;
		this.matchName = DEFAULT_MATCH_NAME;
		// The text is trimmed here, but assembly() reads it again from the context, so changes
		// made to the context between construction and assembly are picked up.
		this.q = context.getQ().trim();
		this.rate = rate;
		this.context = context;
		this.matchName = matchName;
		this.multiMatchFieldNames.addAll(matchFieldNameList);
		init();

	}


	public MultiFieldPartialWordMatcher(RequestContext context, float rate, List<ImmutablePair<String, Float>> matchFieldNameList) {
		this.matchName = DEFAULT_MATCH_NAME;
		this.globalBoost = DEFAULT_GLOBAL_BOOST;
		this.matchName = DEFAULT_MATCH_NAME;
		this.q = context.getQ().trim();
		this.rate = rate;
		this.context = context;
		this.multiMatchFieldNames.addAll(matchFieldNameList);
		init();

	}


	/**
	 * No rate is given here, so rate stays -1 and every term falls back to its default rate.
	 */
	public MultiFieldPartialWordMatcher(RequestContext context, List<ImmutablePair<String, Float>> matchFieldNameList) {
		this.matchName = DEFAULT_MATCH_NAME;
		this.globalBoost = DEFAULT_GLOBAL_BOOST;
		this.matchName = DEFAULT_MATCH_NAME;
		this.q = context.getQ().trim();
		this.context = context;
		this.multiMatchFieldNames.addAll(matchFieldNameList);
		init();

	}

	public MultiFieldPartialWordMatcher(RequestContext context, float rate, String matchName, List<ImmutablePair<String, Float>> matchFieldNameList, Map analyzerNameMap) {
		this.matchName = DEFAULT_MATCH_NAME;
		this.globalBoost = DEFAULT_GLOBAL_BOOST;
		this.matchName = DEFAULT_MATCH_NAME;
		this.q = context.getQ().trim();//eg: 1,24-pack53ft2
		this.rate = rate;
		this.context = context;
		this.matchName = matchName;
		this.multiMatchFieldNames.addAll(matchFieldNameList);
		// The entries are copied into the inherited map. The keys are expected to be
		// CHARS_ANALYZER_TYPE values, since mainTerm looks up LIMIT_THREE_CHARS.
		this.analyzerNameMap.putAll(analyzerNameMap);
		init();

	}

	public MultiFieldPartialWordMatcher(RequestContext context, float rate, List<ImmutablePair<String, Float>> matchFieldNameList, Map analyzerNameMap) {
		this.matchName = DEFAULT_MATCH_NAME;
		this.globalBoost = DEFAULT_GLOBAL_BOOST;
		this.matchName = DEFAULT_MATCH_NAME;
		this.q = context.getQ().trim();//eg: 1,24-pack53ft2
		this.rate = rate;
		this.context = context;
		this.multiMatchFieldNames.addAll(matchFieldNameList);
		this.analyzerNameMap.putAll(analyzerNameMap);
		init();

	}

	/**
	 * Registers only the field names, without their boosts, under matchName.
	 */
	private void init() {
		List<String> multiFieldNamesList = new ArrayList<>();
		for (ImmutablePair<String, Float> p : this.multiMatchFieldNames) {
			multiFieldNamesList.add(p.getLeft());
		}

		context.saveMultiMatcheNameandMatcheFieldNamePair(matchName, multiFieldNamesList);
	}

	@Override
	public MATCHER_TYPE getMatcherType() {
		return MATCHER_TYPE.PARTIAL_WORD;
	}

	/**
	 * Must be called before assembly() to take effect, because TwoWordAnalyzer.mainTerm reads this
	 * map while terms are assembled.
	 */
	public void putAnalyzerName(CHARS_ANALYZER_TYPE nameType, String analyzerName) {
		this.analyzerNameMap.put(nameType, analyzerName);
	}

	/**
	 * term main term is index term,leader and tailer is work term
	 *
	 * @return this matcher
	 */
	@Override
	public MultiFieldPartialWordMatcher assembly() {

		// Clearing the lists lets assembly() run again on the same instance without adding terms
		// twice, since the assemble methods only append.
		mainTermList.clear();
		leaderTermList.clear();
		tailerTermList.clear();
		aliasTermList.clear();
		q = context.getQ().trim();
		queryTermWorkType = queryTermType(q).ordinal();

		// Misspelling handling is tried only for the more-word type.
		if (queryTermWorkType >= 3) {
			// drop misspelled words
			String qStr = SearchUtils.tryToMissWord(q);

			// Only a change in length counts as a change. The boost is then lowered to 0.65, and
			// the shortened text is recorded in the context.
			if (qStr.trim().length() != q.trim().length()) {
				this.boost = 0.65f;
				queryTermWorkType = queryTermType(qStr).ordinal();
				q = qStr;
				context.queryExecutePartialWord = qStr;
			}
		}

		// Hyphens become spaces, so "1,24-pack53ft2" becomes "1,24 pack53ft2", which is two words.
		// queryTermType already splits on hyphens, so the recomputed type agrees with the text the
		// assemble methods split.
		q = q.replace("-", " ").trim();
		queryTermWorkType = queryTermType(q).ordinal();

		switch (queryTermWorkType) {
			case 1:
				assemblyForOneWord();
				break;
			case 2:
			//assemble main term
				assemblyForTwoWord();
				//assemble alias term
				String aliasQ = SearchUtils.takeAliasStr(q, 3).trim();
				if (!StringUtils.isEmpty(aliasQ)) {
					// Splits on runs of ASCII whitespace or Unicode space separators, the same
					// rule queryTermType uses.
					if (aliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length) {
						assemblyForOneWord(aliasQ, this.aliasTermList);
						aliasQueryTermType = Matcher.QUERY_TERM_TYPE.ONE_WORD.ordinal();
						context.queryExecutePartialWordAlias = aliasQ;
					}
				}
				break;
			// For three or more words, an alias of one or two words gets its own terms. A longer
			// alias that is still shorter than the query is only recorded in the context and adds
			// no terms.
			case 3:
				assemblyForMoreWord();
				String aliasQ2 = SearchUtils.takeAliasStr(q, 3).trim();
				if (!StringUtils.isEmpty(aliasQ2)) {
					if (aliasQ2.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length) {
						context.queryExecutePartialWordAlias = aliasQ2;
						int nLen = aliasQ2.split("([\\s\\p{Zs}])+").length;
						if (nLen == 1) {
							assemblyForOneWord(aliasQ2, this.aliasTermList);
							aliasQueryTermType = Matcher.QUERY_TERM_TYPE.ONE_WORD.ordinal();
						} else if (nLen == 2) {
							assemblyForTwoWord(aliasQ2, this.aliasTermList);
							aliasQueryTermType = Matcher.QUERY_TERM_TYPE.TWO_WORD.ordinal();
						}
					}
				}
				break;
			// Reached for the NONE type, that is, empty text, so an empty query fails the assembly
			// with a RuntimeException.
			default:
				logger.warn("unsupport match model ,query term is: " + q + " context.q:" + context.getQ());
				throw new RuntimeException("unsupport match model");
		}

		return this;
	}

	@Override
	public QueryBuilder buildBase() {
		BoolQueryBuilder queryBuilder = null;
		// Switches on the type fixed by the last assembly() call. If assembly() has not run, the
		// ordinal is 0 and this throws.
		switch (queryTermWorkType) {
			case 1:
				queryBuilder = buildForOneWord().boost(globalBoost);
				break;
			case 2:
				queryBuilder = buildForTwoWord().boost(globalBoost);
				break;
			case 3:
				queryBuilder = buildForMoreWord().boost(globalBoost);
				break;
			default:
				throw new RuntimeException("unsupport match model");
		}
		// Reports the fields used by this build together with those left from earlier builds on
		// the same instance, since the set is never cleared.
		context.putQueryMatcherMatchedFieldNameMap(this.matchName, CollectionUtils.arrayToList(queryUsedFieldNameSet.toArray()));
		return queryBuilder;
	}


	private void prepareAnalyzerName(Term term) {
		// The fuzzy analyzer is chosen by how many characters must match, the term length times
		// its rate rounded. For example, "charger" (7) at 0.7 gives round(4.9) = 5.
		int fuzzinessCharLength = Math.round(term.getTermStr().length() * term.getMatchRate());
		term.setAnalyzer(getFuzzyAnalyzerName(fuzzinessCharLength));
	}

	/**
	 * A one-word query is a single required multi-match over the main term.
	 */
	private BoolQueryBuilder buildForOneWord() {
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		QueryBuilder queryBuilder = buildForOneWordInternal(mainTermList);

		boolQueryBuilder.must(queryBuilder);
		return boolQueryBuilder;
	}


	private QueryBuilder buildForOneWordInternal(List<Term> terms) {
		// Only the first term is used, which is the single term the one-word assemble produces.
		Term term = terms.get(0);
		Map<String,Float> fieldBoostMap = new HashMap<>();
		// Builds a field-to-boost map. A term with no matched field gets "NONE", so each
		// configured field is used as it is. With fields title and brand and a matched name
		// "NONE", the map is {title, brand} with their boosts. If the matched name has no "NONE",
		// all pairs map to one key and the last pair's boost wins.
		for (ImmutablePair<String, Float> p : multiMatchFieldNames) {
			if (StringUtils.isEmpty(term.getMatchedFieldName())) {
				term.setMatchedFieldName("NONE");
			}
			// "NONE" in the matched field name is replaced by each configured field
			fieldBoostMap.put(term.getMatchedFieldName().replaceAll("NONE",p.getLeft()),p.getRight());
		}

		// A tie breaker of 1.0 makes Elasticsearch add up the scores of all matching fields
		// instead of taking only the best one. With transpositions off, a swap of two neighbouring
		// characters counts as two edits.
		QueryBuilder queryBuilder = QueryBuilders.multiMatchQuery(term.getTermStr(),fieldBoostMap.keySet().stream().toArray(String[]::new))
				.fields(fieldBoostMap)
				.analyzer(term.getAnalyzer())
				.fuzziness(term.getFuzzyDistance())
				.fuzzyTranspositions(false)
				.tieBreaker(1.f);

		queryUsedFieldNameSet.addAll(fieldBoostMap.keySet());
		return queryBuilder;
	}


	/**
	 * Two-word query, optionally widened by a one-word alias query.
	 */
	private BoolQueryBuilder buildForTwoWord() {
		BoolQueryBuilder boolQueryBuilder = buildForTwoWordInternal(mainTermList);

		// The alias becomes a fourth should clause beside the three pairs, so matching the alias
		// alone satisfies the minimum of one.
		if (aliasQueryTermType == Matcher.QUERY_TERM_TYPE.ONE_WORD.ordinal()) {
			boolQueryBuilder.should(buildForOneWordInternal(aliasTermList));
		}
		return boolQueryBuilder;
	}

	/**
	 * The leader and tailer clauses come from the leaderTermList and tailerTermList fields, not
	 * from the argument. The argument supplies only the third pair. When this is called for a
	 * two-word alias, those fields hold the alias words, because the alias was the only two-word
	 * input analyzed.
	 */
	private BoolQueryBuilder buildForTwoWordInternal(List<Term> workTermsList) {

		Map<String,Float> mainFieldBoostMap = new HashMap<>();
		for (ImmutablePair<String, Float> p : multiMatchFieldNames) {
			mainFieldBoostMap.put(p.getLeft(),p.getRight());
		}

		// The leader and tailer queries use the configured field names directly, with no "NONE"
		// substitution and no fuzziness, so only the analyzer makes them partial.
		QueryBuilder leaderMatcherFirstQuery = QueryBuilders.multiMatchQuery(leaderTermList.get(0).getTermStr(),mainFieldBoostMap.keySet().stream().toArray(String[]::new))
					.analyzer(leaderTermList.get(0).getAnalyzer())
					.tieBreaker(1.f)
					.fields(mainFieldBoostMap);


		QueryBuilder leaderMatcherSubStrQuery = QueryBuilders.multiMatchQuery(leaderTermList.get(1).getTermStr(),mainFieldBoostMap.keySet().stream().toArray(String[]::new))
					.analyzer(leaderTermList.get(1).getAnalyzer())
					.tieBreaker(1.f)
					.fields(mainFieldBoostMap);


		QueryBuilder tailerMatcherFirstQuery = QueryBuilders.multiMatchQuery(tailerTermList.get(0).getTermStr(),mainFieldBoostMap.keySet().stream().toArray(String[]::new))
				.analyzer(tailerTermList.get(0).getAnalyzer())
				.tieBreaker(1.f)
				.fields(mainFieldBoostMap);

		QueryBuilder tailerMatcherSubStrQuery = QueryBuilders.multiMatchQuery(tailerTermList.get(1).getTermStr(),mainFieldBoostMap.keySet().stream().toArray(String[]::new))
				.analyzer(tailerTermList.get(1).getAnalyzer())
				.tieBreaker(1.f)
				.fields(mainFieldBoostMap);


		queryUsedFieldNameSet.addAll(mainFieldBoostMap.keySet());

		List<QueryBuilder> queryList = new ArrayList<>();
		// Terms are grouped by matched field name so that each group gets its own field map. The
		// groups' order decides which two queries fill queryList positions 0 and 1.
		Map<String, List<Term>> termSplitByFieldNameMap = splitTermIntoGroupByFieldName(workTermsList);

		for (Map.Entry<String, List<Term>> entry : termSplitByFieldNameMap.entrySet()) {

			Map<String,Float> workTermFieldBoostMap = new HashMap<>();
			for (ImmutablePair<String, Float> p : multiMatchFieldNames) {
				// Puts each configured field in place of "NONE" within the group's field name.
				// This is the same mapping as in the one-word build.
				String newFieldName = entry.getKey().replaceAll("NONE",p.getLeft());
				workTermFieldBoostMap.put(newFieldName,p.getRight());
			}
			queryUsedFieldNameSet.addAll(workTermFieldBoostMap.keySet());

			for (Term term : entry.getValue()) {
				QueryBuilder query = QueryBuilders.multiMatchQuery(term.getTermStr(),workTermFieldBoostMap.keySet().stream().toArray(String[]::new))
						.analyzer(term.getAnalyzer())
						.tieBreaker(1.f)
						.fields(workTermFieldBoostMap);
				queryList.add(query);
			}
		}

		// Three alternative pairs, each needing both of its words: leader, tailer, and the two
		// analyzed terms. Matching any one pair is enough. The pair from queryList needs at least
		// two terms, which every two-word assembly provides.
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
				.should(QueryBuilders.boolQuery()
						.must(leaderMatcherFirstQuery)
						.must(leaderMatcherSubStrQuery))
				.should(QueryBuilders.boolQuery()
						.must(tailerMatcherFirstQuery)
						.must(tailerMatcherSubStrQuery))
				.should(QueryBuilders.boolQuery()
						.must(queryList.get(0))
						.must(queryList.get(1)))
				.minimumShouldMatch(1);

		return boolQueryBuilder;
	}


	/**
	 * All main terms must match; an alias query, if any, is an alternative.
	 */
	private BoolQueryBuilder buildForMoreWord() {

		// Every main term becomes a required clause, so a document must match all words, each
		// within its own fuzziness and analyzer.
		BoolQueryBuilder mainQueryBuilder = QueryBuilders.boolQuery();
		Map<String, List<Term>> termSplitByFieldNameMap = splitTermIntoGroupByFieldName(mainTermList);

		// main terms grouped by their matched field name
		for (Map.Entry<String, List<Term>> entry : termSplitByFieldNameMap.entrySet()) {

			Map<String,Float> workTermFieldBoostMap = new HashMap<>();
			for (ImmutablePair<String, Float> p : multiMatchFieldNames) {
				String newFieldName = entry.getKey().replaceAll("NONE",p.getLeft());
				workTermFieldBoostMap.put(newFieldName,p.getRight());
			}
			queryUsedFieldNameSet.addAll(workTermFieldBoostMap.keySet());


			for (Term term : entry.getValue()) {
				QueryBuilder query = QueryBuilders.multiMatchQuery(term.getTermStr(),workTermFieldBoostMap.keySet().stream().toArray(String[]::new))
						.analyzer(term.getAnalyzer())
						.fuzziness(term.getFuzzyDistance())
						.fuzzyTranspositions(false)
						.tieBreaker(1.f)
						.fields(workTermFieldBoostMap);

				mainQueryBuilder.must(query);
			}
		}


		// With a one-word alias, the result matches either the alias or all main terms.
		if (aliasQueryTermType == Matcher.QUERY_TERM_TYPE.ONE_WORD.ordinal()) {
			BoolQueryBuilder wrapQueryBuilder = QueryBuilders.boolQuery();
			wrapQueryBuilder.should(buildForOneWordInternal(aliasTermList)).should(mainQueryBuilder).minimumShouldMatch(1);
			mainQueryBuilder = wrapQueryBuilder;
		}

		// With a two-word alias, the result matches either the alias's three-pair query or all
		// main terms.
		if (aliasQueryTermType == Matcher.QUERY_TERM_TYPE.TWO_WORD.ordinal()) {
			BoolQueryBuilder wrapQueryBuilder = QueryBuilders.boolQuery();

			wrapQueryBuilder.should(buildForTwoWordInternal(aliasTermList)).should(mainQueryBuilder).minimumShouldMatch(1);
			mainQueryBuilder = wrapQueryBuilder;
		}


		return mainQueryBuilder;
	}

	private void assemblyForTwoWord() {
		assemblyForTwoWord(this.q, this.mainTermList);
	}

	/**
	 * Expects the list to be empty and the text to hold exactly two words. Both callers pass a
	 * freshly cleared list and a text already counted as two words.
	 */
	private void assemblyForTwoWord(String strQ, List<Term> parsedTermList) {

		String q = strQ.replaceAll("-", " ").trim();
		String[] newQs = q.split("([\\s\\p{Zs}])+");
		for (String s : newQs) {
			Term term = new Term(s);
			if (this.rate != -1) {
				term.setMatchRate(this.rate);
			}
			// The inherited matchFieldName, if set, comes before the field choices made by
			// mainTerm, which fill only empty fields.
			if (!StringUtils.isEmpty(this.matchFieldName)) {
				term.setMatchedFieldName(this.matchFieldName);
			}
			parsedTermList.add(term);
		}

		// The list holds exactly two terms, so toArray fills this array with the same Term
		// objects. The analyzer's changes are therefore seen through the list.
		Term[] terms = new Term[2];
		parsedTermList.toArray(terms);
		twoWordAnalyzer.analyze(terms, context);
	}

	/**
	 * Every term gets a rate here, 0.7 or the configured rate, before MoreWordAnalyzer runs.
	 */
	private void assemblyForMoreWord() {
		String q = this.q.replaceAll("-", " ").trim();
		String[] newQs = q.trim().split("([\\s\\p{Zs}])+");
		for (String s : newQs) {
			Term term = new Term(s);
			if (this.rate == -1) {
				term.setMatchRate(0.7f);
			} else {
				term.setMatchRate(this.rate);
			}

			mainTermList.add(term);
		}
		moreWordAnalyzer.analyze(mainTermList, context);
	}


	private void assemblyForOneWord() {
		assemblyForOneWord(q.trim(), this.mainTermList);
	}

	/**
	 * One term holds the whole text, defaulting to rate 0.75. For example, "bluetooth" (9) gives
	 * round(6.75) = 7 characters for the fuzzy analyzer.
	 */
	private void assemblyForOneWord(String aliasQ, List<Term> parsedTermsList) {
		Term term = new Term(aliasQ);
		if (this.rate == -1) {
			term.setMatchRate(0.75f);
		} else {
			term.setMatchRate(this.rate);
		}
		oneWordAnalyzer.analyze(term, context);
		parsedTermsList.add(term);
	}

	/**
	 * Counts words after turning hyphens into spaces and splitting on whitespace runs. For
	 * example, "usb-c cable" becomes "usb c cable", which is three words and so MORE_WORD. Only
	 * empty input returns NONE.
	 */
	public QUERY_TERM_TYPE queryTermType(String q) {

		if (q.isEmpty()) {
			return Matcher.QUERY_TERM_TYPE.NONE;
		}
		q = q.replaceAll("-", " ").trim();
		String[] newQs = q.split("([\\s\\p{Zs}])+");
		if (newQs.length == 1) {
			return QUERY_TERM_TYPE.ONE_WORD;
		}
		if (newQs.length == 2) {
			return QUERY_TERM_TYPE.TWO_WORD;
		}
		if (newQs.length >= 3) {
			return QUERY_TERM_TYPE.MORE_WORD;
		}
		return QUERY_TERM_TYPE.NONE;
	}


	private class OneWordAnalyzer {
		public void analyze(Term term, RequestContext context) {
			prepareAnalyzerName(term);
			// Always overwrites the matched field with the context's fuzzy sub-index field, unlike
			// the other analyzers, which fill only an empty field.
			term.setMatchedFieldName(context.fuzzySubIndexFieldName);
			term.setBoost(boost);
		}
	}

	/**
	 * Builds the two-word plan: mainTerm sets the two main terms, and leaderTailTerm fills the
	 * leader and tailer lists from the same words.
	 */
	private class TwoWordAnalyzer {

		public void analyze(Term[] terms, RequestContext context) {
			mainTerm(terms, context);
			leaderTailTerm(terms, context);
		}

		/**
		 * Creates new Term objects, so the main terms' settings are not shared with the leader and
		 * tailer terms. The boost is copied explicitly.
		 */
		private void leaderTailTerm(Term[] terms, RequestContext context) {
			String mainWord = "";
			String subStr = "";

			//leader: first word as a whole word, second word fuzzy
			Term term = new Term(terms[0].getTermStr());
			term.setAnalyzer(context.wordAnalyzerName);
			term.setBoost(boost);
			leaderTermList.add(term);

			term = new Term(terms[1].getTermStr());
			term.setAnalyzer(getAnalyzerName4LeaderTail(terms[1].getTermStr()));
			term.setBoost(boost);
			leaderTermList.add(term);

			//tailer: second word as a whole word, first word fuzzy
			term = new Term(terms[1].getTermStr());
			term.setAnalyzer(context.wordAnalyzerName);
			term.setBoost(boost);
			tailerTermList.add(term);

			term = new Term(terms[0].getTermStr());
			term.setAnalyzer(getAnalyzerName4LeaderTail(terms[0].getTermStr()));
			term.setBoost(boost);
			tailerTermList.add(term);
		}

		/**
		 * Longer words need a larger share of characters to match. 6 to 8 characters use 0.60, so
		 * 8 gives round(4.8) = 5. 12 or more use 0.70, so 13 gives round(9.1) = 9.
		 */
		private String getAnalyzerName4LeaderTail(String termStr) {
			int len = termStr.trim().length();
			int analyzeNameLen = 0;
			if (len >= 12) {
				analyzeNameLen = (int) Math.round(len * 0.70);
			} else if (len >= 9 && len < 12) {
				analyzeNameLen = (int) Math.round(len * 0.65);
			} else if (len >= 6 && len < 9) {
				analyzeNameLen = (int) Math.round(len * 0.60);
			} else {
				analyzeNameLen = (int) Math.round(len * 0.55);
			}

			return getFuzzyAnalyzerName(analyzeNameLen);
		}

		/**
		 * Sets match rate, analyzer and matched field of both words by their lengths.
		 */
		private void mainTerm(Term[] terms, RequestContext context) {
			// A table keyed first on the second word's length (9 or more, 7 to 8, 5 to 6, 4 or
			// less), then on the first word's length. Each value is set only when still unset, so
			// a configured rate, analyzer or field is kept.
			terms[0].setBoost(boost);
			terms[1].setBoost(boost);

			if (terms[1].getTermStr().length() >= 9) {
				if (terms[0].getTermStr().length() <= 6 && terms[0].getTermStr().length() > 4) {
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						terms[0].setAnalyzer(analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_THREE_CHARS));
					}
                    if (terms[1].getMatchRate() == -1.0f) terms[1].setMatchRate(0.9f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}
					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
				} else if (terms[0].getTermStr().length() > 6 && terms[0].getTermStr().length() < 9) {
					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.5f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.90f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
				} else if (terms[0].getTermStr().length() >= 9) {
					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.65f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.65f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}

				} else {
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						terms[0].setAnalyzer(context.wordAnalyzerName);
					}
                    if (terms[1].getMatchRate() == -1.0f) terms[1].setMatchRate(0.9f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}
					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					terms[0].setFuzzyDistance(1);
				}
			} else if (terms[1].getTermStr().length() > 6 && terms[1].getTermStr().length() < 9) {
				if (terms[0].getTermStr().length() <= 6 && terms[0].getTermStr().length() > 4) {
					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.69f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.75f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
				} else if (terms[0].getTermStr().length() > 6 && terms[0].getTermStr().length() < 9) {
					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.65f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.65f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
				} else if (terms[0].getTermStr().length() >= 9) {

					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.9f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.55f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
				} else if (terms[0].getTermStr().length() == 4) {
					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.7f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.75f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}

				} else {
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						terms[0].setAnalyzer(context.wordAnalyzerName);
					}
                    if (terms[1].getMatchRate() == -1.0f) terms[1].setMatchRate(0.9f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}
					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					terms[0].setFuzzyDistance(1);
				}
			} else if (terms[1].getTermStr().length() > 4 && terms[1].getTermStr().length() <= 6) {
				if (terms[0].getTermStr().length() <= 6 && terms[0].getTermStr().length() > 4) {
                    if (terms[0].getMatchRate() == -1.0f) terms[0].setMatchRate(0.75f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
                    if (terms[1].getMatchRate() == -1.0f) terms[1].setMatchRate(0.75f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
				} else if (terms[0].getTermStr().length() > 6 && terms[0].getTermStr().length() < 9) {
					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.75f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.69f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}

				} else if (terms[0].getTermStr().length() >= 9) {
					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.9f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					// With a long first word, the short second word uses the LIMIT_THREE_CHARS
					// analyzer from analyzerNameMap instead of a rate-based one.
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						terms[1].setAnalyzer(analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_THREE_CHARS));
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
				} else {
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						terms[0].setAnalyzer(context.wordAnalyzerName);
					}
                    if (terms[1].getMatchRate() == -1.0f) terms[1].setMatchRate(0.9f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}
					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
				}
			} else if (terms[1].getTermStr().length() <= 4) {
				if (terms[0].getTermStr().length() <= 6 && terms[0].getTermStr().length() > 4) {
                    if (terms[0].getMatchRate() == -1.0f) terms[0].setMatchRate(0.9f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					// The word analyzer set right after prepareAnalyzerName is the one that
					// remains, so the short second word matches as a whole word.
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
						terms[1].setAnalyzer(context.wordAnalyzerName);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
				} else if (terms[0].getTermStr().length() > 6 && terms[0].getTermStr().length() < 9) {
					if (terms[0].getMatchRate() == -1) terms[0].setMatchRate(0.75f);
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						prepareAnalyzerName(terms[0]);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.7f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}

				} else if (terms[0].getTermStr().length() >= 9) {
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						terms[0].setAnalyzer(context.wordAnalyzerName);
					}
					if (terms[1].getMatchRate() == -1) terms[1].setMatchRate(0.69f);
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						prepareAnalyzerName(terms[1]);
					}
					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					terms[0].setFuzzyDistance(1);
				} else {
					if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
						terms[0].setAnalyzer(context.wordAnalyzerName);
					}
					if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
						terms[1].setAnalyzer(context.wordAnalyzerName);
					}

					if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
						terms[0].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
						terms[1].setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
				}
			}

		}
	}

	/**
	 * Applies one rule to each word of a query of three or more words, using the boost current at
	 * assembly, which may be the lowered 0.65.
	 */
	private class MoreWordAnalyzer {

		public void analyze(List<Term> terms, RequestContext context) {
			for (Term term : terms) {
				term.setBoost(boost);
				// Words of up to 3 characters must match in full length and, unless set, target
				// the main index field. Longer words target the fuzzy sub-index field with a
				// rate-based analyzer.
				if (term.getTermStr().length() <= 3) {
					term.setAnalyzer(getFuzzyAnalyzerName(term.getTermStr().length()));
					if (StringUtils.isEmpty(term.getMatchedFieldName())) {
						term.setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
					}
				} else {
					if (StringUtils.isEmpty(term.getMatchedFieldName())) {
						term.setMatchedFieldName(context.fuzzySubIndexFieldName);
					}
					// Terms from assemblyForMoreWord already carry a rate, so the 0.75 default
					// applies only to terms arriving without one.
					if (term.getMatchRate() == -1) {
						term.setMatchRate(0.75f);
					}
					if (StringUtils.isEmpty(term.getAnalyzer())) {
						prepareAnalyzerName(term);
					}

				}
			}
		}
	}
}
