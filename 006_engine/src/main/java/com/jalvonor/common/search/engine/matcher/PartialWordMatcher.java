/*
 * Builds Elasticsearch bool queries that match a request's query words partially or fuzzily, in
 * two phases. assembly() reads the query from the RequestContext and may loosen it. It then splits
 * the query on hyphens and whitespace and, by word count, fills the term lists through the inner
 * one-, two- or more-word analyzers, which choose a match rate, analyzer name, field and boost for
 * each Term. buildBase() must run after assembly(): it turns those lists into a query, collects
 * every field it used in queryUsedFieldNameSet and reports them to the context. Constructors and
 * prepareByConfig register the matcher's name and field with the context through init().
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.MatcherConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherParams;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * classDesc: 前置、后置、任意匹配 匹配器
 * <p>
 */
public class PartialWordMatcher extends AbstractFuzzyMatcher {

    /**
     * Name written into matchName by every constructor; the constructor taking matcherName and a
     * config idName replace it before init() registers it.
     */
    public static final String DEFAULT_MATCH_NAME = "PartialWordMatcher";

    /**
     * One instance of each inner analyzer is reused for every assembly call; being inner classes,
     * they read and write this matcher's boost, term lists and analyzer map directly.
     */
    private final OneWordAnalyzer oneWordAnalyzer = new OneWordAnalyzer();
    private final TwoWordAnalyzer twoWordAnalyzer = new TwoWordAnalyzer();
    private final MoreWordAnalyzer moreWordAnalyzer = new MoreWordAnalyzer();

    Logger logger = LoggerFactory.getLogger(PartialWordMatcher.class);

    //设置模糊匹配率
    private float rate = -1f;

    /**
     * Analyzed words of the current query; in the two-word path they keep their own field and
     * analyzer and form the third should clause of the two-word query.
     */
    private List<Term> mainTermList = new ArrayList<>();
    /**
     * Two entries after a two-word analysis: the first word with the plain word analyzer and the
     * second word with a length-scaled fuzzy analyzer, both searched on normalFullTextFieldName.
     */
    private List<Term> leaderTermList = new ArrayList<>();
    /**
     * Mirror of leaderTermList: the second word with the plain word analyzer and the first word
     * with the fuzzy analyzer.
     */
    private List<Term> tailerTermList = new ArrayList<>();
    /**
     * Terms built from the shorter alias form of the query; filled only when the alias has fewer
     * words than the query.
     */
    private List<Term> aliasTermList = new ArrayList<>();

    /**
     * Ordinal of the word-count class that assembly() settles on; buildBase() switches on it, so
     * while it is still 0 buildBase() returns null.
     */
    private int queryTermWorkType = 0;

    /**
     * Ordinal of the alias word-count class; it is written only when an alias is accepted, so
     * otherwise it keeps its earlier value, and buildForMoreWord adds the alias clause only when
     * it equals TWO_WORD.
     */
    private int aliasQueryTermType = 0;

    /**
     * Field names put into queries by the build methods; buildBase hands them to the context and
     * the build methods pair them with a marker key. Nothing in this class removes entries, so the
     * set grows across builds on one instance.
     */
    private Set<String> queryUsedFieldNameSet = new HashSet<>();

    /**
     * Field searched by the leader and tailer queries of the two-word query, separate from the
     * per-term matched field names.
     */
    private String normalFullTextFieldName;

    /**
     * Sets only the name; it calls no init() and sets no query or field names, so those stay unset
     * until other code supplies them.
     */
    public PartialWordMatcher() {
        super.matchName = DEFAULT_MATCH_NAME;
    }


    /**
     * Trims the request query, which therefore must be non-null, and uses the context's fuzzy
     * sub-index field as the match field; init() then registers the pair and sets inited, after
     * which setMatchFieldName has no effect.
     */
    public PartialWordMatcher(RequestContext context) {
        super.matchName = DEFAULT_MATCH_NAME;
        q = context.getQ().trim();
        this.context = context;
        matchFieldName = context.fuzzySubIndexFieldName;
        normalFullTextFieldName = context.KEY_MAIN_INDEX_FIELD;
        init();
    }

