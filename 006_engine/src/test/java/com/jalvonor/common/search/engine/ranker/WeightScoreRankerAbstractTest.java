/*
 * Checks that WeightScoreRankerAbstract puts the configured scale into its score script. With
 * scoreExpress "_score*#scale" and scale 2.0, build wraps the given query in a function_score
 * whose first function's script reads "_score*2.0". The placeholder sits at the very end of the
 * expression.
 */
package com.jalvonor.common.search.engine.ranker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvonor.common.search.engine.facade.config.InLineScoreRankerConfig;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScriptScoreFunctionBuilder;
import org.junit.jupiter.api.Test;

class WeightScoreRankerAbstractTest {

    @Test
    void anExpressionEndingWithTheScalePlaceholderGetsTheScale() {
        InLineScoreRankerConfig config = new InLineScoreRankerConfig();
        config.getParams().put("scoreExpress", "_score*#scale");
        config.getParams().put("scale", 2.0);
        WeightScoreRankerAbstract ranker = new WeightScoreRankerAbstract();
        ranker.prepareByConfig(config);

        // Any inner query will do; match_all keeps the wrapping the only thing under test.
        FunctionScoreQueryBuilder query = (FunctionScoreQueryBuilder) ranker.build(QueryBuilders.matchAllQuery());

        ScriptScoreFunctionBuilder function = (ScriptScoreFunctionBuilder) query.filterFunctionBuilders()[0].getScoreFunction();
        // The double 2.0 prints as "2.0", so the scale is written into the script as its decimal
        // text.
        assertEquals("_score*2.0", function.getScript().getIdOrCode());
    }
}
