/*
 * Marker interface that extends Filter and adds no methods.
 */
package com.jalvonor.common.search.engine.filter;

public interface CustomFilter extends Filter {
}
