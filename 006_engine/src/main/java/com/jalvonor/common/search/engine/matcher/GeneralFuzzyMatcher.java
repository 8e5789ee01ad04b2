/*
 * Builds Elasticsearch query trees that match a user query approximately against configured index
 * fields. A matcher is configured by a constructor or by prepareByConfig; assembly then splits the
 * request query into length-capped terms, and buildBase turns those terms into one scored query.
 * In by-word mode, buildBase adds many variant queries as should clauses, each with a fixed boost
 * multiplier: per-term fuzzy matches, Hunspell splits of long words, word-letters matches, regex
 * prefixes, dropped-word and alias variants, and year-filtered copies. By-sentence mode matches
 * the whole query once. While building, the helpers record every field they search and pair each
 * named sub-query with its fields, and buildBase hands both records to the request context.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.FuzzinessQueryMode;
import com.jalvonor.common.search.engine.facade.config.MatcherConfig;
import com.jalvonor.common.search.engine.facade.config.MatcherParams;
import com.jalvonor.common.search.engine.hunspell.EngineHunspell;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;
import com.jalvonor.common.search.engine.zpredict.PredictParams;
import com.jalvonor.common.search.engine.zpredict.PredictionBuilder;
import com.jalvonor.common.search.engine.zsymspell.SymSpell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.elasticsearch.common.unit.Fuzziness;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.DisMaxQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RegexpQueryBuilder;

/**
 * Fuzzy matcher.
 * <p>
 * By word: builds fuzzy, composite-keyword, prefix, composite-term-to-word, term-in-other-word,
 * miss-word, alias and year-filtered query variants and combines them with different boosts.
 * <p>
 * By sentence: a single fuzzy match on the whole query, optionally combined with a match
 * on the word-letters field.
 */
public class GeneralFuzzyMatcher extends AbstractFuzzyMatcher {
    /**
     * Used as matchName unless prepareByConfig finds a non-empty id name in the config.
     */
    public static final String DEFAULT_MATCH_NAME = "GeneralFuzzyMatcher";

    /**
     * Minimum term length for the fuzzy and composite-keyword variants. buildFuzzyQuery treats it
     * as an exclusive bound when there are several terms, so a term needs at least 4 characters
     * there, while buildCompositeKeywordFuzzyQuery accepts 3.
     */
    private static final int fuzzyWordMinLength = 3;

    /**
     * A word shorter than 6 characters is never split as a compound by buildQueryWordIsComposite.
     */
    private static final int compositeWordMinLength = 6;

    /**
     * Minimum trimmed length for a term to get its own regex prefix clause in
     * buildPrefixFuzzyQuery.
     */
    private static final int prefixWordMinLength = 3;

    /**
     * At most this many Hunspell split suggestions become queries for one compound word.
     */
    private static final int SUGGEST_WORD_TERM_LIMIT = 5;
    /**
     * Every field that a built clause searches, kept in first-use order; buildBase passes a copy
     * to the context under matchName.
     */
    Set<String> queryUsedFieldNameSet = new LinkedHashSet<>();
    /**
     * Words of the current query in typed order, as produced by assembly.
     */
    private final List<Term> termList = new ArrayList<>();
    /**
     * Words of the query with its year words removed; each term carries the years found. Filled
     * only when the config enables years and splitByYear finds any.
     */
    private final List<Term> yearTermList = new ArrayList<>();
    /**
     * Words of the shortened alias query. Filled only when there are no year terms and the query
     * has more than three words.
     */
    private final List<Term> aliasTermList = new ArrayList<>();
    private DISTANCE_TYPE distanceType = DISTANCE_TYPE.BY_WORD;
    /**
     * Edit distance for fuzzy clauses; the constructors that take it accept only 0, 1 or 2.
     */
    private int distance = 1;
    private String wildCardMatchFieldName = "";
    /**
     * Filled from a comma-separated config value; falls back to matchFieldName when nothing is
     * configured.
     */
    private final List<String> fuzzyMatchFieldNames = new ArrayList<>();
    /**
     * Field for the word-letters clauses used by the composite variants. When it is empty,
     * by-sentence mode skips its extra clause.
     */
    private String wordLettersMatchFieldName = "";
    /**
     * Receives the concatenated letters of all terms in the sentence-prefix clause of
     * buildPrefixFuzzyQuery.
     */
    private String allLettersMatchFieldName = "";
    /**
     * Fields that the regex prefix clauses search; falls back to matchFieldName in
     * prepareByConfig.
     */
    private final List<String> prefixMatchFieldName = new ArrayList<>();
    private String fuzzyAnalyzer;
    /**
     * Numbers the fuzzy sub-queries check_fuzzy_query_1, _2, and so on; buildBase replaces it so
     * the numbering restarts with each build.
     */
    private AtomicInteger matchsentenceCount = new AtomicInteger(0);
    /**
     * Splits long words into two parts. Every init call creates and initialises a new instance.
     */
    private EngineHunspell engineHunspell;

    /**
     * Sets only the name; context, q and the Hunspell instance stay unset because init is not
     * called here.
     */
    public GeneralFuzzyMatcher() {
        super();
        matchName = DEFAULT_MATCH_NAME;
    }

    /**
     * @param context request context
     */
    public GeneralFuzzyMatcher(RequestContext context) {
        // Uses the context's fuzzy sub-index field as the match field and keeps the defaults:
        // distance 1, by word.
        super();
        matchName = DEFAULT_MATCH_NAME;
        // q is trimmed here, but assembly reads the context query again, so it works on the query
        // the context holds at that time.
        this.q = context.getQ().trim();
        this.context = context;
        // init runs last because it reads matchName and matchFieldName, which must already be set.
        matchFieldName = context.fuzzySubIndexFieldName;
        init();
    }

    /**
     * @param context        request context
     * @param matchFieldName field to match against
     */
    public GeneralFuzzyMatcher(RequestContext context, String matchFieldName) {
        super();
        matchName = DEFAULT_MATCH_NAME;
        this.q = context.getQ().trim();
        this.context = context;
        // Same as the constructor above, except that the caller chooses the match field.
        this.matchFieldName = matchFieldName;
        init();
    }

    /**
     * @param context      request context
     * @param distance     edit distance, 0 to 2
     * @param distanceType by word or by sentence
     */
    public GeneralFuzzyMatcher(RequestContext context, int distance, DISTANCE_TYPE distanceType) {
        super();
        matchName = DEFAULT_MATCH_NAME;
        // Rejects distances outside 0..2 before any state is set; for example, 3 throws a
        // RuntimeException.
        if (!(distance >= 0 && distance <= 2)) {
            throw new RuntimeException("Distance mut be 0,1,2");
        }
        this.q = context.getQ().trim();
        this.context = context;
        // The field comes from the context; the next constructor lets the caller pass it instead.
        matchFieldName = context.fuzzySubIndexFieldName;
        this.distance = distance;
        this.distanceType = distanceType;
        init();
    }

    /**
     * @param context        request context
     * @param distance       edit distance, 0 to 2
     * @param distanceType   by word or by sentence
     * @param matchFieldName field to match against
     */
    public GeneralFuzzyMatcher(RequestContext context, int distance,
                               DISTANCE_TYPE distanceType, String matchFieldName) {
        super();
        matchName = DEFAULT_MATCH_NAME;
        // Same range check as above; 0 means no edits are allowed in the fuzzy clauses.
        if (!(distance >= 0 && distance <= 2)) {
            throw new RuntimeException("Distance mut be 0,1,2");
        }
        this.q = context.getQ().trim();
        this.context = context;
        this.matchFieldName = matchFieldName;
        this.distance = distance;
        this.distanceType = distanceType;
        init();
    }

    /**
     * @param context        request context
     * @param distance       edit distance, 0 to 2
     * @param distanceType   by word or by sentence
     * @param matchFieldName field to match against
     * @param analyerName    analyzer applied to the terms
     */
    public GeneralFuzzyMatcher(RequestContext context, int distance, DISTANCE_TYPE distanceType,
                               String matchFieldName, String analyerName) {
        super();
        matchName = DEFAULT_MATCH_NAME;
        if (!(distance >= 0 && distance <= 2)) {
            throw new RuntimeException("Distance mut be 0,1,2");
        }
        this.q = context.getQ().trim();
        this.context = context;
        this.matchFieldName = matchFieldName;
        this.distance = distance;
        this.distanceType = distanceType;
        // Every term that assembly later creates is given this analyzer when it is non-empty.
        this.analyzerName = analyerName;
        init();
    }

    /**
     * Records this matcher's name and match field with the context, then loads a fresh Hunspell
     * instance. prepareByConfig calls it again so that a name or field changed by the config is
     * registered.
     */
    private void init() {
        context.saveMatcheNameandMatcheFieldNamePair(matchName, matchFieldName);
        this.engineHunspell = new EngineHunspell();
        engineHunspell.init();
    }

    /**
     * Identifies this matcher as the general fuzzy kind.
     */
    @Override
    public MATCHER_TYPE getMatcherType() {
        return MATCHER_TYPE.GENERAL_FUZZY;
    }

