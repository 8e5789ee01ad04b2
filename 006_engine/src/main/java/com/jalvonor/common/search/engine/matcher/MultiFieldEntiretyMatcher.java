/*
 * Builds an exact-match recall query that requires every word of the request query, or of one of
 * its shorter aliases, to appear within one of several configured fields. The constructors take a
 * list of field and boost pairs and register the field names with the RequestContext. assembly
 * derives the main Term and up to three alias Terms from the query, and buildBase turns them into
 * multi_match should clauses over the fields and their cut_word sub-fields. The match type sets
 * the slop and decides whether exact term clauses on the raw sub-fields are added, and buildBase
 * reads term, so assembly must run first.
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
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;

/**
 * 多字段完全匹配器.
 * <p>使用multi_match在多个字段及其cut_word子字段上对Q及其别名(丢词、降噪、去标点)进行完全匹配，
 * 可选地在raw子字段上用term召回Q完全匹配的文本.</p>
 */
public class MultiFieldEntiretyMatcher extends AbstractMatcher{

    public static final String DEFAULT_MATCH_NAME = "EntiretyMatcher-multimatch";
    public static final float DEFAULT_BOOST = 5.0f;

    /**
     * Only NORMAL_MATCH and NORMAL_MATCH_WITH_TERM get the larger slop, and only the two
     * WITH_TERM types add raw term clauses.
     */
    public enum MacthType{

        STRICT_MATCH(1, "strict", "严格完全匹配"),
        NORMAL_MATCH(2, "non-strict", "非严格完全匹配"),
        NORMAL_MATCH_WITH_TERM(3, "non-strict-with-term", "非严格完全匹配,同时需要term召回Q完全匹配的文本"),
        STRICT_MATCH_WITH_TERM(4, "strict-with-term", "严格完全匹配,同时需要term召回Q完全匹配的文本");

        private int index;
        private final String type;
        //匹配类型的说明
        private final String desc;

        MacthType(int index, String type, String desc) {
            this.type = type;
            this.index = index;
            this.desc = desc;
        }

        private String getType() {
            return type;
        }
    }

    //需要重点关注的boost匹配名称
    private int titleBoostRate = 5;

    private String boostFieldName = "title";

    private MacthType matchType;

    private Term term;
    private List<Term> aliasTermList = new ArrayList<>();

    private Set<String> queryUsedFieldNameSet = new HashSet<String>();
    private final List<ImmutablePair<String, Float>> multiMatchFieldNames = new ArrayList<>();


    /**
     * The name passed in replaces the default set just above, so init registers the fields under
     * it. globalBoost starts at 5.
     */
    public MultiFieldEntiretyMatcher(RequestContext context, MacthType macthType, String matchName,
                              List<ImmutablePair<String, Float>> matchFieldNameList){
        this.matchName = DEFAULT_MATCH_NAME;
        this.globalBoost = DEFAULT_BOOST;
        q = context.getQ();
        this.context = context;
        this.matchType = macthType;
        this.matchName = matchName;
        this. multiMatchFieldNames
                .addAll(matchFieldNameList);
        init();
    }

    /**
     * Same as the constructor above, but the fields are registered under the default name.
     */
    public MultiFieldEntiretyMatcher(RequestContext context, MacthType macthType,
                                     List<ImmutablePair<String, Float>> matchFieldNameList) {
        this.matchName = DEFAULT_MATCH_NAME;
        this.globalBoost = DEFAULT_BOOST;
        q = context.getQ();
        this.context = context;
        this.matchType = macthType;
        this. multiMatchFieldNames
                .addAll(matchFieldNameList);
        init();
    }

    /**
     * Registers only the bare field names, without their boosts and without the cut_word and raw
     * suffixes that buildBase adds.
     */
    private void init(){
        List<String> multiFieldNamesList = new ArrayList<>();
        for(ImmutablePair<String, Float> p : this. multiMatchFieldNames){
            multiFieldNamesList.add(p.getLeft());
        }
        this.context.saveMultiMatcheNameandMatcheFieldNamePair(matchName,  multiFieldNamesList);
    }

