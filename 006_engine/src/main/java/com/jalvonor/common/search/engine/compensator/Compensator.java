/*
 * Fluent contract for a compensation step: name, filter and ranker return the compensator so calls
 * can be chained, and execute runs the step.
 */
package com.jalvonor.common.search.engine.compensator;

import com.jalvonor.common.search.engine.filter.InlineFilter;
import com.jalvonor.common.search.engine.ranker.ScoreRanker;

/**
 * 补偿器抽象接口
 */
public interface Compensator {
    Compensator name(String name);

    String getName();

     Compensator filter(InlineFilter filter);

    public Compensator ranker(ScoreRanker ranker);
    void execute();


}
