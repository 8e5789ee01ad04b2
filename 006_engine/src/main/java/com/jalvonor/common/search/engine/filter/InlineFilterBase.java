/*
 * Describes an inline filter and creates the real filter object by reflection from the class it
 * names; getFilterType defaults to 1.
 */
package com.jalvonor.common.search.engine.filter;

import java.lang.reflect.Method;

public interface InlineFilterBase extends Filter{
    int FILTER_TYPE = FILTER_TYPE_INLINE;

    String getFilterName();

    default int getFilterType(){
        return FILTER_TYPE;
    }

    String getInlineFilterClassName();

    default Object convertToInlineFilter(){
        Object inlineFilter = null;
        try {
            Class<?> clz = Class.forName(getInlineFilterClassName());
            // The target class must itself declare a static from(InlineFilterBase), since
            // getDeclaredMethod does not find inherited ones; a missing class or method, or any
            // exception thrown by from, is rethrown wrapped in RuntimeException.
            Method method = clz.getDeclaredMethod("from",InlineFilterBase.class);
            inlineFilter = method.invoke(null,this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return inlineFilter;
    }
}
