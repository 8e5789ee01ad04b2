/*
 * Post filter that hands all its work to a GeneralHandler, calling doExcute with the context given
 * at construction. It reports filter type 4 instead of PostFilter's default 2. getFilterFieldName
 * returns matchFieldName, which stays null unless the three-argument constructor is used.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.handler.GeneralHandler;

public class PostCustomFilter implements PostFilter,CustomFilter {
    private int filterType = FILTER_TYPE_CUSTOM_POST;
    private GeneralHandler handler;
    private RequestContext context;
    private String matchFieldName;
    public PostCustomFilter(RequestContext context, GeneralHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public PostCustomFilter(RequestContext context, GeneralHandler handler,String matchFieldName) {
        this.context = context;
        this.handler = handler;
        this.matchFieldName = matchFieldName;
    }


    @Override
    public void doFilter() {
        handler.doExcute(this.context);
    }

    @Override
    public String getFilterFieldName() {
        return matchFieldName;
    }

    @Override
    public int getFilterType() {
        return filterType;
    }
}
