/*
 * Holds the unbuilt description of a composite filter as InlineFilterBase values: one required
 * main filter, optional sub-filters and an OR/AND joiner. CompositeFilter.from casts to this type,
 * reads the protected fields directly and converts each part. getInlineFilterClassName names
 * CompositeFilter as the class it pairs with.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class CompositeFilterBase implements InlineFilterBase {
    /**
     * Mirrors CompositeFilter.Func, and from maps between the two by constant name, so renaming a
     * constant in only one of them breaks valueOf.
     */
    public enum Func {
        OR(1, "或"),
        AND(2, "并且");

        private int value;
        private String desc;

        private Func(int v, String desc) {
            this.value = v;
            this.desc = desc;
        }
    }

    public CompositeFilterBase(
            InlineFilterBase mainFilterBase
    ) {
        if (mainFilterBase == null) {
            throw new RuntimeException("main filter must not null");
        }
        this.mainFilter = mainFilterBase;
    }

    public CompositeFilterBase(
            InlineFilterBase mainFilterBase,
            Func func
    ) {
        if (mainFilterBase == null) {
            throw new RuntimeException("main filter must not null");
        }
        this.mainFilter = mainFilterBase;
        this.func = func;
    }

    /**
     * The first list element becomes the main filter and the rest become sub-filters in order; an
     * empty list throws.
     */
    public CompositeFilterBase(
            Func func,
            List<InlineFilterBase> filterBaseList
    ) {
        if (CollectionUtils.isEmpty(filterBaseList)) {
            throw new RuntimeException("main filter must not null");
        }
        this.func = func;
        this.mainFilter = filterBaseList.get(0);
        for (int index = 1; index < filterBaseList.size(); index++) {
            this.subFilterList.add(filterBaseList.get(index));
        }
    }

    protected InlineFilterBase mainFilter;
    /**
     * Starts out empty so that append and the list constructor can add to it without a null check.
     */
    protected List<InlineFilterBase> subFilterList = new ArrayList<>();
    protected Func func = Func.OR;

    /**
     * Null is ignored, and the method returns this for chaining.
     */
    public CompositeFilterBase append(InlineFilterBase subFilterBase) {
        if (subFilterBase != null) {
            this.subFilterList.add(subFilterBase);
        }
        return this;
    }

    @Override
    public String getInlineFilterClassName() {
        return "com.jalvonor.common.search.engine.filter.CompositeFilter";
    }

    @Override
    public String getFilterName() {
        return null;
    }
}
