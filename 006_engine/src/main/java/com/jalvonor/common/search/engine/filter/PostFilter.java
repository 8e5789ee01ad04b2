/*
 * Filters run through doFilter that report the field they act on and, by default, type 2.
 */
package com.jalvonor.common.search.engine.filter;

public interface PostFilter extends Filter {
    int FILTER_TYPE = FILTER_TYPE_POST;
    void doFilter();
    default int getFilterType(){
        return FILTER_TYPE;
    }
    String getFilterFieldName();
}
