/*
 * Contract for an object that produces an Elasticsearch AggregationBuilder and exposes the name it
 * is registered under.
 */
package com.jalvonor.common.search.engine.aggs;

import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * 聚合操作的对外接口
 */
public interface Aggregation  {

    AggregationBuilder build();

    String getAggName();
}
