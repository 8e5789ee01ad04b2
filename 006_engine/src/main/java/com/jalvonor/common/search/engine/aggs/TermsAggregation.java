package com.jalvonor.common.search.engine.aggs;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

/**
 * terms aggregation
 */
public class TermsAggregation extends AbstractAggregation {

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
        AggregationBuilder aggregationBuilder= ((TermsAggregationBuilder) AggregationBuilders.terms(aggName)
                .field(targetField)).size(size).minDocCount(0L);
        return aggregationBuilder;
    }
}
