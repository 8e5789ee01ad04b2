/*
 * Tests how CompositeFilter builds Elasticsearch queries, both from a lone main filter and from an
 * AND CompositeFilterBase converted to an inline filter.
 */
package com.jalvonor.common.search.engine.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.Test;

class CompositeFilterTest {

    @Test
    void mainFilterAloneStillFiltersTheTargetQuery() {
        CompositeFilter composite = new CompositeFilter(new GeneralFilter("mark", "movies", FilterFuncEnum.EQUAL));
        // Given a target, the result is a bool query that must match the target and filters on the
        // composite's own query.
        assertEquals(QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery()).filter(composite.build()),
                composite.build(QueryBuilders.matchAllQuery()));
    }

    @Test
    void convertedAndCompositeRequiresEveryFilter() {
        CompositeFilterBase base = new CompositeFilterBase(new GeneralFilterBase("mark", "movies", FilterFuncEnum.EQUAL), CompositeFilterBase.Func.AND)
                .append(new GeneralFilterBase("bType", "peliplat", FilterFuncEnum.EQUAL));
        BoolQueryBuilder built = (BoolQueryBuilder) ((CompositeFilter) base.convertToInlineFilter()).build();
        // Under AND each of the two filters becomes a must clause, and no should clause is added.
        assertEquals(2, built.must().size());
        assertTrue(built.should().isEmpty());
    }
}
