/*
 * Base for post filters that keep the request context and a match field, and add counts to the
 * context's invalidDocCount.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.RequestContext;

public abstract class AbstractSimilarityFilter implements PostFilter {
  protected RequestContext context;
  protected String matchFieldName;

  /**
   * context must be assigned before this is called, and the count adds up across calls that share
   * one context.
   */
  protected void increaseInvalidDocCountBy(int invalidDocCount) {
    this.context.invalidDocCount += invalidDocCount;
  }

  @Override
  public String getFilterFieldName() {
    return matchFieldName;
  }
}