    /**
     * Rebuilds the term lists from the context query and returns this, so buildBase can be
     * chained. It must run before buildBase, which reads termList, yearTermList and aliasTermList.
     */
    @Override
    public GeneralFuzzyMatcher assembly() {
        // termList is rebuilt from scratch on each call.
        termList.clear();
        // Hyphens become spaces, so "red-wine" yields the two words "red" and "wine".
        q = context.getQ().trim().replaceAll("-", " ");

        if (distanceType.equals(DISTANCE_TYPE.BY_WORD)) {
            // Splits on runs of whitespace or Unicode space separators. An empty query still
            // yields one empty token, because String.split on an empty string returns one element.
            String[] newQs = q.trim().split("([\\s\\p{Zs}])+");
            for (String str : newQs) {
                // Each word becomes a term capped at MATCHER_WORD_TERM_LETTER_LIMIT characters,
                // with the matcher's distance, field and analyzer.
                assemblyInternal(str);
            }
            //系统启用年份查询, 被查询词包含年份查询条件
            if (matcherConfig.getYearFlag()) {
                // splitByYear returns a "keywords" list and a "years" list; an empty map means no
                // year was found.
                Map<String, List<String>> yearTermMap = SearchUtils.splitByYear(q.trim());
                if (!CollectionUtils.isEmpty(yearTermMap)) {
                    List<String> keywords = yearTermMap.get("keywords");
                    List<String> yearList = yearTermMap.get("years");
                    // Only the first keywords entry is used, as the query text without its years.
                    String queryWordForYear = keywords.get(0);// 去除年份词汇之后的查询词汇
                    String[] newQs4Year = queryWordForYear.trim().split("([\\s\\p{Zs}])+");
                    for (String str : newQs4Year) {
                        // Each remaining word becomes a year term, and all of them share the same
                        // year list.
                        Term yearTerm = assemblyInternalForYear(str);
                        yearTerm.setYearList(yearList);
                        yearTermList.add(yearTerm);
                    }
                }
            }
            // 查询词汇由三个以上词汇组成且不含年份时, 生成去除部分词汇后的别名查询词
            if (yearTermList.isEmpty() && newQs.length > 3) {
                // The query is first reduced by the loose dropping rule, then cut down to an alias
                // by takeAliasStr with a limit of 3.
                String strQ = SearchUtils.tryToMissWordByLooseRule(q);
                String aliasQ = SearchUtils.takeAliasStr(strQ, 3);
                if (!StringUtils.isEmpty(aliasQ)) {
                    String[] aliasQSplit = aliasQ.split("([\\s\\p{Zs}])+");
                    // The alias is kept only if it has fewer words than the query, for example a
                    // 5-word query shortened to 3 words.
                    if (!StringUtils.isEmpty(aliasQ) && aliasQSplit.length < q.split("([\\s\\p{Zs}])+").length) {
                        // Stores the alias on the context, so it is available beyond this matcher.
                        context.queryExecutePartialWordAlias = aliasQ;
                        for (String str : aliasQSplit) {
                            // Alias words are built like ordinary terms: capped length, same
                            // distance, field and analyzer.
                            Term term = new Term(SearchUtils.takeStrByPrefixLimit(str, MATCHER_WORD_TERM_LETTER_LIMIT));
                            term.setFuzzyDistance(distance);
                            term.setMatchedFieldName(matchFieldName);
                            if (!StringUtils.isEmpty(analyzerName)) {
                                term.setAnalyzer(analyzerName);
                            }
                            aliasTermList.add(term);
                        }
                    }
                }
            }
        } else {
            // By-sentence mode keeps the whole query as a single term, capped at the word-term
            // limit.
            assemblyInternal(q);
        }


        return this;
    }

    /**
     * Builds a term the same way as assemblyInternal but returns it without adding it to termList,
     * so the caller can attach the year list and keep it separate.
     */
    private Term assemblyInternalForYear(String str) {
        Term term = new Term(SearchUtils.takeStrByPrefixLimit(str, MATCHER_WORD_TERM_LETTER_LIMIT));
        term.setFuzzyDistance(distance);
        term.setMatchedFieldName(matchFieldName);
        if (!StringUtils.isEmpty(analyzerName)) {
            term.setAnalyzer(analyzerName);
        }
        return term;
    }

    /**
     * Adds one capped word term to termList with the matcher's distance, field and optional
     * analyzer.
     */
    private void assemblyInternal(String str) {
        Term term = new Term(SearchUtils.takeStrByPrefixLimit(str, MATCHER_WORD_TERM_LETTER_LIMIT));
        term.setFuzzyDistance(distance);
        term.setMatchedFieldName(matchFieldName);
        if (!StringUtils.isEmpty(analyzerName)) {
            term.setAnalyzer(analyzerName);
        }
        termList.add(term);
    }

    /**
     * Like assemblyInternal, but caps the text at MATCHER_SENTENCE_LETTER_LIMIT.
     */
    private void assemblyInternalBySentence(String str) {
        Term term = new Term(SearchUtils.takeStrByPrefixLimit(str, MATCHER_SENTENCE_LETTER_LIMIT));
        term.setFuzzyDistance(distance);
        term.setMatchedFieldName(matchFieldName);
        if (!StringUtils.isEmpty(analyzerName)) {
            term.setAnalyzer(analyzerName);
        }
        termList.add(term);
    }

