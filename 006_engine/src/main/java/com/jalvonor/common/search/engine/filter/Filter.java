/*
 * Numeric filter type codes returned by getFilterType; as interface fields they are constants
 * shared by every implementation, and BothFilter reports 3.
 */
package com.jalvonor.common.search.engine.filter;

public interface Filter {
  public int FILTER_TYPE_INLINE = 1;
  public int FILTER_TYPE_POST = 2;
  public int FILTER_TYPE_INLINE_POST = 3;
  public int FILTER_TYPE_CUSTOM_POST = 4;
  public int FILTER_TYPE_CUSTOM_INLINE = 5;

  int getFilterType();
}