    @Override
    public MATCHER_TYPE getMatcherType() {
        return MATCHER_TYPE.ENTIRETY;
    }

    @Override
    public MultiFieldEntiretyMatcher assembly() {
        q = context.getQ();
        //先组装匹配的Q
        term = new Term(q);
        if(!StringUtils.isEmpty(analyzerName)) {
            term.setAnalyzer(analyzerName);
        }
        term.setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
        String missAliasQ = SearchUtils.tryToMissWord(q).trim();
        String aliasQ = SearchUtils.takeAliasStr(q, 3).trim();
        // A non-empty noise-reduced alias is published on the context even when it is not added as
        // a term below.
        if (!StringUtils.isEmpty(aliasQ)){
            context.queryExecuteExtraWordAlias = aliasQ;
        }
        //丢词后词数变少时加入别名
        if (!StringUtils.isEmpty(missAliasQ) &&
                missAliasQ.split("([\\s\\p{Zs}])+").length <
                        q.split("([\\s\\p{Zs}])+").length) {
            // The word-dropped alias is used only when it has fewer whitespace-separated words
            // than the query, for example five words cut to four.
            Term aliasTerm = new Term(missAliasQ);
            if(!StringUtils.isEmpty(analyzerName)) {
                aliasTerm.setAnalyzer(analyzerName);
            }
            aliasTerm.setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
            // aliasTermList is only appended to and is never cleared in assembly.
            this.aliasTermList.add(aliasTerm);
        }
        //如果降噪与丢词结果不同，并且降噪后词数少于源词，加入别名
        if (!aliasQ.equals(missAliasQ) && !StringUtils.isEmpty(aliasQ)
                && aliasQ.split("([\\s\\p{Zs}])+").length <
                q.split("([\\s\\p{Zs}])+").length) {
            // This alias is skipped only when its text equals the word-dropped one.
            Term aliasTerm = new Term(aliasQ);
            if(!StringUtils.isEmpty(analyzerName)) {
                aliasTerm.setAnalyzer(analyzerName);
            }
            aliasTerm.setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
            this.aliasTermList.add(aliasTerm);
        }
        //去标点
        String aliasQDelPunct = StringUtils.delPunctWithNoSpace(q).trim();

        // The punctuation-stripped alias is added only when its length differs from the query and
        // from both other aliases. Unlike the others, it does not need fewer words.
        if(aliasQ.length() != aliasQDelPunct.length() &&
                aliasQDelPunct.length() != missAliasQ.length() && q.length() != aliasQDelPunct.length()) {
            Term aliasTerm = new Term(aliasQDelPunct);
            if(!StringUtils.isEmpty(analyzerName)) {
                aliasTerm.setAnalyzer(analyzerName);
            }
            aliasTerm.setMatchedFieldName(context.KEY_MAIN_INDEX_FIELD);
            this.aliasTermList.add(aliasTerm);
        }

        return this;
    }