    /**
     * Turns the assembled terms into the final query, or returns null when this matcher should
     * contribute nothing. Every by-word variant below is built independently, and a null result is
     * simply left out. The result carries globalBoost, and the field bookkeeping is handed to the
     * context before it is returned.
     */
    @Override
    public QueryBuilder buildBase() {
        // Restarts the fuzzy sub-query numbering for this build.
        matchsentenceCount = new AtomicInteger(0);
        // Counts words from q as assembly left it, using the same splitting.
        String[] qs = q.replaceAll("-", " ").trim().split("([\\s\\p{Zs}])+");
        // Six or more words return null; for example, a 6-word query is dropped while a 5-word one
        // goes on.
        if (qs.length >= 6) {  //忽略所有 词汇数量 超过5的查询
            return null;
        }
        QueryBuilder retVal = null;
        // Also returns null when both the query terms and the alias terms number more than three,
        // for example a 5-word query whose alias still has 4 words.
        if (this.termList.size() > 3 && aliasTermList.size() > 3) {
            return null;
        }
        // A query that is not Latin gets a plain OR match of the raw text and returns at once,
        // without globalBoost and without the field bookkeeping at the end of this method.
        if (!SearchUtils.isLatin(q)) {
            return QueryBuilders.boolQuery().should(
                    QueryBuilders.matchQuery(matchFieldName, q)
                            .operator(Operator.OR).queryName("check_other_not_latin")
            );
        }
        if (distanceType == DISTANCE_TYPE.BY_WORD) {
            // Works on a copy so termList keeps typed order; the year and alias lists are sorted
            // in place, longest first.
            List<Term> workTermList = new ArrayList<>(this.termList);
            sortTermListByKeywordLength(workTermList);
            sortTermListByKeywordLength(yearTermList);
            sortTermListByKeywordLength(aliasTermList);

            BoolQueryBuilder sentencePrefixQuery = null;

            // The helpers expect terms sorted longest first, because most of them consider only
            // the first three.
            BoolQueryBuilder fuzzyQueryBuilder = buildFuzzyQuery(workTermList, fuzzyWordMinLength, fuzzyMatchFieldNames, matchFieldName, null);
            BoolQueryBuilder allLetterBuilder = buildCompositeKeywordFuzzyQuery(workTermList, fuzzyWordMinLength, wordLettersMatchFieldName, matchFieldName);
            BoolQueryBuilder prefixQueryBuilder = buildPrefixFuzzyQuery(workTermList, prefixWordMinLength, prefixMatchFieldName, matchFieldName);
            BoolQueryBuilder compositeTermToWordBuilder = buildCompositeToWordFuzzyQuery(workTermList, wordLettersMatchFieldName, matchFieldName);
            // Term-in-other-word needs terms of at least 4 characters, one more than the
            // composite-keyword variant.
            BoolQueryBuilder termInOtherWordBuilder = buildTermInOtherWordFuzzyQuery(workTermList, 4, wordLettersMatchFieldName, matchFieldName);

            // The same five variants are built over the year-stripped words; each non-null result
            // is later wrapped in a year filter.
            BoolQueryBuilder fuzzyQueryBuilderForYear = buildFuzzyQuery(yearTermList, fuzzyWordMinLength, fuzzyMatchFieldNames, matchFieldName, null);
            BoolQueryBuilder allLetterBuilderForYear = buildCompositeKeywordFuzzyQuery(yearTermList, fuzzyWordMinLength, wordLettersMatchFieldName, matchFieldName);
            BoolQueryBuilder prefixQueryBuilderForYear = buildPrefixFuzzyQuery(yearTermList, prefixWordMinLength, prefixMatchFieldName, matchFieldName);
            BoolQueryBuilder compositeTermToWordBuilderForYear = buildCompositeToWordFuzzyQuery(yearTermList, wordLettersMatchFieldName, matchFieldName);
            BoolQueryBuilder termInOtherWordBuilderForYear = buildTermInOtherWordFuzzyQuery(yearTermList, 4, wordLettersMatchFieldName, matchFieldName);

            // Alias words get only the fuzzy and composite-to-word variants.
            BoolQueryBuilder fuzzyQueryBuilder4Alias = buildFuzzyQuery(aliasTermList, fuzzyWordMinLength, fuzzyMatchFieldNames, matchFieldName, null);

            BoolQueryBuilder compositeTermToWordBuilder4Alias = buildCompositeToWordFuzzyQuery(aliasTermList, wordLettersMatchFieldName, matchFieldName);

            BoolQueryBuilder missWordFuzzyQueryBuilder = null;
            BoolQueryBuilder missWordFuzzyQueryBuilderForYear = null;
            // This is always true here, because non-Latin queries returned above and q has not
            // changed.
            if (SearchUtils.isLatin(q)) {
                // tryToMissWord drops words from the query; the variant is built only if at least
                // one word was removed, for example 3 terms reduced to 2.
                String[] newQs = SearchUtils.tryToMissWord(q).trim().split("([\\s\\p{Zs}])+");
                if (newQs.length < workTermList.size()) {
                    List<Term> missWordTermList = new ArrayList<>();
                    for (String qStr : newQs) {
                        // Miss-word terms keep their full text and carry no distance, field or
                        // analyzer of their own.
                        missWordTermList.add(new Term(qStr));
                    }
                    sortTermListByKeywordLength(missWordTermList);
                    missWordFuzzyQueryBuilder = buildFuzzyQuery(missWordTermList, fuzzyWordMinLength, fuzzyMatchFieldNames, matchFieldName, null);
                    // The year counterpart is built from yearTermList, so it matches the
                    // year-stripped words rather than the reduced words.
                    missWordFuzzyQueryBuilderForYear = buildFuzzyQuery(yearTermList, fuzzyWordMinLength, fuzzyMatchFieldNames, matchFieldName, null);
                }
            }
            BoolQueryBuilder queryWordCompositeQuery = buildQueryWordIsComposite(workTermList, fuzzyMatchFieldNames, matchFieldName, wordLettersMatchFieldName);
            BoolQueryBuilder queryWordCompositeQueryForYear = buildQueryWordIsComposite(yearTermList, fuzzyMatchFieldNames, matchFieldName, wordLettersMatchFieldName);

            // Collects the distinct years; every year term got the same list in assembly, so this
            // is that list without duplicates.
            if (!yearTermList.isEmpty()) {
                Set<String> uniqueYearSet = new HashSet<>();
                for (Term term : yearTermList) {
                    uniqueYearSet.addAll(term.getYearList()); // 添加所有年份，确保唯一性
                }
                if (!uniqueYearSet.isEmpty()) {
                    // Each year variant is replaced by a wrapper that filters on the years and
                    // requires the original query; boosts set below land on the wrapper.
                    if (fuzzyQueryBuilderForYear != null) {
                        fuzzyQueryBuilderForYear = appendFilter2QueryBuilder(fuzzyQueryBuilderForYear, uniqueYearSet);
                    }
                    if (allLetterBuilderForYear != null) {
                        allLetterBuilderForYear = appendFilter2QueryBuilder(allLetterBuilderForYear, uniqueYearSet);
                    }
                    if (prefixQueryBuilderForYear != null) {
                        prefixQueryBuilderForYear = appendFilter2QueryBuilder(prefixQueryBuilderForYear, uniqueYearSet);
                    }
                    if (compositeTermToWordBuilderForYear != null) {
                        compositeTermToWordBuilderForYear = appendFilter2QueryBuilder(compositeTermToWordBuilderForYear, uniqueYearSet);
                    }
                    if (termInOtherWordBuilderForYear != null) {
                        termInOtherWordBuilderForYear = appendFilter2QueryBuilder(termInOtherWordBuilderForYear, uniqueYearSet);
                    }
                    if (missWordFuzzyQueryBuilderForYear != null) {
                        missWordFuzzyQueryBuilderForYear = appendFilter2QueryBuilder(missWordFuzzyQueryBuilderForYear, uniqueYearSet);
                    }
                    if (queryWordCompositeQueryForYear != null) {
                        queryWordCompositeQueryForYear = appendFilter2QueryBuilder(queryWordCompositeQueryForYear, uniqueYearSet);
                    }
                }
            }

            // Non-year variants go into finalQuery and year variants into finalQuery4Year. The
            // multipliers on boost are: prefix 5; composite-to-word 3; fuzzy, miss-word,
            // term-in-other-word, alias and query-word-composite 2; composite keyword 1. With
            // boost 1.5, for example, a prefix clause is boosted 7.5.
            BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
            BoolQueryBuilder finalQuery4Year = QueryBuilders.boolQuery();
            if (null != sentencePrefixQuery) {
                finalQuery.should(sentencePrefixQuery.boost(boost));
            }
            if (compositeTermToWordBuilder4Alias != null) {
                finalQuery.should(compositeTermToWordBuilder4Alias.boost(boost * 2f));
            }
            if (fuzzyQueryBuilder4Alias != null) {
                finalQuery.should(fuzzyQueryBuilder4Alias.boost(boost * 2f));
            }

            if (queryWordCompositeQuery != null) {
                // The boost setter replaces the 5x that buildQueryWordIsComposite set on the same
                // builder. That 5x stays only when the builder was wrapped together with helper
                // terms, where it sits on the inner query.
                finalQuery.should(queryWordCompositeQuery.boost(boost * 2f));
            }
            if (queryWordCompositeQueryForYear != null) {
                // The year-filtered composite query is added to finalQuery, not to
                // finalQuery4Year.
                finalQuery.should(queryWordCompositeQueryForYear.boost(boost * 2f));
            }
            if (termInOtherWordBuilder != null) {
                // termInOtherWordBuilder is boosted in place, so the same builder is the should
                // clause.
                termInOtherWordBuilder.boost(boost * 2f);
                finalQuery.should(termInOtherWordBuilder);
            }
            if (termInOtherWordBuilderForYear != null) {
                termInOtherWordBuilderForYear.boost(boost * 2f);
                finalQuery4Year.should(termInOtherWordBuilderForYear);
            }
            if (compositeTermToWordBuilder != null) {
                // Composite-to-word ranks above the plain fuzzy variants, but below the regex
                // prefix variant.
                compositeTermToWordBuilder.boost(boost * 3f);
                finalQuery.should(compositeTermToWordBuilder);
            }
            if (compositeTermToWordBuilderForYear != null) {
                compositeTermToWordBuilderForYear.boost(boost * 3f);
                finalQuery4Year.should(compositeTermToWordBuilderForYear);
            }
            if (fuzzyQueryBuilder != null) {
                fuzzyQueryBuilder.boost(boost * 2f);
                finalQuery.should(fuzzyQueryBuilder);
            }
            if (fuzzyQueryBuilderForYear != null) {
                fuzzyQueryBuilderForYear.boost(boost * 2f);
                finalQuery4Year.should(fuzzyQueryBuilderForYear);
            }
            if (missWordFuzzyQueryBuilder != null) {
                missWordFuzzyQueryBuilder.boost(boost * 2f);
                finalQuery.should(missWordFuzzyQueryBuilder);
            }
            if (missWordFuzzyQueryBuilderForYear != null) {
                missWordFuzzyQueryBuilderForYear.boost(boost * 2f);
                finalQuery4Year.should(missWordFuzzyQueryBuilderForYear);
            }
            // The composite-keyword variant keeps the unmultiplied boost, the lowest of all
            // variants.
            if (allLetterBuilder != null) {
                allLetterBuilder.boost(boost);
                finalQuery.should(allLetterBuilder);
            }
            if (allLetterBuilderForYear != null) {
                allLetterBuilderForYear.boost(boost);
                finalQuery4Year.should(allLetterBuilderForYear);
            }

            if (prefixQueryBuilder != null) {
                // Regex prefix matches get the highest multiplier, 5.
                prefixQueryBuilder.boost(boost * 5f);
                finalQuery.should(prefixQueryBuilder);
            }
            if (prefixQueryBuilderForYear != null) {
                prefixQueryBuilderForYear.boost(boost * 5f);
                finalQuery4Year.should(prefixQueryBuilderForYear);
            }

            // When no variant was built, for example for a lone two-letter word with prediction
            // mode off, a phrase match on the longest term, capped at the fuzzy letter limit, is
            // used instead.
            if (finalQuery.should().isEmpty() && finalQuery4Year.should().isEmpty()) {
                retVal = QueryBuilders.matchPhraseQuery(matchFieldName, SearchUtils.takeStrByPrefixLimit(workTermList
                        .get(0).getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT));
            } else {
                // A single non-empty group is returned directly; when both groups have clauses,
                // either group may match.
                if (finalQuery.should().isEmpty()) {
                    retVal = finalQuery4Year;
                } else if (finalQuery4Year.should().isEmpty()) {
                    retVal = finalQuery;
                } else {
                    retVal = QueryBuilders.boolQuery()
                            .should(finalQuery)
                            .should(finalQuery4Year);
                }
            }
        } else {
            // By-sentence mode uses only the first term, capped at the fuzzy letter limit, and
            // matches it with the configured edit distance.
            String termStr = SearchUtils.takeStrByPrefixLimit(termList.get(0).getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT);
            MatchQueryBuilder query = QueryBuilders.matchQuery(this.termList.get(0).getMatchedFieldName(), termStr)
                    .fuzziness(Fuzziness.fromEdits(distance));
            // Records the term's field so the context learns which fields this query searched.
            queryUsedFieldNameSet.add(this.termList.get(0).getMatchedFieldName());

            if (!StringUtils.isEmpty(this.termList.get(0).getAnalyzer())) {
                query.analyzer(this.termList.get(0).getAnalyzer());
            }
            // With a word-letters field configured, a match on that field, using the analyzer that
            // getFuzzyAnalyzerName picks for this length, becomes an alternative to the fuzzy
            // match.
            if (!StringUtils.isEmpty(wordLettersMatchFieldName)) {
                MatchQueryBuilder wordLettersQuery = QueryBuilders
                        .matchQuery(wordLettersMatchFieldName, termStr)
                        .analyzer(getFuzzyAnalyzerName(termStr.length()));
                queryUsedFieldNameSet.add(wordLettersMatchFieldName);
                // The boost set here is on the same builder that later receives globalBoost at the
                // return.
                retVal = QueryBuilders.boolQuery().should(wordLettersQuery).should(query).boost(boost);
            } else {
                retVal = query;
            }
        }

        // Passes the sub-query-name-to-field pairs and the list of used fields to the context.
        saveQuerySentenceMatchedFieldNameMapToContext();
        context.putQueryMatcherMatchedFieldNameMap(matchName, new ArrayList<>(queryUsedFieldNameSet));

        // Sets globalBoost on the outermost builder; for a builder that already had a boost, the
        // setter replaces it.
        return retVal.boost(globalBoost);
    }