    /**
     * The default name is replaced by matcherName before init(), so the context records the given
     * name.
     */
    public PartialWordMatcher(RequestContext context, String matcherName) {
        super.matchName = DEFAULT_MATCH_NAME;
        q = context.getQ().trim();
        super.matchName = matcherName;
        this.context = context;
        matchFieldName = context.fuzzySubIndexFieldName;
        normalFullTextFieldName = context.KEY_MAIN_INDEX_FIELD;
        init();
    }

    /**
     * A rate other than -1 replaces the per-term default match rates, because the assembly methods
     * set it on each word and the analyzers only fill rates still equal to -1.
     */
    public PartialWordMatcher(RequestContext context, float rate) {
        super.matchName = DEFAULT_MATCH_NAME;
        q = context.getQ().trim();
        this.rate = rate;
        this.context = context;
        matchFieldName = context.fuzzySubIndexFieldName;
        normalFullTextFieldName = context.KEY_MAIN_INDEX_FIELD;
        init();
    }


    /**
     * The map is copied, so later putAnalyzerName calls change this matcher's copy and not the
     * caller's map.
     */
    public PartialWordMatcher(RequestContext context, float rate, Map<CHARS_ANALYZER_TYPE, String> analyzerNameMap) {
        super.matchName = DEFAULT_MATCH_NAME;
        q = context.getQ().trim();
        this.rate = rate;
        this.analyzerNameMap = new HashMap<>(analyzerNameMap);
        this.context = context;
        matchFieldName = context.fuzzySubIndexFieldName;
        normalFullTextFieldName = context.KEY_MAIN_INDEX_FIELD;
        init();
    }


    /**
     * The explicit field is registered with the context and is set on every word in the two- and
     * more-word assembly, where it wins over the length-based field defaults because those only
     * fill empty field names.
     */
    public PartialWordMatcher(RequestContext context, float rate, Map<CHARS_ANALYZER_TYPE, String> analyzerNameMap, String matchFieldName) {
        super.matchName = DEFAULT_MATCH_NAME;
        q = context.getQ().trim();
        this.rate = rate;
        this.analyzerNameMap = new HashMap<>(analyzerNameMap);
        this.context = context;
        this.matchFieldName = matchFieldName;
        normalFullTextFieldName = context.KEY_MAIN_INDEX_FIELD;
        init();
    }


    /**
     * Ignored once init() has run, which every constructor taking a context and prepareByConfig
     * do; only an instance that has not been initialized can still change its match field here.
     */
    public void setMatchFieldName(String matchFieldName) {
        if (inited) return;
        this.matchFieldName = matchFieldName;
    }

    /**
     * Has no init guard, so the new field takes effect at the next buildBase() call.
     */
    public void setNormalFullTextFieldName(String fieldName) {
        this.normalFullTextFieldName = fieldName;
    }

    /**
     * Registers the current name and match field with the context; prepareByConfig calls it again
     * after it may have changed both.
     */
    private void init() {
        context.saveMatcheNameandMatcheFieldNamePair(matchName, matchFieldName);
        inited = true;
    }

    @Override
    public MATCHER_TYPE getMatcherType() {
        return MATCHER_TYPE.PARTIAL_WORD;
    }

    /**
     * mainTerm reads the LIMIT_THREE_CHARS entry from this map, so entries must be put before
     * assembly() runs.
     */
    public void putAnalyzerName(CHARS_ANALYZER_TYPE nameType, String analyzerName) {
        this.analyzerNameMap.put(nameType, analyzerName);
    }


