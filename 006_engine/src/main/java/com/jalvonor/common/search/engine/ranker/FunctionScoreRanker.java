/*
 * Re-scores documents inside Elasticsearch with an inline Painless script. The fluent setters
 * expression, params and boostMode configure the ranker. build then wraps a query in a
 * function_score query whose script function computes each document's score, so expression must be
 * set before build.
 */
package com.jalvonor.common.search.engine.ranker;

import com.jalvonor.common.search.engine.RequestContext;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionScoreRanker extends AbstractInlineScoreRanker {
    private static Logger logger = LoggerFactory.getLogger(FunctionScoreRanker.class);
    private RequestContext context;
    private Map<String, Object> scriptParamsMap = new HashMap();
    private String expression;
    /**
     * REPLACE by default, so the script result becomes the document score instead of being
     * combined with the query score.
     */
    private CombineFunction boostMode = CombineFunction.REPLACE;

    public FunctionScoreRanker(RequestContext context) {
        this.context = context;
    }

    @Override
    public QueryBuilder build(QueryBuilder wrapQueryBuilder) {
        Script script = new Script(ScriptType.INLINE, "painless", expression, scriptParamsMap);
        // setMinScore drops documents whose final score is below 1e-07, so a script returning 0 or
        // a negative value removes the document from the results.
        return QueryBuilders.functionScoreQuery(wrapQueryBuilder, ScoreFunctionBuilders.scriptFunction(script))
                .boostMode(boostMode)
                .setMinScore(1e-07f);
    }

    public FunctionScoreRanker expression(String expression) {
        this.expression = expression;
        return this;
    }

    public FunctionScoreRanker params(Map<String, Object> params) {
        // Clearing first keeps keys from an earlier call out of the next script.
        scriptParamsMap.clear();
        scriptParamsMap.putAll(params);
        return this;
    }

    public FunctionScoreRanker boostMode(CombineFunction boostMode) {
        this.boostMode = boostMode;
        return this;
    }

    public static void main(String[] args) {
    }

}
