/*
 * Builds the Elasticsearch query that scores documents on how wholly they match the user's query
 * string and some variants of it. A constructor or prepareByConfig fixes the match type, field,
 * analyzer and enhance fields, and then calls init. assembly turns the context query into a main
 * Term, up to three alias Terms and their year-split forms. buildBase then picks a builder by
 * MatchType and returns a bool query of should clauses. Named clauses record their name-to-field
 * pair and feed queryUsedFieldNameSet and the context map. assembly must run before buildBase,
 * because the builders read term.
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
import org.elasticsearch.index.query.MatchPhrasePrefixQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;

public class EntiretyMatcher extends AbstractMatcher {

    /**
     * Default value of matchName; every constructor sets it, and only the constructor that takes a
     * name argument replaces it.
     */
    public static final String DEFAULT_MATCH_NAME = "EntiretyMatcher";
    /**
     * Gathers every field that any built clause targets. buildBase does not clear it, so it keeps
     * names from earlier builds. Each builder stores a copy in the context map under matchName.
     */
    private final Set<String> queryUsedFieldNameSet = new HashSet<>();
    /**
     * Enhance field maps copied from config in prepareByConfig. Each map is read for a "name" (the
     * target field) and a "rate", which is parsed as a float and multiplied by boost; boost 2 with
     * rate "1.5" gives 3.0.
     */
    private final List<Map<String, Object>> enhanceFieldNames = new ArrayList<>();
    private MatchType matchType;
    /**
     * Main term built by assembly from the context query. It is null until assembly runs, and the
     * builders dereference it.
     */
    private Term term;
    /**
     * Year-split form of term. assembly sets it only when year handling is on and the split
     * succeeds; otherwise it stays null and the builders skip it.
     */
    private Term termForYear;
    /**
     * Alias variants of the query: the loose-rule word drop, the alias string and the
     * punctuation-stripped query. assembly appends to this list, so a second assembly call adds
     * them again.
     */
    private final List<Term> aliasTermList = new ArrayList<>();
    /**
     * Year-split forms of the alias terms, one for each alias whose split succeeded.
     */
    private final List<Term> aliasForYearTermList = new ArrayList<>();
    /**
     * Shared by sentence names and alias names, so suffixes never repeat within one build.
     * buildBase swaps in a fresh counter, so names restart at 0.
     */
    private AtomicInteger matchsentenceCount = new AtomicInteger(0);
    public static final float DEFAULT_BOOST = 5.0f;
    /**
     * Second field that the normal match phrase-searches. prepareByConfig may replace it from
     * extParams, and an empty value drops that clause.
     */
    private String originFieldName = "mainTitle.origin";

    /**
     * Leaves q, context and matchType unset and does not call init. prepareByConfig later sets
     * matchType and the field settings, then calls init.
     */
    public EntiretyMatcher() {
        this.matchName = DEFAULT_MATCH_NAME;
        globalBoost = DEFAULT_BOOST;
    }

    /**
     * Keeps the context query untrimmed and uses the context main field as match field. init then
     * locks the field and analyzer setters.
     */
    public EntiretyMatcher(RequestContext context, MatchType matchType) {
        this.matchName = DEFAULT_MATCH_NAME;
        globalBoost = DEFAULT_BOOST;
        this.q = context.getQ();
        this.context = context;
        this.matchType = matchType;
        this.matchFieldName = context.KEY_MAIN_INDEX_FIELD;
        this.init();
    }

    /**
     * Works like the two-argument constructor, but replaces the default matchName before init, so
     * the pair recorded in the context carries the given name.
     */
    public EntiretyMatcher(RequestContext context, MatchType matchType, String matchName) {
        this.matchName = DEFAULT_MATCH_NAME;
        globalBoost = DEFAULT_BOOST;
        this.q = context.getQ();
        this.context = context;
        this.matchType = matchType;
        this.matchName = matchName;
        this.matchFieldName = context.KEY_MAIN_INDEX_FIELD;
        this.init();
    }

    /**
     * Trims the query. This and the next two constructors differ only in argument order and in
     * whether matchFieldName is passed in or taken from the context main field.
     */
    public EntiretyMatcher(RequestContext context, String matchFieldName, String analyzerName, MatchType matchType) {
        this.matchName = DEFAULT_MATCH_NAME;
        globalBoost = DEFAULT_BOOST;
        this.q = context.getQ().trim();
        this.context = context;
        this.matchType = matchType;
        this.matchFieldName = matchFieldName;
        this.analyzerName = analyzerName;
        this.init();
    }

    public EntiretyMatcher(String analyzerName, RequestContext context, MatchType matchType) {
        this.matchName = DEFAULT_MATCH_NAME;
        globalBoost = DEFAULT_BOOST;
        this.q = context.getQ().trim();
        this.context = context;
        this.matchType = matchType;
        this.analyzerName = analyzerName;
        this.matchFieldName = context.KEY_MAIN_INDEX_FIELD;
        this.init();
    }

    public EntiretyMatcher(String analyzerName, String matchFieldName, RequestContext context, MatchType matchType) {
        this.matchName = DEFAULT_MATCH_NAME;
        globalBoost = DEFAULT_BOOST;
        this.q = context.getQ().trim();
        this.context = context;
        this.matchType = matchType;
        this.analyzerName = analyzerName;
        this.matchFieldName = matchFieldName;
        this.init();
    }


    /**
     * Has no effect once init has run. After a context constructor, a field name from
     * prepareByConfig therefore cannot change the field.
     */
    public void setMatchFieldName(String matchFieldName) {
        if (inited) return;
        this.matchFieldName = matchFieldName;
    }

    /**
     * Ignored after init, just like setMatchFieldName.
     */
    void setAnalyzerName(String analyzerName) {
        if (inited) return;
        this.analyzerName = analyzerName;
    }

    /**
     * Records the matchName and matchFieldName pair in the context and marks the matcher
     * initialised. prepareByConfig calls it again after applying config, which records the pair a
     * second time.
     */
    private void init() {
        this.context.saveMatcheNameandMatcheFieldNamePair(this.matchName, this.matchFieldName);
        this.inited = true;
    }

    @Override
    public MATCHER_TYPE getMatcherType() {
        return MATCHER_TYPE.ENTIRETY;
    }

    //慎用 build 方法 可能会有多次构造逻辑问题
    @Override
    public EntiretyMatcher assembly() {
        // Rebuilds from the untrimmed context query, overriding any trimmed q set by a
        // constructor. The main term takes an analyzer only when one is set.
        this.q = this.context.getQ();
        this.term = new Term(q);
        if (!StringUtils.isEmpty(this.analyzerName)) term.setAnalyzer(this.analyzerName);
        term.setMatchedFieldName(this.matchFieldName, this.context.KEY_MAIN_INDEX_FIELD);
        // The loose-rule result becomes an alias only if it has fewer words than q. Words are
        // split on runs of whitespace or Unicode space separators. For q "a b c", a result "a c"
        // (2 words against 3) is added; a result with the same word count is dropped.
        String missAliasQ = SearchUtils.tryToMissWordByLooseRule(this.q).trim();
        if (!StringUtils.isEmpty(missAliasQ) && missAliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length) {
            Term aliaseTerm = new Term(missAliasQ);
            if (!StringUtils.isEmpty(this.analyzerName)) aliaseTerm.setAnalyzer(this.analyzerName);
            aliaseTerm.setMatchedFieldName(this.matchFieldName, this.context.KEY_MAIN_INDEX_FIELD);
            this.aliasTermList.add(aliaseTerm);
        }

        // takeAliasStr with 3 gives the alias string. A non-empty one is stored in the context
        // even when the check below does not add it as a term.
        String aliasQ = SearchUtils.takeAliasStr(q, 3).trim();
        if (!StringUtils.isEmpty(aliasQ)) {
            this.context.queryExecuteExtraWordAlias = aliasQ;
        }
        // 组合的省略的别名
        if (!aliasQ.equals(missAliasQ) && !StringUtils.isEmpty(aliasQ) && aliasQ.split("([\\s\\p{Zs}])+").length < q.split("([\\s\\p{Zs}])+").length) {
            // Added only when it differs from the loose-rule result, so the same string is not
            // queried twice, and when it has fewer words than q.
            Term aliaseTerm = new Term(aliasQ);
            if (!StringUtils.isEmpty(this.analyzerName)) aliaseTerm.setAnalyzer(this.analyzerName);
            aliaseTerm.setMatchedFieldName(this.matchFieldName, this.context.KEY_MAIN_INDEX_FIELD);
            this.aliasTermList.add(aliaseTerm);
        }

        // 添加去除标点的q
        String aliasQDelPunct = StringUtils.delPunctWithNoSpace(q).trim();
        // Compares lengths only. A q with no punctuation keeps its length and adds nothing. A
        // stripped string whose length equals aliasQ or missAliasQ is skipped even if its text
        // differs: with q of length 5 and stripped and alias strings both of length 4, nothing is
        // added.
        if (aliasQ.length() != aliasQDelPunct.length() && aliasQDelPunct.length() != missAliasQ.length() && q.length() != aliasQDelPunct.length()) {
            Term aliaseTerm = new Term(aliasQDelPunct);
            if (!StringUtils.isEmpty(this.analyzerName)) aliaseTerm.setAnalyzer(this.analyzerName);
            aliaseTerm.setMatchedFieldName(this.matchFieldName, this.context.KEY_MAIN_INDEX_FIELD);
            this.aliasTermList.add(aliaseTerm);
        }

        // Year splits run after all aliases are collected, so each alias can get a year form. A
        // null result keeps any termForYear from an earlier call.
        Term mainTermAliasByYear = this.assemblyForYears(this.term);
        if (mainTermAliasByYear != null) {
            this.termForYear = mainTermAliasByYear;
        }
        for (Term workTerm : this.aliasTermList) {
            Term subTermAliasByYear = this.assemblyForYears(workTerm);
            if (subTermAliasByYear != null)
                this.aliasForYearTermList.add(subTermAliasByYear);
        }

        return this;
    }

    /**
     * Returns null unless the config year flag is on and splitByYear yields a non-empty map.
     * Otherwise it makes a term from the first "keywords" entry, with the same analyzer and field
     * as the other terms. The "years" list is attached for the filter in buildAliasTermQuery.
     */
    private Term assemblyForYears(Term workItem) {
        //年份特殊处理
        if (matcherConfig.getYearFlag()) {
            Map<String, List<String>> splitQ = SearchUtils.splitByYear(workItem.getTermStr());
            if (!CollectionUtils.isEmpty(splitQ)) {
                List<String> newQWords = splitQ.get("keywords");
                List<String> yearList = splitQ.get("years");
                Term newTerm = new Term(newQWords.get(0));
                if (!StringUtils.isEmpty(this.analyzerName)) newTerm.setAnalyzer(this.analyzerName);
                newTerm.setMatchedFieldName(this.matchFieldName, this.context.KEY_MAIN_INDEX_FIELD);
                newTerm.setYearList(yearList);
                return newTerm;
            }
        }
        return null;
    }


    @Override
    public QueryBuilder buildBase() {
        // Clause names start again at check_entiretyMatch_0 on each build. The builders run before
        // the save, so their name-to-field pairs exist when the context map is written.
        this.matchsentenceCount = new AtomicInteger(0);
        QueryBuilder query = null;
        // Both normal types share one builder, which adds the raw term clause only for
        // NORMAL_MATCH_WITH_TERM. The two strict types each have their own builder.
        if (this.matchType.equals(MatchType.NORMAL_MATCH) || this.matchType.equals(MatchType.NORMAL_MATCH_WITH_TERM)) {
            query = buildBaseForNormalMatch();
        } else if (this.matchType.equals(MatchType.STRICT_MATCH_WITH_TERM)) {
            query = buildBaseForStrictMatchWithTerm();
        } else if (this.matchType.equals(MatchType.STRICT_MATCH)) {
            query = buildBaseForStrictMatch();
        }
        this.saveQuerySentenceMatchedFieldNameMapToContext();
        return query;
    }

    /**
     * Uses only the main exact phrase (default slop) plus the year alias clause when a year split
     * exists; alias terms and enhance fields are left out. A bool holding only should clauses
     * needs one of them to match.
     */
    private QueryBuilder buildBaseForStrictMatch() {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        String sentenceQueryName;
        //过长的词句按前缀限制截取，避免超过分析长度
        sentenceQueryName = this.nextSentenceQueryName();
        MatchPhraseQueryBuilder mainQuery = QueryBuilders.matchPhraseQuery(this.term.getMatchedFieldName(), SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT)).queryName(sentenceQueryName);
        this.queryUsedFieldNameSet.add(this.term.getMatchedFieldName());
        this.saveSentenceMatchFieldName(sentenceQueryName, this.term.getMatchedFieldName());
        boolQueryBuilder.should(mainQuery);
        if (!StringUtils.isEmpty(this.term.getAnalyzer())) {
            mainQuery.analyzer(this.term.getAnalyzer());
        }
        if (this.termForYear != null) {
            boolQueryBuilder.should(this.buildAliasTermQuery(this.termForYear));
        }
        this.context.getQueryMatcherMatchedFieldNameMap().put(this.matchName, new ArrayList<>(this.queryUsedFieldNameSet));
        return boolQueryBuilder;
    }

    //包含 term 严格匹配
    private QueryBuilder buildBaseForStrictMatchWithTerm() {
        // Builds an exact phrase on the main term, then an exact phrase on the context word
        // sub-index field boosted 3x, then year alias clauses, the raw term clause and the enhance
        // phrases. Unlike the normal builder, it does not query plain alias terms that have no
        // year split.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        String sentenceQueryName;
        sentenceQueryName = this.nextSentenceQueryName();
        MatchPhraseQueryBuilder query = QueryBuilders
                .matchPhraseQuery(this.term.getMatchedFieldName(), SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT)).queryName(sentenceQueryName);
        this.queryUsedFieldNameSet.add(this.term.getMatchedFieldName());
        this.saveSentenceMatchFieldName(sentenceQueryName, this.term.getMatchedFieldName());
        boolQueryBuilder.should(query);

        sentenceQueryName = this.nextSentenceQueryName();
        //cutSomeWord 提高权重
        QueryBuilder cutSomeWordQueryBuilder = QueryBuilders.matchPhraseQuery(this.context.wordSubIndexFieldName, SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                .slop(0).boost(this.boost * 3).queryName(sentenceQueryName);
        this.queryUsedFieldNameSet.add(this.context.wordSubIndexFieldName);
        this.saveSentenceMatchFieldName(sentenceQueryName, this.context.wordSubIndexFieldName);
        boolQueryBuilder.should(cutSomeWordQueryBuilder);

        // Works on a copy so that adding termForYear leaves the field list unchanged. Null
        // entries, such as a missing termForYear, are skipped.
        List<Term> aliasForYearTermWorkList = new ArrayList<>(this.aliasForYearTermList);
        aliasForYearTermWorkList.add(this.termForYear);
        for (Term aliseTerm : aliasForYearTermWorkList) {
            if (aliseTerm != null) {
                boolQueryBuilder.should(this.buildAliasTermQuery(aliseTerm));
            }
        }

        if (this.matchType.equals(MatchType.STRICT_MATCH_WITH_TERM)) {
            sentenceQueryName = this.nextSentenceQueryName();
            // Sends the whole context query, cut to the letter limit, as one unanalysed term
            // against matchFieldName plus ".raw". A document scores here only if that sub-field
            // holds exactly this string.
            TermQueryBuilder termQueryBuilder = new TermQueryBuilder(this.matchFieldName + ".raw", SearchUtils.takeStrByPrefixLimit(this.context.getQ(), MATCHER_SENTENCE_LETTER_LIMIT)).boost(this.boost * 3).queryName(sentenceQueryName);
            this.queryUsedFieldNameSet.add(this.matchFieldName + ".raw");
            this.saveSentenceMatchFieldName(sentenceQueryName, this.matchFieldName + ".raw");
            boolQueryBuilder.should(termQueryBuilder);
        }

        // Each enhance field gets an exact phrase of the main term, boosted by boost times its
        // rate. A missing "name" or "rate" key throws NullPointerException, and a non-numeric rate
        // throws NumberFormatException.
        for (Map<String, Object> enhanceField : this.enhanceFieldNames) {
            sentenceQueryName = this.nextSentenceQueryName();
            QueryBuilder enhanceQuery = QueryBuilders
                    .matchPhraseQuery(enhanceField.get("name").toString(), SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                    .boost(this.boost * Float.parseFloat(enhanceField.get("rate").toString()))
                    .queryName(sentenceQueryName);
            this.queryUsedFieldNameSet.add(enhanceField.get("name").toString());
            this.saveSentenceMatchFieldName(sentenceQueryName, enhanceField.get("name").toString());
            boolQueryBuilder.should(enhanceQuery);
        }
        // At least one should clause must match. The whole bool is then weighted by boost on top
        // of the per-clause boosts above.
        boolQueryBuilder.minimumShouldMatch(1).boost(this.boost);
        this.context.getQueryMatcherMatchedFieldNameMap().put(this.matchName, new ArrayList<>(this.queryUsedFieldNameSet));
        return boolQueryBuilder;
    }

    /**
     * Splits the q field, not queryWord, into words. With several words, a document must
     * phrase-match all but the last word on matchField and also match the joined, lowercased words
     * on allLettersFieldName with AND; q "Big Red Dog" gives phrase "Big Red " and letters
     * "bigreddog". With one word, it must not match queryWord on matchField, yet must match the
     * wildcard queryWord* and wordLettersFieldName. It returns null when the split yields no
     * words.
     */
    private QueryBuilder buildSentencePrefixMatch(String matchField, String wordLettersFieldName, String allLettersFieldName, String queryWord) {
        String[] newQs = q.trim().split("([\\s\\p{Zs}])+");
        BoolQueryBuilder sentencePrefixQuery = null;
        if (newQs.length > 1) {
            StringBuilder buffer = new StringBuilder();
            StringBuilder prefixBuffer = new StringBuilder();
            for (int index = 0; index < newQs.length - 1; index++) {
                buffer.append(newQs[index]).append(" ");
            }
            for (String str : newQs) {
                prefixBuffer.append(str);
            }
            QueryBuilder prefixWordQuery = QueryBuilders
                    .matchQuery(allLettersFieldName, prefixBuffer.toString().toLowerCase())
                    .operator(Operator.AND);
            QueryBuilder matchQuery = QueryBuilders.matchPhraseQuery(matchField, buffer.toString()).boost(10.0f);
            sentencePrefixQuery = QueryBuilders.boolQuery()
                    .must(prefixWordQuery)
                    .must(matchQuery)
                    .queryName("check_entiretyMatch_prefix_sentence");
        } else if (newQs.length == 1) {
            sentencePrefixQuery = QueryBuilders.boolQuery()
                    .mustNot(QueryBuilders.matchQuery(matchField, queryWord))
                    .must(
                            QueryBuilders
                                    .boolQuery()
                                    .must(QueryBuilders.wildcardQuery(matchField, queryWord + "*"))
                                    .must(QueryBuilders.matchQuery(wordLettersFieldName, queryWord).boost(2.5f))
                                    .boost(1.0f))
                    .queryName("check_entiretyMatch_prefix_sentence");
        }
        return sentencePrefixQuery;
    }

    /**
     * Returns null for the strict types; buildBase calls it only for the two normal types.
     */
    private QueryBuilder buildBaseForNormalMatch() {
        if (!this.matchType.equals(MatchType.NORMAL_MATCH) && !this.matchType.equals(MatchType.NORMAL_MATCH_WITH_TERM))
            return null;
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        String sentenceQueryName;
        sentenceQueryName = this.nextSentenceQueryName();
        // Slop 20 lets the words sit apart or out of order within that distance, and the clause
        // gets 5x boost.
        MatchPhraseQueryBuilder query = QueryBuilders
                .matchPhraseQuery(this.term.getMatchedFieldName(), SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                .slop(20)
                .boost(this.boost * 5)
                .queryName(sentenceQueryName);
        this.queryUsedFieldNameSet.add(this.term.getMatchedFieldName());
        this.saveSentenceMatchFieldName(sentenceQueryName, this.term.getMatchedFieldName());
        boolQueryBuilder.should(query);
        if (!StringUtils.isEmpty(this.term.getAnalyzer())) {
            query.analyzer(this.term.getAnalyzer());
        }

        // originFieldName
        if (!StringUtils.isEmpty(this.originFieldName)) {
            // Same loose phrase on originFieldName. It is skipped when config set that name empty.
            sentenceQueryName = this.nextSentenceQueryName();
            query = QueryBuilders
                    .matchPhraseQuery(this.originFieldName, SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                    .slop(20)
                    .boost(this.boost * 5)
                    .queryName(sentenceQueryName);
            this.queryUsedFieldNameSet.add(this.originFieldName);
            this.saveSentenceMatchFieldName(sentenceQueryName, this.originFieldName);
            boolQueryBuilder.should(query);
        }

        // 前缀匹配
        QueryBuilder preFixeQuery = QueryBuilders.matchPhrasePrefixQuery(this.term.getMatchedFieldName(), SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT)).boost(this.boost * 5).queryName("check_entiretyMatch_prefix_sentence_w");
        this.queryUsedFieldNameSet.add(this.term.getMatchedFieldName());
        this.saveSentenceMatchFieldName("check_entiretyMatch_prefix_sentence_w", this.term.getMatchedFieldName());
        boolQueryBuilder.should(preFixeQuery);


        //cutSomeWord 提高权重
        sentenceQueryName = this.nextSentenceQueryName();
        // Exact phrase (slop 0) on the context word sub-index field, boosted 3x.
        QueryBuilder cutSomeWordQueryBuilder = QueryBuilders.matchPhraseQuery(this.context.wordSubIndexFieldName, SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                .slop(0).boost(this.boost * 3).queryName(sentenceQueryName);
        this.queryUsedFieldNameSet.add(this.context.wordSubIndexFieldName);
        this.saveSentenceMatchFieldName(sentenceQueryName, this.context.wordSubIndexFieldName);
        boolQueryBuilder.should(cutSomeWordQueryBuilder);

        // Each alias term gets an unboosted slop-20 phrase plus one phrase per enhance field.
        // Their names use the alias prefix from the same counter. After _0 (main), _1 (origin) and
        // _2 (sub-index), the first alias is check_entiretyMatch_alias_3.
        for (Term aliseTerm : this.aliasTermList) {
            sentenceQueryName = this.nextAliasSentenceQueryName();
            MatchPhraseQueryBuilder aliasQuery = QueryBuilders
                    .matchPhraseQuery(aliseTerm.getMatchedFieldName(), SearchUtils.takeStrByPrefixLimit(aliseTerm.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                    .slop(20)
                    .queryName(sentenceQueryName);
            if (!StringUtils.isEmpty(aliseTerm.getAnalyzer())) {
                aliasQuery.analyzer(aliseTerm.getAnalyzer());
            }
            this.queryUsedFieldNameSet.add(aliseTerm.getMatchedFieldName());
            this.saveSentenceMatchFieldName(sentenceQueryName, aliseTerm.getMatchedFieldName());
            boolQueryBuilder.should(aliasQuery);
            for (Map<String, Object> enhanceField : this.enhanceFieldNames) {
                sentenceQueryName = this.nextAliasSentenceQueryName();
                MatchPhraseQueryBuilder enhanceQuery = QueryBuilders
                        .matchPhraseQuery(enhanceField.get("name").toString(), SearchUtils.takeStrByPrefixLimit(aliseTerm.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                        .boost(this.boost * Float.parseFloat(enhanceField.get("rate").toString()))
                        .queryName(sentenceQueryName);
                this.queryUsedFieldNameSet.add(enhanceField.get("name").toString());
                this.saveSentenceMatchFieldName(sentenceQueryName, enhanceField.get("name").toString());
                boolQueryBuilder.should(enhanceQuery);
            }
        }

        // Year forms of the aliases, and of the main term, each go through buildAliasTermQuery; a
        // null termForYear is skipped.
        List<Term> aliasForYearTermWorkList = new ArrayList<>(this.aliasForYearTermList);
        aliasForYearTermWorkList.add(this.termForYear);
        for (Term aliseTerm : aliasForYearTermWorkList) {
            if (aliseTerm != null) {
                boolQueryBuilder.should(this.buildAliasTermQuery(aliseTerm));
            }
        }

        // Only the WITH_TERM variant adds the exact raw term clause on the whole context query.
        if (this.matchType.equals(MatchType.NORMAL_MATCH_WITH_TERM)) {
            sentenceQueryName = this.nextSentenceQueryName();
            TermQueryBuilder termQueryBuilder = new TermQueryBuilder(this.matchFieldName + ".raw", SearchUtils.takeStrByPrefixLimit(this.context.getQ(), MATCHER_SENTENCE_LETTER_LIMIT)).boost(this.boost * 3).queryName(sentenceQueryName);
            this.queryUsedFieldNameSet.add(this.matchFieldName + ".raw");
            this.saveSentenceMatchFieldName(sentenceQueryName, this.matchFieldName + ".raw");
            boolQueryBuilder.should(termQueryBuilder);
        }

        // Enhance phrases for the main term. They come after the per-alias enhance phrases above,
        // so their counter suffixes are higher.
        for (Map<String, Object> enhanceField : this.enhanceFieldNames) {
            sentenceQueryName = this.nextSentenceQueryName();
            MatchPhraseQueryBuilder enhanceQuery = QueryBuilders
                    .matchPhraseQuery(enhanceField.get("name").toString(), SearchUtils.takeStrByPrefixLimit(this.term.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                    .boost(this.boost * Float.parseFloat(enhanceField.get("rate").toString()))
                    .queryName(sentenceQueryName);
            this.queryUsedFieldNameSet.add(enhanceField.get("name").toString());
            this.saveSentenceMatchFieldName(sentenceQueryName, enhanceField.get("name").toString());
            boolQueryBuilder.should(enhanceQuery);
        }
        boolQueryBuilder.minimumShouldMatch(1).boost(this.boost);
        this.context.getQueryMatcherMatchedFieldNameMap().put(this.matchName, new ArrayList<>(this.queryUsedFieldNameSet));
        return boolQueryBuilder;
    }

    /**
     * Both name kinds draw from one counter, so a suffix is unique across both prefixes within a
     * build.
     */
    private String nextSentenceQueryName() {
        return "check_entiretyMatch_" + this.matchsentenceCount.getAndIncrement();
    }

    private String nextAliasSentenceQueryName() {
        return "check_entiretyMatch_alias_" + this.matchsentenceCount.getAndIncrement();
    }

    /**
     * Puts a loose phrase for the term, plus its enhance phrases, as should clauses in a bool
     * named "YearAlias_query". The term's years become a filter, which limits matches without
     * adding score.
     */
    private QueryBuilder buildAliasTermQuery(Term workTerm) {
        List<QueryBuilder> mainQueryBuilderList = new ArrayList<>();
        String sentenceQuertName = this.nextAliasSentenceQueryName();
        MatchPhraseQueryBuilder aliasQuery = QueryBuilders
                .matchPhraseQuery(workTerm.getMatchedFieldName(), SearchUtils.takeStrByPrefixLimit(workTerm.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                .slop(20)
                .queryName(sentenceQuertName);
        this.queryUsedFieldNameSet.add(workTerm.getMatchedFieldName());
        this.saveSentenceMatchFieldName(sentenceQuertName, workTerm.getMatchedFieldName());
        mainQueryBuilderList.add(aliasQuery);
        if (!StringUtils.isEmpty(workTerm.getAnalyzer())) {
            aliasQuery.analyzer(workTerm.getAnalyzer());
        }
        for (Map<String, Object> enhanceField : this.enhanceFieldNames) {
            sentenceQuertName = this.nextAliasSentenceQueryName();
            MatchPhraseQueryBuilder enhanceQuery = QueryBuilders
                    .matchPhraseQuery(enhanceField.get("name").toString(), SearchUtils.takeStrByPrefixLimit(workTerm.getTermStr(), MATCHER_SENTENCE_LETTER_LIMIT))
                    .boost(this.boost * Float.parseFloat(enhanceField.get("rate").toString()))
                    .queryName(sentenceQuertName);
            this.queryUsedFieldNameSet.add(enhanceField.get("name").toString());
            this.saveSentenceMatchFieldName(sentenceQuertName, enhanceField.get("name").toString());
            mainQueryBuilderList.add(enhanceQuery);
        }
        //年份级特殊处理
        List<QueryBuilder> filterLQueryBuilderList = new ArrayList<>();
        // Blank years are skipped. With no usable years no filter is added, and the clause works
        // as a plain alias phrase.
        if (!CollectionUtils.isEmpty(workTerm.getYearList())) {
            for (String year : workTerm.getYearList()) {
                if (!StringUtils.isEmpty(year))
                    //term 精确匹配
                    filterLQueryBuilderList.add(QueryBuilders.termQuery(this.matcherConfig.getYearFieldName(), year));
            }
        }
        //主体对齐 组合query
        BoolQueryBuilder aliasTermQueryBuilder = QueryBuilders.boolQuery();
        aliasTermQueryBuilder.queryName("YearAlias_query").minimumShouldMatch(1);
        for (QueryBuilder query : mainQueryBuilderList) {
            aliasTermQueryBuilder.should(query);
        }

        //年份是一个特殊的条件 query 改为filter
        if (filterLQueryBuilderList.size() == 1) {
            // One year is filtered directly. Several years go as should clauses into their own
            // bool, so one match is enough: years y1 and y2 filter on yearField = y1 or yearField
            // = y2. minimumShouldMatch(1) keeps the phrase clauses required once a filter is
            // present.
            aliasTermQueryBuilder.filter(filterLQueryBuilderList.get(0)).minimumShouldMatch(1);
        } else if (filterLQueryBuilderList.size() > 1) {
            BoolQueryBuilder boolFilterQuery = QueryBuilders.boolQuery();
            for (QueryBuilder filterQuery : filterLQueryBuilderList) {
                boolFilterQuery.should(filterQuery);
            }
            aliasTermQueryBuilder.filter(boolFilterQuery).minimumShouldMatch(1);
        }
        return aliasTermQueryBuilder;
    }


    /**
     * Reads matchType by enum constant name, such as "NORMAL_MATCH" rather than "non-strict", and
     * valueOf throws for an unknown name. originFieldName comes from extParams with
     * "mainTitle.origin" as default; any failure there is ignored and keeps the current value. The
     * field and analyzer setters do nothing if init already ran. Enhance maps are appended, so a
     * second call duplicates them. The superclass then takes the config, and init records the pair
     * again.
     */
    @Override
    public void prepareByConfig(MatcherConfig config) {
        matcherConfig = config;
        MatcherParams matcherParams = matcherConfig.getMatcherParams();
        this.matchType = MatchType.valueOf(matcherParams.getMatchType());
        try {
            this.originFieldName = config.getMatcherParams().getExtParams().getOrDefault("originFieldName", "mainTitle.origin").toString();
        } catch (Exception ignore) {

        }
        if (!StringUtils.isEmpty(matcherParams.getMatchFieldName())) {
            this.setMatchFieldName(matcherParams.getMatchFieldName());
        } else {
            // Without a configured field, context must already be set, because its main field is
            // used here.
            this.setMatchFieldName(context.KEY_MAIN_INDEX_FIELD);
        }
        if (!StringUtils.isEmpty(matcherParams.getAnalyzerName()))
            this.setAnalyzerName(matcherParams.getAnalyzerName());
        try {
            if (!CollectionUtils.isEmpty(matcherParams.getEnhanceField())) {
                for (Map<String, Object> item : matcherParams.getEnhanceField()) {
                    if (!CollectionUtils.isEmpty(item)) {
                        this.enhanceFieldNames.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // Rethrows unchecked. The cause's text goes into the message, but the cause itself is
            // not attached.
            throw new RuntimeException("enhanceFieldName in  config error " + e);
        }
        super.prepareByConfig(matcherConfig);
        this.init();

    }


    /**
     * prepareByConfig resolves config values through valueOf on the constant names, so config must
     * carry names like STRICT_MATCH rather than the type strings such as "strict".
     */
    public enum MatchType {
        STRICT_MATCH(1, "strict", "严格完全匹配"),
        NORMAL_MATCH(2, "non-strict", "非严格完全匹配"),
        NORMAL_MATCH_WITH_TERM(3, "non-strict-with-term", "非严格完全匹配,同时需要term召回Q完全匹配的文本"),
        STRICT_MATCH_WITH_TERM(4, "strict-with-term", "严格完全匹配,同时需要term召回Q完全匹配的文本"),
        ;
        private int index;
        private final String type;
        private final String desc;

        MatchType(int index, String type, String desc) {
            this.type = type;
            this.index = index;
            this.desc = desc;
        }

        private String getType() {
            return this.type;
        }
    }
}
