/*
 * Builds an Elasticsearch terms aggregation over one field with a bucket count limit.
 */
package com.jalvonor.common.search.engine.aggs;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;

/**
 * terms aggregation
 */
public class TermsAggregation extends AbstractAggregation {

    /**
     * Leaves the inherited name "mark_agg", so two aggregations created this way in one request
     * share that name.
     */
    public TermsAggregation(String fieldName,int size) {
        this.targetField=fieldName;
        this.size=size;
    }

    public TermsAggregation(String name,String fieldName,int size) {
        this.targetField=fieldName;
        this.size=size;
        this.aggName=name;
    }



    @Override
    protected AggregationBuilder buildInternal() {
        // minDocCount(0) lets terms that match no documents still appear as buckets with a count
        // of zero.
        return AggregationBuilders.terms(aggName)
                .field(targetField).size(size).minDocCount(0L);
    }
}
