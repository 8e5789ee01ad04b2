/*
 * Orders search hits first by their weight field and then, among hits of equal weight, by newScore
 * times weight, both descending. computeScore fills newScore from the configured expression, using
 * rounded hit fields, two tunable parameters and the native search score. prepareByConfig must
 * provide that expression first, and appendSysParams can override the two defaults set by the
 * constructor. compare reads newScore back from the source map, so every hit must be scored before
 * sorting.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

import com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig;
import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;

/**
 * ES score 值 以及 影片tag权重（weight） 值 降序排序
 * Score-weight
 */
public class ScoreWeightDescComparator extends AbstractRankerComparator  implements Comparator<SearchHit>  {
    private ComputeExpressConfig computeExpressConfig;
    /**
     * 参数
     */
    private Map<String, Number> bizParams = new HashMap<>();

    /**
     * Seeds both parameters, keyed by name with the model prefix removed, so scoring works even if
     * appendSysParams is never called.
     */
    public ScoreWeightDescComparator() {
        bizParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.SCORE_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_SCORE_WEIGHT_01.MODEL_NAME + ".", "" ), BizModelParams.MODEL_SCORE_WEIGHT_01.DEFAULT_SCORE_SCALE);
        bizParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_SCORE_WEIGHT_01.MODEL_NAME + ".", "" ), BizModelParams.MODEL_SCORE_WEIGHT_01.DEFAULT_WEIGHT_RATE);
    }
    @Override
    public void appendSysParams(Map<String, Object> sysParams) {
        // Null or empty input keeps the current values. Otherwise each parameter is read by its
        // prefixed name, falls back to its default when absent, and is parsed as a Float.
        if (CollectionUtils.isEmpty(sysParams)) {
            return;
        }
        bizParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_SCORE_WEIGHT_01.MODEL_NAME + ".", "" ),
                Float.parseFloat( sysParams.getOrDefault(BizModelParams.MODEL_SCORE_WEIGHT_01.WEIGHT_RATE_PARAM_NAME, BizModelParams.MODEL_SCORE_WEIGHT_01.DEFAULT_WEIGHT_RATE).toString() ));

        bizParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.SCORE_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_SCORE_WEIGHT_01.MODEL_NAME + ".", "" ),
                Float.parseFloat( sysParams.getOrDefault(BizModelParams.MODEL_SCORE_WEIGHT_01.SCORE_SCALE_PARAM_NAME, BizModelParams.MODEL_SCORE_WEIGHT_01.DEFAULT_SCORE_SCALE).toString() ));
    }

    @Override
    public void prepareByConfig(List<ComputeExpressConfig> computeExpressMapList) {
        // Null or empty input keeps the previous config; otherwise only the first entry is used.
        if (CollectionUtils.isEmpty(computeExpressMapList)) {
            return;
        }
        this.computeExpressConfig = computeExpressMapList.get(0);
    }

    @Override
    public float computeScore(SearchHit hit) {
        Map<String, Number> jepParams = new HashMap<>();
        for (String name : computeExpressConfig.getParamsName()) {
            // Missing fields default to 0. Values are rounded up to two decimals in float
            // precision and negatives are clamped to 0, so 2.001 becomes 2.01 and -3 becomes 0.
            Object  objValue = hit.getSourceAsMap().getOrDefault(name, "0");
            double val = objValue == null ? 0F : ( (float) Math.ceil(Double.parseDouble(objValue.toString()) * 100)/100F );
            val = val < 0 ? 0 : val;
            jepParams.put(name, val);
        }
        jepParams.putAll(bizParams);
        // Put after bizParams and the hit fields, so the native search score takes precedence if
        // any of them is also named score.
        jepParams.put("score", (double)hit.getScore());
        float newScore = getNewScore(jepParams, computeExpressConfig.getScoreExpress());
        hit.getSourceAsMap().put("newScore",newScore);
        hit.getSourceAsMap().put("computeScoreBy", "ScoreWeight");
        return newScore;
    }

    @Override
    public int compare(SearchHit o1, SearchHit o2) {
        if (o1 == null) {
            if (o2 == null)
                return 0;
            else
                return 1;
        }

        if (o2 == null)
            return -1;

        if (o1 == o2)
            return 0;

        // A NaN newScore counts as 0.
        Float o1Score = Float.parseFloat(o1.getSourceAsMap().get("newScore").toString());
        Float o2Score = Float.parseFloat(o2.getSourceAsMap().get("newScore").toString());
        o1Score = o1Score.isNaN() ? 0 : o1Score;
        o2Score = o2Score.isNaN() ? 0 : o2Score;
        o1.getSourceAsMap().put("sortBy", "ScoreWeight");
        o2.getSourceAsMap().put("sortBy", "ScoreWeight");

        // A missing or null weight counts as 0.
        Object objValue = o1.getSourceAsMap().getOrDefault("weight", 0);
        float o1Weight = objValue == null ? 0F : Float.parseFloat(objValue.toString());
        objValue = o2.getSourceAsMap().getOrDefault("weight", 0);
        float o2Weight = objValue == null ? 0F : Float.parseFloat(objValue.toString());

        // The products decide order only between hits of equal weight.
        double newScore1 = o1Score * o1Weight;
        double newScore2 =  o2Score * o2Weight;

        // Weight dominates: weight 2 with newScore 1 beats weight 1 with newScore 10. With equal
        // weights of 3, newScores 2 and 4 give products 6 and 12, so the second hit comes first.
        if(o1Weight > o2Weight){
            return -1;
        }else if(o1Weight == o2Weight){
            if(newScore1 > newScore2){
                return -1;
            }else if(newScore1 < newScore2){
                return 1;
            }else {
                return 0;
            }
        }else {
            return 1;
        }
    }
}