    //分析query
    @Override
    public PartialWordMatcher assembly() {
        // Clearing lets assembly() run again without appending; buildForTwoWordInternal reads
        // indexes 0 and 1 of the leader and tailer lists, so they must hold only the current run's
        // entries.
        mainTermList.clear();
        leaderTermList.clear();
        tailerTermList.clear();
        aliasTermList.clear();

        // The query is reread from the context on each call, so changes made to the request since
        // construction are picked up.
        q = context.getQ().trim();

        // The switch below runs one-word assembly for ordinal 1, two-word for 2 and more-word for
        // 3.
        int queryTermType = queryTermType(q).ordinal();

        queryTermWorkType = queryTermType;

        // Only queries of three or more words try the loosened form. When the loose rule changes
        // the trimmed length, the query is replaced and reclassified, the context records the text
        // actually searched, and boost drops to 0.65; the analyzers copy that boost onto terms,
        // and it stays on the instance for later calls.
        if (queryTermType >= 3) {
            String qStr = SearchUtils.tryToMissWordByLooseRule(q);
            if (qStr.trim().length() != q.trim().length()) {
                boost = 0.65F;
                queryTermType = queryTermType(qStr).ordinal();
                queryTermWorkType = queryTermType;
                q = qStr;
                context.queryExecutePartialWord = qStr;
            }
        }

        //替换掉q中的连字符
        q = q.replace("-", " ").trim();
        // Example: "e-mail" becomes "e mail" and is classed as two words; this is the value
        // buildBase() later uses.
        queryTermType = queryTermType(q).ordinal();
        queryTermWorkType = queryTermType;

        // An empty query is classed NONE and lands in the default branch, which throws.
        switch (queryTermWorkType) {
            case 1:
                assemblyForOneWord();
                break;
            case 2: {
                assemblyForTwoWord();
                // The alias is taken from the rewritten query and is accepted only if it is
                // non-empty and has fewer whitespace-separated words; for a two-word query that
                // leaves one word, assembled with the one-word rules into aliasTermList.
                String aliasQ = SearchUtils.takeAliasStr(q, 3).trim();
                if (!StringUtils.isEmpty(aliasQ) && aliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length) {
                    assemblyForOneWord(aliasQ, aliasTermList);
                    aliasQueryTermType = QUERY_TERM_TYPE.ONE_WORD.ordinal();
                    context.queryExecutePartialWordAlias = aliasQ;
                }
                break;
            }
            case 3: {
                assemblyForMoreWord();
                String aliasQ = SearchUtils.takeAliasStr(q, 3).trim();
                // For a longer query, only a one- or two-word alias yields terms; a longer alias
                // is still recorded in the context. A two-word alias goes through the two-word
                // analyzer, which also fills the leader and tailer lists that this path otherwise
                // leaves empty.
                if (!StringUtils.isEmpty(aliasQ) && aliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length) {
                    context.queryExecutePartialWordAlias = aliasQ;
                    int nLen = aliasQ.split("([\\s\\p{Zs}])+").length;
                    if (nLen == 1) {
                        assemblyForOneWord(aliasQ, aliasTermList);
                        aliasQueryTermType = QUERY_TERM_TYPE.ONE_WORD.ordinal();
                    } else if (nLen == 2) {
                        assemblyForTwoWord(aliasQ, aliasTermList);
                        aliasQueryTermType = QUERY_TERM_TYPE.TWO_WORD.ordinal();
                    }
                }
                break;
            }
            default:
                logger.warn("unsupport match model ,query term is: " + q + " context.q:" + context.getQ());
                // Any class other than one, two or more words, such as NONE, is rejected with a
                // RuntimeException rather than building nothing.
                throw new RuntimeException("unsupport match model");
        }

        return this;
    }


    @Override
    public QueryBuilder buildBase() {

        //注意 这个逻辑，如果分词后的词数目大于等于4 则不执行
        if (SearchUtils.keywordsTermCount(context.getQ()) >= 4) {
            return null;
        }


        QueryBuilder queryBuilder = null;

        // Ordinal 0, left before assembly() has run, reaches the default branch and returns null.
        switch (queryTermWorkType) {
            case 1:
                // 单个词不构建查询
                break;
            case 2: {
                // globalBoost weights the whole bool query, apart from the boost set on each term.
                queryBuilder = buildForTwoWord().boost(globalBoost);
                break;
            }
            case 3: {
                queryBuilder = buildForMoreWord().boost(globalBoost);
                break;
            }
            default:
                return null;
        }
        // This also runs in the single-word case, where no query is built, so it reports whatever
        // the set holds from earlier builds, which may be empty.
        context.putQueryMatcherMatchedFieldNameMap(matchName, CollectionUtils.arrayToList(queryUsedFieldNameSet.toArray()));
        return queryBuilder;
    }


