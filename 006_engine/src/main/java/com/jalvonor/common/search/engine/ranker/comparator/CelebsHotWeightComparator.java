/*
 * Scores hits with a single JEP expression and orders them so that hits carrying a hot field come
 * first, with higher newScore leading within them. prepareByConfig supplies the expression config.
 * The constructor, appendSysParams and appendBizParams set the hot-weight constants. computeScore
 * writes newScore into each hit's source, which compare then reads.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

import com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig;
import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;

/**
 * 演员的权重与热度<p>
 * @see BizModelParams.MODEL_HOT_WEIGHT_01
 */
public class CelebsHotWeightComparator extends AbstractRankerComparator {

    /**
     * Hot-weight constants keyed by short names such as hotScale; they are added to every
     * expression's variables.
     */
    private Map<String, Number> bizParams = new HashMap<>();
    /**
     * Null until prepareByConfig gets a non-empty list; computeScore needs it.
     */
    private ComputeExpressConfig computeExpressConfig ;

    /**
     * Keys drop the model prefix with replaceFirst, so modelHotWeight.01.hotScale is stored as
     * hotScale with default 1000.
     */
    public CelebsHotWeightComparator(){
        //默认参数
        bizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""), BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_HOT_RATE);
        bizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""), BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_WEIGHT_RATE);
        bizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""), BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_HOT_SCALE);
        bizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""), BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_WEIGHT_SCALE);

    }

    /**
     * Returns the field itself, so changes the caller makes affect later computeScore calls.
     */
    public Map<String, Number> getBizParams() {
        return bizParams;
    }

    /**
     * Merges entries over the current ones; keys must be short names like hotRate to match the
     * expression variables.
     */
    public void appendBizParams(Map<String, Number> bizParams) {
        this.bizParams.putAll(bizParams);
    }

    /**
     * 通过系统参数，重新计算的评分参数<P>
     * 并且重新配置{@link BizModelParams.MODEL_HOT_WEIGHT_01}
     * @param sysParams
     */
    @Override
    public void appendSysParams(Map<String,Object> sysParams ){
        // A null or empty map keeps the current values. A non-empty one rewrites all four keys and
        // puts the default back for any key it lacks.
        if(CollectionUtils.isEmpty(sysParams)){
            return;
        }
        bizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_RATE_PARAM_NAME,BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_HOT_RATE).toString()));
        bizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_SCALE_PARAM_NAME,BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_HOT_SCALE).toString()));
        bizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_SCALE_PARAM_NAME,BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_WEIGHT_SCALE).toString()));
        bizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_RATE_PARAM_NAME,BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_WEIGHT_RATE).toString()));

    }




    /**
     * 通过比较相应的字段newScore，来动态确定每个元素之间的的平分高低<p>
     * 先比较是否有hot字段<p>
     * 有hot字段，再比较分数<p>
     * newScore<p>
     * 取得值进行相应的比较，越大的评分越高<p>
     * 结果一样的评分，原来的结果等级不变<p>
     * @param o1
     * @param o2
     * @return
     */
    @Override
    public int compare(SearchHit o1, SearchHit o2) {
        // Null hits sort last; two nulls are equal.
        if(o1 == null) {
            if(o2 == null) {
                return 0;
            } else {
                return 1;
            }
        } else if(o2 == null) {
            return -1;
        }

        // 引用相同
        if (o1 == o2) {
            return 0;
        }

        // 判断 hot
        if(o1.getSourceAsMap().get("hot") == null && o2.getSourceAsMap().get("hot") == null) {
            return 0;
        } else if(o1.getSourceAsMap().get("hot") == null) {
            return 1;
        } else if(o2.getSourceAsMap().get("hot") == null) {
            return -1;
        }

        // Both hits must already carry newScore from computeScore. NaN is then treated as 0, and
        // higher scores sort first.
        Float o1Score =   Float.parseFloat(o1.getSourceAsMap().get("newScore").toString());
        Float o2Score = Float.parseFloat(o2.getSourceAsMap().get("newScore").toString());
        o1.getSourceAsMap().put("sortBy","celebsHotWeight");
        o2.getSourceAsMap().put("sortBy","celebsHotWeight");
        o1Score = o1Score.isNaN()?0: o1Score;
        o2Score =o2Score.isNaN()?0:o2Score;
        if (o1Score.floatValue() == o2Score.floatValue()) {
            return 0;
        } else if (o1Score > o2Score) {
            //是负数，o1在o2前面
            return -1;
        }else{
            //是正数，o1在o2后面
            return 1;
        }
    }

    /**
     * Uses only the first entry of the list, whatever its type; a null or empty list keeps the
     * current config.
     */
    @Override
    public void prepareByConfig(List<ComputeExpressConfig> computeExpressMapList) {
        if(!CollectionUtils.isEmpty(computeExpressMapList)){
            computeExpressConfig = computeExpressMapList.get(0);
        }
    }



    /**
     * 只计算单个评分<p>
     * 并在原数据中加入评分项<p>
     * @param hit
     * @return
     */
    @Override
    public float computeScore(SearchHit hit) {
        //获取相应的字段值作为评分参数
        Map<String, Number> jepParams = new HashMap<>();
        for (String name : computeExpressConfig.getParamsName()) {
            Object objValue =   hit.getSourceAsMap().getOrDefault(name,"0");
            //向上保留2位小数
            double val = objValue == null? 0: (float)Math.ceil(Double.parseDouble(objValue.toString())*100)/100f;
            val =val < 0 ? 0: val;
            jepParams.put(name,val);
        }
        //加入评分参数
        jepParams.put("score", (double)hit.getScore());
        jepParams.putAll(bizParams);
        float newScore = getNewScore(jepParams,computeExpressConfig.getScoreExpress());
        hit.getSourceAsMap().put("newScore",newScore );
        hit.getSourceAsMap().put("computeScoreBy","celebsHotWeight");
        return newScore;
    }
}
