/*
 * Abstract base for builders that hold a matcher's name, score expression, parameter maps, request
 * context and a set of inline filters. A subclass turns this state into a list through build. The
 * setters replace whole maps rather than merging into them.
 */
package com.jalvonor.common.search.engine.facade;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.filter.InlineFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMatcherBuilder {
    protected String matcherName = "";
    protected String scoreExpress = "";

    protected Map<String, Object> matcherParams = new HashMap<>();
    protected Map<String, Object> scoreExpressParams = new HashMap<>();

    protected RequestContext context;

    protected Set<InlineFilter> filters = new HashSet<>();

    /**
     * The element type is fixed by the caller at each call site, not by the class, so each
     * subclass decides what the list holds.
     */
    protected abstract <T> List<T> build();

    /**
     * Kept in a HashSet, so adding a filter equal to one already held leaves the set unchanged.
     * Iteration order is not insertion order.
     */
    public AbstractMatcherBuilder appendFilter(InlineFilter filter) {
        filters.add(filter);
        return this;
    }


    public void setMatcherName(String matcherName) {
        this.matcherName = matcherName;
    }

    public void setScoreExpress(String scoreExpress) {
        this.scoreExpress = scoreExpress;
    }

    /**
     * Replaces the map reference, dropping any entries held before.
     */
    public void setMatcherParams(Map<String, Object> matcherParams) {
        this.matcherParams = matcherParams;
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    public String getMatcherName() {
        return matcherName;
    }

    public String getScoreExpress() {
        return scoreExpress;
    }

    public Map<String, Object> getMatcherParams() {
        return matcherParams;
    }

    public RequestContext getContext() {
        return context;
    }

    public Map<String, Object> getScoreExpressParams() {
        return scoreExpressParams;
    }

    public void setScoreExpressParams(Map<String, Object> scoreExpressParams) {
        this.scoreExpressParams = scoreExpressParams;
    }
}