    /**
     * Wraps queryBuilder so that a matching document must satisfy it and must hold one of the
     * years in the configured year field. The years sit in filter context, so they restrict
     * results without changing scores. For example, years {2019, 2020} become a should pair of
     * term queries, and a bool made only of should clauses needs at least one of them to match.
     * The collection must not be empty, since get(0) is read otherwise; buildBase calls this only
     * with a non-empty set.
     */
    private BoolQueryBuilder appendFilter2QueryBuilder(BoolQueryBuilder queryBuilder, Collection<String> yearList) {
        List<QueryBuilder> filterQueryBuilderList = new ArrayList<>();
        BoolQueryBuilder finalQueryBuilder = null;
        // 为每个年份添加 termQuery
        for (String year : yearList) {
            filterQueryBuilderList.add(QueryBuilders.termQuery(matcherConfig.getYearFieldName(), year));
        }
        if (filterQueryBuilderList.size() > 1) { // 只允许包含其中一个年份
            BoolQueryBuilder filterQueryBuilder = QueryBuilders.boolQuery();
            for (QueryBuilder filterQuery : filterQueryBuilderList) {
                filterQueryBuilder.should(filterQuery);
            }
            BoolQueryBuilder mainQueruBuilder = QueryBuilders.boolQuery();
            // minimumShouldMatch(1) is set on the passed builder itself, so at least one of its
            // should clauses must match inside the must.
            mainQueruBuilder.filter(filterQueryBuilder).must(queryBuilder.minimumShouldMatch(1));
            finalQueryBuilder = mainQueruBuilder;
        } else {
            BoolQueryBuilder mainQueruBuilder = QueryBuilders.boolQuery();
            mainQueruBuilder.filter(filterQueryBuilderList.get(0)).must(queryBuilder.minimumShouldMatch(1));
            finalQueryBuilder = mainQueruBuilder;
        }
        return finalQueryBuilder;
    }

    /**
     * Sorts in place, longest term first, with nulls placed ahead of all others. List.sort is
     * stable, so terms of equal length keep their order; for example, [red, merlot, wine] becomes
     * [merlot, wine, red].
     */
    private void sortTermListByKeywordLength(List<Term> workTermList) {
        workTermList.sort((a, b) -> {
            if (a == null && b == null) {
                return 0;
            }
            if (a == null) {
                return -1;
            }
            if (b == null) {
                return 1;
            }
            return Integer.compare(b.getTermStr().length(), a.getTermStr().length());
        });
    }

