/*
 * Base for comparators that score each search hit by evaluating a configured JEP expression over
 * named numbers, then order hits by that score. Subclasses take parameters through appendSysParams
 * and prepareByConfig, build the variable map in computeScore and call getNewScore.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

import com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.nfunk.jep.JEP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRankerComparator implements Comparator<SearchHit>  {

    private Logger logger = LoggerFactory.getLogger(getClass());
    public abstract void appendSysParams(Map<String,Object> sysParams);
    public abstract void prepareByConfig(List<ComputeExpressConfig> computeExpressConfigs );
    public abstract float computeScore(SearchHit item);
    /**
     * 计算新的评分
     * @param jepParams jep表达式参数
     * @param express  jep表达式
     * @return   评分
     */
    public  float getNewScore(Map<String, Number> jepParams,String express) {

        // A fresh parser is built on every call, so variables never carry over between hits.
        // FuncNormalValue and FuncNaNToZero are available in every expression.
        JEP jep = new JEP();
        jep.addStandardFunctions();
        jep.addFunction("FuncNormalValue", new FuncNormalValue());
        jep.addFunction("FuncNaNToZero", new FuncNaNToZero());
        for (Map.Entry entry : jepParams.entrySet()) {
            jep.addVariable(entry.getKey().toString(), entry.getValue());
        }
        jep.addStandardConstants();
        jep.parseExpression(express);
        if (!jep.hasError()) {
            if(logger.isDebugEnabled()){
                logger.debug("value:"+jep.getValue());
            }
            Float ret =  (float)jep.getValue();
            // Only NaN becomes 0; an infinite result is returned unchanged. A parse error is
            // rethrown with the parser's exception as its cause.
            if(ret.isNaN()){
                return  0;
            }else{
                return (float) jep.getValue();
            }
        } else {
            throw new RuntimeException("eval new score   express error " ,jep.getParser().generateParseException());
        }
    }
}
