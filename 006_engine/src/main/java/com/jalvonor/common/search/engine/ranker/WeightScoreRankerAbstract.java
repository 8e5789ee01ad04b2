/*
 * Wraps a given query in an Elasticsearch function_score query whose inline painless script
 * rescores each document. The script is the configured expression with #scale and #weightFieldName
 * filled in, or, when none is set, a default formula that scales _score by the weight field.
 * prepareByConfig loads the expression, field, scale and script params from the config, and the
 * fluent setters can override them before build is called.
 */
package com.jalvonor.common.search.engine.ranker;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.InLineScoreRankerConfig;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class WeightScoreRankerAbstract extends AbstractInlineScoreRanker {
    //权重字段名
    private static final String DEFAULT_WEIGHT_FIELD_NAME = "weight";
    private RequestContext context;
    //权重字段
    private String weightFieldName;

    //权重系数
    private float scale = 1.0f;

    /**
     * REPLACE makes the script result the document's final score instead of combining it with the
     * query score.
     */
    private CombineFunction boostMode = CombineFunction.REPLACE;

    //打分表达式
    private String expression;

    //打分表达式变量Map，key为变量名称，value为变量值
    private Map<String, Object> scoreExpressParams = new HashMap<>();

    /**
     * Sent as min_score, so documents whose rescored value falls below it, such as a script result
     * of 0, are dropped from the results.
     */
    private float minScore = 0.00001f;

    public WeightScoreRankerAbstract() {

    }

    public WeightScoreRankerAbstract(RequestContext context, String weightFieldName) {
        this.context = context;
        this.weightFieldName = weightFieldName;
        this.scale = 1.0f;
    }

    public WeightScoreRankerAbstract(RequestContext context) {
        this.context = context;
        this.weightFieldName = DEFAULT_WEIGHT_FIELD_NAME;
        this.scale = 1.0f;
    }

    public WeightScoreRankerAbstract expression(String expression) {
        this.expression = expression;
        return this;
    }

    public WeightScoreRankerAbstract scale(float scale) {
        this.scale = scale;
        return this;
    }

    public WeightScoreRankerAbstract boostMode(CombineFunction boostMode) {
        this.boostMode = boostMode;
        return this;
    }


    @Override
    public QueryBuilder build(QueryBuilder wrapQueryBuilder) {
        String funcStr = expression;
        if(!StringUtils.isEmpty(funcStr)) {
            // Each placeholder is replaced by splitting the text on it and rejoining the pieces
            // with the value; for example, scale 2.0 turns "_score*#scale+1" into "_score*2.0+1".
            if(funcStr.indexOf("#scale") != -1) {
                String[] strList = funcStr.trim().split("#scale", -1);
                StringBuilder builder = new StringBuilder();
                for(int index = 0, len = strList.length - 1; index < len; index++) {
                    builder.append(strList[index]).append(scale);
                }
                funcStr = builder.append(strList[strList.length - 1]).toString();
             }

            if(funcStr.indexOf("#weightFieldName") != -1) {
                String[] strList = funcStr.trim().split("#weightFieldName", -1);
                StringBuilder builder = new StringBuilder();
                for(int index = 0, len = strList.length - 1; index < len; index++) {
                    builder.append(strList[index]).append(weightFieldName);
                }
                funcStr = builder.append(strList[strList.length - 1]).toString();
            }


        }else {
            // Example: _score 10, scale 1.0 and weight 50 give 10*1.0*(50+100)/100 = 15, so weight
            // 0 keeps the score and each weight point adds one percent.
            funcStr = "_score*" + scale + "*(doc['" + weightFieldName + "'].value+100)/100";
        }
        // scoreExpressParams becomes the script's params map, so an expression reads those values
        // through params.
        Script script = new Script(ScriptType.INLINE,
                "painless",
                funcStr,
                scoreExpressParams);

        return QueryBuilders.functionScoreQuery(wrapQueryBuilder,
                ScoreFunctionBuilders.scriptFunction(script)).boostMode(boostMode)
                .setMinScore(minScore);
    }

    @Override
    public void prepareByConfig(InLineScoreRankerConfig config) {
        inLineRankerConfig = config;
        Map<String, Object> params = config.getParams();
        //打分表达式
        expression = params.getOrDefault("scoreExpress", "").toString();

        //权重字段名称
        weightFieldName = params.getOrDefault("weightFieldName", DEFAULT_WEIGHT_FIELD_NAME).toString();

        //表达式系数
        scale = Float.parseFloat(params.getOrDefault("scale", "1.0").toString());

        //打分表达式变量参数
        Object objParams = params.get("scoreExpressParams");
        // Only a list of maps with name and value keys replaces the earlier params; when the key
        // is missing or is not a list, the previous map is kept. An item without a name throws
        // NullPointerException.
        if(objParams instanceof List) {
            List<Map<String, Object>> expressParams = (List<Map<String, Object>>) objParams;
            scoreExpressParams.clear();
            for(Map<String, Object> item : expressParams) {
                scoreExpressParams.put(item.get("name").toString(), item.get("value"));
            }
        }

        this.inited = true;
    }
}
