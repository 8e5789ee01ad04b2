/*
 * Declares a filter that is both a post filter and an inline filter, and getFilterType reports the
 * combined type code FILTER_TYPE_INLINE_POST from Filter.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;

import org.elasticsearch.index.query.QueryBuilder;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class BothFilter implements PostFilter, InlineFilter {
  /**
   * Fixed at the combined code 3 from Filter, the value getFilterType returns for every instance.
   */
  private static final int FILTER_TYPE = FILTER_TYPE_INLINE_POST;

  @Override
  public void doFilter() {
    throw new NotImplementedException();
  }

  @Override
  public String getFilterName() {
    return null;
  }

  @Override
  public int getFilterType() {
    return FILTER_TYPE;
  }

  @Override
  public String getFilterFieldName() {
    throw new NotImplementedException();
  }

  @Override
  public QueryBuilder build(QueryBuilder targetQueryBuilder) {
    throw new NotImplementedException();
  }

  @Override
  public QueryBuilder build() {
    return null;
  }

  @Override
  public void prepareByConfig(InlineFilterConfig config) {

  }

}