    @Override
    public QueryBuilder buildBase() {
        QueryBuilder query;

        Map<String, Float> fieldBoostMap = new HashMap<String, Float>();
        Map<String, Float> rawFieldBoostMap = new HashMap<String, Float>();
        Map<String, Float> wordSubIndexFieldBoostMap = new HashMap<String, Float>();
        int nSlop = 0;
        for(ImmutablePair<String, Float> p : multiMatchFieldNames) {
            fieldBoostMap.put(p.getLeft(), p.getRight());
            // Each configured field yields three names with the same boost: ("title", 2.0) gives
            // title, title.cut_word and title.raw. A field listed twice keeps its last boost.
            wordSubIndexFieldBoostMap.put(new StringBuilder().append(p.getLeft()).append(".").append("cut_word").toString(), p.getRight());
            rawFieldBoostMap.put(p.getLeft() + ".raw", p.getRight());
        }

        // Non-strict types pass a slop of 20, and strict types pass 0, to every multi_match below.
        if (matchType.equals(MacthType.NORMAL_MATCH) || matchType.equals(MacthType.NORMAL_MATCH_WITH_TERM)) {
            nSlop = 20;
        }
        // Operator AND requires every word of the query to match, and a tie breaker of 1 adds
        // together the scores of all matching fields instead of taking only the best. This clause
        // is boosted by five times boost.
        query = QueryBuilders.multiMatchQuery(term.getTermStr(),
                fieldBoostMap.keySet().stream().toArray(String[]::new))
                .fields(fieldBoostMap)
                .slop(nSlop)
                .boost(this.boost * 5)
                .operator(Operator.AND)
                .tieBreaker(1);
        queryUsedFieldNameSet.addAll(fieldBoostMap.keySet());

        // The configured analyzer is applied to this main clause only; the cut_word and alias
        // clauses use the fields' own analyzers.
        if(!StringUtils.isEmpty(term.getAnalyzer())) {
            ((MultiMatchQueryBuilder)query).analyzer(term.getAnalyzer());
        }

        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().should(query);

        //增加子匹配
        QueryBuilder cutSomeWordQueryBuilder = QueryBuilders.multiMatchQuery(term.getTermStr(),
                wordSubIndexFieldBoostMap.keySet().stream().toArray(String[]::new))
                .slop(nSlop).boost(this.boost * 3)
                .fields(wordSubIndexFieldBoostMap)
                .operator(Operator.AND)
                .tieBreaker(1);

        // The same query on the cut_word sub-fields is weighted three times boost, below the main
        // clause.
        queryUsedFieldNameSet.addAll(wordSubIndexFieldBoostMap.keySet());

        //构建总的
        boolQueryBuilder.should(cutSomeWordQueryBuilder);

        if(!CollectionUtils.isEmpty(aliasTermList)) {
            for (Term aliseTerm : aliasTermList) {
                // Alias clauses on the main fields carry a fixed boost of 5 that is not scaled by
                // boost, while their cut_word clauses use three times boost, like the query's own.
                QueryBuilder aliasQuery = QueryBuilders.multiMatchQuery(aliseTerm.getTermStr(),
                        fieldBoostMap.keySet().stream().toArray(String[]::new))
                        .slop(nSlop)
                        .boost(5)
                        .fields(fieldBoostMap)
                        .operator(Operator.AND)
                        .tieBreaker(1);
                //构建总的
                boolQueryBuilder.should(aliasQuery);

                QueryBuilder aliasCutSomeWordQueryBuilder = QueryBuilders.multiMatchQuery(aliseTerm.getTermStr(),
                        wordSubIndexFieldBoostMap.keySet().stream().toArray(String[]::new))
                        .slop(nSlop)
                        .boost(this.boost * 3)
                        .fields(wordSubIndexFieldBoostMap)
                        .operator(Operator.AND)
                        .tieBreaker(1);
                boolQueryBuilder.should(aliasCutSomeWordQueryBuilder);
            }
        }
        // Each raw sub-field is compared with the whole untrimmed query, weighted boost × 3 ×
        // field boost; for example 2 × 3 × 1.5 = 9.
        if(matchType.equals(MacthType.NORMAL_MATCH_WITH_TERM) || matchType.equals(MacthType.STRICT_MATCH_WITH_TERM)) {
            for(Map.Entry<String, Float> fieldBoost : rawFieldBoostMap.entrySet()) {
                TermQueryBuilder termQueryBuilder = new TermQueryBuilder(fieldBoost.getKey(), context.getQ());
                boolQueryBuilder.should(termQueryBuilder.boost(this.boost * 3 * fieldBoost.getValue()));
                queryUsedFieldNameSet.add(fieldBoost.getKey());
            }
        }

        //需要在上下文中记录匹配项中使用到的字段名称
        this.context.putQueryMatcherMatchedFieldNameMap(this.matchName, CollectionUtils.arrayToList(queryUsedFieldNameSet.toArray()));
        // Every clause is a should and there is no must, so Elasticsearch requires at least one of
        // them to match.
        return boolQueryBuilder;
    }

}
