/*
 * Contract for filters that produce an Elasticsearch QueryBuilder, from a given one or from none,
 * after settings arrive through prepareByConfig; the type is 1 by default.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;

import org.elasticsearch.index.query.QueryBuilder;

public interface InlineFilter extends Filter {
    int FILTER_TYPE = FILTER_TYPE_INLINE;
    String getFilterName();
    default int getFilterType(){
        return FILTER_TYPE;
    }
    QueryBuilder build(QueryBuilder targetQueryBuilder);
    QueryBuilder build();
    void prepareByConfig(InlineFilterConfig config);
}
