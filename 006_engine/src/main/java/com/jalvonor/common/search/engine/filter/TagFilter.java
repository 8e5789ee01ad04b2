/*
 * Inline filter with the default type 1 whose build methods both throw NotImplementedException,
 * whose prepareByConfig does nothing and whose getFilterName returns null.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;

import org.elasticsearch.index.query.QueryBuilder;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class TagFilter implements InlineFilter {
    @Override
    public String getFilterName() {
        return null;
    }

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
}
