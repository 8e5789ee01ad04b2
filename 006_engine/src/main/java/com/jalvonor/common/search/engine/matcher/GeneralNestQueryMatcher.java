/*
 * Builds an Elasticsearch nested query on one path from clauses gathered by appendQuery. Each
 * appendQuery call adds a match, prefix or term clause and remembers its field name. buildBase
 * joins every clause as a must inside a bool query, nests it under the path with the chosen score
 * mode, and records the used field names in the request context under the matcher name. The
 * constructors register the matcher name with the path in the context, so the context passed in
 * must be non-null.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class GeneralNestQueryMatcher extends AbstractMatcher {

    /**
     * Clause kinds accepted by appendQuery.
     */
    public static enum CMD {
        MATCH(0),
        PREFIX(1),
        TERM(2);
        private int index;
        CMD(int index) {
            this.index = index;
        }
    }

    private GeneralQueryMatcher.CMD queryCMD = GeneralQueryMatcher.CMD.MATCH;

    private String pathName;

    private HitScoreMode scoreMode = HitScoreMode.Avg;

    /**
     * Field names used by appended clauses, without duplicates; they are copied into the context
     * on every buildBase call.
     */
    Set<String> queryUsedFieldNameSet = new HashSet<>();

    public static final String DEFAULT_MATCH_NAME = "GeneralNestQueryMatcher";

    public List<QueryBuilder> queryBuilderList;

    /**
     * The name is registered at construction, so a later name() call changes the query name and
     * the key buildBase records under, but not the pair saved here.
     */
    public GeneralNestQueryMatcher(RequestContext context, String pathName) {
        super();
        this.matchName = DEFAULT_MATCH_NAME;
        queryBuilderList = new ArrayList<>();
        this.pathName = pathName;
        this.context = context;
        init();
    }

    public GeneralNestQueryMatcher(RequestContext context, String pathName, HitScoreMode hitScoreMode) {
        super();
        this.matchName = DEFAULT_MATCH_NAME;
        queryBuilderList = new ArrayList<>();
        this.pathName = pathName;
        this.context = context;
        this.scoreMode = hitScoreMode;
        init();
    }

    private void init() {
        this.context.saveMatcheNameandMatcheFieldNamePair(this.matchName, this.pathName);
    }

    @Override
    public Matcher.MATCHER_TYPE getMatcherType() {
        return MATCHER_TYPE.NEST_QUERY;
    }

    @Override
    public Matcher assembly() {
        return this;
    }

    @Override
    public QueryBuilder buildBase() {
        // With no appended clauses the bool query is empty, so it matches every nested document
        // under the path.
        BoolQueryBuilder boolQueryBuilder =  QueryBuilders.boolQuery();
        for(QueryBuilder queryBuilder : queryBuilderList) {
            boolQueryBuilder.must(queryBuilder);
        }

        org.apache.lucene.search.join.ScoreMode targetScoreMode = org.apache.lucene.search.join.ScoreMode.Avg;
        // Max is found by comparing ordinals, so it depends on Max sitting at the same position in
        // both enums; the other modes match by name, and Avg, caught by none of the branches,
        // keeps the default Avg.
        if (scoreMode.ordinal() == org.apache.lucene.search.join.ScoreMode.Max.ordinal()) {
            targetScoreMode = org.apache.lucene.search.join.ScoreMode.Max;
        } else if (scoreMode.name().equals(org.apache.lucene.search.join.ScoreMode.Min.name())) {
            targetScoreMode = org.apache.lucene.search.join.ScoreMode.Min;
        } else if (scoreMode.name().equals(org.apache.lucene.search.join.ScoreMode.Total.name())) {
            targetScoreMode = org.apache.lucene.search.join.ScoreMode.Total;
        } else if (scoreMode.name().equals(org.apache.lucene.search.join.ScoreMode.None.name())) {
            targetScoreMode = org.apache.lucene.search.join.ScoreMode.None;
        }

        // Recording happens on each build rather than on append, and stores the field list against
        // the current matcher name.
        this.context.putQueryMatcherMatchedFieldNameMap(
                this.matchName,
                CollectionUtils.arrayToList(this.queryUsedFieldNameSet.toArray())
        );

        return QueryBuilders.nestedQuery(
                this.pathName,
                boolQueryBuilder,
                targetScoreMode
        );
    }

    /**
     * Clauses are only ever added, and the method returns this for chaining. queryValue goes to
     * the builder unchanged, so PREFIX values keep their case, unlike in GeneralQueryMatcher.
     */
    public GeneralNestQueryMatcher appendQuery(CMD queryCmd, String queryFieldName, String queryValue) {
        QueryBuilder queryBuilder = null;
        switch (queryCmd) {
            case MATCH:
                queryBuilder = QueryBuilders.matchQuery(queryFieldName, queryValue);
                queryUsedFieldNameSet.add(queryFieldName);
                break;
            case PREFIX:
                queryBuilder = QueryBuilders.prefixQuery(queryFieldName, queryValue);
                queryUsedFieldNameSet.add(queryFieldName);
                break;
            case TERM:
                queryBuilder = QueryBuilders.termQuery(queryFieldName, queryValue);
                queryUsedFieldNameSet.add(queryFieldName);
                break;
            default:
                break;
        }
        if (queryBuilder != null) {
            this.queryBuilderList.add(queryBuilder);
        }
        return this;
    }
}
