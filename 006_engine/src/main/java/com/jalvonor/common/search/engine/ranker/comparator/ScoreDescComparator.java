/*
 * Orders search hits by a score derived from the native search score alone, highest first, and
 * breaks ties by the hit's weight field. computeScore evaluates the configured expression with
 * only the variable score and stores the result as newScore, which compare then reads. For that
 * reason, prepareByConfig and computeScore must run before sorting. This ranker has no tunable
 * parameters, so appendSysParams does nothing.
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
 * ES原生打分降序排序
 * Descending
 */
public class ScoreDescComparator extends AbstractRankerComparator  implements Comparator<SearchHit> {
    private ComputeExpressConfig computeExpressConfig;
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
        // Reads the value that computeScore stored; NaN is mapped to 0 so it ranks as zero.
        Float o1Score = Float.parseFloat(o1.getSourceAsMap().get("newScore").toString());
        Float o2Score = Float.parseFloat(o2.getSourceAsMap().get("newScore").toString());
        o1Score = o1Score.isNaN() ? 0 : o1Score;
        o2Score = o2Score.isNaN() ? 0 : o2Score;
        o1.getSourceAsMap().put("sortBy", "ScoreDesc");
        o2.getSourceAsMap().put("sortBy", "ScoreDesc");

        // Equal scores fall back to weight, highest first, and a missing or null weight counts as
        // 0. With scores 5 and 5 and weights 2 and absent, the weight-2 hit comes first.
        if(o1Score.floatValue() == o2Score.floatValue()){
            Object  objValue = o1.getSourceAsMap().getOrDefault("weight", 0);
            float o1Weight =  objValue == null ? 0F : Float.parseFloat(objValue.toString());
            objValue = o2.getSourceAsMap().getOrDefault("weight", 0);
            float o2Weight =  objValue == null ? 0F : Float.parseFloat(objValue.toString());
            if(o1Weight > o2Weight){
                return -1;
            }else if(o1Weight < o2Weight){
                return 1;
            }
            return 0;
        }
        // Reached only with unequal scores, so the higher score sorts first.
        if(o1Score > o2Score){
            return -1;
        }
        return 1;
    }


    @Override
    public void appendSysParams(Map<String, Object> sysParams) {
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
        // The expression sees only the search score; no hit fields or parameters are passed in.
        jepParams.put("score", (double) hit.getScore());
        float newScore = getNewScore(jepParams, computeExpressConfig.getScoreExpress());
        hit.getSourceAsMap().put("newScore", newScore);
        hit.getSourceAsMap().put("computeScoreBy", "ScoreDesc");
        return newScore;
    }

    public ComputeExpressConfig getComputeExpressConfig() {
        return computeExpressConfig;
    }
}