    //准备需要的分析器
    private void prepareAnalyzerName(Term term) {
        // Math.round on a float gives an int; for example "search" (6 letters) at rate 0.75 gives
        // 4.5, rounded to 5, and at 0.7 gives 4.2, rounded to 4.
        int fuzzinessCharLength = Math.round(term.getTermStr().length() * term.getMatchRate());

        // The analyzer name is looked up from that character count through the superclass.
        term.setAnalyzer(getFuzzyAnalyzerName(fuzzinessCharLength));
    }


    private BoolQueryBuilder buildForOneWord() {

        // Wraps the fuzzy query for the first main term as the only must clause of a bool query.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

        QueryBuilder queryBuilder = buildForOneWordInternal(mainTermList);
        boolQueryBuilder.must(queryBuilder);
        return boolQueryBuilder;
    }


    private QueryBuilder buildForOneWordInternal(List<Term> terms) {
        // Only the first term is read, so the list must be non-empty.
        Term term = terms.get(0);

        // With fuzzy transpositions off, swapping two adjacent letters counts as two edits instead
        // of one, so a fuzzy distance of 1 does not accept a swap.
        QueryBuilder queryBuilder = QueryBuilders.matchQuery(term.getMatchedFieldName(),
                        SearchUtils.takeStrByPrefixLimit(term.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                .analyzer(term.getAnalyzer())
                .fuzziness(term.getFuzzyDistance())
                .fuzzyTranspositions(false);
        queryUsedFieldNameSet.add(term.getMatchedFieldName());
        return queryBuilder;
    }


    private BoolQueryBuilder buildForTwoWord() {

        // Pairs mainTermList with the leader and tailer lists that the same assembly run filled.
        return buildForTwoWordInternal(mainTermList);

    }

    private BoolQueryBuilder buildForTwoWordInternal(List<Term> workTermsList) {

        // Leader pair: the first word with the plain word analyzer plus the second word with the
        // fuzzy analyzer, both on the normal full-text field.
        QueryBuilder leaderMatcherFirstQuery = QueryBuilders.matchQuery(normalFullTextFieldName,
                        SearchUtils.takeStrByPrefixLimit(leaderTermList.get(0).getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                .analyzer(leaderTermList.get(0).getAnalyzer());

        QueryBuilder leaderMatcherSubStrQuery = QueryBuilders.matchQuery(normalFullTextFieldName,
                        SearchUtils.takeStrByPrefixLimit(leaderTermList.get(1).getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                .analyzer(leaderTermList.get(1).getAnalyzer());

        // Tailer pair: the same two words in reverse roles.
        QueryBuilder tailerMatcherFirstQuery = QueryBuilders.matchQuery(normalFullTextFieldName,
                        SearchUtils.takeStrByPrefixLimit(tailerTermList.get(0).getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                .analyzer(tailerTermList.get(0).getAnalyzer());

        QueryBuilder tailerMatcherSubStrQuery = QueryBuilders.matchQuery(normalFullTextFieldName,
                        SearchUtils.takeStrByPrefixLimit(tailerTermList.get(1).getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                .analyzer(tailerTermList.get(1).getAnalyzer());

        // The normal full-text field is recorded once here because all four leader and tailer
        // queries use it.
        queryUsedFieldNameSet.add(normalFullTextFieldName);

        List<QueryBuilder> queryList = new ArrayList<>();

        // workTermsList needs at least two entries because only the first two form the third
        // clause; the loop still records the field of every entry.
        for (Term term : workTermsList) {
            QueryBuilder query = QueryBuilders.matchQuery(term.getMatchedFieldName(),
                            SearchUtils.takeStrByPrefixLimit(term.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                    .analyzer(term.getAnalyzer());
            queryList.add(query);
            queryUsedFieldNameSet.add(term.getMatchedFieldName());
        }
        // Any one of three pairings is enough: leader pair, tailer pair, or both words on their
        // own fields. None of these queries sets fuzziness, so their tolerance comes only from the
        // chosen analyzers.
        BoolQueryBuilder boolQueryBuilder =
                QueryBuilders.boolQuery()
                        .should(QueryBuilders.boolQuery().must(leaderMatcherFirstQuery).must(leaderMatcherSubStrQuery))
                        .should(QueryBuilders.boolQuery().must(tailerMatcherFirstQuery).must(tailerMatcherSubStrQuery))
                        .should(QueryBuilders.boolQuery().must(queryList.get(0)).must(queryList.get(1)))
                        .minimumShouldMatch(1);


        // Pairs a fixed marker key with the shared field-name set itself, not with a copy.
        DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_partial_2_word", queryUsedFieldNameSet);
        querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);
        return boolQueryBuilder;

    }


    private BoolQueryBuilder buildForMoreWord() {

        // Every word becomes a must clause, so a document has to match all of them.
        BoolQueryBuilder mainQueryBuilder = QueryBuilders.boolQuery();
        for (Term term : mainTermList) {

            // Unlike the two-word path, each word here carries its fuzzy distance, with
            // transpositions disabled.
            QueryBuilder query = QueryBuilders.matchQuery(term.getMatchedFieldName(),
                            SearchUtils.takeStrByPrefixLimit(term.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                    .analyzer(term.getAnalyzer())
                    .fuzziness(term.getFuzzyDistance())
                    .fuzzyTranspositions(false);
            mainQueryBuilder.must(query);
            queryUsedFieldNameSet.add(term.getMatchedFieldName());
        }

        // With a two-word alias, either the alias's two-word query or the full all-words query
        // satisfies the wrapper.
        if (aliasQueryTermType == QUERY_TERM_TYPE.TWO_WORD.ordinal()) {
            BoolQueryBuilder wrapQueryBuilder = QueryBuilders.boolQuery();
            wrapQueryBuilder.should(buildForTwoWordInternal(aliasTermList)).should(mainQueryBuilder).minimumShouldMatch(1);
            mainQueryBuilder = wrapQueryBuilder;
        }


        // Recorded under its own marker key, separate from the two-word one, with the same live
        // set.
        DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_partial_more_word", queryUsedFieldNameSet);
        querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);
        return mainQueryBuilder;
    }

    /**
     * Gives a single term an analyzer from its match rate and always overwrites its field with the
     * fuzzy sub-index field; for example "elastic" at the 0.75 default gives 5.25, rounded to 5
     * characters.
     */
    class OneWordAnalyzer {

        public OneWordAnalyzer() {
        }

        public void analyze(Term term, RequestContext context) {
            prepareAnalyzerName(term);
            term.setMatchedFieldName(context.fuzzySubIndexFieldName);
            term.setBoost(boost);
        }
    }

    private void assemblyForTwoWord() {
        // The main query fills mainTermList; the alias path calls the two-argument form with
        // aliasTermList.
        assemblyForTwoWord(q, mainTermList);
    }

    private void assemblyForTwoWord(String strQ, List<Term> parsedTermList) {

        // Hyphens are replaced again because alias strings arrive without that step.
        String q = strQ.replaceAll("-", " ").trim();
        String[] newQs = q.split("([\\s\\p{Zs}])+");

        // A configured rate is set on each word; without one, mainTerm's defaults apply wherever a
        // term's rate still reads -1.
        for (String s : newQs) {
            Term term = new Term(s);
            if (rate != -1) {
                term.setMatchRate(rate);
            }
            // A configured match field is set on every word, and mainTerm only fills empty fields,
            // so it overrides the length-based field choices.
            if (!StringUtils.isEmpty(matchFieldName)) {
                term.setMatchedFieldName(matchFieldName);
            }

            parsedTermList.add(term);
        }

        // List.toArray fills this two-slot array only when the list holds at most two items;
        // callers pass two words into an empty list. With fewer, a slot stays null and analyze
        // throws a NullPointerException; with more, a new array is returned and this one stays all
        // null.
        Term[] terms = new Term[2];
        parsedTermList.toArray(terms);
        twoWordAnalyzer.analyze(terms, context);
    }


    private void assemblyForMoreWord() {
        // This local q shadows the field and is used only to split words.
        String q = this.q.replaceAll("-", " ").trim();
        String[] newQs = q.split("([\\s\\p{Zs}])+");
        for (String s : newQs) {
            Term term = new Term(s);

            // Words of a longer query default to rate 0.7 unless a rate was configured.
            if (rate == -1) {
                term.setMatchRate(0.7F);
            } else {
                term.setMatchRate(rate);
            }
            if (!StringUtils.isEmpty(matchFieldName)) {
                term.setMatchedFieldName(matchFieldName);
            }
            mainTermList.add(term);
        }

        // Analysis runs once, after every word is in the list.
        moreWordAnalyzer.analyze(mainTermList, context);
    }

    private void assemblyForOneWord() {
        // A one-word query goes into mainTermList; buildBase builds no query for it.
        assemblyForOneWord(q.trim(), mainTermList);
    }


    /**
     * Also used for aliases, into aliasTermList; the default rate here is 0.75.
     */
    private void assemblyForOneWord(String aliasQ, List<Term> parsedTermsList) {
        Term term = new Term(aliasQ);

        if (rate == -1) {
            term.setMatchRate(0.75F);
        } else {
            term.setMatchRate(rate);
        }

        // The term is analyzed before it is added, so the list only ever holds prepared terms.
        oneWordAnalyzer.analyze(term, context);
        parsedTermsList.add(term);
    }


    /**
     * Classifies text by word count after turning hyphens into spaces, for example "wi-fi router"
     * as three words, MORE_WORD.
     */
    public QUERY_TERM_TYPE queryTermType(String q) {

        // The emptiness test comes before trimming, so "-" or a spaces-only string becomes empty
        // only afterwards; split then returns one empty element, and the text is classed ONE_WORD.
        if (q.isEmpty()) {
            return QUERY_TERM_TYPE.NONE;
        }
        q = q.replaceAll("-", " ").trim();
        // \p{Zs} also splits on Unicode space separators, such as the no-break space, that \s does
        // not match.
        String[] newQs = q.split("([\\s\\p{Zs}])+");
        if (newQs.length == 1) {
            return QUERY_TERM_TYPE.ONE_WORD;
        } else if (newQs.length == 2) {
            return QUERY_TERM_TYPE.TWO_WORD;
        } else if (newQs.length >= 3) {
            return QUERY_TERM_TYPE.MORE_WORD;
        }
        return QUERY_TERM_TYPE.NONE;
    }

    @Override
    public void prepareByConfig(MatcherConfig config) {
        // Reads field names, name and boosts from the config; a missing field name falls back to
        // the context default.
        matcherConfig = config;
        MatcherParams matcherParams = matcherConfig.getMatcherParams();
        // setMatchFieldName returns early once init() has run, so on an instance built with a
        // context the config's field does not replace the constructor's choice.
        if (!StringUtils.isEmpty(matcherParams.getMatchFieldName())) {
            setMatchFieldName(matcherParams.getMatchFieldName());
        } else {
            setMatchFieldName(context.fuzzySubIndexFieldName);
        }
        if (!StringUtils.isEmpty(matcherParams.getNormalFullTextFieldName())) {
            setNormalFullTextFieldName(matcherParams.getNormalFullTextFieldName());
        } else {
            setNormalFullTextFieldName(context.KEY_MAIN_INDEX_FIELD);
        }

        // The name is replaced before init() below, so the context registers it under the config's
        // id.
        if (!StringUtils.isEmpty(matcherConfig.getIdName())) {
            this.matchName = matcherConfig.getIdName();
        }
        // Zero or negative config values leave the current boosts in place.
        if (matcherParams.getGlobalBoost() > 0) {
            this.globalBoost = matcherParams.getGlobalBoost();
        }

        if (matcherParams.getBoost() > 0) {
            this.boost = matcherParams.getBoost();
        }

        // init() runs after the superclass setup so that the registered name and field reflect the
        // config.
        super.prepareByConfig(matcherConfig);
        init();
    }

    /**
     * Prepares two-word queries: it tunes the two original terms by length and builds four extra
     * terms for the leader and tailer pairings.
     */
    class TwoWordAnalyzer {

        public TwoWordAnalyzer() {
        }

        /**
         * mainTerm sets rates, analyzers and fields on the two given terms; leaderTailTerm reads
         * only their text and adds new terms to the leader and tailer lists.
         */
        public void analyze(Term[] terms, RequestContext context) {
            mainTerm(terms, context);
            leaderTailTerm(terms, context);
        }


        /**
         * The new terms carry no field name; the build step searches them on
         * normalFullTextFieldName.
         */
        private void leaderTailTerm(Term[] terms, RequestContext context) {

            String mainWord = "";
            String subStr = "";
            Term term = new Term(terms[0].getTermStr());
            term.setAnalyzer(context.wordAnalyzerName);
            term.setBoost(boost);
            leaderTermList.add(term);

            term = new Term(terms[1].getTermStr());
            term.setAnalyzer(getAnalyzerName4LeaderTail(terms[1].getTermStr()));
            term.setBoost(boost);
            leaderTermList.add(term);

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
         * The share of letters grows with length: 12 or more letters use 0.7, 9 to 11 use 0.65, 6
         * to 8 use 0.6, and shorter words use 0.55. For example "elasticsearch" (13) gives 9.1,
         * rounded to 9, "search" (6) gives 3.6, rounded to 4, and "java" (4) gives 2.2, rounded to
         * 2.
         */
        private String getAnalyzerName4LeaderTail(String termStr) {
            int len = termStr.trim().length();
            int analyzeNameLen = 0;
            if (len >= 12) {
                analyzeNameLen = (int) Math.round(len * 0.7D);
            } else if (len >= 9 && len < 12) {
                analyzeNameLen = (int) Math.round(len * 0.65D);
            } else if (len >= 6 && len < 9) {
                analyzeNameLen = (int) Math.round(len * 0.6D);
            } else {
                analyzeNameLen = (int) Math.round(len * 0.55D);
            }

            return getFuzzyAnalyzerName(analyzeNameLen);
        }


        /**
         * Chooses settings from a table keyed first on the second word's length and then on the
         * first word's length, filling only rates equal to -1, empty analyzers and empty fields.
         * For example, "java elasticsearch" falls in the 9-or-more tier with a short first word:
         * "java" gets the plain analyzer on the main field with fuzzy distance 1, and the second
         * word gets rate 0.9, so 13 × 0.9 = 11.7 rounds to 12.
         */
        private void mainTerm(Term[] terms, RequestContext context) {
            terms[0].setBoost(boost);
            terms[1].setBoost(boost);
            // When the second word has at least 9 letters, both words go to the main index field,
            // except where the first word has 4 letters or fewer.
            if (terms[1].getTermStr().length() >= 9) {
                // A first word of 5 or 6 letters gets the LIMIT_THREE_CHARS analyzer from
                // analyzerNameMap without a match rate.
                if (terms[0].getTermStr().length() <= 6 && terms[0].getTermStr().length() > 4) {
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        terms[0].setAnalyzer(analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_THREE_CHARS));
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.9F);
                    }
                    if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
                        prepareAnalyzerName(terms[1]);
                    }
                    if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
                        terms[0].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
                    }
                    if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
                        terms[1].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
                    }
                } else if (terms[0].getTermStr().length() > 6 && terms[0].getTermStr().length() < 9) {                 //"ccccccc ccccccccccc" 7-8
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.5F);
                    }
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.9F);
                    }
                    if (StringUtils.isEmpty(terms[1].getAnalyzer())) {
                        prepareAnalyzerName(terms[1]);
                    }
                    if (StringUtils.isEmpty(terms[0].getMatchedFieldName())) {
                        terms[0].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
                    }
                    if (StringUtils.isEmpty(terms[1].getMatchedFieldName())) {
                        terms[1].setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
                    }

                } else if (terms[0].getTermStr().length() >= 9) {                                       //"cccccccccccc ccccccccccc"
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.65F);
                    }
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.65F);
                    }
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
                    // A first word of 4 letters or fewer: plain word analyzer on the main field
                    // with fuzzy distance 1, while the second word goes to the fuzzy sub-index
                    // field.
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        terms[0].setAnalyzer(context.wordAnalyzerName);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.9F);
                    }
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
                // A second word of 7 or 8 letters puts both words on the fuzzy sub-index field,
                // again except for a short first word.
                if (terms[0].getTermStr().length() <= 6 && terms[0].getTermStr().length() > 4) {
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.69F);
                    }

                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }

                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.75F);
                    }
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
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.65F);
                    }
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.65F);
                    }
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
                    // A long first word is matched strictly at 0.9, while the second word is
                    // allowed 0.55.
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.9F);
                    }
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.55F);
                    }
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

                    // Only this tier treats a 4-letter first word separately; in the others it
                    // falls into the final branch.
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.7F);
                    }
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.75F);
                    }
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
                    // A first word of 3 letters or fewer here goes to the main field with the
                    // plain analyzer and fuzzy distance 1.
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        terms[0].setAnalyzer(context.wordAnalyzerName);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.9F);
                    }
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
                // A second word of 5 or 6 letters puts both words on the fuzzy sub-index field in
                // every branch.
                if (terms[0].getTermStr().length() <= 6 && terms[0].getTermStr().length() > 4) {
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.75F);

                    }

                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.75F);
                    }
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
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.75F);
                    }
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.69F);
                    }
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
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.9F);
                    }
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    // The second word gets the LIMIT_THREE_CHARS analyzer from analyzerNameMap and
                    // no match rate.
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
                    // A first word of 4 letters or fewer keeps the plain analyzer but, unlike the
                    // longer tiers, stays on the fuzzy sub-index field with no fuzzy distance.
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        terms[0].setAnalyzer(context.wordAnalyzerName);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.9F);
                    }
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

            } else if (terms[1].getTermStr().length() <= 4) {   // "cccccc cccc"

                // A second word of 4 letters or fewer falls into this tier.
                if (terms[0].getTermStr().length() <= 6 && terms[0].getTermStr().length() > 4) {
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.9F);

                    }


                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }

                    // The fuzzy analyzer chosen by prepareAnalyzerName is replaced at once, so the
                    // short second word ends up with the plain word analyzer.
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
                    if (terms[0].getMatchRate() == -1) {
                        terms[0].setMatchRate(0.75F);
                    }
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        prepareAnalyzerName(terms[0]);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.7F);
                    }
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
                    // A first word of 9 or more letters gets the plain analyzer on the main field
                    // with fuzzy distance 1, and the short second word is matched fuzzily at 0.69.
                    if (StringUtils.isEmpty(terms[0].getAnalyzer())) {
                        terms[0].setAnalyzer(context.wordAnalyzerName);
                    }
                    if (terms[1].getMatchRate() == -1) {
                        terms[1].setMatchRate(0.69F);
                    }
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

                    // When both words are short, neither gets a match rate; both use the plain
                    // analyzer on the fuzzy sub-index field.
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
     * Prepares each word of a query of three or more words on its own, by length.
     */
    class MoreWordAnalyzer {

        public MoreWordAnalyzer() {
        }

        public void analyze(List<Term> terms, RequestContext context) {
            for (Term term : terms) {
                term.setBoost(boost);
                // Words of 3 letters or fewer get an analyzer sized to their full length,
                // overwriting any analyzer already set, and default to the main index field; for
                // example "api" uses a length of 3.
                if (term.getTermStr().length() <= 3) {
                    term.setAnalyzer(getFuzzyAnalyzerName(term.getTermStr().length()));
                    if (StringUtils.isEmpty(term.getMatchedFieldName())) {
                        term.setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
                    }
                } else {
                    // Longer words default to the fuzzy sub-index field.
                    if (StringUtils.isEmpty(term.getMatchedFieldName())) {
                        term.setMatchedFieldName(context.fuzzySubIndexFieldName);
                    }

                    // The 0.75 default applies only when the rate still reads -1.
                    if (term.getMatchRate() == -1) {
                        term.setMatchRate(0.75F);
                    }

                    // The analyzer size follows from the rate; for example "elastic" at 0.7 gives
                    // 4.9, rounded to 5.
                    if (StringUtils.isEmpty(term.getAnalyzer())) {
                        prepareAnalyzerName(term);
                    }
                }
            }
        }
    }
}