    /**
     * 构建针对一个单词是一个复合词的查询
     *
     * @param workTermList              查询词汇, 按长度降序
     * @param fuzzyMatchFieldNameList   模糊匹配字段
     * @param normalMatchFieldName      普通匹配字段
     * @param wordLettersMatchFieldName 单词字母匹配字段
     * @return 查询, 无法构建时为 null
     */
    private BoolQueryBuilder buildQueryWordIsComposite(List<Term> workTermList, List<String> fuzzyMatchFieldNameList
            , String normalMatchFieldName, String wordLettersMatchFieldName) {
        // An empty or null term list gives no compound query.
        if (CollectionUtils.isEmpty(workTermList)) {
            return null;
        }
        // Hunspell splitting is applied only to Latin-script queries.
        if (!SearchUtils.isLatin(q)) {
            return null;
        }
        BoolQueryBuilder oneWordCompositeQuery = null;
        // 只有一个单词
        if (workTermList.size() == 1) {
            // 1 对于一个单词如果包含少于6个字符，那么程序不会继续查询了
            if (workTermList.get(0).getTermStr().length() < compositeWordMinLength) {
                return null;
            }
            // Each Hunspell split of the word becomes one alternative, and any one of them may
            // match.
            List<BoolQueryBuilder> oneWordCompositeQueryList =
                    buildForOneWordCompositeImpl(workTermList.get(0).getTermStr(), fuzzyMatchFieldNames, matchFieldName, this.wordLettersMatchFieldName);
            if (!CollectionUtils.isEmpty(oneWordCompositeQueryList)) {
                oneWordCompositeQuery = QueryBuilders.boolQuery();
                for (BoolQueryBuilder queryBuilder : oneWordCompositeQueryList) {
                    oneWordCompositeQuery.should(queryBuilder);
                }
                oneWordCompositeQuery.boost(boost * 5f);
                oneWordCompositeQuery.queryName("check_QueryWordIsComposite");

                // Records the clause name together with the fuzzy fields, the normal field and the
                // word-letters field, so matches can be traced to fields.
                Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>(fuzzyMatchFieldNameList);
                querySentenceMatchedFieldNames.add(normalMatchFieldName);
                querySentenceMatchedFieldNames.add(wordLettersMatchFieldName);
                DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_QueryWordIsComposite", querySentenceMatchedFieldNames);
                querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);
            }

        }
        // 两到三个词汇时, 将最长的词汇(至少6个字符)当作复合词处理, 其余词汇作为辅助条件
        if (workTermList.size() == 2 || workTermList.size() == 3) {
            // Picks the longest term of at least 6 characters. Because the test is >=, a later
            // term of equal length wins; for example, [merlot, barrel] picks barrel at index 1 and
            // leaves merlot as a helper.
            int maxLenTermIndex = -1;
            int termLen = compositeWordMinLength;
            for (int i = 0; i < workTermList.size(); i++) {
                if (workTermList.get(i).getTermStr().length() >= termLen) {
                    termLen = workTermList.get(i).getTermStr().length();
                    maxLenTermIndex = i;
                }
            }
            // Helpers are the other terms longer than 2 characters, lower-cased; for example, "of"
            // is dropped.
            List<String> helpTermStrList = new ArrayList<>();
            for (int i = 0; i < workTermList.size(); i++) {
                if (i != maxLenTermIndex && workTermList.get(i).getTermStr().length() > 2) {
                    helpTermStrList.add(workTermList.get(i).getTermStr().toLowerCase());
                }
            }
            // Returns null when no term reached 6 characters or when the chosen term is not Latin.
            if (maxLenTermIndex < 0 || !SearchUtils.isLatin(workTermList.get(maxLenTermIndex).getTermStr())) {
                return null;
            }
            // Calls buildForOneWordCompositeImpl on the chosen term, the same way the single-word
            // branch above does.
            List<BoolQueryBuilder> oneWordCompositeQueryList = buildForOneWordCompositeImpl(workTermList.get(maxLenTermIndex).getTermStr(), fuzzyMatchFieldNames, matchFieldName, this.wordLettersMatchFieldName);
            if (!CollectionUtils.isEmpty(oneWordCompositeQueryList)) {
                oneWordCompositeQuery = QueryBuilders.boolQuery();
                for (BoolQueryBuilder queryBuilder : oneWordCompositeQueryList) {
                    oneWordCompositeQuery.should(queryBuilder);
                }
                oneWordCompositeQuery.boost(boost * 5f);
                Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>();
                if (!CollectionUtils.isEmpty(helpTermStrList)) {
                    List<QueryBuilder> helpTermQueryList = new ArrayList<>();
                    for (String helpTermStr : helpTermStrList) {
                        // Helpers under 6 characters must match as exact phrases; longer ones are
                        // capped and matched with Elasticsearch's automatic fuzziness.
                        if (helpTermStr.length() < 6) {
                            helpTermQueryList.add(QueryBuilders.matchPhraseQuery(matchFieldName, helpTermStr));
                        } else {
                            helpTermQueryList.add(QueryBuilders.matchQuery(matchFieldName,
                                    SearchUtils.takeStrByPrefixLimit(helpTermStr, MATCHER_FUZZY_TERM_LETTER_LIMIT)).fuzziness("auto"));
                        }
                    }
                    querySentenceMatchedFieldNames.add(matchFieldName);

                    if (helpTermQueryList.isEmpty()) {
                        oneWordCompositeQuery = QueryBuilders.boolQuery()
                                .must(oneWordCompositeQuery);
                    } else {
                        // At least one helper must match alongside the compound.
                        BoolQueryBuilder multiHelpTermQueryList = QueryBuilders.boolQuery();
                        for (QueryBuilder queryBuilder : helpTermQueryList) {
                            multiHelpTermQueryList.should(queryBuilder).minimumShouldMatch(1);
                        }
                        oneWordCompositeQuery = QueryBuilders.boolQuery()
                                .must(oneWordCompositeQuery)
                                .must(multiHelpTermQueryList);

                    }
                }
                // The normal field is recorded with the split fields, whether or not there are
                // helper terms.
                querySentenceMatchedFieldNames.addAll(fuzzyMatchFieldNameList);
                querySentenceMatchedFieldNames.add(normalMatchFieldName);
                querySentenceMatchedFieldNames.add(wordLettersMatchFieldName);
                oneWordCompositeQuery.queryName("check_QueryWordIsComposite");
                DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_QueryWordIsComposite", querySentenceMatchedFieldNames);
                querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);
            }
        }
        // Null for an empty list, for four or more terms, or when no split produced a query.
        return oneWordCompositeQuery;
    }

    /**
     * 利用复合词理论将复合词分解成两个截断的单词与其他单词进行评分
     *
     * @param word 单个单词
     * @return 每种拆分方式对应的查询, 非拉丁单词或无拆分建议时为 null
     */
    private List<BoolQueryBuilder> buildForOneWordCompositeImpl(String word, List<String> fuzzyMatchFieldNameList
            , String normalMatchFieldName, String wordLettersMatchFieldName) {
        if (!SearchUtils.isLatin(word)) {
            return null;
        }
        // Hunspell splits the word after it is capped at the fuzzy letter limit; each suggestion
        // is a list of parts.
        List<List<String>> suggestWords = this.engineHunspell.suggestByForceSplit(SearchUtils
                .takeStrByPrefixLimit(word, MATCHER_FUZZY_TERM_LETTER_LIMIT));
        // Keeps only the first SUGGEST_WORD_TERM_LIMIT (5) suggestions.
        if (!CollectionUtils.isEmpty(suggestWords) && suggestWords.size() > SUGGEST_WORD_TERM_LIMIT) {
            suggestWords = suggestWords.subList(0, SUGGEST_WORD_TERM_LIMIT);
        }
        if (CollectionUtils.isEmpty(suggestWords)) {
            return null;
        }
        List<BoolQueryBuilder> preparedQueryBuilderList = new ArrayList<>();
        int c = 0;
        for (List<String> splitWords : suggestWords) {
            // Empty splits are skipped. A non-empty split must have at least two parts: parts 0
            // and 1 are read, and any further parts are ignored.
            if (splitWords.isEmpty()) {
                continue;
            }
            BoolQueryBuilder firstWordQuery = prepareOneWordQuery(splitWords.get(0), fuzzyMatchFieldNameList, normalMatchFieldName, wordLettersMatchFieldName);
            BoolQueryBuilder secondWordQuery = prepareOneWordQuery(splitWords.get(1), fuzzyMatchFieldNameList, normalMatchFieldName, wordLettersMatchFieldName);
            // Both parts must match. A part shorter than 2 characters makes prepareOneWordQuery
            // return null, and that split is dropped.
            if (firstWordQuery != null && secondWordQuery != null) {
                BoolQueryBuilder curWordQueryBuilder = QueryBuilders.boolQuery();
                // Names run fh_0, fh_1, and so on, counting only the splits that were kept.
                curWordQueryBuilder.must(firstWordQuery).must(secondWordQuery).queryName("fh_" + c);
                preparedQueryBuilderList.add(curWordQueryBuilder);
                c++;
                Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>(fuzzyMatchFieldNameList);
                querySentenceMatchedFieldNames.add(normalMatchFieldName);
                querySentenceMatchedFieldNames.add(wordLettersMatchFieldName);
            }
        }
        // The list may be empty when every split was dropped; callers check for that.
        return preparedQueryBuilderList;
    }

    /**
     * Builds the alternatives for one part of a split word: a phrase or prefix match on the normal
     * field, a whitespace-analysed phrase on the word-letters field, and, for parts over 3
     * characters, a plain match on each fuzzy field. Any one alternative is enough. With two fuzzy
     * fields, for example, "wine" gets 5 clauses and "red" gets 3; parts under 2 characters give
     * null.
     */
    private BoolQueryBuilder prepareOneWordQuery(String word, List<String> fuzzyMatchFieldNameList
            , String normalMatchFieldName, String wordLettersMatchFieldName) {
        if (word.length() < 2) {
            return null;
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryUsedFieldNameSet.add(normalMatchFieldName);
        queryBuilder.should(QueryBuilders.matchPhraseQuery(normalMatchFieldName, word));
        queryBuilder.should(QueryBuilders.prefixQuery(normalMatchFieldName, word));
        queryUsedFieldNameSet.add(wordLettersMatchFieldName);
        queryBuilder.should(QueryBuilders.matchPhraseQuery(wordLettersMatchFieldName, word).analyzer("whitespace"));
        if (word.length() > 3) {
            for (String fieldName : fuzzyMatchFieldNameList) {
                queryUsedFieldNameSet.add(fieldName);
                queryBuilder.should(
                        QueryBuilders.matchQuery(fieldName, word));
            }
        }
        return queryBuilder;
    }

    /**
     * Used instead of fuzzy clauses in PREDICT mode. It asks PredictionBuilder for suggestions
     * over all terms, then, for each fuzzy field, matches every suggested term plus each original
     * term from index getTermNr() on. For example, with termNr 1, terms [merlot, red, wine], 2
     * suggestions and 2 fields, the query gets 8 clauses. Returns null when there are no
     * suggestions.
     */
    private BoolQueryBuilder buildPredictQuery(List<Term> termList, List<String> fuzzyMatchFieldNameList) {
        if (CollectionUtils.isEmpty(termList)) {
            return null;
        }
        PredictParams predictParams = context.getBizSysConfig().getPredictParams();
        // Prediction time and the suggestions are stored on the context only when there are
        // suggestions.
        long start = System.currentTimeMillis();
        List<SymSpell.SuggestItem> predictions = PredictionBuilder.getPredictions(termList, predictParams);
        BoolQueryBuilder termsQuery;
        if (predictions != null && !predictions.isEmpty()) {
            context.setPredictTookMillis(System.currentTimeMillis() - start);
            context.setPredictions(predictions);
            termsQuery = QueryBuilders.boolQuery();
            for (String fieldName : fuzzyMatchFieldNameList) {
                for (SymSpell.SuggestItem prediction : predictions) {
                    termsQuery.should(
                            QueryBuilders.matchQuery(fieldName,
                                    prediction.term).boost(boost));
                }
                // A termNr equal to or above the term count adds no original terms.
                for (int i = predictParams.getTermNr(); i < termList.size(); i++) {
                    termsQuery.should(
                            QueryBuilders.matchQuery(fieldName,
                                    termList.get(i).getTermStr()).boost(boost));
                }
            }
            termsQuery.queryName("check_fuzzy_predict");
            return termsQuery;
        } else {
            return null;
        }

    }


    /**
     * 模糊查询: 对最长的至多三个词汇分别做模糊匹配, 其余词汇在普通字段上匹配
     *
     * @param workTermList            查询词汇, 按长度降序
     * @param wordLengthLimit         多个词汇时参与模糊匹配的最小长度(不含)
     * @param fuzzyMatchFieldNameList 模糊匹配字段
     * @param normalMatchFieldName    普通匹配字段
     * @param curAnalyzerName         分析器, 可为空
     * @return 查询, 无法构建时为 null
     */
    private BoolQueryBuilder buildFuzzyQuery(List<Term> workTermList, int wordLengthLimit,
                                             List<String> fuzzyMatchFieldNameList, String normalMatchFieldName, String curAnalyzerName) {

        // Prediction mode replaces everything below, including the check that fuzziness is
        // enabled.
        if (FuzzinessQueryMode.PREDICT == context.getBizSysConfig().getFuzzinessQueryMode()) {
            return buildPredictQuery(workTermList, fuzzyMatchFieldNameList);
        }
        // Returns nothing when the list is empty or when the context has fuzziness disabled.
        if (!CollectionUtils.isEmpty(workTermList) && context.isEnableFuzziness()) {
            // Non-Latin queries get the same plain OR match that buildBase uses.
            if (!SearchUtils.isLatin(q)) {
                return QueryBuilders.boolQuery().should(
                        QueryBuilders.matchQuery(matchFieldName, q).operator(Operator.OR).queryName("check_other_not_latin")
                );
            }
            BoolQueryBuilder mainQueryBuilder = null;
            // Only the three longest terms can become the fuzzy term; all other terms are still
            // required as plain matches below.
            for (int i = 0; i < Math.min(3, workTermList.size()); i++) {
                Term fuzzyTerm = workTermList.get(i);
                int len = workTermList.get(i).getTermStr().trim().length();
                // A single term must have at least 5 characters. With several terms, a term must
                // be longer than wordLengthLimit, so 4 or more with the default of 3. For example,
                // in [merlot, red] merlot qualifies and red does not, and [wine] alone does not
                // qualify.
                if (workTermList.size() <= 1 || len > wordLengthLimit) {
                    if (workTermList.size() != 1 || len >= 5) {
                        MatchQueryBuilder queryItem = null;
                        List<QueryBuilder> queryBuilderList = new ArrayList<>();
                        for (String curFuzzyMatchFieldName : fuzzyMatchFieldNameList) {
                            String fuzzyTermStr = SearchUtils.takeStrByPrefixLimit(
                                    fuzzyTerm.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT);
                            // Base clause: the configured distance, boost times 2.
                            queryItem = QueryBuilders.matchQuery(curFuzzyMatchFieldName, fuzzyTermStr)
                                    .fuzziness(Fuzziness.fromEdits(distance)).boost(boost * 2f).queryName("fuzzy_1");
                            queryBuilderList.add(queryItem);
                            if (!StringUtils.isEmpty(curAnalyzerName)) {
                                // The analyzer is set after the clause was added to the list,
                                // which still works because the list holds the same builder.
                                queryItem.analyzer(curAnalyzerName);
                            }

                            //前缀查询
                            if (fuzzyTerm.getTermStr().length() >= 7) {
                                queryItem = QueryBuilders.matchQuery(curFuzzyMatchFieldName, fuzzyTermStr)
                                        .fuzziness(Fuzziness.fromEdits(distance + 1)).prefixLength(1)
                                        .boost(boost).queryName("fuzzy_prefix_2");
                                queryBuilderList.add(queryItem);
                                queryItem.analyzer("whitespace");

                                queryItem = QueryBuilders.matchQuery(curFuzzyMatchFieldName, fuzzyTermStr)
                                        .fuzziness(Fuzziness.fromEdits(distance + 1))
                                        .boost(boost * 0.5f).queryName("fuzzy_2");
                                queryBuilderList.add(queryItem);
                                if (!StringUtils.isEmpty(curAnalyzerName)) {
                                    queryItem.analyzer(curAnalyzerName);
                                }
                            } else {
                                queryItem = QueryBuilders.matchQuery(curFuzzyMatchFieldName, fuzzyTermStr)
                                        .fuzziness(1).prefixLength(1).boost(boost * 3f).queryName("fuzzy_prefix_1_");
                                queryBuilderList.add(queryItem);
                                queryItem.analyzer("whitespace");
                            }
                        }

                        // Dis-max scores by the best clause instead of summing, so a term that
                        // matches in several forms or fields is not rewarded for that alone.
                        DisMaxQueryBuilder fuzzyQueryMatch = null;
                        for (QueryBuilder queryBuilder : queryBuilderList) {
                            if (queryBuilder != null) {
                                if (fuzzyQueryMatch == null) {
                                    fuzzyQueryMatch = QueryBuilders.disMaxQuery();
                                }
                                fuzzyQueryMatch.add(queryBuilder);
                            }
                        }
                        // Gives each fuzzy alternative a unique name, so matched sub-queries can
                        // be told apart and mapped to their fields.
                        String matcherSentenceName = "check_fuzzy_query_" + matchsentenceCount.incrementAndGet();
                        BoolQueryBuilder subFuzzyQuery = QueryBuilders.boolQuery()
                                .must(fuzzyQueryMatch).queryName(matcherSentenceName);
                        queryUsedFieldNameSet.addAll(fuzzyMatchFieldNameList);
                        // Every other term, including any beyond the first three, must match the
                        // normal field.
                        for (Term term : workTermList) {
                            if (!term.equals(fuzzyTerm)) {
                                MatchQueryBuilder normalQueryItem = QueryBuilders
                                        .matchQuery(normalMatchFieldName,
                                                term.getTermStr());
                                queryUsedFieldNameSet.add(normalMatchFieldName);
                                subFuzzyQuery.must(normalQueryItem);
                                if (!StringUtils.isEmpty(curAnalyzerName)) {
                                    normalQueryItem.analyzer(curAnalyzerName);
                                }
                            }
                        }
                        if (mainQueryBuilder == null) {
                            mainQueryBuilder = QueryBuilders
                                    .boolQuery();
                        }
                        // Each qualifying term adds one alternative; the parent's name is set to
                        // the same value each time.
                        mainQueryBuilder.should(subFuzzyQuery).queryName("fuzzy_query");

                        // Pairs this alternative's name with the fuzzy fields and the normal
                        // field.
                        Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>(fuzzyMatchFieldNameList);
                        querySentenceMatchedFieldNames.add(normalMatchFieldName);
                        DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue(matcherSentenceName, querySentenceMatchedFieldNames);
                        querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);
                    }
                }
            }
            // Null when no term qualified.
            return mainQueryBuilder;
        }
        return null;
    }


    /**
     * For each of the three longest terms with at least wordLengthLimit characters, requires every
     * token of that term (AND) in the given letters field, and every other term,
     * whitespace-analysed, in the normal field; the resulting alternatives are should clauses. For
     * example, [merlot, red] with limit 3 gives two alternatives. A qualifying term that is not
     * Latin makes the whole method return null.
     */
    private BoolQueryBuilder buildCompositeKeywordFuzzyQuery(List<Term> workTermList, int wordLengthLimit,
                                                             String fuzzyMatchFieldName, String normalMatchFieldName) {
        if (CollectionUtils.isEmpty(workTermList)) {
            return null;
        }
        if (!SearchUtils.isLatin(q)) {
            return null;
        }
        BoolQueryBuilder mainQueryBuilder = null;
        for (int i = 0; i < Math.min(3, workTermList.size()); i++) {
            Term fuzzyTerm = workTermList.get(i);
            if (workTermList.get(i).getTermStr().trim().length() >= wordLengthLimit) {
                if (!SearchUtils.isLatin(fuzzyTerm.getTermStr())) {
                    return null;
                }
                BoolQueryBuilder subFuzzyQuery = QueryBuilders.boolQuery();
                // Only the letters-field term is capped; the other terms are matched in full.
                MatchQueryBuilder queryItem = QueryBuilders.matchQuery(fuzzyMatchFieldName,
                                SearchUtils.takeStrByPrefixLimit(fuzzyTerm.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                        .operator(Operator.AND);
                queryUsedFieldNameSet.add(fuzzyMatchFieldName);
                subFuzzyQuery.must(queryItem);
                for (Term term : workTermList) {
                    if (!term.equals(fuzzyTerm)) {
                        QueryBuilder normalQueryItem = QueryBuilders.matchQuery(normalMatchFieldName, term.getTermStr())
                                .analyzer("whitespace");
                        queryUsedFieldNameSet.add(normalMatchFieldName);
                        subFuzzyQuery.must(normalQueryItem);
                    }
                }
                if (mainQueryBuilder == null) {
                    mainQueryBuilder = QueryBuilders
                            .boolQuery();
                }
                mainQueryBuilder.should(subFuzzyQuery.queryName("check_composite_fuzzy"))
                        .queryName("composite_fuzzy");
            }
        }

        // The name-to-field pair is recorded whenever the early checks pass, even if no term
        // qualified and null is returned.
        Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>();
        querySentenceMatchedFieldNames.add(fuzzyMatchFieldName);
        querySentenceMatchedFieldNames.add(normalMatchFieldName);
        DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_composite_fuzzy", querySentenceMatchedFieldNames);
        querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);

        return mainQueryBuilder;
    }

    /**
     * 较长的查询词汇在单词字母字段上匹配, 其余词汇在普通字段上匹配
     *
     * @param workTermList         查询词汇, 按长度降序
     * @param wordLengthLimit      参与匹配的最小长度
     * @param fuzzyMatchFieldName  单词字母匹配字段
     * @param normalMatchFieldName 普通匹配字段
     * @return 查询, 无法构建时为 null
     */
    private BoolQueryBuilder buildTermInOtherWordFuzzyQuery(List<Term> workTermList, int wordLengthLimit,
                                                            String fuzzyMatchFieldName, String normalMatchFieldName) {
        // Returns null for an empty list or a non-Latin query, the same as the other word-letters
        // variants.
        if (CollectionUtils.isEmpty(workTermList)) {
            return null;
        }
        if (!SearchUtils.isLatin(q)) {
            return null;
        }
        BoolQueryBuilder mainQueryBuilder = null;
        for (int i = 0; i < Math.min(3, workTermList.size()); i++) {
            Term fuzzyTerm = workTermList.get(i);
            // With the limit of 4 that buildBase passes, a term like "red" cannot be the
            // letters-field term, though it is still required as another term.
            if (workTermList.get(i).getTermStr().trim().length() >= wordLengthLimit) {
                if (!SearchUtils.isLatin(fuzzyTerm.getTermStr())) {
                    return null;
                }
                BoolQueryBuilder subFuzzyQuery = QueryBuilders.boolQuery();
                MatchQueryBuilder queryItem = QueryBuilders.matchQuery(fuzzyMatchFieldName,
                                SearchUtils.takeStrByPrefixLimit(fuzzyTerm.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                        .operator(Operator.AND);
                queryUsedFieldNameSet.add(fuzzyMatchFieldName);
                subFuzzyQuery.must(queryItem);
                for (Term term : workTermList) {
                    if (!term.equals(fuzzyTerm)) {
                        // Unlike buildCompositeKeywordFuzzyQuery, the other terms are also capped
                        // before matching.
                        QueryBuilder normalQueryItem = QueryBuilders.matchQuery(normalMatchFieldName,
                                        SearchUtils.takeStrByPrefixLimit(term.getTermStr(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                                .analyzer("whitespace");
                        queryUsedFieldNameSet.add(normalMatchFieldName);
                        subFuzzyQuery.must(normalQueryItem);
                    }
                }
                if (mainQueryBuilder == null) {
                    mainQueryBuilder = QueryBuilders
                            .boolQuery();
                }
                mainQueryBuilder.should(subFuzzyQuery.queryName("check_TermInOtherWord_fuzzy"))
                        .queryName("TermInOtherWord_fuzzy");
            }
        }

        // Recorded even when no term qualified.
        Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>();
        querySentenceMatchedFieldNames.add(fuzzyMatchFieldName);
        querySentenceMatchedFieldNames.add(normalMatchFieldName);
        DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_TermInOtherWord_fuzzy", querySentenceMatchedFieldNames);
        querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);
        return mainQueryBuilder;
    }

    /**
     * Forms pairs from the three longest terms for which neither word contains the other
     * (case-insensitive), in the pair orders (0,1), (0,2) and (2,1). Each pair goes under
     * "fuzzyTerm". The remaining word joins the pair when it has no containment with either
     * member; otherwise it goes under "mainTerm". For example, [winery, wine, red] skips (0,1),
     * gives fuzzy [winery, red] with main [wine], and fuzzy [red, wine] with main [winery]. Two
     * terms give at most one pair, and fewer than two terms give an empty list.
     */
    private List<Map<String, List<Term>>> tryMoreCompositedWordTerm(List<Term> workTermList) {
        List<Term> helpTermList = new ArrayList<>();
        for (int i = 0; i < Math.min(3, workTermList.size()); i++) {
            helpTermList.add(workTermList.get(i));
        }
        List<Map<String, List<Term>>> sortedTermMapList = new ArrayList<>();
        if (helpTermList.size() == 3) {
            String word_0 = helpTermList.get(0).getTermStr().toLowerCase();
            String word_1 = helpTermList.get(1).getTermStr().toLowerCase();
            String word_2 = helpTermList.get(2).getTermStr().toLowerCase();
            if (!word_0.contains(word_1) && !word_1.contains(word_0)) {
                List<Term> fuzzyTermList = new ArrayList<>();
                // Fuzzy entries are new Terms holding only the text, while a main entry reuses the
                // original Term.
                fuzzyTermList.add(new Term(helpTermList.get(0).getTermStr()));
                fuzzyTermList.add(new Term(helpTermList.get(1).getTermStr()));
                Map<String, List<Term>> workTermMap = new HashMap<>();
                workTermMap.put("fuzzyTerm", fuzzyTermList);
                sortedTermMapList.add(workTermMap);
                // The third word counts as unrelated only if neither it nor either pair member
                // contains the other.
                if (!word_2.contains(word_0) && !word_2.contains(word_1) && !word_1.contains(word_2) && !word_0.contains(word_2)) {
                    fuzzyTermList.add(new Term(helpTermList.get(2).getTermStr()));
                } else {
                    List<Term> mainTermList = new ArrayList<>();
                    mainTermList.add(helpTermList.get(2));
                    workTermMap.put("mainTerm", mainTermList);
                }
            }
            if (!word_0.contains(word_2) && !word_2.contains(word_0)) {
                List<Term> fuzzyTermList = new ArrayList<>();
                fuzzyTermList.add(new Term(helpTermList.get(0).getTermStr()));
                fuzzyTermList.add(new Term(helpTermList.get(2).getTermStr()));
                Map<String, List<Term>> workTermMap = new HashMap<>();
                workTermMap.put("fuzzyTerm", fuzzyTermList);
                sortedTermMapList.add(workTermMap);
                if (!word_1.contains(word_0) && !word_1.contains(word_2) && !word_2.contains(word_1) && !word_0.contains(word_1)) {
                    fuzzyTermList.add(new Term(helpTermList.get(1).getTermStr()));
                } else {
                    List<Term> mainTermList = new ArrayList<>();
                    mainTermList.add(helpTermList.get(1));
                    workTermMap.put("mainTerm", mainTermList);
                }
            }
            if (!word_1.contains(word_2) && !word_2.contains(word_1)) {
                List<Term> fuzzyTermList = new ArrayList<>();
                fuzzyTermList.add(new Term(helpTermList.get(2).getTermStr()));
                fuzzyTermList.add(new Term(helpTermList.get(1).getTermStr()));
                Map<String, List<Term>> workTermMap = new HashMap<>();
                workTermMap.put("fuzzyTerm", fuzzyTermList);
                sortedTermMapList.add(workTermMap);
                if (!word_0.contains(word_1) && !word_0.contains(word_2) && !word_1.contains(word_0) && !word_2.contains(word_0)) {
                    fuzzyTermList.add(new Term(helpTermList.get(0).getTermStr()));
                } else {
                    List<Term> mainTermList = new ArrayList<>();
                    mainTermList.add(helpTermList.get(0));
                    workTermMap.put("mainTerm", mainTermList);
                }
            }
        } else if (helpTermList.size() == 2) {
            String word_0 = helpTermList.get(0).getTermStr().toLowerCase();
            String word_1 = helpTermList.get(1).getTermStr().toLowerCase();
            if (!word_0.contains(word_1) && !word_1.contains(word_0)) {
                List<Term> fuzzyTermList = new ArrayList<>();
                fuzzyTermList.add(new Term(helpTermList.get(0).getTermStr()));
                fuzzyTermList.add(new Term(helpTermList.get(1).getTermStr()));
                Map<String, List<Term>> workTermMap = new HashMap<>();
                workTermMap.put("fuzzyTerm", fuzzyTermList);
                sortedTermMapList.add(workTermMap);
            }
        }
        return sortedTermMapList;
    }

    /**
     * 复合词查询
     *
     * @param workTermList         查询词汇, 按长度降序
     * @param fuzzyMatchFieldName  单词字母匹配字段
     * @param normalMatchFieldName 普通匹配字段
     * @return 查询, 无法构建时为 null
     */
    private BoolQueryBuilder buildCompositeToWordFuzzyQuery(List<Term> workTermList,
                                                            String fuzzyMatchFieldName, String normalMatchFieldName) {
        if (CollectionUtils.isEmpty(workTermList)) {
            return null;
        }
        if (!SearchUtils.isLatin(q)) {
            return null;
        }

        BoolQueryBuilder mainQueryBuilder = null;
        // A single term yields no combinations, so the method then returns null.
        List<Map<String, List<Term>>> sortedTermList = tryMoreCompositedWordTerm(workTermList);

        for (Map<String, List<Term>> termMap : sortedTermList) {
            List<Term> mainTermList = termMap.get("mainTerm");
            List<Term> fuzzyTermList = termMap.get("fuzzyTerm");
            QueryBuilder mainQuery = null;
            // The main term, lower-cased, capped and whitespace-analysed, is matched on the normal
            // field.
            if (!CollectionUtils.isEmpty(mainTermList)) {
                mainQuery = QueryBuilders.matchQuery(normalMatchFieldName,
                                SearchUtils.takeStrByPrefixLimit(mainTermList.get(0).getTermStr().toLowerCase(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                        .analyzer("whitespace");
            }

            List<QueryBuilder> fuzzyQueryList = new ArrayList<>();
            for (Term fuzzyTerm : fuzzyTermList) {
                // A non-Latin fuzzy term discards everything built so far and makes the whole
                // method return null.
                if (!SearchUtils.isLatin(fuzzyTerm.getTermStr())) {
                    return null;
                }
                QueryBuilder fuzzyQuery = QueryBuilders
                        .matchQuery(fuzzyMatchFieldName,
                                SearchUtils.takeStrByPrefixLimit(fuzzyTerm.getTermStr().toLowerCase(), MATCHER_FUZZY_TERM_LETTER_LIMIT))
                        .analyzer("whitespace");
                fuzzyQueryList.add(fuzzyQuery);
            }

            QueryBuilder finalFuzzyQuery;
            // All fuzzy terms of a combination must match the word-letters field together.
            if (fuzzyQueryList.size() > 1) {
                BoolQueryBuilder boolFinalFuzzyQuery = QueryBuilders.boolQuery();
                for (QueryBuilder fuzzyQuery : fuzzyQueryList) {
                    boolFinalFuzzyQuery.must(fuzzyQuery);
                }
                finalFuzzyQuery = boolFinalFuzzyQuery;
            } else if (fuzzyQueryList.size() == 1) {
                finalFuzzyQuery = fuzzyQueryList.get(0);
            } else {
                finalFuzzyQuery = null;
            }
            QueryBuilder finalQuery = null;
            // When there is a main term, it is required alongside the fuzzy terms.
            if (mainQuery != null) {
                if (finalFuzzyQuery != null) {
                    finalQuery = QueryBuilders.boolQuery().must(finalFuzzyQuery).must(mainQuery);
                } else {
                    finalQuery = mainQuery;
                }
            } else {
                finalQuery = finalFuzzyQuery;
            }
            if (finalQuery != null) {
                if (mainQueryBuilder == null) {
                    mainQueryBuilder = QueryBuilders
                            .boolQuery().queryName("CompositeToWordFuzzy");
                }
                // Each combination is one alternative under the outer should.
                mainQueryBuilder.should(finalQuery.queryName("check_CompositeToWordFuzzy"));
            }

        }

        // Recorded even when every combination was empty and null is returned.
        Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>();
        querySentenceMatchedFieldNames.add(fuzzyMatchFieldName);
        querySentenceMatchedFieldNames.add(normalMatchFieldName);
        DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_CompositeToWordFuzzy", querySentenceMatchedFieldNames);
        querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);
        return mainQueryBuilder;
    }

    /**
     * 模糊查询前缀
     *
     * @param workTermList            查询词汇, 按长度降序
     * @param wordLengthLimit         参与前缀匹配的最小长度
     * @param fuzzyMatchFieldNameList 前缀匹配字段
     * @param normalMatchFieldName    普通匹配字段
     * @return 查询, 无法构建时为 null
     */
    private BoolQueryBuilder buildPrefixFuzzyQuery(List<Term> workTermList, int wordLengthLimit,
                                                   List<String> fuzzyMatchFieldNameList, String normalMatchFieldName) {
        if (CollectionUtils.isEmpty(workTermList)) {
            return null;
        }
        if (!SearchUtils.isLatin(q)) {
            return null;
        }
        BoolQueryBuilder mainQueryBuilder = null;
        int doubleWordLengthLimit = 2 * wordLengthLimit;
        BoolQueryBuilder sentencePrefixQuery = null;
        // Several terms also give a whole-sentence clause. The order is by length, not typed
        // order, so "all but last" means all but the shortest term.
        if (workTermList.size() > 1) {
            StringBuilder buffer = new StringBuilder();
            // Joins every term except the last with trailing spaces; for example, [merlot, wine,
            // red] gives "merlot wine ".
            for (int index = 0; index < workTermList.size() - 1; index++) {
                buffer.append(SearchUtils.takeStrByPrefixLimit(workTermList.get(index).getTermStr()
                        , MATCHER_FUZZY_TERM_LETTER_LIMIT)).append(" ");
            }
            // Joins all terms without spaces, for example "merlotwinered", for an all-letters
            // match.
            StringBuilder prefixStrBuffer = new StringBuilder();
            for (Term term : workTermList) {
                prefixStrBuffer.append(SearchUtils.takeStrByPrefixLimit(term.getTermStr()
                        , MATCHER_FUZZY_TERM_LETTER_LIMIT));
            }
            QueryBuilder prefixWordQuery = QueryBuilders
                    .matchQuery(allLettersMatchFieldName, prefixStrBuffer.toString().toLowerCase())
                    .analyzer("whitespace").operator(Operator.AND);
            // The phrase match on the normal field gets boost 2 inside the sentence clause.
            QueryBuilder matchQuery = QueryBuilders
                    .matchPhraseQuery(normalMatchFieldName, buffer.toString()).boost(2f);
            sentencePrefixQuery = QueryBuilders.boolQuery().must(prefixWordQuery).must(matchQuery).queryName("check_prefix_sentence_wc");
            Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>();
            querySentenceMatchedFieldNames.add(allLettersMatchFieldName);
            querySentenceMatchedFieldNames.add(normalMatchFieldName);
            DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_prefix_sentence_wc", querySentenceMatchedFieldNames);
            querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);

        }

        // For each of the three longest terms of at least wordLengthLimit characters, builds a
        // regex that requires the term plus a few more characters.
        for (int i = 0; i < Math.min(3, workTermList.size()); i++) {
            Term fuzzyTerm = workTermList.get(i);
            if (workTermList.get(i).getTermStr().trim().length() >= wordLengthLimit) {
                if (!SearchUtils.isLatin(fuzzyTerm.getTermStr())) {
                    return null;
                }
                BoolQueryBuilder subFuzzyQuery = QueryBuilders.boolQuery();
                // The term is cleaned by delPunctuationChars and lower-cased before it is placed
                // in the regex.
                String opTermStr = SearchUtils.delPunctuationChars(fuzzyTerm.getTermStr()).toLowerCase();
                // For a term of length L, the alternatives are 1 to min(5, L) dots, then a final
                // single dot. For example, "wine" gives "wine(.|..|...|....|.)", which matches
                // "wines" or "winery" but not "wine" itself; "merlot" allows 1 to 5 extra
                // characters.
                char[] regExpChars = new char[Math.min(5, opTermStr.length())];
                Arrays.fill(regExpChars, '.');
                StringBuilder stringBuffer = new StringBuilder();
                for (int k = 1; k <= Math.min(5, opTermStr.length()); k++) {
                    stringBuffer.append(new String(Arrays.copyOf(regExpChars, k))).append("|");
                }
                stringBuffer.append(".");
                String regExpPatten = opTermStr + "(" + stringBuffer + ")";
                BoolQueryBuilder queryItem = QueryBuilders.boolQuery();
                for (String fieldName : fuzzyMatchFieldNameList) {
                    // Elasticsearch regexp queries must match the whole indexed term, so the term
                    // is treated as a prefix followed by the extra characters.
                    RegexpQueryBuilder subQueryItem = QueryBuilders.regexpQuery(fieldName, regExpPatten);
                    queryItem.should(subQueryItem);
                }
                queryUsedFieldNameSet.addAll(fuzzyMatchFieldNameList);
                subFuzzyQuery.must(queryItem);
                // Every other term must match the normal field, whitespace-analysed.
                for (Term term : workTermList) {
                    if (!term.equals(fuzzyTerm)) {
                        QueryBuilder normalQueryItem = QueryBuilders
                                .matchQuery(normalMatchFieldName, term.getTermStr())
                                .analyzer("whitespace");
                        queryUsedFieldNameSet.add(normalMatchFieldName);
                        subFuzzyQuery.must(normalQueryItem);
                    }
                }
                if (mainQueryBuilder == null) {
                    mainQueryBuilder = QueryBuilders
                            .boolQuery().queryName("prefixFuzzy_sentence");
                }
                // Alternatives are named by the term's index after sorting, from 0 to 2.
                mainQueryBuilder.should(subFuzzyQuery.queryName("check_prefixFuzzy_sentence_" + i));

                Set<String> querySentenceMatchedFieldNames = new LinkedHashSet<>(fuzzyMatchFieldNameList);
                querySentenceMatchedFieldNames.add(normalMatchFieldName);
                DefaultKeyValue querySentenceAndMatchFieldNamePair = new DefaultKeyValue("check_prefixFuzzy_sentence_" + i, querySentenceMatchedFieldNames);
                querySentenceMatchedFieldNamePairsList.add(querySentenceAndMatchFieldNamePair);
            }
        }
        // The sentence clause is added only when at least one term got a regex clause; otherwise
        // it is dropped.
        if (mainQueryBuilder != null && sentencePrefixQuery != null) {
            mainQueryBuilder.should(sentencePrefixQuery);
        }
        return mainQueryBuilder;
    }

    /**
     * Sets the base factor that buildBase multiplies for each variant; returns this for chaining.
     */
    @Override
    public GeneralFuzzyMatcher boost(float boost) {
        this.boost = boost;
        return this;
    }

    /**
     * Only terms created by a later assembly call pick up this analyzer.
     */
    public GeneralFuzzyMatcher analyzer(String analyzerName) {
        this.analyzerName = analyzerName;
        return this;
    }

    /**
     * Configures the matcher from a MatcherConfig, then registers it again through init. The ext
     * params must contain "distanceType" and "distance", since toString is called on them: the
     * first must name an enum constant, and the second must parse as an integer.
     */
    @Override
    public void prepareByConfig(MatcherConfig config) {
        this.matcherConfig = config;
        MatcherParams matcherParams = matcherConfig.getMatcherParams();
        // The configured match field wins; otherwise the context's fuzzy sub-index field is used.
        if (!StringUtils.isEmpty(matcherParams.getMatchFieldName())) {
            this.matchFieldName = matcherParams.getMatchFieldName();
        } else {
            this.matchFieldName = this.context.fuzzySubIndexFieldName;
        }
        // valueOf throws for a name other than BY_WORD or BY_SENTENCE.
        this.distanceType = DISTANCE_TYPE.valueOf(matcherParams.getExtParams().get("distanceType").toString());
        this.distance = Integer.parseInt(matcherConfig.getMatcherParams().getExtParams().get("distance").toString());
        this.boost = matcherConfig.getMatcherParams().getBoost();
        this.globalBoost = matcherConfig.getMatcherParams().getGlobalBoost();
        // The word-letters, all-letters and wild-card fields are passed matchFieldName along with
        // their keys.
        this.wordLettersMatchFieldName = getExtParamsValue("wordLettersMatchFieldName", matchFieldName);
        this.allLettersMatchFieldName = getExtParamsValue("allLettersMatchFieldName", matchFieldName);
        this.wildCardMatchFieldName = getExtParamsValue("wildCardMatchFieldName", matchFieldName);
        this.fuzzyAnalyzer = getExtParamsValue("fuzzyAnalyzerName");
        // Fuzzy fields are split on commas with no trimming, so "a,b" gives two fields, "a" and
        // "b".
        String strFuzzyFieldName = getExtParamsValue("fuzzyMatchFieldName");
        if (!StringUtils.isEmpty(strFuzzyFieldName)) {
            fuzzyMatchFieldNames.addAll(Arrays.asList(strFuzzyFieldName.split(",")));
        }
        // Falls back to the match field, so buildFuzzyQuery always has at least one field to
        // search.
        if (fuzzyMatchFieldNames.isEmpty()) {
            fuzzyMatchFieldNames.add(matchFieldName);
        }
        String strPrefixFieldName = getExtParamsValue("prefixMatchFieldName");
        if (!StringUtils.isEmpty(strPrefixFieldName)) {
            prefixMatchFieldName.addAll(Arrays.asList(strPrefixFieldName.split(",")));
        }
        // The prefix fields get the same fallback.
        if (prefixMatchFieldName.isEmpty()) {
            prefixMatchFieldName.add(matchFieldName);
        }
        // The config's id name replaces the default matcher name before init registers it.
        if (!StringUtils.isEmpty(matcherConfig.getIdName())) {
            this.matchName = matcherConfig.getIdName();
        }
        // The parent's configuration runs after this class's fields are set.
        super.prepareByConfig(matcherConfig);

        // Registers the possibly new name and field with the context and reloads Hunspell.
        init();
    }

    /**
     * Selects how assembly and buildBase work: by word builds the per-word variants, and by
     * sentence builds one match on the whole query.
     */
    public static enum DISTANCE_TYPE {
        BY_WORD(1), BY_SENTENCE(2);
        private int type;

        DISTANCE_TYPE(int type) {
            this.type = type;
        }
    }


}
