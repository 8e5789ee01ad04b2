/*
 * Inline and custom filter that reports type 5 instead of InlineFilter's default 1; both build
 * methods throw NotImplementedException, prepareByConfig does nothing and getFilterName returns
 * null.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;

import org.elasticsearch.index.query.QueryBuilder;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class InlineCustomFilter implements InlineFilter, CustomFilter {

    private int filterType = FILTER_TYPE_CUSTOM_INLINE;
    @Override
    public QueryBuilder build(QueryBuilder targetQueryBuilder) {
        throw new NotImplementedException();
    }

    @Override
    public QueryBuilder build() {
        throw new NotImplementedException();
    }

    @Override
    public void prepareByConfig(InlineFilterConfig config) {

    }

    @Override
    public String getFilterName() {
        return null;
    }

    @Override
    public int getFilterType() {
        return filterType;
    }
}
