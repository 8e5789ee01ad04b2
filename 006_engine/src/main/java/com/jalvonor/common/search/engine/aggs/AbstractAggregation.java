/*
 * Base for aggregations that supplies defaults a subclass may overwrite: field "mark", name
 * "mark_agg" and size 10. build simply returns whatever buildInternal creates.
 */
package com.jalvonor.common.search.engine.aggs;

import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * 聚合抽象类
 */
public abstract class AbstractAggregation implements Aggregation {

    protected String targetField="mark";
    protected String aggName="mark_agg";
    protected int size=10;
    protected abstract AggregationBuilder buildInternal();

    @Override
    public AggregationBuilder build(){
        return buildInternal();
    }



    @Override
    public String getAggName() {
        return aggName;
    }


}
